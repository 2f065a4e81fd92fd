/*
 * Opens the app's SQLite database through ORMLite and hands out one DAO per table. On first
 * creation it builds the Favorite, History, Friend and Settings tables and inserts the default
 * settings row. On a version change it drops all four tables and runs the same creation again.
 * Each getter builds its DAO on the first call and returns the cached one after that, so callers
 * share one DAO per helper instance.
 */
package ru.drarira.vksecrets.ormutils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.drarira.vksecrets.model.Favorite;
import ru.drarira.vksecrets.model.Friend;
import ru.drarira.vksecrets.model.History;
import ru.drarira.vksecrets.model.Settings;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "vksecretsfl.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which discards every stored
     * favorite, friend, history row and setting.
     */
    private static final int DATABASE_VERSION = 10;
    private HistoryDAO historyDao = null;
    private FavoriteDAO favoriteDao = null;
    private FriendDAO friendDao = null;
    private SettingsDAO settingsDao = null;


    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Favorite.class);
            TableUtils.createTable(connectionSource, History.class);
            TableUtils.createTable(connectionSource, Friend.class);
            TableUtils.createTable(connectionSource, Settings.class);
            // The one Settings row that SettingsDAO.getSettings reads: push and sound on.
            new SettingsDAO(connectionSource, Settings.class).create(new Settings(true, true));
        } catch (SQLException e) {
            Log.e(TAG, "error creating DB " + DATABASE_NAME);
            // The exception is rethrown unchecked because the overridden callback cannot throw
            // SQLException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVer, int newVer) {
        try {
            // ignoreErrors is true, so a table that does not exist yet does not stop the others
            // from being dropped.
            TableUtils.dropTable(connectionSource, Favorite.class, true);
            TableUtils.dropTable(connectionSource, History.class, true);
            TableUtils.dropTable(connectionSource, Friend.class, true);
            TableUtils.dropTable(connectionSource, Settings.class, true);

            // Recreates the tables and the default settings row, so after an upgrade push and
            // sound are both back on.
            onCreate(db, connectionSource);

        } catch (SQLException e) {
            Log.e(TAG, "error upgrading db " + DATABASE_NAME + "from ver " + oldVer);
            throw new RuntimeException(e);
        }
    }

    /**
     * Built lazily; later calls return the same instance until close clears it.
     */
    public HistoryDAO getHistoryDAO() throws SQLException {
        if (historyDao == null) {
            historyDao = new HistoryDAO(getConnectionSource(), History.class);
        }
        return historyDao;
    }

    public FavoriteDAO getFavoriteDAO() throws SQLException {
        if (favoriteDao == null) {
            favoriteDao = new FavoriteDAO(getConnectionSource(), Favorite.class);
        }
        return favoriteDao;
    }

    public FriendDAO getFriendDAO() throws SQLException {
        if (friendDao == null) {
            friendDao = new FriendDAO(getConnectionSource(), Friend.class);
        }
        return friendDao;
    }

    /**
     * Unlike the other getters, this one catches SQLException itself, prints it and returns null
     * when the DAO could not be built.
     */
    public SettingsDAO getSettingsDAO(){
        if(settingsDao == null){
            try {
                settingsDao = new SettingsDAO(getConnectionSource(), Settings.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return settingsDao;
    }

    @Override
    public void close() {
        // Clearing the favorite and history references after closing makes their getters build new
        // DAOs on the next call.
        super.close();
        favoriteDao = null;
        historyDao = null;
    }


}
