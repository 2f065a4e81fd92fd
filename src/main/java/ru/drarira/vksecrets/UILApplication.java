/*
 * Sets up process-wide state before any screen runs: the VK SDK, the one database helper and the
 * application context that ServiceManager reads. It also forwards analytics events and keeps one
 * lazily created dialogs object.
 */
package ru.drarira.vksecrets;

import android.app.Application;

import com.vk.sdk.VKSdk;

import ru.drarira.vksecrets.ormutils.HelperFactory;
import ru.drarira.vksecrets.restutils.ServiceManager;
import ru.drarira.vksecrets.vkdialogs.Dialogs;
import stubs.analytics.Analytics;

public class UILApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before any VK call, since reading the saved token goes through the SDK.
        VKSdk.initialize(this);
        HelperFactory.setHelper(getApplicationContext());
        ServiceManager.context = getApplicationContext();
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Analytics.send(category, action, label, value);
    }

    private Dialogs dialogs;

    /**
     * The signed-in user's dialogs and their unread count; the first call starts loading them.
     */
    public Dialogs getDialogs() {
        if (dialogs == null) {
            dialogs = new Dialogs();
            // The load starts only on the first call; later calls return the same instance without
            // reloading.
            dialogs.update();
        }
        return dialogs;
    }
}
