/*
 * Static wrappers that create, update, delete and query history records through the history DAO,
 * plus a few values derived from one user's records. Every method fetches the DAO from
 * HelperFactory.getHelper() per call and prints a SQLException instead of throwing it; list
 * getters then fall back to an empty list and single-value getters to null or zero. The derived
 * methods depend on the order the DAO returns records in: the last-record getters take the final
 * list element, and getMinuteInVKById pairs online and offline records in list order.
 * FavoriteManager.delete uses getAllByVkId to remove a user's history along with the favorite.
 */
package ru.drarira.vksecrets.ormutils.managers;

import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.drarira.vksecrets.model.History;
import ru.drarira.vksecrets.ormutils.HelperFactory;
import ru.drarira.vksecrets.ormutils.HistoryDAO;
import ru.drarira.vksecrets.utils.DateHandler;

public class HistoryManager {
    /**
     * Adding a new item in the database ORMLite
     */
    public static void add(String userId, String domain, String name, boolean isOnline, String date, String avatar, Integer type) {
        // This form stores an online flag instead of a description; a failed insert is only
        // printed, and the caller has nothing to check.
        History history = new History(userId, domain, name, isOnline, date, avatar, type);
        try {
            HelperFactory.getHelper().getHistoryDAO().create(history);
            Log.d("myLogs", "Create new history:");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adding a new item in the database ORMLite
     */
    public static History add(String userId, String domain, String name, String description, String date, String avatar, Integer type, Integer value) {
        History history;
        // A null value selects the constructor that takes no value argument, so null is never
        // passed through as a value.
        if(value == null) {
            history = new History(userId, domain, name, description, date, avatar, type);
        } else {
            history = new History(userId, domain, name, description, date, avatar, type, value);
        }
        try {
            HelperFactory.getHelper().getHistoryDAO().create(history);
            Log.d("myLogs", "add history:");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Unlike FavoriteManager.add, the object is returned even when the insert failed, so a
        // non-null result does not prove it was stored.
        return  history;
    }

    public static void update(History history) {
        try {
            HelperFactory.getHelper().getHistoryDAO().update(history);
            Log.d("myLogs", "update history:");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static History get(int id) {
        History history = null;
        try {
            history = HelperFactory.getHelper().getHistoryDAO().getHistoryByID(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  history;
    }

    /**
     * Looks the record up by id and then deletes that object, the same two-step pattern as
     * FavoriteManager.deleteByID.
     */
    public static void deleteByID(int id) {
        History history;
        try {
            history = HelperFactory.getHelper().getHistoryDAO().getHistoryByID(id);
            Log.d("myLogs", "History is delete,");
            HelperFactory.getHelper().getHistoryDAO().delete(history);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static HistoryDAO getHistoryDAO() {
        HistoryDAO mDAO = null;
        try {
            mDAO = HelperFactory.getHelper().getHistoryDAO();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  mDAO;
    }

    /**
     * Which records count as duplicates is decided by the DAO query; this only adds the empty-list
     * fallback.
     */
    public static List<History> getAllWithoutDuplicate() {
        List<History> histories = new ArrayList<>();
        try {
            histories = HelperFactory.getHelper().getHistoryDAO().getAllWithoutDuplicate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  histories;
    }

    /**
     * Adds up online time from this id's records in the order the DAO returns them. An online
     * record sets the start, and an offline record adds the minutes since that start and ends it.
     * For example, online at 10:00 then offline at 10:25 adds 25. Records whose online flag is
     * null are skipped.
     */
    public static int getMinuteInVKById(String vkID) {
        List<History> histories;
        // Start of the current online stretch; null means no stretch is open. A stretch still open
        // after the last record adds nothing to the total.
        Date date = null;
        int minutesOnline = 0;
        try {
            histories = HelperFactory.getHelper().getHistoryDAO().getAllByVkID(vkID);
            for (History history : histories) {
                if(history.isOnline() != null) {
                    // Each online record overwrites the start, so online at 10:00, online again at
                    // 10:05, then offline at 10:25 counts 20 minutes, not 25.
                    if (history.isOnline()) {
                        date = DateHandler.convertStringToDate(history.getDate());
                    } else {
                        // An offline record with no online one since the last offline one has no
                        // start, so it adds nothing.
                        if (date != null) {
                            Date dateOffline = DateHandler.convertStringToDate(history.getDate());
                            minutesOnline += DateHandler.getDiffMinutes(date, dateOffline);
                            date = null;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return minutesOnline;
    }

    /**
     * Measures from the date of the first record the DAO returns for this id to the date string
     * from DateHandler.getDate(), with both parsed by convertStringToDate. A first record at 09:00
     * with getDate() at 11:30 gives 150.
     */
    public static long getMinutesEnterById(String vkID) {
        long minutesOnline = 0;
        try {
            History history = HelperFactory.getHelper().getHistoryDAO().getFirstHistoryVkID(vkID);
            Date dateEnter = DateHandler.convertStringToDate(history.getDate());
            Date dateLeave = DateHandler.convertStringToDate(DateHandler.getDate());
            minutesOnline = DateHandler.getDiffMinutes(dateEnter, dateLeave);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return minutesOnline;
    }

    /**
     * Date of the same first record that getMinutesEnterById measures from; null if the query
     * throws.
     */
    public static Date getStartStatisticById(String vkID) {
        Date dateEnter = null;
        try {
            History history = HelperFactory.getHelper().getHistoryDAO().getFirstHistoryVkID(vkID);
            dateEnter = DateHandler.convertStringToDate(history.getDate());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dateEnter;
    }


    public static List<History> getAll() {
        List<History> histories = new ArrayList<>();
        try {
            histories = HelperFactory.getHelper().getHistoryDAO().getAllHistory();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  histories;
    }

    public static List<History> getAllByVkId(String vkID) {
        // FavoriteManager.delete passes this list straight to the DAO's delete, so an empty list
        // from a failed query deletes nothing.
        List<History> histories = new ArrayList<>();
        try {
            histories = HelperFactory.getHelper().getHistoryDAO().getAllByVkID(vkID);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  histories;

    }

    /**
     * Returns the final element of getAllByVkId's list; an empty list, including the fallback
     * after a failed query, gives null.
     */
    public static History getLastHistoryById(String vkID) {
        List<History> histories = getAllByVkId(vkID);
        return (!histories.isEmpty()) ? histories.get(histories.size() - 1) : null;
    }

    /**
     * Same final-element rule as getLastHistoryById, applied to getAllTypeFollowers' list.
     */
    public static History getLastHistoryFollowersById(String vkID) {
        List<History> histories = getAllTypeFollowers(vkID);
        return (!histories.isEmpty()) ? histories.get(histories.size() - 1) : null;
    }

    /**
     * Each typed getter below passes the id to its matching DAO query; they differ only in which
     * query they call.
     */
    public static List<History> getAllTypeActivity(String vkID) {
        List<History> histories = new ArrayList<>();
        try {
            histories = HelperFactory.getHelper().getHistoryDAO().getAllTypeActivity(vkID);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  histories;
    }

    public static List<History> getAllTypeData(String vkID) {
        List<History> histories = new ArrayList<>();
        try {
            histories = HelperFactory.getHelper().getHistoryDAO().getAllTypeData(vkID);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  histories;
    }

    public static List<History> getAllTypeFriends(String vkID) {
        List<History> histories = new ArrayList<>();
        try {
            histories = HelperFactory.getHelper().getHistoryDAO().getAllTypeFriends(vkID);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  histories;
    }

    public static List<History> getAllTypeFollowers(String vkID) {
        List<History> histories = new ArrayList<>();
        try {
            histories = HelperFactory.getHelper().getHistoryDAO().getAllTypeFollowers(vkID);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  histories;
    }

    /**
     * Like the getNoRead variants that follow, this only adds the empty-list fallback; all
     * filtering happens in the DAO query.
     */
    public static List<History> getAllNoRead() {
        List<History> histories = new ArrayList<>();
        try {
            histories = HelperFactory.getHelper().getHistoryDAO().getAllNoRead();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  histories;

    }

    public static List<History> getNoReadByVkID(String vkID) {
        List<History> histories = new ArrayList<>();
        try {
            histories = HelperFactory.getHelper().getHistoryDAO().getNoReadByVkID(vkID);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  histories;

    }

    public static List<History> getNoReadByVkIDActivity(String vkID) {
        List<History> histories = new ArrayList<>();
        try {
            histories = HelperFactory.getHelper().getHistoryDAO().getNoReadByVkIDActivity(vkID);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  histories;
    }

    public static List<History> getNoReadByVkIDData(String vkID) {
        List<History> histories = new ArrayList<>();
        try {
            histories = HelperFactory.getHelper().getHistoryDAO().getNoReadByVkIDData(vkID);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  histories;
    }

    public static List<History> getNoReadByVkIDFriends(String vkID) {
        List<History> histories = new ArrayList<>();
        try {
            histories = HelperFactory.getHelper().getHistoryDAO().getNoReadByVkIDFriends(vkID);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  histories;
    }

    /**
     * Last of the typed unread getters; a failed query gives an empty list, never null.
     */
    public static List<History> getNoReadByVkIDFollowers(String vkID) {
        List<History> histories = new ArrayList<>();
        try {
            histories = HelperFactory.getHelper().getHistoryDAO().getNoReadByVkIDFollowers(vkID);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  histories;
    }
}
