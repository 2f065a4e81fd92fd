/*
 * Tests the user profile screens, a ViewPager of UserFragment pages, under Robolectric against a
 * local VkApiServer, and holds static helpers that PostsAndGroupTest also uses: signIn, row and
 * has. Profiles are opened from the shared SearchCache results, from an array of ids, or from a
 * vk.com link, and each test waits with TestSupport until the pager or title is ready. The menu
 * test taps buttons in the profile dialog, waits for a label to turn to the opposite action, then
 * checks the server's JSON through TestSupport.data. Neither the screen nor the server is reset
 * between steps, so each step's expected label depends on the previous ones.
 */
package ru.drarira.vksecrets.profile;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.TestSupport;
import ru.drarira.vksecrets.controller.SearchCache;
import ru.drarira.vksecrets.ormutils.managers.FavoriteManager;
import ru.drarira.vksecrets.view.activity.AnalyticActivity;
import ru.drarira.vksecrets.view.activity.CommonFriendsOneActivity;
import ru.drarira.vksecrets.view.activity.FindCommentsActivity;
import ru.drarira.vksecrets.view.activity.FindLikesGroupActivity;
import ru.drarira.vksecrets.view.activity.FindMarkPhotoActivity;
import ru.drarira.vksecrets.view.activity.GalleryActivity;
import ru.drarira.vksecrets.view.activity.GalleryVideoActivity;
import ru.drarira.vksecrets.view.activity.LikesMutualPhotoActivity;
import ru.drarira.vksecrets.view.activity.MeetVkActivity;
import ru.drarira.vksecrets.view.activity.UserActivity;
import ru.drarira.vksecrets.view.activity.UserExtraActivity;
import ru.drarira.vksecrets.view.activity.base.BaseUserActivity;
import ru.drarira.vksecrets.view.fragments.UserFragment;
import vkapi.VkApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile pager against the VK stand-in, signed in as Анна Смирнова (1001).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Server handle from signIn, passed on to row lookups.
     */
    private VkApiServer vk;

    @Before
    public void setUp() {
        // Each test starts signed in, with the activities that sign-in started already drained.
        vk = signIn();
    }

    /** Signs in; what the sign-in started is no business of the tests. */
    static VkApiServer signIn() {
        VkApiServer vk = TestSupport.vk();
        TestSupport.signIn();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        return vk;
    }

    /** The row of a table with this id (and owner, for owned items). */
    static JSONObject row(VkApiServer vk, String table, long owner, long id) throws JSONException {
        // Linear scan: a row matches on id, and on owner only if it has owner_id. So row(vk,
        // "posts", 1001, 1) skips post 1 of other owners, while callers pass 0 for rows they read
        // without owner. Returns null when nothing matches.
        JSONArray rows = TestSupport.data().getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = rows.getJSONObject(i);
            if (o.getLong("id") == id && (!o.has("owner_id") || o.getLong("owner_id") == owner)) return o;
        }
        return null;
    }

    /**
     * Opens the extra-profiles screen on these ids at this page, then waits until the pager has
     * one page per id and a photos button exists, meaning a page's view is built.
     */
    static UserExtraActivity profiles(int position, String... ids) {
        Intent intent = new Intent().putExtra(UserExtraActivity.USERS, ids).putExtra(BaseUserActivity.USER_SELECT_POSITION, position);
        final UserExtraActivity activity = Robolectric.buildActivity(UserExtraActivity.class, intent).setup().get();
        final int count = ids.length;
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
                return pager.getAdapter().getCount() == count && activity.findViewById(R.id.photosBTN) != null;
            }
        });
        return activity;
    }

    @Test
    public void thePagerPagesThroughTheSearchResults() {
        // The callbacks do nothing; the test polls getUserList instead.
        SearchCache.setOnSearch(new SearchCache.OnSearch() {
            public void onSearchComplete(List<Map<String, Object>> list) {
            }

            public void onSearchFailure() {
            }

            public void onSearchStart() {
            }
        });
        SearchCache.downloadNewUsers();
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                // More than two users so that pages 1 and 2 both exist.
                return SearchCache.getUserList() != null && SearchCache.getUserList().size() > 2;
            }
        });
        List<Map<String, Object>> found = SearchCache.getUserList();
        // No ids are passed, so the pages come from SearchCache's list.
        UserActivity activity = Robolectric.buildActivity(UserActivity.class,
                new Intent().putExtra(BaseUserActivity.USER_SELECT_POSITION, 1)).setup().get();
        // Lets the pager build its pages and set the title before they are read.
        TestSupport.idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(found.size(), pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(name(found.get(1)), activity.getTitle().toString());

        // false skips the scroll animation, so the page changes at once.
        pager.setCurrentItem(2, false);
        TestSupport.idle();
        assertEquals(name(found.get(2)), activity.getTitle().toString());
    }

    @Test
    public void aRecreatedPagerFollowsThePageSelected() {
        Intent intent = new Intent().putExtra(UserExtraActivity.USERS, new String[]{"1002", "1003"})
                .putExtra(BaseUserActivity.USER_SELECT_POSITION, 0);
        ActivityController<UserExtraActivity> controller = Robolectric.buildActivity(UserExtraActivity.class, intent).setup();
        // Page 0 is user 1002.
        waitForTitle(controller.get(), "Иван Петров");
        // turned: the pages come back from the saved state, not from the pager's adapter
        controller.recreate();
        UserExtraActivity activity = controller.get();
        waitForTitle(activity, "Иван Петров");
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
        TestSupport.idle();
        assertEquals("Мария Кузнецова", activity.getTitle().toString());
    }

    @Test
    public void aVkLinkOpensThatProfile() {
        // The link holds a screen name, not a numeric id, and must resolve to one user, so one
        // page.
        UserExtraActivity activity = Robolectric.buildActivity(UserExtraActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/mary_k"))).setup().get();
        waitForTitle(activity, "Мария Кузнецова");
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void eachMenuActionChangesTheStandIn() throws JSONException {
        // Иван Петров: a friend whose posts she follows
        UserExtraActivity activity = profiles(0, "1002");
        // openMenu returns the dialog's friend button so its first label can be checked before any
        // click.
        Button friendBTN = openMenu(activity);
        // friend_status comes with the menu's own users.get: 3, friends
        assertEquals("Удалить из друзей", friendBTN.getText().toString());

        // Turns post notifications off: the label now offers to turn them on and 1002 leaves
        // wall_subs.
        click(R.id.pushPostBTN, "Уведомлять о новых записях");
        assertFalse(has(account("wall_subs"), 1002));

        // Removes the friend; the label offers to accept him again since his request remains.
        click(R.id.friendBTN, "Принять в друзья");
        assertFalse(friends(1001, 1002));

        // Bookmarks the user both on the server (fave_users) and in the local FavoriteManager
        // store.
        click(R.id.bookmarkBTN, "Убрать из закладок");
        assertTrue(has(account("fave_users"), 1002));
        assertNotNull(FavoriteManager.getByVkId("1002"));

        // Hides his posts from the feed: 1002 joins feed_bans.
        click(R.id.blockPostBTN, "Показывать новости");
        assertTrue(has(account("feed_bans"), 1002));

        // Blocking writes to the blacklist of user 1001's own row.
        click(R.id.blockBTN, "Разблокировать");
        assertTrue(has(row(vk, "users", 0, 1001).optJSONArray("blacklist"), 1002));

        // A null label skips the wait: copying leaves the label as it is; the clip holds the
        // profile link built from the numeric id.
        click(R.id.copyLinkBTN, null);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://vk.com/id1002", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Opening in a browser starts an ACTION_VIEW Intent on that same link.
        click(R.id.browserBTN, null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://vk.com/id1002", browser.getDataString());

        // the menu opened again reads the new state back
        openMenu(activity);
        // Unblocking removes 1002 from the blacklist again.
        click(R.id.blockBTN, "Заблокировать");
        assertFalse(has(row(vk, "users", 0, 1001).optJSONArray("blacklist"), 1002));
        // After removal the friend button sends a request; the id is found in requests as the
        // second value of its pair.
        click(R.id.friendBTN, "Отписаться");
        assertTrue(has(TestSupport.data().getJSONArray("requests"), 1002));
    }

    @Test
    public void theProfileOffersEachScreenAboutTheUser() {
        UserExtraActivity activity = profiles(0, "1003");
        // buttons and screens are parallel arrays: button i must start screens[i], with the
        // profile's USER_ID and USER_NAME; the three group-likes buttons share one activity.
        int[] buttons = {R.id.photosBTN, R.id.videosBTN, R.id.analyticBTN, R.id.likesMutualBTN, R.id.meetVkBTN, R.id.commonFriendsBTN,
                R.id.findCommentsBTN, R.id.markPhotoBTN, R.id.likesGroupPostsBTN, R.id.likesGroupVideosBTN, R.id.likesGroupPhotosBTN};
        Class<?>[] screens = {GalleryActivity.class, GalleryVideoActivity.class, AnalyticActivity.class, LikesMutualPhotoActivity.class,
                MeetVkActivity.class, CommonFriendsOneActivity.class, FindCommentsActivity.class, FindMarkPhotoActivity.class,
                FindLikesGroupActivity.class, FindLikesGroupActivity.class, FindLikesGroupActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals("1003", next.getStringExtra("USER_ID"));
            assertEquals("Мария Кузнецова", next.getStringExtra("USER_NAME"));
        }
        activity.findViewById(R.id.commonFriendsBTN).performClick();
        // Common friends is asked against the signed-in user 1001 through TARGET_ID.
        assertEquals("1001", shadowOf(activity).getNextStartedActivity().getStringExtra(CommonFriendsOneActivity.TARGET_ID));
        activity.findViewById(R.id.likesGroupPhotosBTN).performClick();
        // The group-likes buttons differ by the TYPE extra; the photos one must send 2, and the -1
        // default makes a missing extra fail.
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra(FindLikesGroupActivity.TYPE, -1));
    }

    @Test
    public void onlyThePageOnScreenIsLight() {
        UserExtraActivity pages = profiles(0, "1002", "1003");
        // The page on screen has a fully transparent shadow; its neighbour's is above half
        // opacity.
        assertEquals(0f, shade(pages, "1002"), 0.001f);
        assertTrue(shade(pages, "1003") > 0.5f);
        // one profile alone has no neighbour to be told from
        assertEquals(0f, shade(profiles(0, "1004"), "1004"), 0.001f);
    }

    /**
     * Finds the attached UserFragment for this user and returns the alpha of its shadow view;
     * fails the test if no page for that id exists.
     */
    private static float shade(UserExtraActivity activity, String userId) {
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof UserFragment && userId.equals(((UserFragment) f).getUserId())) {
                return f.getView().findViewById(R.id.shadowV).getAlpha();
            }
        }
        throw new AssertionError("no page of " + userId);
    }

    static String name(Map<String, Object> user) {
        // First and last name joined by one space, as the pager sets the title.
        return user.get("first_name") + " " + user.get("last_name");
    }

    static void waitForTitle(final android.app.Activity activity, final String title) {
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                // Concatenating with an empty string turns a null title into text instead of
                // throwing, so the wait keeps polling.
                return title.equals("" + activity.getTitle());
            }
        });
        assertEquals(title, "" + activity.getTitle());
    }

    private static Button openMenu(BaseUserActivity activity) {
        // Counts the dialogs shown before the tap and waits for the count to grow, so a dialog
        // from an earlier openMenu is not taken for the new one.
        final int dialogs = ShadowDialog.getShownDialogs().size();
        ((android.view.ViewGroup) activity.findViewById(R.id.iconsLL)).getChildAt(0).performClick();
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return ShadowDialog.getShownDialogs().size() > dialogs;
            }
        });
        return (Button) ShadowDialog.getLatestDialog().findViewById(R.id.friendBTN);
    }

    /** Taps a menu button and waits until its label turns to the next action. */
    private static void click(int button, final String nextLabel) {
        // Reads the button from the latest dialog, so calls must follow openMenu.
        final Button view = (Button) ShadowDialog.getLatestDialog().findViewById(button);
        view.performClick();
        if (nextLabel == null) return;
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return nextLabel.equals(view.getText().toString());
            }
        });
        assertEquals(nextLabel, view.getText().toString());
    }

    private boolean friends(long a, long b) throws JSONException {
        JSONArray pairs = TestSupport.data().getJSONArray("friends");
        for (int i = 0; i < pairs.length(); i++) {
            JSONArray p = pairs.getJSONArray(i);
            // Friendships are stored as unordered pairs, so either order counts.
            if (p.getLong(0) == a && p.getLong(1) == b || p.getLong(0) == b && p.getLong(1) == a) return true;
        }
        return false;
    }

    private JSONArray account(String key) throws JSONException {
        // optJSONArray gives null for a missing key, which has reads as not found.
        return TestSupport.data().getJSONObject("account").optJSONArray(key);
    }

    /** Whether the list holds the id, or a pair [from, to] holding it. */
    static boolean has(JSONArray list, long id) throws JSONException {
        // Null gives false. A pair element is compared on its second value only: with [1001, 1002]
        // in the list, has(list, 1002) is true but has(list, 1001) is false; plain numbers are
        // compared directly.
        if (list == null) return false;
        for (int i = 0; i < list.length(); i++) {
            Object e = list.get(i);
            if (e instanceof JSONArray ? ((JSONArray) e).getLong(1) == id : list.getLong(i) == id) return true;
        }
        return false;
    }
}
