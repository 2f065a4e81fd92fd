package ru.drarira.vksecrets.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.R;

/**
 * Adapter for a spinner (or list) of VK places: each item is a map with "id" and "title" (the
 * countries and cities of the search filter). Rows show the title.
 */
public class SpinnerAdapter extends BaseAdapter {

    private List<Map<String, Object>> items;
    protected Context ctx;
    private LayoutInflater lInflater;

    public SpinnerAdapter(Context context, List<Map<String, Object>> items) {
        ctx = context;
        this.items = items;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(List<Map<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The VK id of the item as text ("" for the "any city" item); "" when there is no such position.
     */
    public String getVkId(int position) {
        if (position < 0 || position >= items.size() || items.get(position).get("id") == null) return "";
        return items.get(position).get("id").toString();
    }

    /**
     * The position of the item with this VK id, or 0 (the "any" item) when it is not in the list.
     */
    public int getPositionFromVkId(String vkId) {
        for (int i = 0; i < items.size(); i++) {
            if (getVkId(i).equals(vkId)) return i;
        }
        return 0;
    }

    protected int getRowLayout() {
        return R.layout.item_spiner;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(getRowLayout(), parent, false);
        }
        Object title = items.get(position).get("title");
        ((TextView) view).setText(title == null ? "" : title.toString());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
