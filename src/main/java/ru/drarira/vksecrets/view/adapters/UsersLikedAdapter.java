/*
 * Shows user rows with avatar, name, city and age, online mark and a badge with the size of the
 * user's list in likedList. setLikedList keeps the map, writes each user's id and list size into
 * that user's own map, then sorts the users list in place by the size; getView and
 * getLikedByPosition look the list up again by id. Until setLikedList is called every badge counts
 * 0 and is hidden. setUsers swaps the list without writing sizes or sorting.
 */
package ru.drarira.vksecrets.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.utils.DateHandler;
import ru.drarira.vksecrets.utils.PicassoCrutch;

/**
 * User rows with a count badge: each user has a list in the liked map (photos or posts liked,
 * common friends...), the badge shows its size and the rows are sorted by it, largest first. A
 * user with no entry in the map counts 0.
 */
public class UsersLikedAdapter extends BaseAdapter {

    /**
     * Keys that setLikedList writes into every user map; SizeComparator reads SIZE_LIKED back.
     */
    public static final String SIZE_LIKED = "ITEM_SIZE";
    public static final String LIKED_USER_ID = "ITEM_TITLE";

    private Context ctx;
    private LayoutInflater lInflater;
    private List<Map<String, Object>> users;
    private Map<String, ArrayList<String>> likedList;

    public UsersLikedAdapter(Context context, List<Map<String, Object>> users) {
        this.ctx = context;
        this.users = users;
        if (this.ctx != null)
            this.lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The users list must not be null here; neither the constructor nor setUsers checks it.
        return users.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_user, parent, false);
        }
        Map<String, Object> user = getItem(position);

        RoundedImageView avatarIV = (RoundedImageView) view.findViewById(R.id.avatarIV);
        TextView nameTV = (TextView) view.findViewById(R.id.nameTV);
        TextView cityAndAgeTV = (TextView) view.findViewById(R.id.cityAndAgeTV);
        TextView onlineTV = (TextView) view.findViewById(R.id.onlineTV);
        TextView historyPushTV = (TextView) view.findViewById(R.id.historyPushTV);

        int likeCount = getLikedByPosition(position).size();
        // A count of 0 hides the badge; visibility is set on every call, so a recycled row never
        // keeps an old badge.
        historyPushTV.setVisibility(likeCount > 0 ? View.VISIBLE : View.GONE);
        historyPushTV.setText("" + likeCount);

        String cityAndAge = "";
        // The city counts only when it is a nested map with a title; any other form leaves the
        // text empty.
        if (user.get("city") instanceof Map) {
            Map<String, Object> city = (Map<String, Object>) user.get("city");
            if (city.get("title") != null)
                cityAndAge = city.get("title").toString();
        }
        if (user.get("bdate") != null) {
            // A bdate without a year, such as "5.3", throws ParseException and adds no age;
            // "5.3.1990" adds the whole years from that day to now.
            DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            try {
                // only a full date gives an age
                Date bDate = dateFormat.parse(user.get("bdate").toString());
                int years = DateHandler.getDiffYears(bDate, new Date());
                // Example: city "Москва" and 30 years give "Москва, 30 лет"; with no city the text
                // is "30 лет".
                cityAndAge = cityAndAge.isEmpty() ? years + " лет" : cityAndAge + ", " + years + " лет";
            } catch (ParseException e) {
            }
        }
        cityAndAgeTV.setText(cityAndAge);

        nameTV.setText(user.get("first_name") + " " + user.get("last_name"));
        // A name over 18 characters keeps its first 18 and gains "...", so a 20-character name
        // shows as 21 characters.
        if (nameTV.getText().toString().length() > 18)
            nameTV.setText(nameTV.getText().toString().substring(0, 18) + "...");

        if (user.get("online") != null) {
            // Only "1" or "1.0" show online; any other value, or none, clears the text, so a
            // recycled row shows no old state.
            onlineTV.setText(user.get("online").toString().replace(".0", "").equals("1") ? "В сети" : "");
        } else {
            onlineTV.setText("");
        }

        if (user.get("photo_50") != null) {
            PicassoCrutch.loadRoundedImage(ctx, user.get("photo_50").toString(), avatarIV);
        }
        return view;
    }

    public void setUsers(List<Map<String, Object>> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    /**
     * Keys are user ids in whole-number form ("123"); the users are sorted by the size of their
     * list.
     */
    public void setLikedList(Map<String, ArrayList<String>> likedList) {
        this.likedList = likedList;
        // The maps inside the list are changed in place, so the caller's user maps gain the two
        // keys too.
        for (Map<String, Object> user : users) {
            String id = getId(user);
            user.put(LIKED_USER_ID, id);
            // A user absent from likedList stores 0, so every user has a size for the comparator
            // to unbox.
            user.put(SIZE_LIKED, likedList.get(id) == null ? 0 : likedList.get(id).size());
        }
        // The sort reorders the list the adapter was given, which is the caller's list itself.
        Collections.sort(users, new SizeComparator());
        notifyDataSetChanged();
    }

    /**
     * The list of the user at position; empty when the user has none.
     */
    public ArrayList<String> getLikedByPosition(int position) {
        // Before setLikedList, likedList is null and every position gets a fresh empty list.
        ArrayList<String> liked = likedList == null ? null : likedList.get(getId(users.get(position)));
        return liked == null ? new ArrayList<String>() : liked;
    }

    public String getUserId(int position) {
        return getId(users.get(position));
    }

    private static String getId(Map<String, Object> user) {
        // The id goes through ConverterUtil.getIntFromStringDouble and back to text; setLikedList,
        // getLikedByPosition and getUserId all use this form, so the map's keys must be in it too.
        return "" + ConverterUtil.getIntFromStringDouble(user.get("id").toString());
    }

    /**
     * Largest list first.
     */
    class SizeComparator implements Comparator<Map<String, Object>> {
        @Override
        public int compare(Map<String, Object> a, Map<String, Object> b) {
            // b is compared with a, so larger lists come first; Collections.sort is stable, so
            // users with equal sizes keep their order.
            return ((Integer) b.get(SIZE_LIKED)).compareTo((Integer) a.get(SIZE_LIKED));
        }
    }
}
