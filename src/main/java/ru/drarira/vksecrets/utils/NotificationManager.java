/*
 * Builds and posts system notifications from three sources: a history entry, a favourite's change
 * of online state, and a pushed message bundle. Each public method first applies its own filter
 * (the favourite's switch or the push-message preference), then picks a title and text and passes
 * them to show. show applies the global push switch and the sound setting before posting. The
 * notification id comes from a string's hashCode, so a newer notification for the same user, or
 * for the same message text, replaces the older one instead of stacking.
 */
package ru.drarira.vksecrets.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.model.Favorite;
import ru.drarira.vksecrets.model.History;
import ru.drarira.vksecrets.ormutils.managers.FavoriteManager;
import ru.drarira.vksecrets.ormutils.managers.SettingsManager;
import ru.drarira.vksecrets.preferences.AppPreferences;
import ru.drarira.vksecrets.view.activity.UpdateAppActivity;

/**
 * Posts the app's notifications: history changes of tracked favourites, their online status and
 * push messages. Push and sound follow the Settings row; a favourite's own switch can mute it, and
 * Settings' push-message box mutes the push messages.
 */
public class NotificationManager {

    public static void sendNotif(Context context, History history) {
        if (history == null) {
            return;
        }
        // A user who is not among the favourites gives null here and is still notified; only a
        // favourite whose switch is off is muted.
        Favorite favorite = FavoriteManager.getByVkId(history.getUserId());
        if (favorite != null && !favorite.isNotification()) {
            return;
        }
        // The description wins; without it the text falls back to the online state, and a null
        // isOnline counts as offline through Boolean.TRUE.equals.
        String text = history.getDescription() != null ? history.getDescription()
                : (Boolean.TRUE.equals(history.isOnline()) ? "В сети" : "Не в сети");
        show(context, history.getUserId().hashCode(), history.getName(), text, null);
    }

    /**
     * sex 1 picks the feminine verb forms; any other value picks the masculine ones. Unlike the
     * history overload, favorite must not be null.
     */
    public static void sendNotif(Context context, Favorite favorite, int sex) {
        if (!favorite.isNotification()) {
            return;
        }
        String text;
        if (favorite.isOnline()) {
            text = sex == 1 ? "Появилась в сети" : "Появился в сети";
        } else {
            text = sex == 1 ? "Вышла из сети" : "Вышел из сети";
        }
        show(context, favorite.getUserId().hashCode(), favorite.getName(), text, null);
    }

    public static void sendParseNotifMessage(Context context, Bundle data) {
        String message = data.getString("message");
        if (message == null || !AppPreferences.isPushSmsEnable(context)) {
            return;
        }
        String title = data.getString("title");
        // a message that carries a new build's address opens its download when tapped
        Intent update = data.getString(UpdateAppActivity.FILE_URL) == null ? null
                : new Intent(context, UpdateAppActivity.class).putExtras(data);
        // Without a title the app's name is used; the id comes from the message text, so pushing
        // the same text twice shows one notification.
        show(context, message.hashCode(), title != null ? title : "Секреты вк", message, update);
    }

    /** A null intent opens the app. */
    private static void show(Context context, int id, String title, String text, Intent intent) {
        // Checked after each caller's own filter, so this switch mutes all three kinds of
        // notification.
        if (!SettingsManager.getIsPush()) {
            return;
        }
        L.d("notification " + title + ": " + text);
        if (intent == null) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        // Using id as the request code keeps one PendingIntent per notification; with
        // FLAG_UPDATE_CURRENT a reused id refreshes the extras, so a newer update message's file
        // address replaces the old one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.logo_alpha)
                .setTicker(text)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(text);
        // When sound is off no defaults are set, so no default sound is added.
        if (SettingsManager.getIsSound()) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        android.app.NotificationManager manager = (android.app.NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }
}
