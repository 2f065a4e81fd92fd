/*
 * Robolectric tests for the people-finding screens, the blocked-me list, friends' apps and the
 * friend-analysis menu, run for account 1001 against the data served by VkApiServer. Each test
 * starts a screen through AnalyticsTest's helpers and checks the rows it lists. It then taps a row
 * and checks the Intent that row starts. Some tests first put an "errors" map into the server data
 * so that chosen API methods fail, and then check that the screen still leaves its loading state.
 * setUp signs in before each test, and the server handle it keeps is what those error maps are
 * written to.
 */
package ru.drarira.vksecrets.analytics;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.TestSupport;
import ru.drarira.vksecrets.sections.StandInData;
import ru.drarira.vksecrets.view.activity.AFResultActivity;
import ru.drarira.vksecrets.view.activity.AFUsersActivity;
import ru.drarira.vksecrets.view.activity.AllCommonFriendsActivity;
import ru.drarira.vksecrets.view.activity.AnalysisFriendsActivity;
import ru.drarira.vksecrets.view.activity.BlockMeUsersActivity;
import ru.drarira.vksecrets.view.activity.CommonFriendsOneActivity;
import ru.drarira.vksecrets.view.activity.FindCommentsActivity;
import ru.drarira.vksecrets.view.activity.FindLikesGroupActivity;
import ru.drarira.vksecrets.view.activity.FindMarkPhotoActivity;
import ru.drarira.vksecrets.view.activity.GalleryLikedActivity;
import ru.drarira.vksecrets.view.activity.MeetVkActivity;
import ru.drarira.vksecrets.view.activity.PostsActivity;
import ru.drarira.vksecrets.view.activity.UsedAppsActivity;
import ru.drarira.vksecrets.view.activity.UserExtraActivity;
import vkapi.VkApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.drarira.vksecrets.analytics.AnalyticsTest.indexOf;
import static ru.drarira.vksecrets.analytics.AnalyticsTest.names;
import static ru.drarira.vksecrets.analytics.AnalyticsTest.progressGone;
import static ru.drarira.vksecrets.analytics.AnalyticsTest.rows;
import static ru.drarira.vksecrets.analytics.AnalyticsTest.rowsWithCounts;
import static ru.drarira.vksecrets.analytics.AnalyticsTest.sleepIdle;
import static ru.drarira.vksecrets.analytics.AnalyticsTest.sorted;
import static ru.drarira.vksecrets.analytics.AnalyticsTest.start;
import static ru.drarira.vksecrets.analytics.AnalyticsTest.tap;
import static ru.drarira.vksecrets.analytics.AnalyticsTest.user;
import static ru.drarira.vksecrets.analytics.AnalyticsTest.waitFor;

