/*
 * Keeps a key string and an access flag in the default SharedPreferences, each behind a getter and
 * a setter that commits synchronously.
 */
package ru.drarira.vksecrets.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefBlockKey {
    private static final String KEY = "KEY";
    private static final String IS_ACCESS = "IS_ACCESS";

    /**
     * Returns "-1" when no key has been stored.
     */
    public static String getKey(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getString(KEY, "-1");
    }

    public static void setKey(Context ctx, String key){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(KEY, key);
        editor.commit();
    }

    /**
     * False until setAccess(ctx, true) has been called.
     */
    public static Boolean isAccess(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return sharedPref.getBoolean(IS_ACCESS, false);
    }

    /**
     * A null isAccess throws NullPointerException when unboxed for putBoolean.
     */
    public static void setAccess(Context ctx, Boolean isAccess){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(IS_ACCESS, isAccess);
        editor.commit();
    }
}
