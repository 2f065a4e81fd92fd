package ru.drarira.vksecrets.utils.asymmetricgridviev.lib;

import android.support.v7.widget.RecyclerView;

/**
 * Wraps an adapter's own view holder so the asymmetric grid can place its item view.
 */
public class AsymmetricViewHolder<VH extends RecyclerView.ViewHolder> extends RecyclerView.ViewHolder {

    final VH wrappedViewHolder;

    public AsymmetricViewHolder(VH wrappedViewHolder) {
        super(wrappedViewHolder.itemView);
        this.wrappedViewHolder = wrappedViewHolder;
    }
}
