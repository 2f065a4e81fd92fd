/*
 * Receives GCM push messages, logs the payload bundle and hands it to
 * NotificationManager.sendParseNotifMessage to show a notification.
 */
package ru.drarira.vksecrets.receivers;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.utils.NotificationManager;

public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        L.d("onReceive intent.getExtras() = " + data);
        // The application Context is used, not the service itself.
        NotificationManager.sendParseNotifMessage(getApplicationContext(), data);
    }
}
