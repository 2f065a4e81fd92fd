/*
 * A RecyclerView grid of photo or video-cover maps for the attachment pickers. setWidthScreen and
 * setNumColumns set the cell height and must be called before cells are created; addItems appends
 * and redraws. A tap toggles the item in selected and shows or hides its check mark, and
 * getSelected returns that live list.
 */
package ru.drarira.vksecrets.view.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.R;

/**
 * A grid of photos or video covers for the attachment pickers; a tap checks or unchecks one.
 * Cells are square: the screen width over the number of columns. getSelected gives the checked
 * items in the order they were checked.
 */
public class AttachmentsCheckedPhotoAdapter extends RecyclerView.Adapter<AttachmentsCheckedPhotoAdapter.ViewHolder> {

    private final Context ctx;
    private final RecyclerView recyclerView;
    private final List<Map<String, Object>> items = new ArrayList<>();
    /**
     * Items are matched by Map equality, so maps with identical contents count as one selection.
     */
    private final List<Map<String, Object>> selected = new ArrayList<>();
    private int widthScreen;
    private int numColumns = 1;

    public AttachmentsCheckedPhotoAdapter(Context context, RecyclerView recyclerView) {
        this.ctx = context;
        this.recyclerView = recyclerView;
    }

    public void addItems(List<Map<String, Object>> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void setWidthScreen(int widthScreen) {
        this.widthScreen = widthScreen;
    }

    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
    }

    public List<Map<String, Object>> getSelected() {
        return selected;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.item_attachment_photo, parent, false);
        // Each new cell's height is the width over the column count: 1080 over 3 columns gives 360
        // px. Math.max guards against 0 columns. While the width is still 0 the side is 0, and the
        // layout's own height stays. Cells created earlier keep the height they already got.
        int side = widthScreen / Math.max(1, numColumns);
        if (side > 0) {
            view.getLayoutParams().height = side;
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Map<String, Object> item = items.get(position);
        // photo_604 for photos, photo_320 for video covers; the smaller size when that is missing.
        Object url = item.get("photo_604") != null ? item.get("photo_604") : item.get("photo_320") != null ? item.get("photo_320") : item.get("photo_130");
        // When an item has no address at all, a recycled cell is cleared so it does not show the
        // previous item's picture. fit waits for the view's measured size, and centerCrop fills
        // that size and cuts off the overflow.
        if (url != null) {
            Picasso.with(ctx).load(url.toString()).fit().centerCrop().into(holder.photoIV);
        } else {
            holder.photoIV.setImageDrawable(null);
        }
        holder.checkIV.setVisibility(selected.contains(item) ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selected.contains(item)) {
                    selected.remove(item);
                } else {
                    selected.add(item);
                }
                // The check mark is updated directly on the holder, so the tap shows without a
                // notify call or a rebind.
                holder.checkIV.setVisibility(selected.contains(item) ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView photoIV;
        final ImageView checkIV;

        ViewHolder(View itemView) {
            super(itemView);
            photoIV = (ImageView) itemView.findViewById(R.id.photoIV);
            checkIV = (ImageView) itemView.findViewById(R.id.checkIV);
        }
    }
}
