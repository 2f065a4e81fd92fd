/*
 * Backs a list of users, each a map of API fields, filling the shared user row with avatar, a
 * shortened name, city and age, and an online label. Every row is rebuilt from its map in getView,
 * so setUsers and addUsers only change the list and call notifyDataSetChanged. removeUser deletes
 * the matching Favorite record, then drops the row, and leaves the redraw to the caller.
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

public class HideFriendsAdapter extends BaseAdapter {

    /**
     * Held by reference, so addUsers appends to the caller's list.
     */
    private List<Map<String, Object>> users;
    private Context ctx;
    private LayoutInflater lInflater;

    public HideFriendsAdapter(Context context, List<Map<String, Object>> users) {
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

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old content, so each field below is set again.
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

        // The unread counter is always hidden in this list.
        historyPushTV.setVisibility(View.GONE);
        HistoryManager.getNoReadByVkID("" + ConverterUtil.getIntFromStringDouble(user.get(Define.VkUser.id).toString()));

        String cityAndAge = "";
        // City is a nested map; its title is used when present, otherwise the text starts empty.
        if (user.get("city") != null) {
            Map<String, Object> city = (Map<String, Object>) user.get("city");
            if (city.get("title") != null)
                cityAndAge = city.get("title").toString();
        }

        cityAndAgeTV.setText(cityAndAge);

        nameTV.setText(user.get("first_name") + " " + user.get("last_name"));
        // Names over 18 characters are cut to the first 18 plus "...", so a 25-character name
        // shows as 21 characters.
        if (nameTV.getText().toString().length() > 18)
            nameTV.setText(nameTV.getText().toString().substring(0, 18) + "...");

        // Age comes from bdate read as dd.MM.yyyy and goes after the city with a comma, or alone.
        // A date that does not fit the pattern, such as one without a year, throws ParseException,
        // which is ignored and leaves only the city.
        if (user.get("bdate") != null) {
            DateFormat inFormat = new SimpleDateFormat("dd.MM.yyyy");
            String bDate = user.get("bdate").toString();
            Date nowDate = new Date();
            try {
                Date bDateDate = inFormat.parse(bDate);
                int years = DateHandler.getDiffYears(bDateDate, nowDate);
                if (cityAndAgeTV.getText().toString().isEmpty()) {
                    cityAndAgeTV.setText(years + " лет");
                } else {
                    cityAndAgeTV.setText(cityAndAgeTV.getText() + ", " + years + " лет");
                }
            } catch (ParseException e) {
            }
        }

        if (user.get("online") != null) {
            // Removing ".0" lets a value that prints as "1.0" match "1"; any other value gives an
            // empty label.
            String online = user.get("online").toString().replace(".0", "");

            onlineTV.setText(online.equals("1") ? "В сети" : "");
        } else {
            onlineTV.setText("");
        }

        // The avatar is only requested when photo_50 is present.
        if (user.get("photo_50") != null) {
            PicassoCrutch.loadRoundedImage(ctx, user.get("photo_50").toString(), avatarIV);
        }
        return view;
    }

    Map<String, Object> getUser(int position) {
        return getItem(position);
    }

    public String getVkId(int position) {
        // Unlike the group adapter, this id has no "-" prefix.
        return "" + ConverterUtil.getIntFromStringDouble(getUser(position).get("id").toString());
    }

    public void setUsers(List<Map<String, Object>> users) {
        this.users = users;
        L.d("delete setAppsInfo size = " + users.size());
        notifyDataSetChanged();
    }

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
        // The Favorite is looked up by the id passed through ConverterUtil.getIntFromStringDouble.
        // It is deleted before the list entry, so position still names the same user.
        Favorite favorite = FavoriteManager.getFavoriteDAO().getFavoriteByVkID(ConverterUtil.getIntFromStringDouble(getVkId(position)) + "");
        L.d("delete favorite = " + favorite.getUserId() + " position = " + position);
        FavoriteManager.delete(favorite);
        users.remove(position);
    }

    public String getUserName(int position) {
        return users.get(position).get(Define.VkUser.first_name) + " " + users.get(position).get(Define.VkUser.last_name);
    }

    public String getDomain(int position) {
        // Calls toString on the domain value, so the map must hold that key.
        return users.get(position).get(Define.VkUser.domain).toString();
    }
}
