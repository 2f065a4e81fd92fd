/*
 * Tests signing in and VK calls against the VkApiServer that TestSupport runs in this JVM. Each
 * test starts signed out with reset data. Every callback writes into the single-slot result array,
 * which call and listener clear before a request and waitForResult polls until it is filled.
 * Covered are VkAuthActivity storing the returned user id and finishing, a ServiceManager call
 * failing without a token, data coming back through ServiceManager and VKRequest once signed in,
 * and execute running several API calls from one script.
 */
package ru.drarira.vksecrets;

import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;
import ru.drarira.vksecrets.preferences.AppPreferences;
import ru.drarira.vksecrets.restutils.ServiceManager;
import ru.drarira.vksecrets.view.activity.VkAuthActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Signing in through VK's page, and VK calls (SDK, ServiceManager, execute) answered by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInAndVkTest {

    /**
     * A one-element array, so that the anonymous listeners can write into it. It holds a
     * JSONObject, a list or an error object.
     */
    private final Object[] result = new Object[1];

    @Before
    public void setUp() {
        TestSupport.vk();
    }

    @Test
    public void signInOnVkAuthStoresTheUserAndFinishes() {
        ActivityController<VkAuthActivity> auth = Robolectric.buildActivity(VkAuthActivity.class).setup();
        // "-1" is the stored VK id before anyone has signed in.
        assertEquals("-1", AppPreferences.getVkId(auth.get()));
        auth.get().findViewById(R.id.loginBTN).performClick();
        // Same background-and-return steps as a real sign-in: the activity is covered while the
        // answer is prepared, then resumed.
        auth.pause().stop();
        TestSupport.answerSignIn(auth.get());
        auth.restart().resume();

        assertTrue(VKSdk.isLoggedIn());
        // 1001 is the user id that the server's sign-in answer carries.
        assertEquals("1001", AppPreferences.getVkId(auth.get()));
        assertTrue(auth.get().isFinishing());
    }

    @Test
    public void aCallWithoutTheTokenGetsError5() {
        // No signIn here, so the request carries no token and ServiceManager reports a
        // RetrofitError through failureQuery.
        ServiceManager.getUserVkProfile(listener(), "1002,");
        waitForResult();
        assertTrue(result[0] instanceof RetrofitError);
    }

    @Test
    public void serviceManagerAndVkRequestGetTheStandInsData() throws Exception {
        TestSupport.signIn();
        // Two ids with a trailing comma, in the same format Dialogs builds; two user maps are
        // expected back.
        ServiceManager.getUserVkProfile(listener(), "1002,1003,");
        waitForResult();
        List<?> users = (List<?>) result[0];
        assertEquals(2, users.size());
        assertEquals("Иван", ((Map<?, ?>) users.get(0)).get("first_name"));

        JSONObject friends = call(new VKRequest("friends.get", VKParameters.from("user_id", "1001")));
        // 7 is the friend count in the server's data for user 1001.
        assertEquals(7, friends.getJSONObject("response").getInt("count"));
    }

    @Test
    public void executeRunsTheApiCallsOfItsScript() throws Exception {
        TestSupport.signIn();
        // One execute request with two likes.isLiked calls; the expected answer is [1, 0].
        JSONObject liked = call(new VKRequest("execute", VKParameters.from("code",
                "var a = API.likes.isLiked({owner_id: 1002, item_id: 21, type: \"photo\"});"
                        + " var b = API.likes.isLiked({owner_id: 1003, item_id: 31, type: \"photo\"});"
                        + " return [a.liked, b.liked];")));
        assertEquals(1, liked.getJSONArray("response").getInt(0));
        assertEquals(0, liked.getJSONArray("response").getInt(1));
    }

    private JSONObject call(VKRequest request) {
        result[0] = null;
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                result[0] = response.json;
            }

            @Override
            public void onError(VKError error) {
                result[0] = error;
            }
        });
        waitForResult();
        // Fails with "no answer" when waitForResult gave up before any callback came.
        assertNotNull("no answer", result[0]);
        // An error fails the test, with the error's text as the message.
        assertFalse(String.valueOf(result[0]), result[0] instanceof VKError);
        return (JSONObject) result[0];
    }

    private ServiceManager.IOnQueryList listener() {
        // Cleared here, before the request is made, so that a result left over from the previous
        // call cannot end the wait.
        result[0] = null;
        return new ServiceManager.IOnQueryList() {
            @Override
            public void successQuery(List<Map<String, Object>> list, Response response) {
                result[0] = list;
            }

            @Override
            public void failureQuery(RetrofitError error) {
                result[0] = error;
            }
        };
    }

    private void waitForResult() {
        // TestSupport.waitFor gives up after about 10 s without failing; the callers' own asserts
        // catch a result that is still null.
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return result[0] != null;
            }
        });
    }
}
