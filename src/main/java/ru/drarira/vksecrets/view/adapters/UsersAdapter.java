package ru.drarira.vksecrets.view.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.model.Favorite;
import ru.drarira.vksecrets.ormutils.managers.FavoriteManager;
import ru.drarira.vksecrets.ormutils.managers.HistoryManager;

/**
 * HideFriendsAdapter's user rows with a badge of the user's unread history entries (tracked
 * favourites); removing a row stops tracking the user.
 */
public class UsersAdapter extends HideFriendsAdapter {

    public UsersAdapter(Context context, List<Map<String, Object>> users) {
        super(context, users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView historyPushTV = (TextView) view.findViewById(R.id.historyPushTV);
        int noRead = HistoryManager.getNoReadByVkID(getVkId(position)).size();
        if (noRead > 0) {
            historyPushTV.setText("" + noRead);
            historyPushTV.setVisibility(View.VISIBLE);
        }
        return view;
    }

    public String getUserId(int position) {
        return getVkId(position);
    }

    /**
     * Drops the row and deletes the user's tracked favourite, if there is one. The caller notifies
     * the view.
     */
    @Override
    public void removeUser(int position) {
        Favorite favorite = FavoriteManager.getByVkId(getVkId(position));
        L.d("delete position = " + position + " favorite = " + favorite);
        if (favorite != null) {
            FavoriteManager.delete(favorite);
        }
        getUsers().remove(position);
    }
}
