/*
 * Checks the settings screen's fresh-install values and switches, and how a GCM push message is
 * shown. setUp starts the VK server and keeps the application context, whose NotificationManager
 * and AlarmManager shadows the tests read. The first test follows each checkbox click into
 * SettingsManager or AppPreferences. It shows that enabling history collection starts
 * CheckChangeStatusService, arms the alarm at the chosen interval and posts notice 19, and that
 * disabling it removes both. The second test feeds messages straight to MyGcmListenerService and
 * counts what gets posted under each setting.
 */
package ru.drarira.vksecrets.history;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.TestSupport;
import ru.drarira.vksecrets.ormutils.managers.SettingsManager;
import ru.drarira.vksecrets.preferences.AppPreferences;
import ru.drarira.vksecrets.receivers.MyGcmListenerService;
import ru.drarira.vksecrets.services.CheckChangeStatusService;
import ru.drarira.vksecrets.view.activity.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings on a fresh install and its switches; a push message shown as the settings allow.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPushTest {

    /**
     * The application context; settings, alarms and notifications are all read through it rather
     * than through an activity.
     */
    private Context app;

    @Before
    public void setUp() {
        // Starts the VK server; its return value is not needed here.
        TestSupport.vk();
        app = Tracking.app();
    }

    @Test
    public void settingsOnAFreshInstall() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Lets the screen finish loading its stored values before the checkboxes are read.
        TestSupport.idle();
        CheckBox pushCB = (CheckBox) activity.findViewById(R.id.pushCB);
        CheckBox soundCB = (CheckBox) activity.findViewById(R.id.soundCB);
        CheckBox parseHistoryCB = (CheckBox) activity.findViewById(R.id.parseHistoryCB);
        CheckBox pushSMSCB = (CheckBox) activity.findViewById(R.id.pushSMSCB);
        Spinner intervalSP = (Spinner) activity.findViewById(R.id.intervalSP);
        assertTrue(pushCB.isChecked());
        assertTrue(soundCB.isChecked());
        assertFalse(parseHistoryCB.isChecked());
        assertTrue(pushSMSCB.isChecked());
        // Four interval choices with position 1 selected on a fresh install; position 2 is chosen
        // below.
        assertEquals(4, intervalSP.getCount());
        assertEquals(1, intervalSP.getSelectedItemPosition());

        // Each click saves at once: sound goes to SettingsManager, push SMS to AppPreferences, and
        // push stays on after sound is turned off.
        soundCB.performClick();
        assertFalse(SettingsManager.getIsSound());
        assertTrue(SettingsManager.getIsPush());
        pushSMSCB.performClick();
        assertFalse(AppPreferences.isPushSmsEnable(app));

        // collecting history starts the service, which arms the alarm at the chosen interval
        intervalSP.setSelection(2);
        TestSupport.idle();
        // Position 2 is stored as 10, used as minutes: 10 * 60000 = 600000 ms for the alarm below.
        assertEquals(10, (int) AppPreferences.Settings.getInterval(app));
        parseHistoryCB.performClick();
        assertTrue(AppPreferences.Settings.isHistoryParseEnable(app));
        // The activity only requests the service; Robolectric records the request without running
        // it, so armAlarm runs the service itself.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(CheckChangeStatusService.class.getName(), started.getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = Tracking.armAlarm();
        assertEquals(10 * 60000, alarm.getIntervalMs());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 19 carries the collection notice.
        assertEquals("Включен сбор истории вк", shadowOf(nm).getNotification(19).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // and switching it off stops the alarm and its notice
        parseHistoryCB.performClick();
        assertFalse(AppPreferences.Settings.isHistoryParseEnable(app));
        // No alarm is scheduled any more after collection is switched off.
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertNull(shadowOf(nm).getNotification(19));
    }

    @Test
    public void aPushMessageIsShownAsTheSettingsAllow() {
        // Fresh settings have push, push messages and sound all on, so this first message is
        // shown.
        push("Новые функции в приложении");
        assertEquals(Arrays.asList("Секреты вк: Новые функции в приложении"), Tracking.notifications());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // DEFAULT_SOUND is set in the notification's defaults because sound is on.
        assertTrue((shadowOf(nm).getAllNotifications().get(0).defaults & Notification.DEFAULT_SOUND) != 0);

        // it opens the app when tapped
        Intent tapped = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // The content PendingIntent wraps a MAIN intent, so a tap starts the app.
        assertEquals(Intent.ACTION_MAIN, tapped.getAction());

        // push messages unticked in Settings: none is shown until they are ticked again
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Unticking push messages blocks the next message; it is ticked again right after, so in
        // the last step only the push switch is off.
        activity.findViewById(R.id.pushSMSCB).performClick();
        push("Сообщение, которое не показано");
        assertEquals(1, Tracking.notifications().size());
        activity.findViewById(R.id.pushSMSCB).performClick();

        // push switched off in Settings: nothing more is shown
        activity.findViewById(R.id.pushCB).performClick();
        push("Ещё одно сообщение");
        // Still only the first message.
        assertEquals(1, Tracking.notifications().size());
    }

    /** GCM delivers a message: the declared listener service is started with its data. */
    private void push(String message) {
        // The from and message extras as GCM hands them to the listener; the title is added by the
        // service.
        Intent intent = new Intent(app, MyGcmListenerService.class).putExtra("from", "123456").putExtra("message", message);
        // Creating and starting the service by hand plays GCM's delivery; idle lets anything it
        // posted to the main looper finish.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
        TestSupport.idle();
    }
}
