/*
 * Robolectric tests for tracked favourites, kept through FavoriteManager, whose stored data the
 * tests read back. The tests cover the favourites list, the profile dialog's bookmark button and a
 * new favourite's first friend load. setUp signs in and adds users 1004 and 1002 in that order,
 * and the list and the USERS extra keep that order. Swipes are faked by sending a series of
 * MotionEvents to the ListView and then running the main looper. This lets the slide and collapse
 * animations finish before the list is checked.
 */
package ru.drarira.vksecrets.history;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.TestSupport;
import ru.drarira.vksecrets.model.Favorite;
import ru.drarira.vksecrets.ormutils.HelperFactory;
import ru.drarira.vksecrets.ormutils.managers.FavoriteManager;
import ru.drarira.vksecrets.ormutils.managers.HistoryManager;
import ru.drarira.vksecrets.utils.ExternalStorageManager;
import ru.drarira.vksecrets.view.activity.FavotitesActivity;
import ru.drarira.vksecrets.view.activity.MainActivity;
import ru.drarira.vksecrets.view.activity.UserExtraActivity;
import ru.drarira.vksecrets.view.activity.base.BaseUserActivity;
import vkapi.VkApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tracked favourites: their screen (profiles from the stand-in, a swipe untracks one), the
 * profile menu's bookmark action that tracks and untracks, and a new favourite's first friend load.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Server handle whose account data is read back to check that a bookmark was removed on the
     * server side too.
     */
    private VkApiServer vk;

    @Before
    public void setUp() {
        vk = TestSupport.vk();
        TestSupport.signIn();
        // inside the trial week, as from the first start on (the footer's purchase panel reads it)
        ExternalStorageManager.writeDateFirtsLaunch();
        // Added before 1002, so the list shows 1004 first and the USERS array is {"1004", "1002"}.
        FavoriteManager.add("1004", "dsokolov", "Дмитрий Соколов", false, true);
        FavoriteManager.add("1002", "ivan.petrov", "Иван Петров", false, true);
    }

    @Test
    public void theListOpensProfilesAndASwipeUntracks() {
        // setup() runs the activity through create, start and resume, so the list starts loading
        // at once.
        ActivityController<FavotitesActivity> controller = Robolectric.buildActivity(FavotitesActivity.class).setup();
        FavotitesActivity activity = controller.get();
        final ListView favoritesLV = (ListView) activity.findViewById(R.id.favoritesLV);
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return names(favoritesLV).size() == 2;
            }
        });
        assertEquals(Arrays.asList("Дмитрий Соколов", "Иван Петров"), names(favoritesLV));
        // the footer holds the purchase panel
        assertEquals(1, favoritesLV.getFooterViewsCount());
        TextView packetTV = (TextView) favoritesLV.findViewById(R.id.packetTV);
        assertFalse(packetTV.getText().toString().isEmpty());

        // Clicks the second row, position 1, which is user 1002, so the profile must open at index
        // 1 of {"1004", "1002"}.
        favoritesLV.performItemClick(favoritesLV.getChildAt(1), 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserExtraActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("userSelectPosition", -1));
        assertArrayEquals(new String[]{"1004", "1002"}, open.getStringArrayExtra("USERS"));

        // the footer is not a row: a swipe leaves it and the list alone
        swipe(favoritesLV, favoritesLV.getChildAt(2));
        assertEquals(2, names(favoritesLV).size());

        // his unread history goes with him: the drawer's badge counts none
        HistoryManager.add("1004", "dsokolov", "Дмитрий Соколов", true, "2026-01-01 10:00:00", "", 0);
        // Child 0 is 1004's row, the first favourite added in setUp.
        swipe(favoritesLV, favoritesLV.getChildAt(0));
        assertEquals(Arrays.asList("Иван Петров"), names(favoritesLV));
        assertNull(FavoriteManager.getByVkId("1004"));
        assertEquals(1, FavoriteManager.getAll().size());
        // A fresh MainActivity builds its drawer from stored data, so the hidden badge shows that
        // the removal was saved.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.leftDrawer).findViewById(R.id.historyPushTV).getVisibility());

        // and it stays gone when the screen comes back
        controller.pause().resume();
        // Waits for exactly one row, so a reload that brought 1004 back would time out instead of
        // passing.
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return names(favoritesLV).size() == 1;
            }
        });
        assertEquals(Arrays.asList("Иван Петров"), names(favoritesLV));
    }

    @Test
    public void removingTheBookmarkUntracks() {
        // Дмитрий Соколов is bookmarked in the stand-in's account and tracked here
        Intent intent = new Intent().putExtra(UserExtraActivity.USERS, new String[]{"1004"}).putExtra(BaseUserActivity.USER_SELECT_POSITION, 0);
        final UserExtraActivity activity = Robolectric.buildActivity(UserExtraActivity.class, intent).setup().get();
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                // "" + keeps a null title from throwing while the profile is still loading.
                return "Дмитрий Соколов".equals("" + activity.getTitle());
            }
        });
        ((ViewGroup) activity.findViewById(R.id.iconsLL)).getChildAt(0).performClick();
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                // Both checks are needed because another dialog, or none, may be the latest one
                // when the click has just been made.
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.bookmarkBTN) != null;
            }
        });
        final Button bookmarkBTN = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.bookmarkBTN);
        assertEquals("Убрать из закладок", bookmarkBTN.getText().toString());
        bookmarkBTN.performClick();
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                // The label switching back to the add text shows that the removal request has
                // finished.
                return bookmarkBTN.getText().toString().equals("Добавить в закладки");
            }
        });
        assertNull(FavoriteManager.getByVkId("1004"));
        // The id must be gone both from the local favourites and from the account's fave_users on
        // the server.
        for (JsonElement id : vk.data().getAsJsonObject("account").getAsJsonArray("fave_users")) {
            assertFalse(id.getAsLong() == 1004);
        }
    }

    @Test
    public void aNewFavouritesFirstFriendLoadStoresItsFriends() throws Exception {
        // the favourite as the bookmark action makes it, not read back from the database
        final Favorite favorite = FavoriteManager.add("1003", "mary_k", "Мария Кузнецова", false, true);
        // The load runs in the background; Boolean.TRUE.equals also covers getIsLoaded returning
        // null before the load finishes.
        favorite.updateFriendList();
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return Boolean.TRUE.equals(favorite.getIsLoaded());
            }
        });
        // her friends but the one she hides
        assertTrue(favorite.getIsLoaded());
        assertEquals(4, favorite.getFriendList().size());
        // The friend table holds only these 4 rows, as the two favourites from setUp never load
        // their friends here.
        assertEquals(4, HelperFactory.getHelper().getFriendDAO().getAllFriends().size());
    }

    /**
     * Reads only attached child views, skipping those without nameTV and those not VISIBLE, so
     * footers and swiped-away rows are not counted.
     */
    private static List<String> names(ListView listView) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            TextView nameTV = (TextView) listView.getChildAt(i).findViewById(R.id.nameTV);
            if (nameTV != null && listView.getChildAt(i).getVisibility() == View.VISIBLE) names.add(nameTV.getText().toString());
        }
        return names;
    }

    /** A finger drawn from the left of the row to its right, then the slide and collapse animations. */
    private static void swipe(ListView listView, View row) {
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // The gesture runs along the row's vertical middle and starts 10 px inside its left edge.
        float y = at[1] + row.getHeight() / 2f;
        float x = at[0] + 10;
        long down = SystemClock.uptimeMillis();
        listView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 20 ms apart each add 8% of the width, so on a 1000 px list x goes from 10 to
        // 810.
        for (int i = 1; i <= 10; i++) {
            listView.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x + i * listView.getWidth() * 0.08f, y, 0));
        }
        // Lifts at 220 ms, 80% of the width from the start, past any halfway point a
        // swipe-to-dismiss might need.
        listView.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x + listView.getWidth() * 0.8f, y, 0));
        // Advances the main looper by two seconds so the slide and collapse animations and their
        // removal callback run.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        TestSupport.idle();
    }
}
