/*
 * Drives the favourites tracker end to end under Robolectric. setUp signs in, bookmarks user 1004
 * as tracked, starts the tracking service to arm its alarm and runs a first tick that only stores
 * his profile and friends. Each test then edits that user's JSON in the VkApiServer data while
 * holding the data's lock. It fires the alarm's PendingIntent through Tracking.tick and waits on a
 * HistoryManager count, then asserts the stored history, the notifications and the local
 * broadcast. The last test opens the history list and one user's tabbed history on top of a
 * recorded change.
 */
package ru.drarira.vksecrets.history;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ru.drarira.vksecrets.Define;
import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.TestSupport;
import ru.drarira.vksecrets.model.Favorite;
import ru.drarira.vksecrets.model.Friend;
import ru.drarira.vksecrets.model.History;
import ru.drarira.vksecrets.ormutils.HelperFactory;
import ru.drarira.vksecrets.ormutils.managers.FavoriteManager;
import ru.drarira.vksecrets.ormutils.managers.HistoryManager;
import ru.drarira.vksecrets.view.activity.HistoryActivity;
import ru.drarira.vksecrets.view.activity.HistoryOneWithTabsActivity;
import vkapi.VkApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background tracker of favourites: the alarm's ticks against the stand-in's changing data
 * write the history and post notifications; the history screens show it.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTrackerTest {

    /**
     * Handle on the VK server whose data the tests change; every edit holds that data object's
     * monitor, so it is applied as one step for any code synchronising on the same object.
     */
    private VkApiServer vk;
    /**
     * The tracker's repeating alarm, armed once in setUp; each tick below sends its operation
     * PendingIntent directly instead of advancing the clock.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm;

    @Before
    public void setUp() throws Exception {
        // Order matters: server and sign-in come first, and the favourite must exist before the
        // first tick, whose wait polls FavoriteManager until that favourite is marked loaded.
        vk = TestSupport.vk();
        TestSupport.signIn();
        // Дмитрий Соколов, offline, tracked as the bookmark action tracks him
        FavoriteManager.add("1004", "dsokolov", "Дмитрий Соколов", false, true);
        alarm = Tracking.armAlarm();
        // After this tick the profile and friends are stored as the baseline, so later ticks
        // compare against them; the first change made by a test is therefore recorded rather than
        // only stored.
        Tracking.firstTick(alarm, "1004");
    }

    /** He comes online and changes his status: the next tick records both and tells of both. */
    private void changeAndTick() throws Exception {
        // Online and status change under one lock, so the next tick sees both; the wait ends once
        // one data entry, the status change, exists for 1004.
        synchronized (vk.data()) {
            Tracking.user(vk, 1004).addProperty("online", 1);
            Tracking.user(vk, 1004).addProperty("status", "В отпуске");
        }
        Tracking.tick(alarm, new TestSupport.Condition() {
            public boolean holds() {
                // The wait keys only on the data entry; callers check the activity entry
                // themselves afterwards.
                return HistoryManager.getAllTypeData("1004").size() == 1;
            }
        });
    }

    @Test
    public void aTickRecordsChangesAndNotifies() throws Exception {
        // The default interval in milliseconds: 5 * 60000 = 300000, five minutes.
        assertEquals(5 * 60000, alarm.getIntervalMs());
        // the first tick only stores what he is: nothing is new yet
        assertEquals(0, HistoryManager.getAll().size());
        // The friends stored by the first tick, sorted by friendNames so the assertion does not
        // depend on database order.
        assertEquals(Arrays.asList("Алексей Волков", "Анна Смирнова", "Мария Кузнецова", "Сергей Лебедев"), friendNames());

        // Collects the message extra of each RECEIVE_PUSH local broadcast; registered after setUp,
        // so anything the first tick sent is not in the list.
        final List<String> pushes = new ArrayList<String>();
        LocalBroadcastManager.getInstance(Tracking.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pushes.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter(Define.RECEIVE_PUSH));

        changeAndTick();
        // Index 0 is the only activity entry so far, the online transition.
        History online = HistoryManager.getAllTypeActivity("1004").get(0);
        assertTrue(online.isOnline());
        assertEquals("статус изменен на В отпуске", HistoryManager.getAllTypeData("1004").get(0).getDescription());
        // Two unread entries, one activity and one data; they stay unread until the one-user
        // history screen is shown, as theHistoryScreensShowIt checks.
        assertEquals(2, HistoryManager.getAllNoRead().size());
        // The tick also updates the stored favourite's online flag, not just the history.
        assertTrue(FavoriteManager.getByVkId("1004").isOnline());
        // one notice a user: the latest change
        assertEquals(Arrays.asList("Дмитрий Соколов: статус изменен на В отпуске"), Tracking.notifications());
        // The broadcast carries the fixed word send, not the change text.
        assertEquals(Arrays.asList("send"), pushes);

        // he goes offline
        synchronized (vk.data()) {
            Tracking.user(vk, 1004).addProperty("online", 0);
        }
        // Waits for a second activity entry; the test relies on entries coming back in the order
        // they were recorded, so index 1 is the offline one.
        Tracking.tick(alarm, new TestSupport.Condition() {
            public boolean holds() {
                return HistoryManager.getAllTypeActivity("1004").size() == 2;
            }
        });
        assertFalse(HistoryManager.getAllTypeActivity("1004").get(1).isOnline());
        // Only one tracker notice is listed now, so the earlier notice for this user was replaced
        // rather than added to.
        assertEquals(Arrays.asList("Дмитрий Соколов: Вышел из сети"), Tracking.notifications());
    }

    @Test
    public void friendsAreComparedOnceADay() throws Exception {
        // Removes the friendship pair with 1004 first and 1006 second from the server's friends
        // array, through the iterator so the array can change while it is walked.
        synchronized (vk.data()) {
            Iterator<JsonElement> pairs = vk.data().getAsJsonArray("friends").iterator();
            while (pairs.hasNext()) {
                JsonArray pair = pairs.next().getAsJsonArray();
                if (pair.get(0).getAsLong() == 1004 && pair.get(1).getAsLong() == 1006) pairs.remove();
            }
        }
        // the same day: the friends are not asked again
        changeAndTick();
        // No friends entry: the friends were loaded on this same day by setUp's first tick, so the
        // tick skips the comparison even though a friendship is gone.
        assertEquals(0, HistoryManager.getAllTypeFriends("1004").size());

        Favorite favorite = FavoriteManager.getByVkId("1004");
        // Moving the stored load date to a past day makes the next tick treat the friends as stale
        // and compare them again.
        favorite.setDateFriendsLoaded("01.01.2000");
        FavoriteManager.update(favorite);
        // No online or status change is needed; the wait is on the friends entry alone.
        Tracking.tick(alarm, new TestSupport.Condition() {
            public boolean holds() {
                return HistoryManager.getAllTypeFriends("1004").size() == 1;
            }
        });
        assertEquals("Перестали дружить: Алексей Волков", HistoryManager.getAllTypeFriends("1004").get(0).getDescription());
        // The stored friends are replaced by the fresh list, so the next comparison starts from
        // the three who remain.
        assertEquals(Arrays.asList("Анна Смирнова", "Мария Кузнецова", "Сергей Лебедев"), friendNames());
    }

    @Test
    public void theFavouritesOwnSwitchMutesIt() throws Exception {
        // The favourite's own notification flag is turned off before any change.
        Favorite favorite = FavoriteManager.getByVkId("1004");
        favorite.setNotification(false);
        FavoriteManager.update(favorite);
        changeAndTick();
        // The change is still recorded; only the notice is held back.
        assertEquals(1, HistoryManager.getAllTypeActivity("1004").size());
        assertEquals(0, Tracking.notifications().size());
    }

    @Test
    public void aPageDeletedWhileOnlineIsRecorded() throws Exception {
        // Leaves 1004 online with one data entry, so the deletion below becomes the second data
        // entry.
        changeAndTick();
        // VK answers a deleted page without its online state or other fields
        synchronized (vk.data()) {
            // Only deactivated is added and online stays 1 in the data, so the offline activity
            // entry asserted below comes from the deletion itself.
            Tracking.user(vk, 1004).addProperty("deactivated", "deleted");
        }
        Tracking.tick(alarm, new TestSupport.Condition() {
            public boolean holds() {
                return HistoryManager.getAllTypeData("1004").size() == 2;
            }
        });
        assertEquals("страница удалена", HistoryManager.getAllTypeData("1004").get(1).getDescription());
        assertFalse(HistoryManager.getAllTypeActivity("1004").get(1).isOnline());
        assertEquals(Arrays.asList("Дмитрий Соколов: страница удалена"), Tracking.notifications());
    }

    @Test
    public void theHistoryScreensShowIt() throws Exception {
        // Two unread entries for 1004 exist before any screen is built.
        changeAndTick();
        // the history list: the tracked user with his two unread entries
        HistoryActivity list = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        final ListView listView = (ListView) list.findViewById(R.id.listView);
        // The list fills asynchronously; waits for its adapter and a single row for the tracked
        // user.
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return listView.getAdapter() != null && listView.getChildCount() == 1;
            }
        });
        assertEquals("Дмитрий Соколов", ((TextView) listView.getChildAt(0).findViewById(R.id.nameTV)).getText().toString());
        // The row's badge counts his unread entries: 1 activity + 1 data = 2.
        assertEquals("2", ((TextView) listView.getChildAt(0).findViewById(R.id.historyPushTV)).getText().toString());

        // The click starts the one-user screen with the user's id and domain as extras; the test
        // reuses that intent to build the screen.
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(HistoryOneWithTabsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1004", open.getStringExtra("USER_ID"));
        assertEquals("dsokolov", open.getStringExtra("USER_DOMAIN"));

        // one user's history: four tabs counting what was not seen; seeing it marks it read
        HistoryOneWithTabsActivity one = Robolectric.buildActivity(HistoryOneWithTabsActivity.class, open).setup().get();
        // Lets the pager and its tabs load before their titles are read.
        TestSupport.idle();
        TabLayout tabs = (TabLayout) one.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        // Each count is that tab's unread entries; the friends and subscribers tabs have none and
        // show no number.
        assertEquals(Arrays.asList("Активность (1)", "Данные (1)", "Друзья", "Подписчики"), titles);
        // Showing the screen marks every unread entry read.
        assertEquals(0, HistoryManager.getAllNoRead().size());

        // Page 0 of the pager holds the activity history; its single group's child 0 is the online
        // entry.
        ExpandableListView act = (ExpandableListView) ((ViewGroup) one.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.historyELV);
        assertEquals(1, act.getExpandableListAdapter().getGroupCount());
        assertTrue(((History) act.getExpandableListAdapter().getChild(0, 0)).isOnline());
        // The group is already expanded when the screen opens, without a click.
        assertTrue(act.isGroupExpanded(0));
    }

    /** The favourite's friends as stored for the next comparison. */
    private static List<String> friendNames() throws Exception {
        // Reads every stored Friend from the DAO and joins first and last names.
        List<String> names = new ArrayList<String>();
        for (Friend friend : HelperFactory.getHelper().getFriendDAO().getAllFriends()) {
            names.add(friend.getFirstName() + " " + friend.getLastName());
        }
        // Sorted so comparisons do not depend on storage order.
        Collections.sort(names);
        return names;
    }
}
