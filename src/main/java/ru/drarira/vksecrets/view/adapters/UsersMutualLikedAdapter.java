/*
 * Backs a list widget with one row per user, where each user is a map of profile fields. getView
 * fills a row with the avatar, the name, city and age, online status and a like-count badge. The
 * badge count is looked up in likedList by the user's id. setLikedList stores that map, writes
 * each user's count and id back into the user maps, and sorts the list in place by count. getView
 * and getLikedByPosition read likedList, so setLikedList must run before rows are drawn.
 * removeUser deletes the user's Favorite record through FavoriteManager and then drops the row.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.Define;
import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.model.Favorite;
import ru.drarira.vksecrets.ormutils.managers.FavoriteManager;
import ru.drarira.vksecrets.ormutils.managers.HistoryManager;
import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.utils.DateHandler;
import ru.drarira.vksecrets.utils.PicassoCrutch;

public class UsersMutualLikedAdapter extends BaseAdapter
{
    /**
     * Key under which setLikedList stores the user's integer id in each user map; getUserId reads
     * it back.
     */
    public static final String LIKED_USER_ID = "ITEM_TITLE";
    /**
     * Key under which setLikedList stores the user's like count, or 0 when there is none;
     * SizeComparator sorts on it.
     */
    public static final String SIZE_LIKED = "ITEM_SIZE";

    private Context ctx;
    private LayoutInflater lInflater;
    private List<Map<String, Object>> users;
    /**
     * Keys are the user id converted to an int and then to decimal text, and values are like
     * counts; stays null until setLikedList runs.
     */
    private Map<String, Integer> likedList;

    public UsersMutualLikedAdapter(Context context, List<Map<String, Object>> users)
    {
        this.ctx = context;
        this.users = users;
        // The inflater is only obtained when a context is given; getView needs it whenever there
        // is no recycled view.
        if (this.ctx != null)
            this.lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        return users.size();
    }

    @Override
    public Map<String, Object> getItem(int position)
    {
        return users.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {

        View view = convertView;
        // A recycled view still holds the previous row's text, so each text field below is set on
        // every call.
        if (view == null)
        {
            view = lInflater.inflate(R.layout.item_user, parent, false);
        }

        Map<String, Object> user = getUser(position);


        RoundedImageView avatarIV = view.findViewById(R.id.avatarIV);
        TextView nameTV = view.findViewById(R.id.nameTV);
        TextView cityAndAgeTV = view.findViewById(R.id.cityAndAgeTV);
        TextView onlineTV = view.findViewById(R.id.onlineTV);
        TextView historyPushTV = view.findViewById(R.id.historyPushTV);


        HistoryManager.getNoReadByVkID(""+ ConverterUtil.getIntFromStringDouble(user.get(Define.VkUser.id).toString()));
        // The id is turned into an int and then into text, the same key form that setLikedList and
        // getVkId use.
        Integer likeCount = likedList.get(""+ConverterUtil.getIntFromStringDouble(user.get("id").toString()));
        if(null==likeCount){
            historyPushTV.setVisibility(View.GONE);
            historyPushTV.setText("0");
        } else {
            historyPushTV.setVisibility(View.VISIBLE);
            historyPushTV.setText(""+likeCount);
        }


        String cityAndAge = "";
        if(user.get("city") != null)
        {
            Map<String,Object> city = ((Map<String,Object>)user.get("city"));
            if(city.get("title")!=null)
                cityAndAge = city.get("title").toString();
        }

        cityAndAgeTV.setText(cityAndAge);
        nameTV.setText(user.get("first_name")  + " " + user.get("last_name"));

        // Names longer than 18 characters keep their first 18 followed by "...", so a 20-character
        // name shows as 21 characters.
        if(nameTV.getText().toString().length() > 18)
            nameTV.setText( nameTV.getText().toString().substring(0,18) + "...");

        if(user.get("bdate") != null)
        {
            // A bdate that does not fit dd.MM.yyyy throws ParseException, which is ignored, so the
            // row then shows only the city.
            DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            String bDateString = user.get("bdate").toString();

            Date nowDate = new Date();

            try
            {
                Date bDate = dateFormat.parse(bDateString);
                int years =   DateHandler.getDiffYears(bDate,nowDate);

                // The age follows the city after a comma, or stands alone when there is no city.
                if(cityAndAgeTV.getText().toString().isEmpty())
                    cityAndAgeTV.setText(years + " лет");
                else
                    cityAndAgeTV.setText(cityAndAgeTV.getText() + ", " + years + " лет");

            } catch (ParseException e) {}
        }

        if(user.get("online") != null)
        {
            // Dropping ".0" makes both "1" and "1.0" show "В сети"; any other value shows an empty
            // label.
            String  onlineString =   user.get("online").toString().replace(".0","");
            onlineString =  onlineString.equals("1") ?  "В сети":"";
            onlineTV.setText(onlineString);

        } else{
            onlineTV.setText( "" );
        }

        if(user.get("photo_50") != null)
        {
           PicassoCrutch.loadRoundedImage(ctx, user.get("photo_50").toString(), avatarIV);
        }

        return view;
    }

    Map<String, Object> getUser(int position)
    {
        return getItem(position);
    }

    public String getVkId(int position)
    {
        return "" + ConverterUtil.getIntFromStringDouble(getUser(position).get("id").toString());
    }

    public void setUsers(List<Map<String, Object>> users)
    {
        // Replaces the list reference rather than copying it, so later changes by the caller to
        // that list show up here.
        this.users = users;
        L.d("delete setAppsInfo size = " + users.size());
        notifyDataSetChanged();
    }

    public void addUsers(List<Map<String, Object>> users)
    {
        // Appends into the current list object, so that list must be mutable; the new rows are not
        // re-sorted by like count.
        this.users.addAll(users);
        notifyDataSetChanged();
    }

    public List<Map<String, Object>> getUsers()
    {
        return users;
    }

    public void removeUser(int position)
    {
        L.d("delete getCount() = " + getCount());
        L.d("delete getVkId(position) = " + getVkId(position));
        // getVkId already returns integer text, which is converted once more before the Favorite
        // lookup.
        Favorite favorite = FavoriteManager.getFavoriteDAO().getFavoriteByVkID(""+ ConverterUtil.getIntFromStringDouble(getVkId(position)));
        L.d("delete favorite = "+favorite.getUserId() + " position = "+ position );
        FavoriteManager.delete(favorite);
        // The record is deleted from storage before the row is removed; unlike setUsers, this
        // method does not call notifyDataSetChanged.
        users.remove(position);;
    }

    public String getUserName(int position)
    {
        return users.get(position).get(Define.VkUser.first_name) + " " + users.get(position).get(Define.VkUser.last_name);
    }

    public String getDomain(int position)
    {
        return users.get(position).get(Define.VkUser.domain).toString();
    }



    public void setLikedList(Map<String, Integer> likedList) {
        this.likedList = likedList;


        for (Map<String, Object> user: users) {
            // A user with no entry in likedList is counted as 0 (getView hides the badge), so the
            // sort puts that user last.
            Integer size = likedList.get(""+ConverterUtil.getIntFromStringDouble(user.get("id").toString()));
            user.put(SIZE_LIKED,size == null ? 0 : size);
            user.put(LIKED_USER_ID,ConverterUtil.getIntFromStringDouble(user.get("id").toString()) );
        }

        // Sorts the shared list in place, and Collections.sort is stable, so equal counts keep
        // their order; counts 3, 0, 5 become 5, 3, 0.
        Collections.sort(users,new SizeComparator());

        notifyDataSetChanged();
    }

    // Orders users by like count, highest first
    class SizeComparator implements Comparator<Map<String, Object>> {
        @Override
        public int compare(Map<String, Object> a, Map<String, Object> b)
        {
            // Sorts in descending order of ITEM_SIZE, which setLikedList sets for every user.
            return ((Integer)(a.get(SIZE_LIKED))).intValue() < ((Integer)(b.get(SIZE_LIKED))).intValue() ? 1 : ((Integer)(a.get(SIZE_LIKED))).intValue() == ((Integer)(b.get(SIZE_LIKED))).intValue() ? 0 : -1;
        }
    }

    public  Integer getLikedByPosition(int position){
        // Returns null when the user has no entry, whereas the stored ITEM_SIZE value would be 0.
        return likedList.get(""+ConverterUtil.getIntFromStringDouble(users.get(position).get("id").toString()));
    }

    public String getUserId(int position){
      // Reads the id that setLikedList stored, so it depends on setLikedList having run for this
      // list.
      return  users.get(position).get(LIKED_USER_ID).toString();
    }
}
