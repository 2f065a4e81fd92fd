/*
 * Drives the likes-analytics screens and their managers against VkApiServer's data, signed in as
 * user 1001. Screen tests start an activity with USER_ID and USER_NAME extras and wait with rows
 * or progressGone for its list. They then compare the drawn names and count badges, and tap a row
 * to check the next intent's extras. Manager tests call run with a Recorder and wait until it logs
 * success or error, some after StandInData has added errors or extra users and photos to the
 * server. waitFor and sleepIdle move the main looper's clock forward together with real time,
 * because the managers pause between requests.
 */
package ru.drarira.vksecrets.analytics;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.TestSupport;
import ru.drarira.vksecrets.restutils.analytic.FindLikesOtherPhotoManager;
import ru.drarira.vksecrets.restutils.analytic.FindLikesPhotoGroupManager;
import ru.drarira.vksecrets.restutils.analytic.FindLikesPhotoOwnerManager;
import ru.drarira.vksecrets.restutils.analytic.FindLikesPostGroupManager;
import ru.drarira.vksecrets.restutils.analytic.FindLikesPostOwnerManager;
import ru.drarira.vksecrets.restutils.analytic.FindLikesVideoGroupManager;
import ru.drarira.vksecrets.restutils.analytic.IAnalyticManager;
import ru.drarira.vksecrets.restutils.analytic.OnAnalyticListener;
import ru.drarira.vksecrets.sections.StandInData;
import ru.drarira.vksecrets.view.activity.AnalyticActivity;
import ru.drarira.vksecrets.view.activity.GalleryLikedActivity;
import ru.drarira.vksecrets.view.activity.GalleryVideoActivity;
import ru.drarira.vksecrets.view.activity.HideFriendsActivity;
import ru.drarira.vksecrets.view.activity.LikedIncomingPostActivity;
import ru.drarira.vksecrets.view.activity.LikedOutgoingPostActivity;
import ru.drarira.vksecrets.view.activity.LikesIncomingPhotoActivity;
import ru.drarira.vksecrets.view.activity.LikesMutualPhotoActivity;
import ru.drarira.vksecrets.view.activity.LikesOutgoingPhotoActivity;
import ru.drarira.vksecrets.view.activity.PostsActivity;
import ru.drarira.vksecrets.view.activity.UserExtraActivity;
import ru.drarira.vksecrets.view.adapters.UsersLikedAdapter;
import ru.drarira.vksecrets.view.adapters.UsersMutualLikedAdapter;
import vkapi.VkApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The likes analytics of the signed-in account (Анна Смирнова, 1001) against the VK stand-in: the
 * hub, whose photos and posts she liked, who liked hers, mutual likes and hidden friends.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * The server handle that StandInData uses to change this test's data.
     */
    private VkApiServer vk;

    @Before
    public void setUp() {
        vk = TestSupport.vk();
        TestSupport.signIn();
    }

    @Test
    public void theHubOpensEachScreenForItsUser() {
        AnalyticActivity hub = Robolectric.buildActivity(AnalyticActivity.class, user("1002", "Иван Петров")).setup().get();
        assertEquals("Иван Петров", hub.getTitle().toString());
        // Buttons and expected screens are paired by index; each must pass the hub's user id and
        // name on.
        int[] buttons = {R.id.likesPhotoBTN, R.id.likesPostBTN, R.id.likesOwnPhotoBTN, R.id.likesOwnPostBTN, R.id.hideFriendsBTN};
        Class<?>[] screens = {LikesOutgoingPhotoActivity.class, LikedOutgoingPostActivity.class, LikesIncomingPhotoActivity.class,
                LikedIncomingPostActivity.class, HideFriendsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            hub.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(hub).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals("1002", next.getStringExtra("USER_ID"));
            assertEquals("Иван Петров", next.getStringExtra("USER_NAME"));
        }
        // The video button opens the photo screen, not a screen of its own, and tells it apart
        // with TYPE 1.
        hub.findViewById(R.id.likesVideoBTN).performClick();
        Intent videos = shadowOf(hub).getNextStartedActivity();
        assertEquals(LikesOutgoingPhotoActivity.class.getName(), videos.getComponent().getClassName());
        // getIntExtra returns 0 when TYPE is missing, so this also checks that the extra is
        // present.
        assertEquals(1, videos.getIntExtra("TYPE", 0));
        assertEquals("1002", videos.getStringExtra("USER_ID"));
    }

    @Test
    public void whosePhotosAndVideosSheLiked() {
        Activity photos = start(LikesOutgoingPhotoActivity.class, user("1001", "Анна Смирнова"));
        // Waits for exactly two rows; rows fails on fewer after the wait or on more.
        ListView list = rows(photos, R.id.usersLikedLV, 2);
        // Sorted so that the check does not depend on the order in which answers arrived.
        assertEquals(Arrays.asList("Дмитрий Соколов 1", "Иван Петров 1"), sorted(rowsWithCounts(list)));
        Intent gallery = tap(photos, list, indexOf(list, "Иван Петров"));
        assertEquals(GalleryLikedActivity.class.getName(), gallery.getComponent().getClassName());
        // PATH_LIST entries have the form owner_id underscore item_id.
        assertEquals(Arrays.asList("1002_21"), gallery.getStringArrayListExtra("PATH_LIST"));
        assertEquals("1002", gallery.getStringExtra("USER_ID"));

        // The same activity with TYPE 1 lists liked videos, and a tap opens the video gallery
        // instead.
        Activity videos = start(LikesOutgoingPhotoActivity.class, user("1001", "Анна Смирнова").putExtra("TYPE", 1));
        list = rows(videos, R.id.usersLikedLV, 2);
        assertEquals(Arrays.asList("Дмитрий Соколов 1", "Иван Петров 1"), sorted(rowsWithCounts(list)));
        Intent videoGallery = tap(videos, list, indexOf(list, "Дмитрий Соколов"));
        assertEquals(GalleryVideoActivity.class.getName(), videoGallery.getComponent().getClassName());
        assertEquals(Arrays.asList("1004_7003"), videoGallery.getStringArrayListExtra("PATH_LIST"));
    }

    @Test
    public void whosePostsSheLiked() {
        Activity screen = start(LikedOutgoingPostActivity.class, user("1001", "Анна Смирнова"));
        ListView list = rows(screen, R.id.usersLikedLV, 3);
        assertEquals(Arrays.asList("Елена Попова 1", "Иван Петров 1", "Мария Кузнецова 1"), sorted(rowsWithCounts(list)));
        Intent posts = tap(screen, list, indexOf(list, "Елена Попова"));
        assertEquals(PostsActivity.class.getName(), posts.getComponent().getClassName());
        assertEquals(Arrays.asList("1005_1"), posts.getStringArrayListExtra("PATH_LIST"));
        assertEquals("1005", posts.getStringExtra("USER_ID"));
    }

    @Test
    public void whoLikedHerPhotos() {
        Activity screen = start(LikesIncomingPhotoActivity.class, user("1001", "Анна Смирнова"));
        ListView list = rows(screen, R.id.usersLikedLV, 4);
        // Read unsorted: the row with the largest count must come first.
        assertEquals("Иван Петров 2", rowsWithCounts(list).get(0));
        assertEquals(Arrays.asList("Алексей Волков 1", "Елена Попова 1", "Иван Петров 2", "Мария Кузнецова 1"), sorted(rowsWithCounts(list)));
        Intent gallery = tap(screen, list, 0);
        assertEquals(GalleryLikedActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(Arrays.asList("1001_11", "1001_12"), sorted(gallery.getStringArrayListExtra("PATH_LIST")));
    }

    @Test
    public void whoLikedHerPostsLeavingOutHerOwnLikeAndOthersPosts() {
        Activity screen = start(LikedIncomingPostActivity.class, user("1001", "Анна Смирнова"));
        ListView list = rows(screen, R.id.usersLikedLV, 4);
        // her own like on a post a friend wrote on her wall counts for nobody
        assertEquals(Arrays.asList("Алексей Волков 1", "Елена Попова 1", "Иван Петров 1", "Мария Кузнецова 1"), sorted(rowsWithCounts(list)));
        Intent posts = tap(screen, list, indexOf(list, "Алексей Волков"));
        assertEquals(PostsActivity.class.getName(), posts.getComponent().getClassName());
        assertEquals(Arrays.asList("1001_3"), posts.getStringArrayListExtra("PATH_LIST"));
    }

    @Test
    public void hiddenFriends() {
        Activity screen = start(HideFriendsActivity.class, user("1002", "Иван Петров"));
        ListView list = rows(screen, R.id.hideFriendsLV, 1);
        // The list can reach its size before the search ends; waiting for the progress view to go
        // makes the names final.
        waitFor(progressGone(screen));
        assertEquals(Arrays.asList("Сергей Лебедев"), names(list));
        Intent profile = tap(screen, list, 0);
        assertEquals(UserExtraActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen gets the ids in a String array named USERS.
        assertArrayEquals(new String[]{"1008"}, profile.getStringArrayExtra("USERS"));
    }

    @Test
    public void mutualLikesAndTheirDialog() {
        Activity screen = start(LikesMutualPhotoActivity.class, user("1001", "Анна Смирнова"));
        ListView list = rows(screen, R.id.usersLikedLV, 2);
        waitFor(progressGone(screen));
        assertEquals(Arrays.asList("Иван Петров", "Мария Кузнецова"), names(list));
        // A tap here opens a dialog instead of starting an activity.
        list.performItemClick(null, 0, 0);
        TestSupport.idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        Button out = (Button) dialog.findViewById(R.id.outLikesBTN);
        // The dialog's buttons show both like counts with this user in brackets.
        assertEquals("Исходящие лайки (2)", out.getText().toString());
        assertEquals("Входящие лайки (2)", ((Button) dialog.findViewById(R.id.inLikesBTN)).getText().toString());
        out.performClick();
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(GalleryLikedActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(Arrays.asList("1002_21", "1002_22"), sorted(gallery.getStringArrayListExtra("PATH_LIST")));
    }

    @Test
    public void aLikerFoundAfterFiftyOthersIsListedToo() {
        // 55 guests like a new photo in her first batch of 25 photos; one of them, 2055, alone a photo of the second
        String guests = "2000";
        // Guest 2000 starts the id list; the loop adds 2001 to 2054, which makes 55 guests. Guest
        // 2055 is created but left out of that list.
        StandInData.add(vk, "users", "{\"id\": 2000, \"first_name\": \"Гость\", \"last_name\": \"0\"}");
        for (int i = 2001; i <= 2055; i++) {
            StandInData.add(vk, "users", "{\"id\": " + i + ", \"first_name\": \"Гость\", \"last_name\": \"" + (i - 2000) + "\"}");
            if (i < 2055) guests += "," + i;
        }
        // One photo of user 1001 liked by all 55 guests in the list.
        StandInData.add(vk, "photos", "{\"owner_id\": 1001, \"id\": 2100, \"album_id\": -6, \"date\": 1708000000, \"likes\": [" + guests + "]}");
        // Twenty-two more photos of hers with no likes, ids 2101 to 2122.
        for (int i = 2101; i <= 2122; i++) {
            StandInData.add(vk, "photos", "{\"owner_id\": 1001, \"id\": " + i + ", \"album_id\": -6, \"date\": 1708000000, \"likes\": []}");
        }
        // A photo liked only by guest 2055, the one liker expected from the second batch.
        StandInData.add(vk, "photos", "{\"owner_id\": 1001, \"id\": 2199, \"album_id\": -6, \"date\": 1708000000, \"likes\": [2055]}");
        Activity screen = start(LikesIncomingPhotoActivity.class, user("1001", "Анна Смирнова"));
        final TextView percent = (TextView) screen.findViewById(R.id.statePercentTV);
        // 50% is where this test expects the first batch to be done.
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return percent.getText().toString().equals("50%");
            }
        });
        // the first batch's 59 likers are asked for before the second batch answers
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // 60 rows are the 59 likers of the first batch plus guest 2055; the 59 are the 55 guests
        // and the four likers that whoLikedHerPhotos lists.
        rows(screen, R.id.usersLikedLV, 60);
    }

    @Test
    public void aMutualUserWithoutACountComesLast() {
        List<Map<String, Object>> users = new ArrayList<>();
        for (String id : new String[]{"1002", "1003"}) {
            Map<String, Object> user = new HashMap<>();
            user.put("id", id);
            users.add(user);
        }
        // Two users, neither of which has a like count yet.
        UsersMutualLikedAdapter adapter = new UsersMutualLikedAdapter(RuntimeEnvironment.getApplication(), users);
        // Only 1003 gets a count, so 1002 has none.
        adapter.setLikedList(Collections.singletonMap("1003", 2));
        // 1003 comes first even though it was added second, and the user without a count moves to
        // the end.
        assertEquals("1003", adapter.getVkId(0));
        assertEquals("1002", adapter.getVkId(1));
    }

    @Test
    public void closingTheScreenStopsTheSearch() {
        ActivityController<LikesIncomingPhotoActivity> controller =
                Robolectric.buildActivity(LikesIncomingPhotoActivity.class, user("1001", "Анна Смирнова")).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.usersLikedLV);
        // The screen is destroyed straight after setup, while its search has only just started.
        controller.pause().stop().destroy();
        // Four seconds are enough for a search that kept running to deliver rows.
        sleepIdle(4000);
        // No adapter means no result reached the list after destroy.
        assertNull(list.getAdapter());
        // The percent view is never hidden, because the search never reached its end.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.statePercentTV).getVisibility());
    }

    @Test
    public void aClosedProfileEndsTheSearchWithAnError() {
        // Татьяна Орлова's page is private and she is not a friend: her photos can't be read
        final List<String> calls = new ArrayList<>();
        // User 1011's photos cannot be read, so the manager should report one error.
        new FindLikesOtherPhotoManager().run(new Recorder(calls), "1011");
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return !calls.isEmpty();
            }
        });
        // An extra second, so that any late callback after the first would also be recorded.
        sleepIdle(1000);
        // Exactly one error: no step and no success after it.
        assertEquals(Arrays.asList("error"), calls);
    }

    @Test
    public void aFailedFriendOrGroupListEndsTheSearchWithAnError() {
        // Makes the server answer friends.get and groups.get with error code 15.
        StandInData.put(vk, "errors", "{\"friends.get\": 15, \"groups.get\": 15}");
        // All five managers run at the same time, each with its own callback list.
        List<List<String>> calls = runToTheEnd(new FindLikesPhotoOwnerManager(), new FindLikesPostOwnerManager(),
                new FindLikesPhotoGroupManager(), new FindLikesPostGroupManager(), new FindLikesVideoGroupManager());
        for (List<String> each : calls) assertEquals(Arrays.asList("error"), each);
    }

    @Test
    public void aFailedLikesCheckGoesOnToTheLastFriendOrGroup() {
        // Makes every execute request fail with error code 10.
        StandInData.put(vk, "errors", "{\"execute\": 10}");
        List<List<String>> calls = runToTheEnd(new FindLikesPostOwnerManager(),
                new FindLikesPhotoGroupManager(), new FindLikesPostGroupManager(), new FindLikesVideoGroupManager());
        // A failed likes check is skipped rather than ending the run. Each list holds exactly one
        // success and no steps.
        for (List<String> each : calls) assertEquals(Arrays.asList("success"), each);
    }

    /** Runs each manager for Анна Смирнова until it ends; gives back the callbacks of each. */
    private static List<List<String>> runToTheEnd(IAnalyticManager... managers) {
        // One list per manager, in the order given, added before run starts so the wait can see
        // it.
        final List<List<String>> calls = new ArrayList<>();
        for (IAnalyticManager manager : managers) {
            List<String> each = new ArrayList<>();
            calls.add(each);
            // Each run only starts the search; the managers continue together while waitFor turns
            // the looper.
            manager.run(new Recorder(each), "1001");
        }
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                for (List<String> each : calls) {
                    // Waits until every list has an outcome, whether success or error.
                    if (!each.contains("success") && !each.contains("error")) return false;
                }
                return true;
            }
        });
        // A further second, so that any callback after the outcome is also recorded.
        sleepIdle(1000);
        return calls;
    }

    // ---- helpers, shared with the other analytics tests

    static Intent user(String id, String name) {
        // The two extras every analytics screen reads to know whose likes to show.
        return new Intent().putExtra("USER_ID", id).putExtra("USER_NAME", name);
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits until the list has that many rows. */
    static ListView rows(Activity activity, int listId, final int count) {
        final ListView list = (ListView) activity.findViewById(listId);
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                // Using >= ends the wait as soon as the list is large enough; the exact assert
                // below then fails on too many rows.
                return list.getAdapter() != null && list.getAdapter().getCount() >= count;
            }
        });
        assertEquals(count, list.getAdapter().getCount());
        return list;
    }

    static TestSupport.Condition progressGone(final Activity activity) {
        return new TestSupport.Condition() {
            public boolean holds() {
                // GONE is what the screens set once the search has finished.
                return activity.findViewById(R.id.statePercentTV).getVisibility() == View.GONE;
            }
        };
    }

    static Intent tap(Activity activity, ListView list, int position) {
        // No row view is passed; both position and id are the index.
        list.performItemClick(null, position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The items are user maps; the name is built as first_name, a space, then last_name.
            Map<String, Object> user = (Map<String, Object>) adapter.getItem(i);
            names.add(user.get("first_name") + " " + user.get("last_name"));
        }
        return names;
    }

    static int indexOf(ListView list, String name) {
        int index = names(list).indexOf(name);
        // The message names the user that was not found in the list.
        assertTrue(name, index >= 0);
        return index;
    }

    /** Names with the count badge of each row, as drawn. */
    static List<String> rowsWithCounts(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built anew with a null convertView. The name and badge are read from
            // nameTV and historyPushTV.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.nameTV)).getText() + " " + ((TextView) row.findViewById(R.id.historyPushTV)).getText());
        }
        return rows;
    }

    static List<String> sorted(List<String> values) {
        List<String> copy = new ArrayList<>(values);
        // Natural String order, so names with equal prefixes are ordered by their count text.
        java.util.Collections.sort(copy);
        return copy;
    }

    /**
     * Lets the analysis chains (a pause between requests) run until the condition holds (at most ~60 s); the
     * main looper's clock goes on with them, for the list refreshes that wait a moment after each find.
     */
    static void waitFor(TestSupport.Condition condition) {
        // 1200 rounds of 50 ms make up to about 60 s. Unlike TestSupport.waitFor, this one fails
        // the test if the condition never holds.
        for (int i = 0; i < 1200 && !condition.holds(); i++) sleepIdle(50);
        assertTrue("waited too long", condition.holds());
    }

    static void sleepIdle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            // Each step moves the looper's clock by 50 ms and also sleeps 50 ms of real time.
            // Delayed posts then run, and background requests get real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and the final idle still runs.
                return;
            }
        }
        TestSupport.idle();
    }

    /** Writes down the callbacks that a manager sends. */
    public static class Recorder implements OnAnalyticListener {
        /**
         * The list the test reads. Callbacks append to it in the order they arrive.
         */
        final List<String> calls;

        public Recorder(List<String> calls) {
            this.calls = calls;
        }

        public void onSuccess() {
            calls.add("success");
        }

        public void onError() {
            calls.add("error");
        }

        /**
         * Progress is not recorded, so the lists only hold outcomes and steps.
         */
        public void onProgress(Integer current, Integer total) {
        }

        public void onStep(Map<String, Object> item) {
            calls.add("step");
        }

        public void onStep(Map<String, Object> item, Integer value) {
            // The value is appended, so steps with a count can be told apart from plain steps.
            calls.add("step " + value);
        }

        public void onStep(String id) {
            // The id is appended, the same way the counted step appends its value.
            calls.add("step " + id);
        }
    }
}
