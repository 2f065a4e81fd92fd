package ru.drarira.vksecrets.utils.asymmetricgridviev.lib;

import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter base that also returns the spanned item at each position.
 */
public abstract class AGVRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public abstract AsymmetricItem getItem(int position);
}
