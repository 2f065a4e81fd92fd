package ru.drarira.vksecrets.main;

import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.TestSupport;
import ru.drarira.vksecrets.analytics.AnalyticsTest;
import ru.drarira.vksecrets.restutils.analytic.IAnalyticManager;
import ru.drarira.vksecrets.restutils.clear.ClearLikesManager;
import ru.drarira.vksecrets.restutils.clear.ClearOutRequestsManager;
import ru.drarira.vksecrets.restutils.clear.ClearPostsManager;
import ru.drarira.vksecrets.sections.StandInData;
import ru.drarira.vksecrets.view.activity.MainActivity;
import vkapi.VkApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The drawer's three clearing dialogs: OK runs the clear one VK call at a time (an earlier ОТМЕНА
 * doesn't stop it), shows its progress, and leaves nothing of that kind on the stand-in; a clear
 * with nothing left is done at once, and one whose VK call fails ends with an error.
 */
@RunWith(RobolectricTestRunner.class)
public class ClearTest {

    private long me;

    @Before
    public void signIn() {
        TestSupport.signIn();
        me = VkApiServer.signedInUserId();
    }

    @Test
    public void clearLikes() throws JSONException {
        int liked = likedPhotos();
        assertTrue(liked > 1);
        clear(R.id.clearLikeLL, "Все исходящие лайки очищены!", liked);
        assertEquals(0, likedPhotos());
        clear(R.id.clearLikeLL, "Все исходящие лайки очищены!", 0);
    }

    @Test
    public void clearPosts() throws JSONException {
        int posts = myWall();
        assertTrue(posts > 1);
        clear(R.id.clearPostsLL, "Все записи успешно очищены!", posts);
        assertEquals(0, myWall());
        clear(R.id.clearPostsLL, "Все записи успешно очищены!", 0);
    }

    @Test
    public void clearOutgoingRequests() throws JSONException {
        int requests = outRequests();
        assertTrue(requests > 1);
        clear(R.id.clearOutRequestsLL, "Все исходящие заявки успешно очищены!", requests);
        assertEquals(0, outRequests());
        clear(R.id.clearOutRequestsLL, "Все исходящие заявки успешно очищены!", 0);
    }

    @Test
    public void aFailedCallEndsTheClearWithAnError() {
        // the liked photos can't be read
        assertEquals("error", clearWhileFailing(new ClearLikesManager(), "fave.getPhotos"));
        // the first delete of each kind fails
        assertEquals("error", clearWhileFailing(new ClearLikesManager(), "likes.delete"));
        assertEquals("error", clearWhileFailing(new ClearPostsManager(), "wall.delete"));
        assertEquals("error", clearWhileFailing(new ClearOutRequestsManager(), "friends.delete"));
    }

    /** Runs the clear while VK answers the method with flood control: "success" or "error" as it ends, "" if it doesn't. */
    private String clearWhileFailing(IAnalyticManager manager, String method) {
        StandInData.put(VkApiServer.ensureRunning(), "errors", "{\"" + method + "\": 9}");
        final List<String> calls = new ArrayList<String>();
        manager.run(new AnalyticsTest.Recorder(calls), "");
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return !calls.isEmpty();
            }
        });
        return calls.isEmpty() ? "" : calls.get(0);
    }

    /**
     * On a new main screen, opens the entry's dialog and cancels it, then opens it again, presses OK
     * and waits for the done text; the second item's percent shows on the way, if there are items.
     */
    private void clear(int entry, final String done, int items) {
        MainActivity main = MainScreenTest.start();
        MainScreenTest.tap(main, entry);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        MainScreenTest.tap(main, entry);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        final TextView description = (TextView) dialog.findViewById(R.id.descriptionTV);
        final TextView percent = (TextView) dialog.findViewById(R.id.statePercentTV);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        final Set<String> shown = new LinkedHashSet<String>();
        for (int i = 0; i < 6 && !done.equals(description.getText().toString()); i++) {
            TestSupport.waitFor(new TestSupport.Condition() {
                @Override
                public boolean holds() {
                    shown.add(percent.getText().toString());
                    return done.equals(description.getText().toString());
                }
            });
        }
        assertEquals(done, description.getText().toString());
        assertTrue(shown + "", items == 0 || shown.contains(Math.round(100d / items) + "%"));
    }

    private int likedPhotos() throws JSONException {
        int n = 0;
        JSONArray photos = TestSupport.data().getJSONArray("photos");
        for (int i = 0; i < photos.length(); i++) {
            JSONArray likes = photos.getJSONObject(i).optJSONArray("likes");
            for (int j = 0; likes != null && j < likes.length(); j++) if (likes.getLong(j) == me) n++;
        }
        return n;
    }

    private int myWall() throws JSONException {
        int n = 0;
        JSONArray posts = TestSupport.data().getJSONArray("posts");
        for (int i = 0; i < posts.length(); i++) if (posts.getJSONObject(i).getLong("owner_id") == me) n++;
        return n;
    }

    private int outRequests() throws JSONException {
        int n = 0;
        JSONArray requests = TestSupport.data().getJSONArray("requests");
        for (int i = 0; i < requests.length(); i++) if (requests.getJSONArray(i).getLong(0) == me) n++;
        return n;
    }
}
