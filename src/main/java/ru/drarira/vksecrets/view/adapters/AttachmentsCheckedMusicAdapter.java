/*
 * A RecyclerView list of check boxes, one per audio-track or document map, used to pick
 * attachments. addItems appends a batch and redraws. A click on a box adds its map to selected or
 * removes it, and getSelected returns that live list, not a copy.
 */
package ru.drarira.vksecrets.view.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.R;

/**
 * A checkable list of audio tracks ("artist — title") or documents ("title"), for the attachment
 * pickers. getSelected gives the checked items in the order they were checked.
 */
public class AttachmentsCheckedMusicAdapter extends RecyclerView.Adapter<AttachmentsCheckedMusicAdapter.ViewHolder> {

    private final Context ctx;
    private final RecyclerView recyclerView;
    private final List<Map<String, Object>> items = new ArrayList<>();
    /**
     * Membership uses Map equality, which compares contents, so two items with identical fields
     * share one checked state.
     */
    private final List<Map<String, Object>> selected = new ArrayList<>();

    public AttachmentsCheckedMusicAdapter(Context context, RecyclerView recyclerView) {
        this.ctx = context;
        this.recyclerView = recyclerView;
    }

    public void addItems(List<Map<String, Object>> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public List<Map<String, Object>> getSelected() {
        return selected;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(ctx).inflate(R.layout.item_attachment_music, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Map<String, Object> item = items.get(position);
        String title = item.get("title") == null ? "" : item.get("title").toString();
        // With an artist, the label reads artist, dash, title: artist "A" and title "B" give "A —
        // B". A missing title leaves "A — ".
        if (item.get("artist") != null) title = item.get("artist") + " — " + title;
        // Clearing any checked-change listener keeps setChecked on a recycled box from firing a
        // listener meant for its previous item. The box state is then rebuilt from selected.
        holder.checkCB.setOnCheckedChangeListener(null);
        holder.checkCB.setText(title);
        holder.checkCB.setChecked(selected.contains(item));
        holder.checkCB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    // The contains check keeps one entry per item, and each new check goes to the
                    // end, so selected stays in checking order.
                    if (!selected.contains(item)) selected.add(item);
                } else {
                    selected.remove(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkCB;

        ViewHolder(View itemView) {
            super(itemView);
            checkCB = (CheckBox) itemView.findViewById(R.id.checkCB);
        }
    }
}
