/*
 * Holds the push and sound notification preferences as one row of an ORMLite table. DatabaseHelper
 * inserts a row with both set on when it creates the schema, and SettingsDAO.getSettings reads the
 * first row back.
 */
package ru.drarira.vksecrets.model;

import com.j256.ormlite.field.DatabaseField;

public class Settings {

    public static final String ID = "id";
    public static final String IS_PUSH = "isPush";
    public static final String IS_SOUND = "isSound";

    @DatabaseField(generatedId = true, columnName = ID)
    private int id;
    @DatabaseField(canBeNull = true, columnName = IS_PUSH)
    private Boolean isPush;
    @DatabaseField(canBeNull = true, columnName = IS_SOUND)
    private Boolean isSound;

    /**
     * Needed by ORMLite to build objects from rows.
     */
    public Settings() {}

    public Settings(Boolean isPush, Boolean isSound) {
        this.isPush = isPush;
        this.isSound = isSound;
    }

    public Settings(Favorite favorite) {}

    public Boolean getIsPush() {
        return isPush;
    }

    public void setIsPush(Boolean push) {
        isPush = push;
    }

    public Boolean getIsSound() {
        return isSound;
    }

    public void setIsSound(Boolean sound) {
        isSound = sound;
    }
}
