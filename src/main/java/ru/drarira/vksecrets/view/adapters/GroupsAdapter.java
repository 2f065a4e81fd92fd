/*
 * Binds each community map to an item_group row, reusing the row view the list passes in. getView
 * reads name, members_count and photo_50, leaving text fields empty when a key is absent and
 * passing null to PicassoCrutch when there is no photo. getGroupId gives callers the id of a row
 * as text.
 */
package ru.drarira.vksecrets.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.utils.PicassoCrutch;

/**
 * Rows of a list of VK communities (groups.get extended): avatar, name and member count.
 */
public class GroupsAdapter extends BaseAdapter {

    /**
     * Kept by reference and never replaced, since there is no setter; rows change only if the same
     * list is changed in place.
     */
    private List<Map<String, Object>> groups;
    private Context ctx;
    private LayoutInflater lInflater;

    public GroupsAdapter(Context context, List<Map<String, Object>> groups) {
        ctx = context;
        this.groups = groups;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getGroupId(int position) {
        // Concatenation turns a numeric id into text; a map without id gives "null".
        return "" + getItem(position).get("id");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_group, parent, false);
        }
        Map<String, Object> group = getItem(position);

        RoundedImageView avatarIV = (RoundedImageView) view.findViewById(R.id.avatarIV);
        TextView nameTV = (TextView) view.findViewById(R.id.nameTV);
        TextView membersTV = (TextView) view.findViewById(R.id.membersTV);

        nameTV.setText(group.get("name") == null ? "" : group.get("name").toString());
        // Without members_count the field stays empty instead of showing the label with no number.
        membersTV.setText(group.get("members_count") == null ? "" : "Участников: " + group.get("members_count"));
        // photo_50 is the only size read; a group without it passes null.
        PicassoCrutch.loadRoundedImage(ctx, group.get("photo_50") == null ? null : group.get("photo_50").toString(), avatarIV);
        return view;
    }
}
