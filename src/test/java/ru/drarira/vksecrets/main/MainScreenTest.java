/*
 * Exercises MainActivity's drawer and its reserve variant under Robolectric after signing in.
 * Helpers start the screen and idle the looper, look a view up inside the drawer only, and tap it.
 * They then check either the fragment placed in contentFL together with the saved PrefStateScreen
 * state, or the activity the tap started. The tests also cover restoring the last section, the
 * History badge after a RECEIVE_PUSH broadcast, and sign-out. They check that a drawer badge
 * updates only on the live screen, and the purchase gate on History, which depends on a
 * first-launch date file and on Billing's answer that tearDown clears.
 */
package ru.drarira.vksecrets.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.vk.sdk.VKSdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ru.drarira.vksecrets.Define;
import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.TestSupport;
import ru.drarira.vksecrets.ormutils.managers.HistoryManager;
import ru.drarira.vksecrets.preferences.AppPreferences;
import ru.drarira.vksecrets.preferences.PrefStateScreen;
import ru.drarira.vksecrets.view.activity.AnalysisFriendsActivity;
import ru.drarira.vksecrets.view.activity.BlockMeUsersActivity;
import ru.drarira.vksecrets.view.activity.FavotitesActivity;
import ru.drarira.vksecrets.view.activity.ChatActivity;
import ru.drarira.vksecrets.view.activity.ChatsActivity;
import ru.drarira.vksecrets.view.activity.FriendsWithTabsActivity;
import ru.drarira.vksecrets.view.activity.HistoryActivity;
import ru.drarira.vksecrets.view.activity.MainActivity;
import ru.drarira.vksecrets.view.activity.MainActivityReserve;
import ru.drarira.vksecrets.view.activity.NewsActivity;
import ru.drarira.vksecrets.view.activity.PurchaseActivity;
import ru.drarira.vksecrets.view.activity.SettingsActivity;
import ru.drarira.vksecrets.view.activity.StatisticDialogListActivity;
import ru.drarira.vksecrets.view.activity.UsedAppsActivity;
import ru.drarira.vksecrets.view.activity.UserExtraActivity;
import ru.drarira.vksecrets.view.fragments.mainscreen.FriendsFragment;
import ru.drarira.vksecrets.view.fragments.mainscreen.HistoryFragment;
import ru.drarira.vksecrets.view.fragments.mainscreen.MessageFragment;
import ru.drarira.vksecrets.view.fragments.mainscreen.MyGroupsListFragment;
import ru.drarira.vksecrets.view.fragments.mainscreen.NewsFragment;
import ru.drarira.vksecrets.view.custom.FiltersLayout;
import ru.drarira.vksecrets.view.fragments.mainscreen.SearchFragment;
import stubs.analytics.Analytics;
import stubs.billing.Billing;
import vkapi.VkApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen of a signed-in user: each drawer entry opens its section or screen, the section
 * comes back on the next start, a push refreshes the drawer, and History is behind the purchase
 * gate once the trial week is over.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void signIn() {
        TestSupport.signIn();
    }

    @After
    public void tearDown() {
        // Billing's answer is set through a static call, so it would outlast the test unless
        // cleared here.
        Billing.setAnswer(null);
    }

    static MainActivity start() {
        // setup runs create, start and resume; idle then runs what they posted, so the first
        // section is in place when this returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        return main;
    }

    /** The drawer's own view (ids such as nameTV are in the sections' rows too). */
    static View drawer(Activity activity, int id) {
        // Searching from leftDrawer keeps a section row with the same id from being found first.
        return activity.findViewById(R.id.leftDrawer).findViewById(id);
    }

    static void tap(Activity activity, int id) {
        View view = drawer(activity, id);
        // Fails with the id's resource name when the drawer lacks the view, rather than with a
        // NullPointerException on the click.
        assertNotNull(activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        // Idling after the click lets fragment transactions and activity starts settle before the
        // caller checks them.
        TestSupport.idle();
    }

    private static Fragment section(MainActivity main) {
        // The section is whichever fragment currently occupies contentFL.
        return main.getSupportFragmentManager().findFragmentById(R.id.contentFL);
    }

    private static void assertSection(MainActivity main, int entry, Class<?> fragment, Integer state) {
        tap(main, entry);
        assertEquals(fragment, section(main).getClass());
        // The tap also saves the section as the screen state, which the next start restores.
        assertEquals(state, PrefStateScreen.getScreenState(main));
    }

    private static Intent assertScreen(Activity main, int entry, Class<?> screen) {
        tap(main, entry);
        // Robolectric records started activities without launching them; this takes the next one
        // recorded, the one this tap started.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void drawerOpensEachSectionAndScreen() throws InterruptedException {
        final MainActivity main = start();
        // With no saved state, the first start shows search.
        assertEquals(SearchFragment.class, section(main).getClass());

        assertSection(main, R.id.newsFeedLL, NewsFragment.class, PrefStateScreen.STATE_NEWS);
        assertSection(main, R.id.notificationLL, HistoryFragment.class, PrefStateScreen.STATE_HISTORY);
        assertSection(main, R.id.groupsLL, MyGroupsListFragment.class, PrefStateScreen.STATE_GROUPS);
        assertSection(main, R.id.messagesLL, MessageFragment.class, PrefStateScreen.STATE_MESSAGES);
        assertSection(main, R.id.searchLL, SearchFragment.class, PrefStateScreen.STATE_SEARCH);
        // Friends is the last section tapped, so it is the one restored further down.
        assertSection(main, R.id.friendsLL, FriendsFragment.class, PrefStateScreen.STATE_FRIENDS);

        assertScreen(main, R.id.favoriteLL, FavotitesActivity.class);
        assertScreen(main, R.id.usedAppsLL, UsedAppsActivity.class);
        assertScreen(main, R.id.messagesStatisticLL, StatisticDialogListActivity.class);
        assertScreen(main, R.id.dopFunctLL, BlockMeUsersActivity.class);
        // Two entries lead to the same activity.
        assertScreen(main, R.id.blockListLL, BlockMeUsersActivity.class);
        assertScreen(main, R.id.settingsLL, SettingsActivity.class);
        assertScreen(main, R.id.paymentsLL, PurchaseActivity.class);
        // These entries open outside links; only the ACTION_VIEW action is checked.
        for (int link : new int[]{R.id.supportLL, R.id.getLikesLL, R.id.guestLL, R.id.videoLL, R.id.ktoReadomLL, R.id.hackVKLL}) {
            tap(main, link);
            assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        }

        // the friends section's menu: its filter opens the analysis of the user's friends
        String me = String.valueOf(VkApiServer.signedInUserId());
        // The menu item goes straight to the activity's handler while friends is the current
        // section.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.filter));
        Intent analysis = shadowOf(main).getNextStartedActivity();
        assertEquals(AnalysisFriendsActivity.class.getName(), analysis.getComponent().getClassName());
        assertEquals(me, analysis.getStringExtra(AnalysisFriendsActivity.USER_ID));

        // the signed-in user at the top of the drawer, loaded from VK
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                // The profile row stays hidden until the signed-in user's profile has arrived from
                // the server.
                return drawer(main, R.id.profileLL).getVisibility() == View.VISIBLE;
            }
        });
        // Only the first word of the shown name is compared.
        assertEquals("Анна", ((TextView) drawer(main, R.id.nameTV)).getText().toString().split(" ")[0]);
        Intent profile = assertScreen(main, R.id.profileLL, UserExtraActivity.class);
        // The profile screen gets the user's own id as a one-element USERS array.
        assertArrayEquals(new String[]{me}, profile.getStringArrayExtra("USERS"));

        // the next start opens the last section, with its menu
        MainActivity again = start();
        // The restored section brings back its menu, so the filter item exists.
        assertEquals(FriendsFragment.class, section(again).getClass());
        assertNotNull(((Toolbar) again.findViewById(R.id.toolbar)).getMenu().findItem(R.id.filter));

        // a push (the tracker wrote History) refreshes the drawer's badge
        HistoryManager.add("1002", "ivan.petrov", "Иван Петров", true, "2026-01-01 10:00:00", "", 0);
        // The badge is checked only after this broadcast and an idle.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(Define.RECEIVE_PUSH).putExtra("message", "send"));
        TestSupport.idle();
        TextView badge = (TextView) drawer(main, R.id.historyPushTV);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        // signing out hides the user (once the profile asked for by the push has come)
        tap(main, R.id.exitLL);
        // Sign-out stores -1 as the VK id and logs the SDK out.
        assertEquals("-1", AppPreferences.getVkId(main));
        assertFalse(VKSdk.isLoggedIn());
        // 20 rounds of idling and a 50 ms sleep, about one second, let the profile request started
        // by the earlier push finish, so its answer cannot show the profile again after the check.
        for (int i = 0; i < 20; i++) {
            TestSupport.idle();
            Thread.sleep(50);
        }
        // A second push, this time without a message, makes the drawer refresh as signed out.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(Define.RECEIVE_PUSH));
        TestSupport.idle();
        assertEquals(View.GONE, drawer(main, R.id.profileLL).getVisibility());
    }

    @Test
    public void reserveOpensItsOwnScreens() {
        // The reserve screen starts separate activities where MainActivity swaps fragments.
        Activity reserve = Robolectric.buildActivity(MainActivityReserve.class).setup().get();
        TestSupport.idle();
        assertScreen(reserve, R.id.newsFeedLL, NewsActivity.class);
        assertScreen(reserve, R.id.notificationLL, HistoryActivity.class);
        assertScreen(reserve, R.id.friendsLL, FriendsWithTabsActivity.class);
        assertScreen(reserve, R.id.messagesLL, ChatsActivity.class);
        assertScreen(reserve, R.id.paymentsLL, PurchaseActivity.class);

        // its filter button opens the filter panel
        reserve.findViewById(R.id.filterBTN).performClick();
        // sexRG is found anywhere in the screen, then its parents are walked up to the enclosing
        // FiltersLayout, whose visibility the button changes.
        View filters = reserve.findViewById(R.id.sexRG);
        while (!(filters instanceof FiltersLayout)) filters = (View) filters.getParent();
        assertEquals(View.VISIBLE, filters.getVisibility());
    }

    @Test
    public void aRecreatedMainScreenLeavesTheOldDrawer() {
        // Kept as a controller so this first screen can be taken through pause, stop and destroy.
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        final TextView oldBadge = (TextView) drawer(closed.get(), R.id.messagePushTV);
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                // Waits for the first screen's message badge to show two unread.
                return oldBadge.getText().toString().equals("2");
            }
        });
        // After destroy the old drawer is referenced only by the test.
        closed.pause().stop().destroy();
        final TextView badge = (TextView) drawer(start(), R.id.messagePushTV);

        // reading a dialog leaves one unread: the screen shown counts it, the closed one is let go
        Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra(ChatActivity.USER_ID, "1003")).setup();
        // Building the chat with user 1003 reads that dialog, leaving one unread; waits for the
        // new screen's badge to show it.
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return badge.getText().toString().equals("1");
            }
        });
        assertEquals("1", badge.getText().toString());
        // The destroyed screen's badge keeps its last value, so it no longer receives updates.
        assertEquals("2", oldBadge.getText().toString());
    }

    @Test
    public void historyIsGatedOutsideTheTrialWeek() throws IOException {
        // Eight days is past the seven-day trial, so History is gated.
        firstLaunchDaysAgo(8);
        MainActivity main = start();

        tap(main, R.id.notificationLL);
        // The tap leaves the section unchanged; an analytics event records the alert and a dialog
        // shows the free package.
        assertEquals(SearchFragment.class, section(main).getClass());
        assertTrue(Analytics.events().contains("history/visibleAlertPurchase/null/null"));
        MaterialDialog gate = (MaterialDialog) ShadowDialog.getLatestDialog();
        TextView packet = (TextView) gate.findViewById(R.id.packetTV);
        assertEquals("Ваш пакет: бесплатный. История недоступна.", packet.getText().toString());
        // Dismisses the gate.
        gate.getActionButton(DialogAction.NEGATIVE).performClick();

        // a start with History as the last section passes the gate too
        PrefStateScreen.setScreenState(main, PrefStateScreen.STATE_HISTORY);
        // A start restoring History is sent to search as well.
        assertEquals(SearchFragment.class, section(start()).getClass());

        // paid, as only test code can make the stand-in say, History opens
        Billing.setAnswer(new Billing.Answer() {
            @Override
            public boolean isPaid(String billId) {
                // Every bill reads as paid.
                return true;
            }
        });
        tap(main, R.id.notificationLL);
        // This tap shows the offer dialog instead of opening History.
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.buyBTN).performClick();
        // Two seconds of main-looper time let the purchase finish and the package text update.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Ваш пакет: без ограничений", ((TextView) offer.findViewById(R.id.packetTV)).getText().toString());
        tap(main, R.id.notificationLL);
        // Once paid, the same tap opens History.
        assertEquals(HistoryFragment.class, section(main).getClass());
    }

    /** The first-launch date that the trial week counts from, as MainActivity writes it. */
    static void firstLaunchDaysAgo(int days) throws IOException {
        // The date file lives in Documents on external storage, created here if missing.
        File dir = new File(Environment.getExternalStorageDirectory(), "Documents");
        dir.mkdirs();
        FileWriter out = new FileWriter(new File(dir, "text_vk_secrets.txt"));
        // Days to milliseconds: 8 * 86400000L = 691200000, subtracted from now and written as
        // yyyy-MM-dd; the L keeps the product long, as an int would overflow from 25 days on.
        out.write(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - days * 86400000L)));
        out.close();
    }
}
