package ru.drarira.vksecrets;

import android.app.Application;

import com.vk.sdk.VKSdk;

import ru.drarira.vksecrets.ormutils.HelperFactory;
import ru.drarira.vksecrets.restutils.ServiceManager;
import stubs.analytics.Analytics;

public class UILApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        VKSdk.initialize(this);
        HelperFactory.setHelper(getApplicationContext());
        ServiceManager.context = getApplicationContext();
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Analytics.send(category, action, label, value);
    }
}
