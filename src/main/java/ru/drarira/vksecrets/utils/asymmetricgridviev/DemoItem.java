/*
 * Holds how many columns and rows one grid item spans, returns them through the AsymmetricItem
 * getters, and writes them to a Parcel as two ints.
 */
package ru.drarira.vksecrets.utils.asymmetricgridviev;

import android.os.Parcel;

import ru.drarira.vksecrets.utils.asymmetricgridviev.lib.AsymmetricItem;

/**
 * An item of the asymmetric grid: how many columns and rows it spans.
 */
public class DemoItem implements AsymmetricItem {

	private final int columnSpan;
	private final int rowSpan;

	public DemoItem(int columnSpan, int rowSpan) {
		this.columnSpan = columnSpan;
		this.rowSpan = rowSpan;
	}

	@Override
	public int getColumnSpan() {
		return columnSpan;
	}

	@Override
	public int getRowSpan() {
		return rowSpan;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Anything reading this Parcel must take the ints in this order: column span, then row
		// span.
		dest.writeInt(columnSpan);
		dest.writeInt(rowSpan);
	}
}
