package ru.drarira.vksecrets.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.receivers.Alarm;

/**
 * Started when history collection is switched on (Settings, and MainActivity at start): arms the
 * repeating Alarm at the interval from AppPreferences.Settings, whose ticks check the favourites.
 * The alarm lives on without the service, so the service stops once it is armed.
 */
public class CheckChangeStatusService extends Service {

    private Alarm alarm = new Alarm();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.d("CheckChangeStatusService start");
        alarm.SetAlarm(getApplicationContext());
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
