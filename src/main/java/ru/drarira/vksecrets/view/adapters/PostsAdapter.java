/*
 * Keeps every post received in posts and the visible rows in shownPosts, which is either that same
 * list or a copy of search results. Each answer goes through addAnswer, which files profiles and
 * groups by id and merges items by getPostId. A row's author is later looked up in those maps,
 * with a negative author id pointing to groups. getView builds a row from the post, its first
 * repost and its own or the repost's first photo. Taps go to the author's screen and, when
 * isOpenPost allows, to PostActivity; addPosts with an answer ends any search, addPosts with a
 * list starts one.
 */
package ru.drarira.vksecrets.view.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.utils.PicassoCrutch;
import ru.drarira.vksecrets.view.activity.GroupActivity;
import ru.drarira.vksecrets.view.activity.PostActivity;
import ru.drarira.vksecrets.view.activity.UserExtraActivity;

/**
 * Wall and news feed posts. Takes whole VK answers with extended=1 (wall.get, wall.getById,
 * newsfeed.get): their items, and the profiles and groups that name the authors. A row shows the
 * author, date, text, the first reposted post, the first photo and the counters.
 */
public class PostsAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater lInflater;
    /**
     * Every post received, in order.
     */
    private List<Map<String, Object>> posts = new ArrayList<Map<String, Object>>();
    /**
     * The rows on screen: all posts, or the result of a search.
     */
    private List<Map<String, Object>> shownPosts = posts;
    /**
     * Profiles and groups from all answers, keyed by id as text; they only grow, so an author from
     * an earlier page still resolves.
     */
    private Map<String, Map<String, Object>> profiles = new HashMap<String, Map<String, Object>>();
    private Map<String, Map<String, Object>> groups = new HashMap<String, Map<String, Object>>();
    /**
     * When true a tap on a row opens the post with its comments.
     */
    private boolean isOpenPost;

    /**
     * The first answer is merged before the list asks for rows; a null answer leaves the adapter
     * empty.
     */
    public PostsAdapter(Activity activity, Map<String, Object> response, boolean isOpenPost) {
        this.activity = activity;
        this.isOpenPost = isOpenPost;
        lInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addAnswer(response);
    }

    /**
     * Appends the posts of one more answer (the next page) and shows all posts again; a post
     * already there is not added twice but replaced by the newer copy.
     */
    public void addPosts(Map<String, Object> response) {
        addAnswer(response);
        // Pointing shownPosts back at posts makes the merged page visible even if a search was on.
        shownPosts = posts;
        notifyDataSetChanged();
    }

    /**
     * Shows only these posts (a search among getPosts()); restartAfterSearch shows all again.
     */
    public void addPosts(List<Map<String, Object>> foundPosts) {
        // A copy, so later changes to foundPosts or new pages do not alter the rows shown until
        // the search ends.
        shownPosts = new ArrayList<Map<String, Object>>(foundPosts);
        notifyDataSetChanged();
    }

    /**
     * All posts received, whatever a search shows.
     */
    public List<Map<String, Object>> getPosts() {
        // The live list is returned, so a caller that changes it changes the adapter's data.
        return posts;
    }

    public void restartAfterSearch() {
        shownPosts = posts;
        notifyDataSetChanged();
    }

    private void addAnswer(Map<String, Object> response) {
        if (response == null) return;
        // Authors are filed before items are merged, so a row drawn right after can find them.
        putById(profiles, (List<Map<String, Object>>) response.get("profiles"));
        putById(groups, (List<Map<String, Object>>) response.get("groups"));
        List<Map<String, Object>> items = (List<Map<String, Object>>) response.get("items");
        // An answer without items still adds its profiles and groups.
        if (items == null) return;
        // A post already shown (a page that overlaps the last, a post loaded again) stays once,
        // its newer copy in its place.
        List<String> ids = new ArrayList<String>();
        for (Map<String, Object> post : posts) {
            ids.add(getPostId(post));
        }
        for (Map<String, Object> item : items) {
            // Example: a wall item with owner_id -1 and id 5 and a feed item with source_id -1 and
            // post_id 5 both give "-1_5", so the second replaces the first in its place.
            int at = ids.indexOf(getPostId(item));
            if (at < 0) {
                posts.add(item);
            } else {
                posts.set(at, item);
            }
        }
        L.d("posts = " + posts.size());
    }

    private static void putById(Map<String, Map<String, Object>> target, List<Map<String, Object>> list) {
        if (list == null) return;
        for (Map<String, Object> item : list) {
            // Keyed by id as text to match the author lookups; a later answer overwrites an entry
            // with the same id.
            target.put("" + item.get("id"), item);
        }
    }

    @Override
    public int getCount() {
        return shownPosts.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return shownPosts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * "owner_post" of a post: wall items have owner_id and id, news feed items source_id and
     * post_id.
     */
    public static String getPostId(Map<String, Object> post) {
        // The owner falls back from owner_id to source_id, and the id from post_id to id; a map
        // with neither gives "null" on that side.
        Object owner = post.get("owner_id") != null ? post.get("owner_id") : post.get("source_id");
        Object id = post.get("post_id") != null ? post.get("post_id") : post.get("id");
        return owner + "_" + id;
    }

    /**
     * The author: from_id, or the wall or feed source when the post has none.
     */
    static String getAuthorId(Map<String, Object> post) {
        if (post.get("from_id") != null) return "" + post.get("from_id");
        if (post.get("source_id") != null) return "" + post.get("source_id");
        // With none of the three keys the result is "null", which matches no profile and gives an
        // empty name.
        return "" + post.get("owner_id");
    }

    String getAuthorName(String authorId) {
        // Community ids are negative: "-42" is looked up as "42", matching the positive ids
        // putById stored.
        if (authorId.startsWith("-")) {
            Map<String, Object> group = groups.get(authorId.substring(1));
            return group == null ? "" : "" + group.get("name");
        }
        Map<String, Object> profile = profiles.get(authorId);
        // First and last name joined by a space; an unknown author gives an empty name.
        return profile == null ? "" : profile.get("first_name") + " " + profile.get("last_name");
    }

    String getAuthorPhoto(String authorId) {
        // Same sign rule as getAuthorName; a missing author or photo_50 gives null.
        Map<String, Object> author = authorId.startsWith("-") ? groups.get(authorId.substring(1)) : profiles.get(authorId);
        return author == null || author.get("photo_50") == null ? null : author.get("photo_50").toString();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_post, parent, false);
        }
        final Map<String, Object> post = getItem(position);

        RoundedImageView avatarIV = (RoundedImageView) view.findViewById(R.id.avatarIV);
        TextView nameTV = (TextView) view.findViewById(R.id.nameTV);
        TextView dateTV = (TextView) view.findViewById(R.id.dateTV);
        TextView textTV = (TextView) view.findViewById(R.id.textTV);
        LinearLayout repostLL = (LinearLayout) view.findViewById(R.id.repostLL);
        TextView repostNameTV = (TextView) view.findViewById(R.id.repostNameTV);
        TextView repostTextTV = (TextView) view.findViewById(R.id.repostTextTV);
        ImageView photoIV = (ImageView) view.findViewById(R.id.photoIV);
        TextView likesTV = (TextView) view.findViewById(R.id.likesTV);
        TextView commentsTV = (TextView) view.findViewById(R.id.commentsTV);
        TextView repostsTV = (TextView) view.findViewById(R.id.repostsTV);

        final String authorId = getAuthorId(post);
        nameTV.setText(getAuthorName(authorId));
        PicassoCrutch.loadRoundedImage(activity, getAuthorPhoto(authorId), avatarIV);
        // A new listener on each bind captures this row's authorId, so a recycled row never opens
        // the author of its previous post.
        view.findViewById(R.id.authorLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAuthor(authorId);
            }
        });

        // Seconds times 1000 for Date; Locale.US fixes how the digits are written, whatever the
        // device locale.
        dateTV.setText(post.get("date") == null ? "" :
                new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date(Long.parseLong("" + post.get("date")) * 1000)));

        setText(textTV, post.get("text"));

        // The row's photo defaults to the post's own; a repost lends its first photo only when the
        // post has none.
        Map<String, Object> photoPost = post;
        List<Map<String, Object>> copyHistory = (List<Map<String, Object>>) post.get("copy_history");
        // Only the first copy_history entry is drawn; an empty list hides the repost block like a
        // missing one.
        if (copyHistory != null && !copyHistory.isEmpty()) {
            Map<String, Object> copy = copyHistory.get(0);
            repostLL.setVisibility(View.VISIBLE);
            repostNameTV.setText(getAuthorName(getAuthorId(copy)));
            setText(repostTextTV, copy.get("text"));
            if (getPhoto(post) == null) photoPost = copy;
        } else {
            repostLL.setVisibility(View.GONE);
        }

        String photo = getPhoto(photoPost);
        if (photo != null) {
            photoIV.setVisibility(View.VISIBLE);
            Picasso.with(activity).load(photo).placeholder(R.drawable.ic_account_box_56dp).into(photoIV);
        } else {
            // Cancelling stops an earlier load for a recycled view from landing in the hidden
            // image.
            Picasso.with(activity).cancelRequest(photoIV);
            photoIV.setVisibility(View.GONE);
        }

        // The static getCount(post, key) is used here, not the adapter's getCount(); missing
        // counters show 0.
        likesTV.setText("Лайки " + getCount(post, "likes"));
        commentsTV.setText("Комм. " + getCount(post, "comments"));
        repostsTV.setText("Репосты " + getCount(post, "reposts"));

        // The post's own screen shows it on top of its comments: a tap there opens nothing.
        if (isOpenPost && !(activity instanceof PostActivity)) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, PostActivity.class);
                    intent.putExtra(PostActivity.POST_ID, getPostId(post));
                    activity.startActivity(intent);
                }
            });
        } else {
            // Clearing the listener and clickability undoes what an earlier bind may have set on a
            // recycled row.
            view.setOnClickListener(null);
            view.setClickable(false);
        }

        return view;
    }

    /**
     * A community's page, or the user's profile.
     */
    void openAuthor(String authorId) {
        Intent intent;
        // A negative id opens the community with the sign stripped; any other id opens the user
        // screen with a one-element array and position 0.
        if (authorId.startsWith("-")) {
            intent = new Intent(activity, GroupActivity.class);
            intent.putExtra(GroupActivity.GROUP_ID, authorId.substring(1));
        } else {
            intent = new Intent(activity, UserExtraActivity.class);
            intent.putExtra("userSelectPosition", 0);
            intent.putExtra(UserExtraActivity.USERS, new String[]{authorId});
        }
        activity.startActivity(intent);
    }

    private static void setText(TextView textView, Object text) {
        // Missing or empty text hides the view so the row has no gap; visibility is set both ways
        // for recycled rows.
        if (text == null || text.toString().isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text.toString());
        }
    }

    private static String getCount(Map<String, Object> post, String key) {
        // A counter is a map whose count holds the number; if either is absent the result is "0".
        Map<String, Object> counter = (Map<String, Object>) post.get(key);
        return counter == null || counter.get("count") == null ? "0" : counter.get("count").toString();
    }

    /**
     * The largest size of the first photo attached, or null.
     */
    private static String getPhoto(Map<String, Object> post) {
        List<Map<String, Object>> attachments = (List<Map<String, Object>>) post.get("attachments");
        if (attachments == null) return null;
        for (Map<String, Object> attachment : attachments) {
            // Other attachment types are skipped; calling equals on "photo" keeps a null type from
            // throwing.
            if (!"photo".equals(attachment.get("type"))) continue;
            Map<String, Object> photo = (Map<String, Object>) attachment.get("photo");
            if (photo == null) continue;
            // The first non-null size wins, 604 before 130 before 75; a photo with none of them is
            // passed over for the next photo attachment.
            for (String size : new String[]{"photo_604", "photo_130", "photo_75"}) {
                if (photo.get(size) != null) return photo.get(size).toString();
            }
        }
        return null;
    }
}
