package ru.drarira.vksecrets.utils.asymmetricgridviev.lib;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Adapter contract for the asymmetric grid: it creates holders for a given column width, binds
 * them by position and exposes spanned items with their real count.
 */
interface AGVBaseAdapter<T extends RecyclerView.ViewHolder> {
    void notifyDataSetChanged();
    int getActualItemCount();
    int getItemViewType(int position);

    AsymmetricViewHolder<T> onCreateAsymmetricViewHolder(int viewType, ViewGroup viewGroup, int columnWidth);

    void onBindAsymmetricViewHolder(AsymmetricViewHolder<T> holder, ViewGroup viewGroup, int position);

    AsymmetricItem getItem(int position);
}
