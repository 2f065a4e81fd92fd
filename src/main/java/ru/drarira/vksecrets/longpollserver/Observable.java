package ru.drarira.vksecrets.longpollserver;

/**
 * Source that long poll observers can register with.
 */
public interface Observable {
    /**
     * Observers registered here receive later message updates.
     */
    void registerObserver(LongPollObserver observer);
    void removeObserver(LongPollObserver observer);
}
