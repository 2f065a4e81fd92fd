/*
 * Hands a JSONArray to a listener in fixed-size chunks on a timer. The timer thread only posts
 * work to a Handler, so reading each chunk, calling the listener and checking for the end all
 * happen on that Handler's thread. Progress lives in the static offset field. Every timer started
 * here shares it, and it is seeded from the caller's start offset only while it is null.
 */
package ru.drarira.vksecrets.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.view.WindowManager;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

import ru.drarira.vksecrets.loging.L;

public class VkFriendsUploader {

    public static Integer offset = null;
    public static int skip = 0;
    public static int signId = 4;

    public interface FriendsUploadListener {
        void onStep(JSONArray arr, int step, int maxCount);

        void onSuccess();

        void onError();
    }

    public interface FriendsUploadParseObjectListener {
        void onStep(List<Map<String, Object>> arr, int step, int maxCount);

        void onSuccess();

        void onError();
    }

    /**
     * Must be called on a thread with a Looper, because the Handler binds to it. The timer fires
     * at once and then every secondsDelay seconds; the period must be positive or Timer.schedule
     * rejects it. The returned Timer lets the caller cancel early.
     */
    public static Timer splitArrayWithTimer(final FriendsUploadListener friendsUploadListener, final JSONArray jsonArray, final int partCount, final int mOffset, int secondsDelay) {
        final Timer myTimer = new Timer();
        final Handler uiHandler = new Handler();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    public void run() {
                        if (offset == null) {
                            offset = mOffset;
                        }
                        final JSONArray partArray = getPartArray(jsonArray, offset, partCount);
                        if (partArray.length() != 0) {
                            friendsUploadListener.onStep(partArray, offset, partCount);
                        }
                        // The run ends only once the shared offset reaches the array length: it
                        // then reports success and cancels the timer.
                        if (offset >= jsonArray.length()) {
                            friendsUploadListener.onSuccess();
                            myTimer.cancel();
                            myTimer.purge();
                        } else {
                            L.d("offset = " + offset + " partArray.length() = " + partArray.length());
                        }
                    }
                });
            }
        }, 0L, secondsDelay * 1000);
        return myTimer;
    }

    /**
     * Copies elements offset to offset + partCount - 1. An index past the end throws JSONException
     * and stops the loop, so the last chunk can be short: length 10, offset 8 and partCount 5
     * yield elements 8 and 9.
     */
    public static JSONArray getPartArray(JSONArray jsonArray, int offset, int partCount){
        JSONArray out = new JSONArray();
        for (int i = offset; i < offset + partCount; i++) {
            try {
                out.put(jsonArray.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
        return out;
    }

    /**
     * The dim wake lock is held only while the window flag is added. After release,
     * FLAG_KEEP_SCREEN_ON keeps the screen on while this activity's window is visible.
     */
    public static void keepScreenOn(Activity context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                "My Tag");
        wl.acquire();
        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        wl.release();
    }
}
