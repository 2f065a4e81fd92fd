/*
 * Static helpers that read and write app state in the default SharedPreferences of the given
 * Context. They cover VK session, token and id data, launch and auth flags, stored dates and
 * offsets, and an ad throttle, plus nested groups for settings, own profile data, search filters,
 * purchase state and remote config. Every method fetches the store afresh, so no fields cache
 * values and calls may come in any order. Each setter writes one key and calls commit(), which
 * writes synchronously and whose boolean result is ignored.
 */
package ru.drarira.vksecrets.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.drarira.vksecrets.utils.DateHandler;

/**
 * All nested classes here and the other preference classes share one default store, so every key
 * string must stay unique across them or two settings would overwrite each other.
 */
public class AppPreferences {

    /**
     * Public keys can be read directly from the same default store. Changing a key's value leaves
     * data saved under the old name unreachable.
     */
    public static final String PHPSESSID = "PHPSESSID";
    public static final String REFRESH_TOKEN = "REFRESH_TOKEN";
    public static final String PASSWORD = "PASSWORD";
    public static final String VK_USER_ID = "VK_USER_ID";
    public static final String IS_AUTH_VK = "IS_AUTH_VK";
    public static final String IS_LAUNCH = "IS_LAUNCH";
    public static final String SEX_TYPE = "SEX_TYPE";
    public static final String DATE_LAST_CHECK = "DATE_LAST_CHECK";
    public static final String DATE_FRIENDS_UPLOAD = "DATE_FRIENDS_UPLOAD";
    public static final String DATE_FIRST_LAUNCH = "DATE_FIRST_LAUNCH";
    public static final String HAVE_PERMISSION = "HAVE_PERMISSION";
    public static final String QIWI_BILL_ID = "QIWI_BILL_ID";
    public static final String LAUNCH_SUBSCRIBE_GROUP = "LAUNCH_SUBSCRIBE_GROUP";
    public static final String OFFSET_FRIENDS_UPLOAD = "OFFSET_FRIENDS_UPLOAD";

    /**
     * These keys are reachable only through the methods in this class.
     */
    private static final String IS_SHOW_REPOST = "IS_SHOW_REPOST";
    private static final String PUSH_SMS_ENABLE = "PUSH_SMS_ENABLE";
    private static final String SHARE_POPUP_SHOW = "SHARE_POPUP_SHOW";
    private static final String MY_ID = "myId";
    private static final String LAST_SHOW_AD = "LAST_SHOW_AD";
    /**
     * Reads VK_USER_ID, the same key as getVkId, so it returns "-1" until setVkId has stored an
     * id.
     */
    public static String getMyId(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getString(VK_USER_ID, "-1");
    }

    /**
     * Returns "-1" when no session id has been saved, so callers test for that string rather than
     * null.
     */
    public static String getSessionId(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getString(PHPSESSID, "-1");
    }

