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
 * Comments of one user, found one by one: every row shows the user (setUser, a users.get profile)
 * with the comment's text and date. Each comment map has owner_id and post_id of its post.
 */
public class CommentsAdapter extends BaseAdapter {

    private Context ctx;
    private LayoutInflater lInflater;
    private ArrayList<Map<String, Object>> comments;
    private Map<String, Object> user;

    public CommentsAdapter(Context context, ArrayList<Map<String, Object>> comments) {
        this.ctx = context;
        this.comments = comments;
        if (ctx != null)
            lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setUser(Map<String, Object> user) {
        this.user = user;
        notifyDataSetChanged();
    }

    public void addComment(Map<String, Object> comment) {
        comments.add(comment);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return comments.size();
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

        RoundedImageView avatarIV = (RoundedImageView) view.findViewById(R.id.avatarIV);
        TextView nameTV = (TextView) view.findViewById(R.id.nameTV);
        TextView textTV = (TextView) view.findViewById(R.id.textTV);
        TextView dateTV = (TextView) view.findViewById(R.id.dateTV);

        nameTV.setText(user == null ? "" : user.get("first_name") + " " + user.get("last_name"));
        textTV.setText(comment.get("text") == null ? "" : comment.get("text").toString());
        dateTV.setText(comment.get("date") == null ? "" : new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US)
                .format(new Date(Long.parseLong("" + comment.get("date")) * 1000)));
        if (user != null && user.get("photo_50") != null) {
            PicassoCrutch.loadRoundedImage(ctx, user.get("photo_50").toString(), avatarIV);
        }
        return view;
    }
}
