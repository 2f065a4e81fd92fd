/*
 * Static wrappers that update and query friend records through the friend DAO, printing any
 * SQLException instead of throwing it. getFavoriteDAO and getAll repeat FavoriteManager's versions
 * and read favorites, not friends, with the same fallbacks and the same lazy helper setup from
 * ServiceManager.context.
 */
package ru.drarira.vksecrets.ormutils.managers;

import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.drarira.vksecrets.model.Favorite;
import ru.drarira.vksecrets.model.Friend;
import ru.drarira.vksecrets.ormutils.FavoriteDAO;
import ru.drarira.vksecrets.ormutils.HelperFactory;
import ru.drarira.vksecrets.restutils.ServiceManager;

public class FriendManager {
    public static void update(Friend friend) {
        try {
            HelperFactory.getHelper().getFriendDAO().update(friend);
            Log.d("myLogs", "Create new history:");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static List<Friend> getByVkId(String vkID) {
        // Starts at null rather than an empty list, so a failed query returns null and callers
        // must check for it.
        List<Friend> friends = null;
        try {
            Log.d("myLogs", "Favorite is delete,");
            friends = HelperFactory.getHelper().getFriendDAO().getFriendsByVkID(vkID);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  friends;
    }

    /**
     * Null when fetching the DAO throws.
     */
    public static FavoriteDAO getFavoriteDAO() {
        FavoriteDAO mDAO = null;
        try {
            mDAO = HelperFactory.getHelper().getFavoriteDAO();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return mDAO;
    }

    public static List<Favorite> getAll() {
        List<Favorite> favorites = new ArrayList<>();
        try {
            // The helper is created from ServiceManager.context only when it is missing, so this
            // can run first.
            if (HelperFactory.getHelper() == null) HelperFactory.setHelper(ServiceManager.context);
            favorites = HelperFactory.getHelper().getFavoriteDAO().getAllFavorites();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  favorites;
    }
}
