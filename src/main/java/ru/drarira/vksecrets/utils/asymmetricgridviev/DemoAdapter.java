package ru.drarira.vksecrets.utils.asymmetricgridviev;

import android.widget.ListAdapter;

import java.util.List;

/**
 * List adapter for demo items that can replace its whole item list or add more items.
 */
public interface DemoAdapter extends ListAdapter {

	void setItems(List<DemoItem> items);

	void appendItems(List<DemoItem> items);
	
}
