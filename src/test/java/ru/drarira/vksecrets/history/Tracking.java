package ru.drarira.vksecrets.history;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import ru.drarira.vksecrets.TestSupport;
import ru.drarira.vksecrets.model.Favorite;
import ru.drarira.vksecrets.ormutils.managers.FavoriteManager;
import ru.drarira.vksecrets.services.CheckChangeStatusService;
import vkapi.VkApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the favourites' tests share: a database of this test's own, the stand-in's users, the
 * tracker's alarm and the notifications shown.
 */
final class Tracking {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static JsonObject user(VkApiServer vk, long id) {
        for (JsonElement e : vk.data().getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        }
        throw new IllegalArgumentException("no user " + id);
    }

    /** The service that Settings starts, run as Android runs it: it arms the tracker's alarm. */
    static ShadowAlarmManager.ScheduledAlarm armAlarm() {
        Robolectric.buildService(CheckChangeStatusService.class).create().startCommand(0, 1);
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    /** One tick of the alarm, delivered to its receiver; waits until the condition holds. */
    static void tick(ShadowAlarmManager.ScheduledAlarm alarm, TestSupport.Condition done) throws Exception {
        alarm.operation.send();
        TestSupport.waitFor(done);
    }

    /** The first tick: the favourite's profile and friends are stored, and it is tracked from then on. */
    static void firstTick(ShadowAlarmManager.ScheduledAlarm alarm, final String userId) throws Exception {
        tick(alarm, new TestSupport.Condition() {
            public boolean holds() {
                Favorite favorite = FavoriteManager.getByVkId(userId);
                return favorite != null && Boolean.TRUE.equals(favorite.getIsLoaded());
            }
        });
    }

    static List<String> notifications() {
        List<String> out = new ArrayList<String>();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // the tracker's own ongoing "collecting" notice is not a message
            if ((n.flags & Notification.FLAG_ONGOING_EVENT) == 0) {
                out.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        return out;
    }
}