    /**
     * commit() blocks until the value is written, so calling this on the main thread does disk
     * work there.
     */
    public static void setSessionId(Context ctx, String sessId){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PHPSESSID, sessId);
        editor.commit();
    }

    public static String getRefreshToken(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getString(REFRESH_TOKEN, "-1");
    }

    public static void setRefreshToken(Context ctx, String refToken){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(REFRESH_TOKEN, refToken);
        editor.commit();
    }
    /**
     * The password is stored and returned as given, with "-1" when absent.
     */
    public static String getPassword(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getString(PASSWORD, "-1");
    }

    public static void setPassword(Context ctx, String password){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PASSWORD, password);
        editor.commit();
    }
    public static boolean isAuthVk(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getBoolean(IS_AUTH_VK, false);
    }

    /**
     * Only ever writes true. No method in this class resets the flag, so isAuthVk stays true once
     * this runs.
     */
    public static void setAuthVk(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(IS_AUTH_VK, true);
        editor.commit();
    }
    public static String getVkId(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getString(VK_USER_ID, "-1");
    }

    public static void setVkId(Context ctx, String userId){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(VK_USER_ID, userId);
        editor.commit();
    }
    /**
     * False until setLaunch has been called once.
     */
    public static boolean isLaunch(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getBoolean(IS_LAUNCH, false);
    }

    /**
     * Like setAuthVk, this can only raise the flag, never clear it.
     */
    public static void setLaunch(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(IS_LAUNCH, true);
        editor.commit();
    }

    public static void setSexType(Context ctx, int typeSex){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(SEX_TYPE, typeSex);
        editor.commit();
    }
    /**
     * An unset value reads as 1, not 0.
     */
    public static int getSexType(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getInt(SEX_TYPE, 1);
    }

    public static void setDateLastCheck(Context ctx, String date){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(DATE_LAST_CHECK, date);
        editor.commit();
    }
    /**
     * The date string comes back exactly as stored, or "-1" if setDateLastCheck was never called.
     */
    public static String getDateLastCheck(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getString(DATE_LAST_CHECK, "-1");
    }
    /**
     * Takes no date argument: it stamps whatever DateHandler.getDate() returns now, and
     * getDateFriendsUpload later reads that string back.
     */
    public static void setDateFriendsUpload(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(DATE_FRIENDS_UPLOAD, DateHandler.getDate());
        editor.commit();
    }
    public static String getDateFriendsUpload(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getString(DATE_FRIENDS_UPLOAD, "-1");
    }
    /**
     * Starts at 0 when no offset has been saved.
     */
    public static int getOffsetFriendsUpload(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getInt(OFFSET_FRIENDS_UPLOAD, 0);
    }
    public static void setOffsetFriendsUpload(Context ctx, int offset){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(OFFSET_FRIENDS_UPLOAD, offset);
        editor.commit();
    }
    /**
     * The primitive from getInt is boxed to Integer. -1 marks "never set", so stored values should
     * avoid -1 if the two cases must be told apart.
     */
    public static Integer getHavePermission(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getInt(HAVE_PERMISSION, -1);
    }

    public static void setHavePermission(Context ctx, int have){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(HAVE_PERMISSION, have);
        editor.commit();
    }

    /**
     * Unlike most string getters here, this defaults to null, so callers must null-check rather
     * than compare with "-1".
     */
    public static String getQiwiBillId(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        String qiwiBill = sharedPref.getString(QIWI_BILL_ID, null);
        return qiwiBill;
    }
    public static void setQiwiBillId(Context ctx, String qiwiBill){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(QIWI_BILL_ID, qiwiBill);
        editor.commit();
    }

    public static boolean getIsLaunchSubscribeGroup(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getBoolean(LAUNCH_SUBSCRIBE_GROUP, false);
    }
    /**
     * putBoolean takes a primitive, so a null subscribe is auto-unboxed and throws
     * NullPointerException.
     */
    public static void setIsLaunchSubscribeGroup(Context ctx, Boolean subscribe){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(LAUNCH_SUBSCRIBE_GROUP, subscribe);
        editor.commit();
    }

    /**
     * Throttles ads to at most one every 30 seconds and suppresses them when the no-limit purchase
     * flag is set. Example: last show at 1,000,000 ms and now 1,025,000 gives 1,025,000 >
     * 1,030,000, which is false, so no ad. At 1,031,000 it returns true and restamps the time. On
     * first use the default -1 makes the test true for any real clock.
     */
    public static boolean isShowAd(Context ctx) {
        Long currentTime = System.currentTimeMillis();

        Long lastShowAd = getLastShowAd(ctx);
        // The && short-circuits, so the purchase flag is read only once 30 seconds have passed.
        if (currentTime > lastShowAd + 30*1000 && !PurchasePreferences.getWithoutLimit(ctx)) {
            // The show time is recorded before returning true, so a second call inside the window
            // returns false even if the ad is never actually shown.
            setLastShowAd(ctx);
            return true;
        }

        return false;
    }

    /**
     * -1 means an ad has never been recorded, which lets the first isShowAd check pass.
     */
    private static Long getLastShowAd(Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);

        return sharedPref.getLong(LAST_SHOW_AD, -1L);
    }

    /**
     * Callable directly as well, which restarts the 30-second window without going through
     * isShowAd.
     */
    public static void setLastShowAd(Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(LAST_SHOW_AD, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Reads the stored flag, defaulting to false, and returns the same value as a Boolean.
     */
    public static Boolean isShowRepost(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        Boolean isShow = sharedPref.getBoolean(IS_SHOW_REPOST, false);
        if (isShow == false){
            return false;
        }
        return true;
    }
    /**
     * Writes true only. Once set, isShowRepost returns true for good unless the store is cleared
     * elsewhere.
     */
    public static void setShowRepost(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(IS_SHOW_REPOST, true);
        editor.commit();
    }

    /**
     * Defaults to true, so the feature counts as enabled until setPushSmsEnable(false) is stored.
     */
    public static Boolean isPushSmsEnable(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getBoolean(PUSH_SMS_ENABLE , true);
    }
    /**
     * A null enable throws NullPointerException on unboxing into putBoolean.
     */
    public static void setPushSmsEnable(Context ctx, Boolean enable){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PUSH_SMS_ENABLE, enable);
        editor.commit();
    }

    public static Boolean isSharePopupShow(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getBoolean(SHARE_POPUP_SHOW , false);
    }
    /**
     * Sets the flag to true only, so isSharePopupShow switches from false to true once and stays
     * there.
     */
    public static void setSharePopupShow(Context ctx){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(SHARE_POPUP_SHOW, true);
        editor.commit();
    }

    /**
     * Settings keys live in the same default store as the outer class's keys.
     */
    public static class Settings {
        public static final String IS_SOUND = "IS_SOUND";
        public static final String IS_PUSH = "IS_PUSH";
        public static final String INTERVAL = "INTERVAL";
        public static final String HISTORY_PARSE_ENABLE = "HISTORY_PARSE_ENABLE";
        /**
         * Returns 5 when no interval has been stored.
         */
        public static Integer getInterval(Context ctx){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            return sharedPref.getInt(INTERVAL, 5);
        }
        /**
         * A null hours value throws NullPointerException when it is unboxed for putInt.
         */
        public static void setInterval(Context ctx, Integer hours){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(INTERVAL,  hours);
            editor.commit();
        }
        public static Boolean isHistoryParseEnable(Context ctx){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            return sharedPref.getBoolean(HISTORY_PARSE_ENABLE, false);
        }
        /**
         * Takes a primitive boolean, so unlike the Boolean setters it cannot receive null.
         */
        public static void setHistoryParseEnable(Context ctx, boolean enable){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(HISTORY_PARSE_ENABLE, enable);
            editor.commit();
        }
    }
    /**
     * Profile values are stored under keys that must not clash with any other key in the default
     * store.
     */
    public static class MyInfo {
        public static final String GENDER = "GENDER";
        public static final String DATE_BIRTH = "DATE_BIRTH";
        public static final String LATITUDE = "LATITUDE";
        public static final String LONGITUDE = "LONGITUDE";
        /**
         * Gender is kept as a string, "-1" when unset.
         */
        public static String getGender(Context ctx){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            return sharedPref.getString(GENDER, "-1");
        }

        public static void setGender(Context ctx, String gender){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(GENDER, gender);
            editor.commit();
        }
        public static String getDateBirth(Context ctx){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            return sharedPref.getString(DATE_BIRTH, "-1");
        }

        public static void setDateBirth(Context ctx, String bDate){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(DATE_BIRTH, bDate);
            editor.commit();
        }
        /**
         * Defaults to -1f, so a stored latitude of exactly -1.0 reads the same as no value.
         */
        public static Float getLatitude(Context ctx){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            return sharedPref.getFloat(LATITUDE, -1f);
        }

        /**
         * A null latitude throws NullPointerException on unboxing into putFloat.
         */
        public static void setLatitude(Context ctx, Float latitude){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putFloat(LATITUDE, latitude);
            editor.commit();
        }
        /**
         * Same -1f default as getLatitude, with the same ambiguity for a stored -1.0.
         */
        public static Float getLongitude(Context ctx){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            return sharedPref.getFloat(LONGITUDE, -1f);
        }

        /**
         * A null longitude throws NullPointerException on unboxing into putFloat.
         */
        public static void setLongitude(Context ctx, Float longitude){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putFloat(LONGITUDE, longitude);
            editor.commit();
        }
    }

    /**
     * Filter values are saved under the bracketed key strings below, in the same store as all
     * other keys.
     */
    public static class FilterPreferences {
        public static final String SEARCH_TEXT = "c[q]";
        public static final String AGE_FROM = "c[age_from]";
        public static final String AGE_TO = "c[age_to]";
        public static final String STATUS = "c[status]";
        public static final String SEX = "c[sex]";
        public static final String COUNTRY = "c[country]";
        public static final String CITY = "c[city]";

        public static String getSearchText(Context ctx){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            return sharedPref.getString(SEARCH_TEXT, "");
        }

        public static void setSearchText(Context ctx, String searchText){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(SEARCH_TEXT, searchText);
            editor.commit();
        }
        /**
         * Defaults to 14. setAgeFrom does not compare against the stored upper bound, so callers
         * must keep ageFrom at or below getAgeTo themselves.
         */
        public static int getAgeFrom(Context ctx){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            return sharedPref.getInt(AGE_FROM, 14);
        }

        public static void setAgeFrom(Context ctx, int ageFrom){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(AGE_FROM, ageFrom);
            editor.commit();
        }
        /**
         * Defaults to 80 when never set.
         */
        public static int getAgeTo(Context ctx){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            return sharedPref.getInt(AGE_TO, 80);
        }

        public static void setAgeTo(Context ctx, int ageTo){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(AGE_TO, ageTo);
            editor.commit();
        }
        public static int getStatus(Context ctx){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            return sharedPref.getInt(STATUS, 0); // не выбрано
        }

        public static void setStatus(Context ctx, int status){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(STATUS, status);
            editor.commit();
        }
        /**
         * Uses -1 for "not chosen", while getStatus uses 0 for the same purpose, so each field has
         * its own sentinel.
         */
        public static int getSex(Context ctx){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            return sharedPref.getInt(SEX, -1); // не выбрано
        }

        public static void setSex(Context ctx, int sex){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(SEX, sex);
            editor.commit();
        }

        /**
         * An empty string means no country is chosen, unlike the "-1" default used by most outer
         * getters.
         */
        public static String getCountry(Context ctx){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            return sharedPref.getString(COUNTRY, ""); // не выбрано
        }

        public static void setCountry(Context ctx, String country){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(COUNTRY, country);
            editor.commit();
        }
        public static String getCity(Context ctx){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            return sharedPref.getString(CITY, ""); // не выбрано
        }

        public static void setCity(Context ctx, String city){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(CITY, city);
            editor.commit();
        }



    }

    /**
     * The WITHOUT_LIMIT flag stored here is also read by isShowAd to turn ads off.
     */
    public static class PurchasePreferences {
        public static final String DATE_LAST_POST = "DATE_LAST_POST";
        public static final String PHONE_FOR_SMS_PAY = "PHONE_FOR_SMS_PAY";
        public static final String WITHOUT_LIMIT = "WITHOUT_LIMIT";
        public static final String TERMINATE = "TERMINATE";
        public static final String IS_ADD_POST = "IS_ADD_POST";

        /**
         * An unset counter starts at 1, not 0.
         */
        public static int getTerminate(Context ctx){
           SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
           return sharedPref.getInt(TERMINATE, 1);
        }
        /**
         * Reads the current value and writes back the sum, starting from 1 when unset. Example: on
         * a fresh store addTerminate(ctx, 3) writes 4, and a later addTerminate(ctx, -2) writes 2.
         */
        public static void addTerminate(Context ctx, int value){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(TERMINATE, getTerminate(ctx) + value);
            editor.commit();
        }

        /**
         * When true, isShowAd always returns false.
         */
        public static boolean getWithoutLimit(Context context){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getBoolean(WITHOUT_LIMIT, false);
        }
        /**
         * A null isNoLimit throws NullPointerException on unboxing into putBoolean.
         */
        public static void setWithoutLimit(Context ctx, Boolean isNoLimit){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(WITHOUT_LIMIT, isNoLimit);
            editor.commit();
        }

        public static Boolean isAddPost(Context ctx){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            return sharedPref.getBoolean(IS_ADD_POST, false);
        }

        public static void setAddPost(Context ctx, boolean isAddPost){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(IS_ADD_POST, isAddPost);
            editor.commit();
        }
        /**
         * Returns null if never set. Otherwise the value includes the "7" that setPhoneForSmsPay
         * prepends.
         */
        public static String getPhoneForSmsPay(Context context){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getString(PHONE_FOR_SMS_PAY, null);
        }
        /**
         * Prepends "7" before storing: "9001234567" is saved as "79001234567". A number that
         * already starts with 7 gets a second one, and a null phone is stored as the text "7null".
         */
        public static void setPhoneForSmsPay(Context context, String phone){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(PHONE_FOR_SMS_PAY, "7"+phone);
            editor.commit();
        }
    }

    /**
     * Holds values fetched from remote configuration. Each string getter returns "-1" until a
     * value is written.
     */
    public static class RemoteConfigApp {
        public static final String LAST_UPDATE_CONFIG = "LAST_UPDATE_CONFIG";
        public static final String VK_GROUP_URL = "VK_GROUP_URL";
        public static final String VK_POST_TEXT = "VK_POST_TEXT";
        public static final String VK_POST_ATTACHMENTS = "VK_POST_ATTACHMENTS";
        public static final String VK_POST_ENABLE = "VK_POST_ENABLE";

        public static String getVkGroupUrl(Context ctx){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            return sharedPref.getString(VK_GROUP_URL, "-1");
        }

        public static void setVkGroupUrl(Context ctx, String url){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(VK_GROUP_URL, url);
            editor.commit();
        }

        public static String getVkPostText(Context ctx){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            return sharedPref.getString(VK_POST_TEXT, "-1");
        }

        public static void setVkPostText(Context ctx, String text){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(VK_POST_TEXT, text);
            editor.commit();
        }

        public static String getVkPostAttachments(Context ctx){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            return sharedPref.getString(VK_POST_ATTACHMENTS, "-1");
        }

        public static void setVkPostAttachments(Context ctx, String attachments){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(VK_POST_ATTACHMENTS, attachments);
            editor.commit();
        }

        /**
         * Defaults to false, so posting stays off until a config value enables it.
         */
        public static Boolean getVkPostEnable(Context ctx){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            return sharedPref.getBoolean(VK_POST_ENABLE, false);
        }

        /**
         * A null isEnable throws NullPointerException on unboxing.
         */
        public static void setVkPostEnable(Context ctx, Boolean isEnable){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(VK_POST_ENABLE, isEnable);
            editor.commit();
        }

        /**
         * The date string is returned as stored, or "-1" if no update has been recorded.
         */
        public static String getLastUpdateConfig(Context ctx){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            return sharedPref.getString(LAST_UPDATE_CONFIG, "-1");
        }

        public static void setLastUpdateConfig(Context ctx, String date){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(LAST_UPDATE_CONFIG, date);
            editor.commit();
        }
    }


}