/**
 * People finders, who blocked me, friends' apps and the friend analysis, for the signed-in account (Анна Смирнова,
 * 1001) against the VK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleFindersTest {

    /**
     * Server handle from TestSupport, shared by setUp and the tests that change its data with
     * StandInData.put.
     */
    private VkApiServer vk;

    @Before
    public void setUp() {
        vk = TestSupport.vk();
        TestSupport.signIn();
    }

    @Test
    public void peopleToMeetAreFreeStrangersOfTheOtherSex() {
        // of her friends' friends Сергей is engaged and Татьяна is a woman
        Activity screen = start(MeetVkActivity.class, user("1001", "Анна Смирнова"));
        ListView list = rows(screen, R.id.hideFriendsLV, 1);
        assertEquals(Arrays.asList("Павел Новиков"), names(list));
        // The Intent from tapping row 0 must carry exactly one user id in its USERS array, so a
        // wrong person or extra people would both fail.
        assertArrayEquals(new String[]{"1010"}, tap(screen, list, 0).getStringArrayExtra("USERS"));
    }

    @Test
    public void commonFriends() {
        // The second person for the comparison travels as the TARGET_ID extra on top of the usual
        // user Intent.
        Intent two = user("1001", "Анна Смирнова").putExtra(CommonFriendsOneActivity.TARGET_ID, "1002");
        Activity one = start(CommonFriendsOneActivity.class, two);
        ListView list = rows(one, R.id.usersLikedLV, 2);
        assertEquals(Arrays.asList("Елена Попова", "Мария Кузнецова"), sorted(names(list)));
        // indexOf finds the row by name, so the tap does not depend on the order the adapter
        // returns rows in.
        Intent profile = tap(one, list, indexOf(list, "Елена Попова"));
        assertEquals(UserExtraActivity.class.getName(), profile.getComponent().getClassName());
        assertArrayEquals(new String[]{"1005"}, profile.getStringArrayExtra("USERS"));

        Activity menu = start(AnalysisFriendsActivity.class, user("1001", null));
        // Clicking commonLL on the analysis menu must start AllCommonFriendsActivity; its recorded
        // Intent is then used to start that screen for real.
        menu.findViewById(R.id.commonLL).performClick();
        Intent allIntent = shadowOf(menu).getNextStartedActivity();
        assertEquals(AllCommonFriendsActivity.class.getName(), allIntent.getComponent().getClassName());
        Activity all = start(AllCommonFriendsActivity.class, allIntent);
        list = rows(all, R.id.listView, 7);
        // Checks the sixth of the seven rows in its "name count" form, a count of 1 for that
        // friend.
        assertEquals("Ольга Морозова 1", rowsWithCounts(list).get(5));
        Intent users = tap(all, list, indexOf(list, "Иван Петров"));
        assertEquals(AFUsersActivity.class.getName(), users.getComponent().getClassName());
        // The tapped row's USER_IDS are sorted before comparing, so only the set of two ids
        // matters.
        assertEquals(Arrays.asList("1003", "1005"), sorted(users.getStringArrayListExtra("USER_IDS")));
    }

    @Test
    public void noCommonFriendsShowsTheEmptyViewAndNotTheSignedInUser() {
        Intent two = user("1007", "Ольга Морозова").putExtra(CommonFriendsOneActivity.TARGET_ID, "1008");
        final Activity one = start(CommonFriendsOneActivity.class, two);
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return one.findViewById(R.id.contentLL).getVisibility() == View.VISIBLE;
            }
        });
        // Gives the screen time after contentLL appears, so a late result that filled the list
        // would still be caught by the null-adapter check.
        sleepIdle(1500);
        assertNull(((ListView) one.findViewById(R.id.usersLikedLV)).getAdapter());
        assertEquals(View.VISIBLE, one.findViewById(R.id.emptyLL).getVisibility());
    }

    @Test
    public void herCommentsOnFriendsAndCommunitiesWalls() {
        Activity screen = start(FindCommentsActivity.class, user("1001", null));
        ListView list = rows(screen, R.id.commentsLV, 4);
        waitFor(progressGone(screen));
        List<String> texts = new ArrayList<>();
        // "" + turns a missing "text" key into the string "null" instead of throwing, so a bad row
        // fails the equality check.
        for (int i = 0; i < 4; i++) texts.add("" + ((Map) list.getAdapter().getItem(i)).get("text"));
        assertEquals(Arrays.asList("Как всегда", "Надо посмотреть", "Скучаю по Питеру", "Я иду!"), sorted(texts));
        // Builds row 0 with no recycled view to read its nameTV; every comment listed belongs to
        // the signed-in account, so its name must show.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Анна Смирнова", ((TextView) row.findViewById(R.id.nameTV)).getText().toString());
        // Taps by the comment's position in the unsorted texts list, which follows the adapter
        // order.
        Intent post = tap(screen, list, texts.indexOf("Я иду!"));
        assertEquals(Intent.ACTION_VIEW, post.getAction());
        // The tap must open a VIEW Intent on a vk.com feed URL that names the wall post holding
        // the comment.
        assertEquals("https://vk.com/feed?w=wall1002_2", post.getData().toString());
    }

    @Test
    public void photosSheIsMarkedOn() {
        Activity screen = start(FindMarkPhotoActivity.class, user("1001", "Анна Смирнова"));
        ListView list = rows(screen, R.id.usersLikedLV, 2);
        assertEquals(Arrays.asList("Иван Петров", "Мария Кузнецова"), sorted(names(list)));
        Intent gallery = tap(screen, list, indexOf(list, "Мария Кузнецова"));
        assertEquals(GalleryLikedActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery receives a PATH_LIST with a single photo path for the tapped friend.
        assertEquals(Arrays.asList("1003_32"), gallery.getStringArrayListExtra("PATH_LIST"));
    }

    @Test
    public void herLikesInCommunities() {
        // TYPE 0 is the same extra the failing-request test below uses, so both read the same list
        // of communities.
        Activity screen = start(FindLikesGroupActivity.class, user("1001", "Анна Смирнова").putExtra("TYPE", 0));
        final ListView list = rows(screen, R.id.usersLikedLV, 2);
        List<String> groups = new ArrayList<>();
        // Each row is a Map whose "name" is the community title; "" + keeps a missing name from
        // throwing.
        for (int i = 0; i < 2; i++) groups.add("" + ((Map) list.getAdapter().getItem(i)).get("name"));
        assertEquals(Arrays.asList("Кино и сериалы", "Подслушано в Москве"), sorted(groups));
        Intent posts = tap(screen, list, groups.indexOf("Подслушано в Москве"));
        assertEquals(PostsActivity.class.getName(), posts.getComponent().getClassName());
        // The community's row opens PostsActivity with one post path for the single like found
        // there.
        assertEquals(Arrays.asList("-501_1"), posts.getStringArrayListExtra("PATH_LIST"));
    }

    @Test
    public void communitiesOfAFailedRequestAreAskedForAgain() {
        // The errors map makes the server answer groups.getById with that code while the entry is
        // present.
        StandInData.put(vk, "errors", "{\"groups.getById\": 9}");
        Activity screen = start(FindLikesGroupActivity.class, user("1001", "Анна Смирнова").putExtra("TYPE", 0));
        final TextView percent = (TextView) screen.findViewById(R.id.statePercentTV);
        // her second community (of three) is being read: the first one's like is found
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                // With three communities, 33% means one has been read (1 of 3 is 33%), so the
                // second is now in progress.
                return percent.getText().toString().equals("33%");
            }
        });
        // its refresh asks for that community and fails; VK answers again before the next find
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // A real sleep gives the background work time to receive the failure before the error map
        // is cleared.
        sleep(1000);
        // Clearing the map lets the repeated request succeed; the two rows expected next prove the
        // failed community was asked for again.
        StandInData.put(vk, "errors", "{}");
        rows(screen, R.id.usersLikedLV, 2);
    }

    @Test
    public void whoBlockedHer() {
        // An empty Intent is enough here, as the list is built for the signed-in account.
        Activity screen = start(BlockMeUsersActivity.class, new Intent());
        ListView list = rows(screen, R.id.usersLikedLV, 2);
        assertEquals(Arrays.asList("Наталья Козлова", "Павел Новиков"), sorted(names(list)));
        Intent profile = tap(screen, list, indexOf(list, "Наталья Козлова"));
        assertEquals(UserExtraActivity.class.getName(), profile.getComponent().getClassName());
        assertArrayEquals(new String[]{"1009"}, profile.getStringArrayExtra("USERS"));
    }

    @Test
    public void aFailedRequestEndsTheProgress() {
        // Both methods fail with the same code, covering the comments screen, the people list and
        // the blocked-me search in one test.
        StandInData.put(VkApiServer.ensureRunning(), "errors", "{\"users.get\": 10, \"messages.getDialogs\": 10}");
        // her profile can't be had for her comments, nor the first page of a list of people
        waitFor(progressGone(start(FindCommentsActivity.class, user("1001", null))));
        // AFUsersActivity takes its ids from the USER_LIST extra rather than from a user Intent.
        ArrayList<String> ids = new ArrayList<>(Arrays.asList("1002", "1004"));
        waitFor(contentShown(start(AFUsersActivity.class, new Intent().putStringArrayListExtra(AFUsersActivity.USER_LIST, ids))));
        // her dialogs can't be read to find who blocked her
        waitFor(contentShown(start(BlockMeUsersActivity.class, new Intent())));
    }

    /** The rows of a friend analysis: "title count" each. */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map row = (Map) list.getAdapter().getItem(i);
            // Joins the title and size with one space, so a row with ITEM_TITLE "Москва" and
            // ITEM_SIZE 2 gives "Москва 2".
            titles.add(row.get("ITEM_TITLE") + " " + row.get("ITEM_SIZE"));
        }
        return titles;
    }

    /**
     * Holds once contentLL is VISIBLE, which the failing-request tests use to show that loading
     * ended.
     */
    private static TestSupport.Condition contentShown(final Activity activity) {
        return new TestSupport.Condition() {
            public boolean holds() {
                return activity.findViewById(R.id.contentLL).getVisibility() == View.VISIBLE;
            }
        };
    }

    @Test
    public void appsHerFriendsUse() {
        Activity screen = start(UsedAppsActivity.class, new Intent());
        ListView list = rows(screen, R.id.favoritesLV, 5);
        assertEquals(Arrays.asList("Алексей Волков", "Дмитрий Соколов", "Елена Попова", "Иван Петров", "Мария Кузнецова"), sorted(names(list)));
        View row = list.getAdapter().getView(indexOf(list, "Иван Петров"), null, list);
        // The app lines are split on newlines and sorted, so the check does not depend on the
        // order they are joined in.
        List<String> lines = sorted(Arrays.asList(((TextView) row.findViewById(R.id.appsTV)).getText().toString().split("\n")));
        assertEquals(Arrays.asList("Накрутка лайков и подписчиков: Хочу лайки", "Невидимка: Секреты шпиона ВК", "Слежка: Секреты шпиона ВК"), lines);
    }

    @Test
    public void aFailedAppsRequestEndsTheLoading() {
        StandInData.put(vk, "errors", "{\"apps.get\": 9}");
        Activity screen = start(UsedAppsActivity.class, new Intent());
        waitFor(contentShown(screen));
        // Besides showing contentLL, the failed apps.get must also hide the progress overlay.
        assertEquals(View.GONE, screen.findViewById(R.id.progressBarRL).getVisibility());
    }

    @Test
    public void friendsBySexWithADeletedPageUnderNotGiven() {
        Activity menu = start(AnalysisFriendsActivity.class, user("1001", null));
        menu.findViewById(R.id.sexLL).performClick();
        Intent result = shadowOf(menu).getNextStartedActivity();
        // The -1 default makes a missing AF_TYPE extra fail the check rather than match a real
        // type.
        assertEquals(AFResultActivity.AF_SEX, result.getIntExtra(AFResultActivity.AF_TYPE, -1));

        // 1012's deleted page carries no sex
        Activity groups = start(AFResultActivity.class, result);
        // The three groups add up to 3 + 3 + 1 = 7 friends.
        assertEquals(Arrays.asList("Женский 3", "Мужской 3", "Пол не указан 1"), sorted(titles(rows(groups, R.id.listView, 3))));
    }

    @Test
    public void friendsByCityDownToAProfile() {
        Activity menu = start(AnalysisFriendsActivity.class, user("1001", null));
        menu.findViewById(R.id.cityLL).performClick();
        Intent result = shadowOf(menu).getNextStartedActivity();
        assertEquals(AFResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(AFResultActivity.AF_CITY, result.getIntExtra(AFResultActivity.AF_TYPE, -1));

        Activity groups = start(AFResultActivity.class, result);
        ListView list = rows(groups, R.id.listView, 5);
        List<String> titles = titles(list);
        // The five city groups add up to 1 + 1 + 2 + 1 + 2 = 7 friends, the same total as the sex
        // groups.
        assertEquals(Arrays.asList("Город не указан 1", "Киев 1", "Москва 2", "Новосибирск 1", "Санкт-Петербург 2"), sorted(titles));
        Intent users = tap(groups, list, titles.indexOf("Москва 2"));
        // TITLE carries the bare group title, without the count shown in the row.
        assertEquals("Москва", users.getStringExtra(AFUsersActivity.TITLE));

        Activity people = start(AFUsersActivity.class, users);
        list = rows(people, R.id.hideFriendsLV, 2);
        assertEquals(Arrays.asList("Дмитрий Соколов", "Иван Петров"), sorted(names(list)));
        Intent profile = tap(people, list, 1);
        assertEquals(UserExtraActivity.class.getName(), profile.getComponent().getClassName());
        // The profile opens at the tapped index 1 while USERS holds both people of the group, so
        // the profile screen can move between them.
        assertEquals(1, profile.getIntExtra("userSelectPosition", -1));
        assertEquals(2, profile.getStringArrayExtra("USERS").length);
    }

    /**
     * Turns an interrupt into an AssertionError, so the test fails instead of continuing early,
     * and callers need no throws clause.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
