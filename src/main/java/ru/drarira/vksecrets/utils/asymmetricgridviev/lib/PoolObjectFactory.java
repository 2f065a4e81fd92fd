package ru.drarira.vksecrets.utils.asymmetricgridviev.lib;

/**
 * A factory that creates new instances of objects.
 */
public interface PoolObjectFactory<T> {
    /**
     * Create a new instance of T.
     */
    public T createObject();
}
