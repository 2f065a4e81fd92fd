/*
 * Reads and writes the stored settings through the settings DAO. update writes a settings object
 * back, and each getter reads one flag from getSettings().
 */
package ru.drarira.vksecrets.ormutils.managers;

import java.sql.SQLException;

import ru.drarira.vksecrets.model.Settings;
import ru.drarira.vksecrets.ormutils.HelperFactory;

public class SettingsManager {
    public static void update(Settings settings) {
        try {
            HelperFactory.getHelper().getSettingsDAO().update(settings);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static Boolean getIsSound() {
        Boolean isSound;
        try {
            isSound = HelperFactory.getHelper().getSettingsDAO().getSettings().getIsSound();
        } catch (Exception e) {
            e.printStackTrace();
            isSound = true;
        }
        return  isSound;
    }

    public static Boolean getIsPush() {
        Boolean isPush;
        try {
            isPush = HelperFactory.getHelper().getSettingsDAO().getSettings().getIsPush();
        } catch (Exception e) {
            e.printStackTrace();
            // Push also falls back to true on any failure, the same as getIsSound.
            isPush = true;
        }
        return  isPush;
    }
}
