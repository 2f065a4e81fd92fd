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

/**
 * List adapter for VK user maps: avatar, name, city and age, online state, and a badge with the
 * user's unread history entries (tracked favourites).
 */
public class UsersAdapter extends BaseAdapter {

    private List<Map<String, Object>> users;
    private Context ctx;
    private LayoutInflater lInflater;

    public UsersAdapter(Context context, List<Map<String, Object>> users) {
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

        // Unread history entries of this user; only tracked favourites have any.
        int noRead = HistoryManager.getNoReadByVkID(getVkId(position)).size();
        if (noRead > 0) {
            historyPushTV.setText("" + noRead);
            historyPushTV.setVisibility(View.VISIBLE);
        } else {
            historyPushTV.setVisibility(View.GONE);
        }

        String cityAndAge = "";
        if (user.get("city") != null) {
            Map<String, Object> city = (Map<String, Object>) user.get("city");
            if (city.get("title") != null)
                cityAndAge = city.get("title").toString();
        }
        if (user.get("bdate") != null) {
            // A birth date without a year ("1.2") gives no age.
            DateFormat inFormat = new SimpleDateFormat("dd.MM.yyyy");
            try {
                Date bDate = inFormat.parse(user.get("bdate").toString());
                int years = DateHandler.getDiffYears(bDate, new Date());
                cityAndAge = cityAndAge.isEmpty() ? years + " лет" : cityAndAge + ", " + years + " лет";
            } catch (ParseException e) {
            }
        }
        cityAndAgeTV.setText(cityAndAge);

        nameTV.setText(user.get("first_name") + " " + user.get("last_name"));

        if (user.get("online") != null) {
            // The value may come as "1.0".
            String online = user.get("online").toString().replace(".0", "");
            onlineTV.setText(online.equals("1") ? "В сети" : "");
        } else {
            onlineTV.setText("");
        }

        PicassoCrutch.loadRoundedImage(ctx, user.get("photo_50") != null ? user.get("photo_50").toString() : null, avatarIV);
        return view;
    }

    public String getVkId(int position) {
        return "" + ConverterUtil.getIntFromStringDouble(getItem(position).get(Define.VkUser.id).toString());
    }

    public String getUserId(int position) {
        return getVkId(position);
    }

    public String getDomain(int position) {
        return "" + users.get(position).get(Define.VkUser.domain);
    }

    public void setUsers(List<Map<String, Object>> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    public List<Map<String, Object>> getUsers() {
        return users;
    }

    /**
     * Drops the row and deletes the user's tracked favourite, if there is one. The caller notifies
     * the view.
     */
    public void removeUser(int position) {
        Favorite favorite = FavoriteManager.getByVkId(getVkId(position));
        L.d("delete position = " + position + " favorite = " + favorite);
        if (favorite != null) {
            FavoriteManager.delete(favorite);
        }
        users.remove(position);
    }
}
