/*
 * Turns a map of group titles to friend ids into rows sorted by group size, largest first, and
 * shows each row's title and count. setList rebuilds and re-sorts the whole row list on every
 * call. The constructor calls it, so groups must not be null there.
 */
package ru.drarira.vksecrets.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.R;

/**
 * Groups of the friend analysis: one row per group title with the number of friends in it, the
 * largest group first. Each row map holds ITEM_TITLE, ITEM_LIST (the friends' ids) and ITEM_SIZE.
 */
public class AFAdapter extends BaseAdapter {

    public static final String ITEM_TITLE = "ITEM_TITLE";
    public static final String ITEM_LIST = "ITEM_LIST";
    public static final String ITEM_SIZE = "ITEM_SIZE";

    private LayoutInflater lInflater;
    private List<Map<String, Object>> items = new ArrayList<>();

    public AFAdapter(Context context, Map<String, List<String>> groups) {
        if (context != null)
            lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setList(groups);
    }

    public void setList(Map<String, List<String>> groups) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, List<String>> group : groups.entrySet()) {
            Map<String, Object> row = new HashMap<>();
            row.put(ITEM_TITLE, group.getKey());
            row.put(ITEM_LIST, group.getValue());
            // A group with a null id list counts as size 0, so the sort below never meets a null
            // size.
            row.put(ITEM_SIZE, group.getValue() == null ? 0 : group.getValue().size());
            rows.add(row);
        }
        Collections.sort(rows, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                // b is compared with a, which sorts in descending order: sizes 3, 7 and 0 come out
                // as 7, 3, 0. Collections.sort is stable, so groups of equal size keep the order
                // in which the map's entries came.
                return ((Integer) b.get(ITEM_SIZE)).compareTo((Integer) a.get(ITEM_SIZE));
            }
        });
        // A new list replaces the old one rather than being changed in place, and then the view is
        // told to redraw.
        items = rows;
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
        // The position serves as the id, because rows have no id of their own and can change order
        // on each setList.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_af, parent, false);
        }
        Map<String, Object> item = getItem(position);
        ((TextView) view.findViewById(R.id.titleTV)).setText("" + item.get(ITEM_TITLE));
        ((TextView) view.findViewById(R.id.countTV)).setText("" + item.get(ITEM_SIZE));
        return view;
    }
}
