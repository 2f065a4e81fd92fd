/*
 * Lists comments held as field maps. Each row shows the author's name and avatar, the text and a
 * formatted date. A missing text or date shows as empty text rather than "null". The author comes
 * from the overridable author method, which here returns the comment itself, so a subclass can
 * take names and photos from another map.
 */
package ru.drarira.vksecrets.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.utils.PicassoCrutch;

/**
 * Comments of a photo or post, oldest first: author (first_name, last_name and photo_50, copied
 * into each comment from the answer's profiles), text and date.
 */
public class AllCommentsAdapter extends BaseAdapter {

    private Context ctx;
    private LayoutInflater lInflater;
    protected ArrayList<Map<String, Object>> comments;

    public AllCommentsAdapter(Context context, ArrayList<Map<String, Object>> comments) {
        ctx = context;
        this.comments = comments;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The list is kept as given and not copied, and the view redraws from it at once.
     */
    public void setComments(ArrayList<Map<String, Object>> comments) {
        this.comments = comments;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be created before the comments arrive.
        return comments == null ? 0 : comments.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_comment, parent, false);
        }
        Map<String, Object> comment = getItem(position);
        Map<String, Object> author = author(comment);

        RoundedImageView avatarIV = (RoundedImageView) view.findViewById(R.id.avatarIV);
        TextView nameTV = (TextView) view.findViewById(R.id.nameTV);
        TextView textTV = (TextView) view.findViewById(R.id.textTV);
        TextView dateTV = (TextView) view.findViewById(R.id.dateTV);

        // A comment whose author was not among the profiles (a community) has no name.
        nameTV.setText(author.get("first_name") == null ? "" : author.get("first_name") + " " + author.get("last_name"));
        textTV.setText(comment.get("text") == null ? "" : comment.get("text").toString());
        // The date is in Unix seconds and is multiplied by 1000 to get Date's milliseconds. It is
        // parsed from its string form, so an Integer, a Long or a String all work. The result is
        // shown as day.month.year hours:minutes in the device's time zone.
        dateTV.setText(comment.get("date") == null ? "" :
                new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date(Long.parseLong("" + comment.get("date")) * 1000)));
        PicassoCrutch.loadRoundedImage(ctx, author.get("photo_50") == null ? null : author.get("photo_50").toString(), avatarIV);
        return view;
    }

    /** Whose name and photo a row shows: here each comment carries its author's. */
    protected Map<String, Object> author(Map<String, Object> comment) {
        return comment;
    }
}
