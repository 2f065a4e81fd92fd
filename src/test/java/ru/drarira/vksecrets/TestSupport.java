package ru.drarira.vksecrets;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.drarira.vksecrets.ormutils.HelperFactory;
import ru.drarira.vksecrets.view.activity.VkAuthActivity;
import vkapi.VkApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests and the launcher: the VK stand-in, and VK's part in signing in.
 */
public class TestSupport {

    /**
     * Starts the VK stand-in in this JVM (once) and gives it back with the data of its file, signed out, and with a
     * database of this test's own (ORMLite keeps one helper per process, which would hold the previous test's).
     */
    public static VkApiServer vk() {
        VkApiServer server = VkApiServer.ensureRunning();
        VkApiServer.awaitQuiet(300); // a late answer "no token" of the test before would sign this one out
        server.reset();
        VKSdk.logout();
        if (HelperFactory.getHelper() != null) {
            HelperFactory.getHelper().close();
        }
        OpenHelperManager.setHelper(null);
        HelperFactory.setHelper(RuntimeEnvironment.getApplication());
        return server;
    }

    /** A copy of the stand-in's data as it is now, in the JSON classes that the app's code reads. */
    public static JSONObject data() {
        Object data = VkApiServer.ensureRunning().data();
        synchronized (data) {
            try {
                return new JSONObject(data.toString());
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What VK's sign-in page answers: the token that the stand-in issues for its account. */
    public static Intent signInAnswer() {
        return new Intent().putExtra("extra-token-data", "access_token=" + VkApiServer.token()
                + "&user_id=" + VkApiServer.signedInUserId() + "&expires_in=0");
    }

    /**
     * Plays VK's sign-in page: opens the SDK's VKServiceActivity that VKSdk.login asked for from this activity,
     * answers it as the page does when the user allows access, and hands its result back to the activity.
     */
    public static void answerSignIn(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        VKServiceActivity service = Robolectric.buildActivity(VKServiceActivity.class, login.intent).setup().get();
        service.onActivityResultPublic(VKServiceActivity.VKServiceType.Authorization.getOuterCode(), Activity.RESULT_OK, signInAnswer());
        shadow.receiveResult(login.intent, shadowOf(service).getResultCode(), shadowOf(service).getResultIntent());
        idle();
    }

    /** Signs the stand-in's account in as a user does: VkAuthActivity's login button, answered as VK would. */
    public static void signIn() {
        vk();
        VkAuthActivity auth = Robolectric.buildActivity(VkAuthActivity.class).setup().get();
        auth.findViewById(R.id.loginBTN).performClick();
        answerSignIn(auth);
    }

    /** Runs what is posted to the main looper now; waits a moment at a time for answers from the stand-in. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background calls finish until the condition holds (at most ~10 s). */
    public static void waitFor(Condition condition) {
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        idle();
    }

    public interface Condition {
        boolean holds();
    }
}
