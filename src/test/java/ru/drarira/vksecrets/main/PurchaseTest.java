/*
 * Tests PurchaseActivity's paid packet and its packet for a wall post. The paid test controls
 * billing through Billing.setAnswer, reset after every test, and advances the main looper's clock
 * with idleFor to let delayed payment checks run. The post test enables the post through
 * remote-config preferences, has the screen publish it, deletes it with a VK wall.delete request,
 * then calls PurchaseManager.checkPostInPage. State changes are observed through
 * PurchasePreferences, polled with TestSupport.waitFor where the work is asynchronous.
 */
package ru.drarira.vksecrets.main;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.TestSupport;
import ru.drarira.vksecrets.preferences.AppPreferences;
import ru.drarira.vksecrets.preferences.AppPreferences.PurchasePreferences;
import ru.drarira.vksecrets.utils.ExternalStorageManager;
import ru.drarira.vksecrets.utils.PurchaseManager;
import ru.drarira.vksecrets.view.activity.PurchaseActivity;
import stubs.billing.Billing;
import vkapi.VkApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The purchase screen: the billing stand-in answers unpaid, so only a bill that test code reports
 * paid opens the packet; the packet for a post lasts while the post stays on the wall.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Before
    public void setUp() {
        TestSupport.signIn();
        // inside the trial week, as from the first start on
        ExternalStorageManager.writeDateFirtsLaunch();
    }

    @After
    public void tearDown() {
        // Clearing the answer after each test keeps the always-paid answer from one test from
        // reaching the next.
        Billing.setAnswer(null);
    }

    @Test
    public void withoutLimitOnlyForAPaidBill() {
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        TextView packetTV = (TextView) activity.findViewById(R.id.packetTV);
        View buyBTN = activity.findViewById(R.id.buyBTN);
        TextView countDownTV = (TextView) activity.findViewById(R.id.countDownTV);
        // Before any purchase the packet label shows the trial week, thanks to the first-launch
        // date written in setUp.
        assertEquals("Ваш пакет: пробная неделя", packetTV.getText().toString());

        // The click starts a bill; idleFor moves the main looper's clock 121 seconds ahead,
        // running every delayed task due by then, after which the countdown shows the not-paid
        // message.
        buyBTN.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(121, TimeUnit.SECONDS);
        assertEquals("Оплата не поступила", countDownTV.getText().toString());
        // Without a paid answer the unlimited flag stays off.
        assertFalse(PurchasePreferences.getWithoutLimit(activity));
        // The bill id stored by the first click is kept to prove the second click checks that same
        // bill.
        String bill = AppPreferences.getQiwiBillId(activity);

        // the same bill, now paid: test code makes the stand-in say so
        final List<String> asked = new ArrayList<String>();
        // This answer records each bill id it is asked about and reports every bill as paid.
        Billing.setAnswer(new Billing.Answer() {
            @Override
            public boolean isPaid(String billId) {
                asked.add(billId);
                return true;
            }
        });
        buyBTN.performClick();
        // Two seconds of looper time are enough for the payment check to run, as the following
        // assertions show.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // asked.get(0) also fails if no check happened at all.
        assertEquals(bill, asked.get(0));
        assertTrue(PurchasePreferences.getWithoutLimit(activity));
        assertEquals("Ваш пакет: без ограничений", packetTV.getText().toString());
        // Once the unlimited packet is held, the buy button is hidden.
        assertEquals(View.GONE, buyBTN.getVisibility());
    }

    @Test
    public void postPacketHoldsWhileThePostIsOnTheWall() throws JSONException {
        final String text = "Я узнаю секреты ВК";
        // The post settings are written before the activity is built so that setup sees them.
        AppPreferences.RemoteConfigApp.setVkPostEnable(RuntimeEnvironment.getApplication(), true);
        AppPreferences.RemoteConfigApp.setVkPostText(RuntimeEnvironment.getApplication(), text);
        AppPreferences.RemoteConfigApp.setVkPostAttachments(RuntimeEnvironment.getApplication(), "photo1001_1");
        final PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();

        activity.findViewById(R.id.addPostBTN).performClick();
        // Posting runs asynchronously, so the test polls the preference until the post packet is
        // recorded.
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return PurchasePreferences.isAddPost(activity);
            }
        });
        assertEquals("Ваш пакет: за запись на стене", ((TextView) activity.findViewById(R.id.packetTV)).getText().toString());
        removePost(text);

        // Re-checking the wall after the post was removed is what clears the post packet.
        PurchaseManager.checkPostInPage(activity);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return !PurchasePreferences.isAddPost(activity);
            }
        });
        assertFalse(PurchasePreferences.isAddPost(activity));
    }

    /** The user takes the post off the wall, on VK. */
    private void removePost(String text) throws JSONException {
        // Searches the test data's posts for the one the screen published.
        JSONArray posts = TestSupport.data().getJSONArray("posts");
        long id = 0;
        for (int i = 0; i < posts.length(); i++) {
            JSONObject p = posts.getJSONObject(i);
            // A post matches when its owner is the signed-in user and its text is the configured
            // one; if several match, the last one wins.
            if (p.getLong("owner_id") == VkApiServer.signedInUserId() && text.equals(p.getString("text"))) id = p.getLong("id");
        }
        // An id of 0 would mean no matching post was found.
        assertTrue(id > 0);
        // A one-element array lets the anonymous listener set the flag, since a local boolean
        // captured by it would have to be final.
        final boolean[] deleted = {false};
        VKRequest delete = new VKRequest("wall.delete", VKParameters.from("post_id", id));
        delete.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                deleted[0] = true;
            }
        });
        // The request completes asynchronously; the wait ends once onComplete has run.
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return deleted[0];
            }
        });
        assertTrue(deleted[0]);
    }
}
