/*
 * Shows one square ImageView per URL in a grid, loading each picture with Glide over a
 * placeholder. The cell side is widthScreen divided by numColumns, so setWidthScreen and
 * setNumColumns must be called before the grid draws; until then widthScreen is 0 and every cell
 * is 0 by 0.
 */
package ru.drarira.vksecrets.view.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import ru.drarira.vksecrets.R;

/**
 * Grid of photos by URL: square cells, as wide as the screen width divided by the grid's columns.
 */
public class GalleryAdapter extends BaseAdapter {

    private Context ctx;
    private ArrayList<String> urls;
    private int widthScreen;
    private int numColumns = 1;

    public GalleryAdapter(Context context, ArrayList<String> urls) {
        ctx = context;
        this.urls = urls;
    }

    public void setWidthScreen(int widthScreen) {
        this.widthScreen = widthScreen;
    }

    /**
     * A grid not laid out yet answers AUTO_FIT (-1): the cells then take the whole width.
     */
    public void setNumColumns(int numColumns) {
        // Any zero or negative count becomes 1, so the division in getView never divides by zero.
        this.numColumns = numColumns > 0 ? numColumns : 1;
    }

    @Override
    public int getCount() {
        return urls == null ? 0 : urls.size();
    }

    @Override
    public String getItem(int position) {
        return urls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are bare ImageViews, so a recycled view can be cast directly.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(ctx);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Example: a width of 1080 over 3 columns gives cells of 360 by 360; integer division
        // drops any remainder. The params are set on every bind, so a changed width reaches
        // recycled cells too.
        int size = widthScreen / numColumns;
        imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));

        Glide.with(ctx)
                .load(getItem(position))
                .placeholder(R.drawable.ic_account_box_56dp)
                .centerCrop()
                .into(imageView);
        return imageView;
    }
}
