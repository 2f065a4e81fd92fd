/*
 * Stores the selected screen as one of the STATE_* integers in the default SharedPreferences,
 * falling back to the search screen.
 */
package ru.drarira.vksecrets.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefStateScreen {
    private static final String STATE = "STATE";

    /**
     * Compare these Integer constants with equals or by unboxing, not ==, since boxed identity is
     * not assured.
     */
    public static final Integer STATE_SEARCH = 0;
    public static final Integer STATE_NEWS = 1;
    public static final Integer STATE_MESSAGES = 2;
    public static final Integer STATE_HISTORY = 3;
    public static final Integer STATE_FRIENDS = 4;
    public static final Integer STATE_GROUPS = 5;

    /**
     * Returns STATE_SEARCH (0) when nothing has been saved.
     */
    public static Integer getScreenState(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getInt(STATE, STATE_SEARCH);
    }

    /**
     * A null state throws NullPointerException on unboxing into putInt.
     */
    public static void setScreenState(Context ctx, Integer state){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(STATE, state);
        editor.commit();
    }
}
