/*
 * Reads the settings table, whose single row DatabaseHelper inserts when it creates the schema.
 */
package ru.drarira.vksecrets.ormutils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import ru.drarira.vksecrets.model.Settings;

public class SettingsDAO extends BaseDaoImpl<Settings, Integer> {

    protected SettingsDAO(ConnectionSource connectionSource,
                        Class<Settings> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<Settings> getAllSettings() throws SQLException {
        return queryForAll();
    }

    /**
     * Returns the first row of the table, or null if the table is empty or the query fails; in
     * both cases the error is only printed.
     */
    public Settings getSettings(){
        Settings settings = null;
        try {
            settings = queryForAll().get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return settings;
    }
}
