/*
 * Static wrappers that store, change, find and remove favorite records through the favorite DAO
 * returned by HelperFactory.getHelper(). Each method fetches the DAO again on every call, runs one
 * operation, and turns a SQLException into a printed stack trace plus a fallback result instead of
 * throwing it. Removing a favorite with delete also removes that user's history records through
 * HistoryManager. Removing one with deleteByID leaves the history in place.
 */
package ru.drarira.vksecrets.ormutils.managers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.model.Favorite;
import ru.drarira.vksecrets.ormutils.FavoriteDAO;
import ru.drarira.vksecrets.ormutils.HelperFactory;
import ru.drarira.vksecrets.restutils.ServiceManager;

public class FavoriteManager {
    /**
     * Adding a new item in the database ORMLite
     */
    public static Favorite add(String userId, String domain, String name, boolean isOnline, boolean isNotification) {
        // The record is built before the insert, so the caller gets back the object it asked for,
        // or null when the insert throws.
        Favorite favorite = new Favorite(userId, domain, name, isOnline, isNotification);
        try {
            HelperFactory.getHelper().getFavoriteDAO().create(favorite);
            L.d("Create new favorite:");
        } catch (SQLException e) {
            e.printStackTrace();
            // Null is the caller's only sign that nothing was stored; the exception itself is just
            // printed.
            favorite = null;
        }
        return  favorite;
    }

    /**
     * A failed update is printed and swallowed, so callers cannot tell whether the row changed.
     */
    public static void update(Favorite favorite) {
        try {
            HelperFactory.getHelper().getFavoriteDAO().update(favorite);
            L.d("update favorite:");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the query throws; otherwise whatever getFavoriteByID yields for the id.
     */
    public static Favorite get(int id) {
        Favorite favorite = null;
        try {
            favorite = HelperFactory.getHelper().getFavoriteDAO().getFavoriteByID(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  favorite;
    }

    public static void deleteByID(int id) {
        Favorite favorite;
        try {
            favorite = HelperFactory.getHelper().getFavoriteDAO().getFavoriteByID(id);
            L.d("Favorite is deleteByID,");
            // The row is looked up first and then deleted as an object; unlike delete(Favorite),
            // the user's history records are not touched.
            HelperFactory.getHelper().getFavoriteDAO().delete(favorite);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The untracked person's history goes with it, so that the drawer's unread count matches the
     * History list.
     */
    public static void delete(Favorite favorite) {
        try {
            HelperFactory.getHelper().getFavoriteDAO().delete(favorite);
            // History is found by the favorite's user id through HistoryManager.getAllByVkId and
            // deleted as one collection; the null guard keeps getUserId from being called on a
            // null argument.
            if (favorite != null) HelperFactory.getHelper().getHistoryDAO().delete(HistoryManager.getAllByVkId(favorite.getUserId()));
            L.d("Favorite is delete,");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static Favorite getByVkId(String vkID) {
        Favorite favorite = null;
        try {
            L.d("Favorite getByVkId,");
            favorite = HelperFactory.getHelper().getFavoriteDAO().getFavoriteByVkID(vkID);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  favorite;
    }

    /**
     * Exposes the DAO itself for queries not wrapped here; null when fetching it throws.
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
        // Starts as an empty list, so a failed query returns an empty list rather than null.
        List<Favorite> favorites = new ArrayList<>();
        try {
            // Setting the helper from ServiceManager.context when it is null lets this method run
            // before anything else has set it up; the other methods here assume it already exists.
            if (HelperFactory.getHelper() == null) HelperFactory.setHelper(ServiceManager.context);
            favorites = HelperFactory.getHelper().getFavoriteDAO().getAllFavorites();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  favorites;
    }
}
