/*
 * Backs a list of groups, each a map of API fields, showing name, avatar and a count taken from a
 * separate map of liked lists keyed by the group id with a leading "-". setLikedList must run
 * before any row is drawn, since getView reads likedList. It also stamps each map with SIZE_LIKED
 * and LIKED_USER_ID and sorts the groups by that count, largest first. The setters redraw through
 * notifyDataSetChanged, while removeUser deletes the matching Favorite record and leaves the
 * redraw to the caller.
 */
package ru.drarira.vksecrets.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.Define;
import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.model.Favorite;
import ru.drarira.vksecrets.ormutils.managers.FavoriteManager;
import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.utils.PicassoCrutch;

public class GroupsLikedAdapter extends BaseAdapter {

    /**
     * Held by reference, so addUsers and setLikedList change the caller's list and its maps in
     * place.
     */
    private List<Map<String, Object>> users;
    private Context ctx;
    private LayoutInflater lInflater;

    public GroupsLikedAdapter(Context context, List<Map<String, Object>> users) {
        ctx = context;
        this.users = users;

        if (ctx != null) {
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return users.size();
    }

    // элемент по позиции
    @Override
    public Map<String, Object> getItem(int position) {
        return users.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Map keys that setLikedList writes into every group map: SIZE_LIKED holds the liked-list size
     * read by SizeComparator, and LIKED_USER_ID holds the prefixed id read back by getUserId.
     */
    public static final String SIZE_LIKED = "ITEM_SIZE";
    public static final String LIKED_USER_ID = "ITEM_TITLE";
    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_user, parent, false);
        }

        Map<String, Object> user = getUser(position);

        RoundedImageView avatarIV = (RoundedImageView) view.findViewById(R.id.avatarIV);
        TextView nameTV = (TextView) view.findViewById(R.id.nameTV);
        TextView cityAndAgeTV = (TextView) view.findViewById(R.id.cityAndAgeTV);
        TextView onlineTV = (TextView) view.findViewById(R.id.onlineTV);
        TextView historyPushTV = (TextView) view.findViewById(R.id.historyPushTV);
        // The count is the size of the list stored in likedList under this group's prefixed id, so
        // every shown group needs an entry there.
        Integer likeCount = likedList.get(getGroupId(user)).size();
        if(likeCount == null)
        {
            historyPushTV.setVisibility(View.GONE);
            historyPushTV.setText("0");
        }
        else
        {
            historyPushTV.setVisibility(View.VISIBLE);
            historyPushTV.setText(""+likeCount);
        }

        // Fields of the shared user row that groups do not fill are hidden.
        onlineTV.setVisibility(View.GONE);
        cityAndAgeTV.setVisibility(View.GONE);
        nameTV.setText(user.get("name").toString());

        if (user.get("photo_50") != null) {
            PicassoCrutch.loadRoundedImage(ctx, user.get("photo_50").toString(), avatarIV);
        }
        return view;
    }

    Map<String, Object> getUser(int position) {
        return getItem(position);
    }

    public String getVkId(int position) {
        return "-"+ConverterUtil.getIntFromStringDouble(getUser(position).get("id").toString());
    }

    /**
     * Replaces the list without stamping or sorting it; call setLikedList again for the new maps
     * to get their count keys and their order.
     */
    public void setUsers(List<Map<String, Object>> users) {
        this.users = users;
        L.d("delete setAppsInfo size = " + users.size());
        notifyDataSetChanged();
    }

    /**
     * Appended maps carry no SIZE_LIKED or LIKED_USER_ID until setLikedList runs again.
     */
    public void addUsers(List<Map<String, Object>> users) {
        this.users.addAll(users);
        notifyDataSetChanged();
    }

    public List<Map<String, Object>> getUsers() {
        return users;
    }

    public void removeUser(int position) {
        L.d("delete getCount() = " + getCount());
        L.d("delete getVkId(position) = " + getVkId(position));
        // The Favorite key is rebuilt from the prefixed id through
        // ConverterUtil.getIntFromStringDouble. The database row goes first, so position still
        // points at the same group.
        Favorite favorite = FavoriteManager.getFavoriteDAO().getFavoriteByVkID(ConverterUtil.getIntFromStringDouble(getVkId(position)) + "");
        L.d("delete favorite = " + favorite.getUserId() + " position = " + position);
        FavoriteManager.delete(favorite);
        users.remove(position);
    }

    public String getUserName(int position) {
        return users.get(position).get(Define.VkUser.first_name) + " " + users.get(position).get(Define.VkUser.last_name);
    }

    public String getDomain(int position) {
        return users.get(position).get(Define.VkUser.domain).toString();
    }

    /**
     * Maps a "-"-prefixed group id to its liked list; null until setLikedList is called.
     */
    private Map<String, ArrayList<String>> likedList;

    public void setLikedList(Map<String, ArrayList<String>> likedList)
    {
        this.likedList = likedList;
        for(Map<String, Object> user : users)
        {
            user.put(SIZE_LIKED, likedList.get(getGroupId(user)).size());
            user.put(LIKED_USER_ID, getGroupId(user));
        }
        // Sorts by SIZE_LIKED from largest to smallest: counts 2, 5, 1 come out as 5, 2, 1.
        Collections.sort(users, new SizeComparator());
        notifyDataSetChanged();
    }

    private String getGroupId(Map<String, Object> user)
    {
        return "-"+ConverterUtil.getIntFromStringDouble(user.get("id").toString());
    }

    public ArrayList<String> getLikedByPosition(int position)
    {
        return likedList.get(getGroupId(users.get(position)));
    }

    public String getUserId(int position)
    {
        // Reads the key set by setLikedList, so it only has a value after that call.
        return users.get(position).get(LIKED_USER_ID).toString();
    }

    class SizeComparator implements Comparator<Map<String, Object>> {

        @Override
        public int compare(Map<String, Object> first, Map<String, Object> second) {
            // Returns 1 when the first count is smaller, which puts larger counts first; equal
            // counts return 0, and the stable Collections.sort keeps their earlier order.
            return ((Integer) first.get(SIZE_LIKED)).intValue() < ((Integer) second.get(SIZE_LIKED)).intValue() ? 1
                    : ((Integer) first.get(SIZE_LIKED)).intValue() == ((Integer) second.get(SIZE_LIKED)).intValue() ? 0
                    : -1;
        }
    }

}
