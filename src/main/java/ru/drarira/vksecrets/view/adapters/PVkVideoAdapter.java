/*
 * Binds each video map to an item_video row: a preview loaded with Glide, the title, and the
 * duration as minutes and seconds. The preview height follows the cell width from setWidthItem.
 * While that width is 0, the height stays as the layout set it.
 */
package ru.drarira.vksecrets.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Map;

import ru.drarira.vksecrets.R;

/**
 * Grid of VK videos (video.get items): preview, duration and title. getItem gives the item, whose
 * owner_id, id and access_key name the video for the player request.
 */
public class PVkVideoAdapter extends BaseAdapter {

    private Context ctx;
    private LayoutInflater lInflater;
    private ArrayList<Map<String, Object>> videos;
    /**
     * Zero until setWidthItem is called, which leaves preview heights untouched.
     */
    private int widthItem;

    public PVkVideoAdapter(Context context, ArrayList<Map<String, Object>> videos) {
        ctx = context;
        this.videos = videos;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Width of one cell; previews are 4:3 of it.
     */
    public void setWidthItem(int widthItem) {
        this.widthItem = widthItem;
    }

    @Override
    public int getCount() {
        return videos == null ? 0 : videos.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_video, parent, false);
        }
        Map<String, Object> video = getItem(position);

        ImageView previewIV = (ImageView) view.findViewById(R.id.previewIV);
        TextView durationTV = (TextView) view.findViewById(R.id.durationTV);
        TextView titleTV = (TextView) view.findViewById(R.id.titleTV);

        if (widthItem > 0) {
            // Example: a cell 400 wide gets a preview 300 high; integer arithmetic drops any
            // fraction, and the params are changed in place on each bind.
            previewIV.getLayoutParams().height = widthItem * 3 / 4;
        }

        String preview = null;
        // The first non-null size in this order wins, 320 before 130 before 800; with none,
        // preview stays null.
        for (String size : new String[]{"photo_320", "photo_130", "photo_800"}) {
            if (preview == null && video.get(size) != null) preview = video.get(size).toString();
        }
        Glide.with(ctx)
                .load(preview)
                .placeholder(R.drawable.ic_account_box_56dp)
                .centerCrop()
                .into(previewIV);

        titleTV.setText(video.get("title") == null ? "" : video.get("title").toString());

        if (video.get("duration") != null) {
            int seconds = Integer.parseInt(video.get("duration").toString());
            // Example: 125 seconds gives 2:05, as %02d pads the seconds; minutes are not split
            // into hours, so 3725 gives 62:05. The value must be numeric for parseInt.
            durationTV.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
            durationTV.setVisibility(View.VISIBLE);
        } else {
            // Hidden when absent so a recycled row shows no duration from another video.
            durationTV.setVisibility(View.GONE);
        }
        return view;
    }
}
