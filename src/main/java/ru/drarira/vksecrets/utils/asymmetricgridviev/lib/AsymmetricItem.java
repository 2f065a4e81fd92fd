package ru.drarira.vksecrets.utils.asymmetricgridviev.lib;

import android.os.Parcelable;

/**
 * Parcelable grid item that reports how many columns and rows it spans.
 */
public interface AsymmetricItem extends Parcelable {
    int getColumnSpan();
    int getRowSpan();
}
