package ru.drarira.vksecrets.view.adapters;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Comments of one user, found one by one: every row shows the user (setUser, a users.get profile)
 * with the comment's text and date. Each comment map has owner_id and post_id of its post.
 */
public class CommentsAdapter extends AllCommentsAdapter {

    private Map<String, Object> user = new HashMap<>();

    public CommentsAdapter(Context context, ArrayList<Map<String, Object>> comments) {
        super(context, comments);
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
    protected Map<String, Object> author(Map<String, Object> comment) {
        return user;
    }
}
