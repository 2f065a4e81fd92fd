/*
 * Stand-in for Google Play services' GCM listener (com.google.android.gms:play-services-gcm), which is
 * not served here. A push message is delivered by starting the app's declared listener service with the
 * message's data as the intent's extras (extra "from" = the sender); the service hands them to
 * onMessageReceived and stops. Only the members that the app uses.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    /** Called for each message: from is the sender, data the message's key/value pairs. */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            Bundle data = new Bundle(intent.getExtras());
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
