/*
 * Drives the main screen's sections in Robolectric: people search with its filter panel and
 * paging, failing and late searches, the filter screen's city search, the news feed filter, the
 * friends list and the groups list. Section fragments are shown inside Host, which takes the place
 * of the main activity's contentFL; host() must set the static fragment before Host is built.
 * waitFor is the shared way to let server answers and app timers run, and MessagesTest uses it
 * too. names, filters and countryWaits read back the list rows, the filter panel and the threads
 * still waiting for countries.
 */
package ru.drarira.vksecrets.sections;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.TestSupport;
import ru.drarira.vksecrets.controller.SearchCache;
import ru.drarira.vksecrets.view.activity.FilterActivity;
import ru.drarira.vksecrets.view.activity.FriendsWithTabsActivity;
import ru.drarira.vksecrets.view.activity.GroupActivity;
import ru.drarira.vksecrets.view.activity.NewsActivity;
import ru.drarira.vksecrets.view.activity.UserActivity;
import ru.drarira.vksecrets.view.activity.UserExtraActivity;
import ru.drarira.vksecrets.view.adapters.GroupsAdapter;
import ru.drarira.vksecrets.view.adapters.PostsAdapter;
import ru.drarira.vksecrets.view.adapters.UsersAdapter;
import ru.drarira.vksecrets.view.custom.FiltersLayout;
import ru.drarira.vksecrets.view.fragments.mainscreen.FriendsFragment;
import ru.drarira.vksecrets.view.fragments.mainscreen.MyGroupsListFragment;
import ru.drarira.vksecrets.view.fragments.mainscreen.NewsFragment;
import ru.drarira.vksecrets.view.fragments.mainscreen.SearchFragment;
import vkapi.VkApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's sections against the VK stand-in: people search with its filter panel, the news
 * filter, friends and groups.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest {

    /**
     * Kept so that tests can add rows or set errors on the server through StandInData.
     */
    private VkApiServer vk;

    @Before
    public void setUp() {
        vk = TestSupport.vk();
        TestSupport.signIn();
    }

    /**
     * Searches with the sex and name filters, pages to the next results by scrolling, and opens a
     * found user.
     */
    @Test
    public void filteredSearchAndItsNextPage() {
        Host host = host(new SearchFragment());
        final ListView usersLV = (ListView) host.findViewById(R.id.usersLV);
        // The search fragment loads a first result list on start, so its adapter exists only after
        // that answer.
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return usersLV.getAdapter() != null;
            }
        });

        // the filter button opens the panel, which tells of a change of sex
        host.findViewById(R.id.filterBTN).performClick();
        FiltersLayout filters = filters(host);
        assertEquals(View.VISIBLE, filters.getVisibility());
        final List<String> told = new ArrayList<String>();
        // The listener is set after the panel opens, so only the click below is recorded.
        filters.setOnChangeSexListener(new FiltersLayout.SexListener() {
            public void onChangeSex() {
                told.add("sex");
            }
        });

        // the filter panel: men whose name starts with "п"
        host.findViewById(R.id.maleRB).performClick();
        // Picking the male button has to call the sex listener exactly once.
        assertEquals("[sex]", told.toString());
        ((EditText) host.findViewById(R.id.searchET)).setText("п");
        host.findViewById(R.id.searchBTN).performClick();
        // names() gives an empty list while the adapter is still null, so this wait works before
        // the first results.
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return names(usersLV).size() == 2;
            }
        });
        assertEquals("[Иван Петров, Павел Новиков]", names(usersLV).toString());

        // two more such men appear; scrolling to the end asks the next page (offset 2) and adds them
        for (int id = 1013; id <= 1014; id++) {
            // The added users match the same filter: male (sex 2) and a first name starting with
            // "П".
            StandInData.add(vk, "users", "{\"id\": " + id + ", \"first_name\": \"Пётр\", \"last_name\": \"Сидоров" + id
                    + "\", \"sex\": 2, \"bdate\": \"1.1.1990\", \"city\": 1, \"country\": 1}");
        }
        // With two rows, selecting index 1 reaches the end of the list, which makes the fragment
        // ask for the next page.
        usersLV.setSelection(1);
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return names(usersLV).size() == 4;
            }
        });
        assertEquals("[Иван Петров, Павел Новиков, Пётр Сидоров1013, Пётр Сидоров1014]", names(usersLV).toString());

        usersLV.performItemClick(null, 1, 1);
        Intent user = shadowOf(host).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        // UserActivity gets the position of the clicked row in the found list, not a user id.
        assertEquals(1, user.getIntExtra("userSelectPosition", -1));
    }

    @Test
    public void filterScreenSearchesInTheChosenCity() {
        final List<String> found = new ArrayList<String>();
        // the list screen's part: it takes the results of the search that the filter starts
        SearchCache.setOnSearch(new SearchCache.OnSearch() {
            public void onSearchComplete(List<Map<String, Object>> list) {
                for (Map<String, Object> user : list) found.add(user.get("first_name") + " " + user.get("last_name"));
            }

            public void onSearchFailure() {
            }

            public void onSearchStart() {
            }
        });
        final FilterActivity filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
        final Spinner countrySP = (Spinner) filter.findViewById(R.id.countrySP);
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return countrySP.getAdapter() != null;
            }
        });
        // A condition that never holds makes this a fixed pause of 5 steps, about 500 ms of looper
        // time, for the country list to settle before a country is picked.
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return false;
            }
        }, 5);
        filter.findViewById(R.id.maleRB).performClick();
        // The city button appears only once a country other than the first entry is selected.
        countrySP.setSelection(1);
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return filter.findViewById(R.id.cityBTN).getVisibility() == View.VISIBLE;
            }
        });

        // the city dialog finds the country's cities by their first letters
        filter.findViewById(R.id.cityBTN).performClick();
        Dialog cities = ShadowDialog.getLatestDialog();
        ((EditText) cities.findViewById(R.id.searchET)).setText("Каз");
        final ListView cityLV = (ListView) cities.findViewById(R.id.cityLV);
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return cityLV.getAdapter().getCount() == 2;
            }
        });
        assertEquals("Казань", ((Map) cityLV.getAdapter().getItem(1)).get("title"));
        cityLV.performItemClick(null, 1, 1);
        final TextView cityBTN = (TextView) filter.findViewById(R.id.cityBTN);
        // The button shows the chosen city's title only after the dialog's click is handled, which
        // may take a looper pass.
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return cityBTN.getText().toString().equals("Казань");
            }
        });

        filter.findViewById(R.id.searchBTN).performClick();
        // The filter screen finishes as soon as the search starts; the results reach the listener
        // set above afterwards.
        assertTrue(filter.isFinishing());
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return !found.isEmpty();
            }
        });
        // Only one male user in the chosen city is found.
        assertEquals("[Сергей Лебедев]", found.toString());
    }

    @Test
    public void failedSearchStopsTheProgress() {
        // VK's flood control answers the search
        StandInData.put(vk, "errors", "{\"users.search\": 9}");
        Host host = host(new SearchFragment());
        final View contentLL = host.findViewById(R.id.contentLL);
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return contentLL.getVisibility() == View.VISIBLE;
            }
        });
        // A failed search must still hide the progress bar and show the empty view instead of the
        // list.
        assertEquals(View.GONE, host.findViewById(R.id.progressBarRL).getVisibility());
        assertEquals(View.VISIBLE, host.findViewById(R.id.emptyLL).getVisibility());
    }

    @Test
    public void searchEndingAfterItsScreenIsGoneIsDropped() {
        StandInData.put(vk, "errors", "{\"users.search\": 9}");
        // The error makes the search fail once the server answers, after its fragment is gone.
        Host host = host(new SearchFragment());
        // a search is started, and the section left before VK answers it
        host.findViewById(R.id.searchBTN).performClick();
        // commitNow removes SearchFragment at once, before the server's answer arrives.
        host.getSupportFragmentManager().beginTransaction().replace(R.id.contentFL, new Fragment()).commitNow();
        // The test has no assert: it passes if the late failure, delivered while 30 steps (about 3
        // s of looper time) run, throws nothing.
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return false;
            }
        }, 30);
    }

    @Test
    public void failedCountryListEndsTheWaitForIt() {
        StandInData.put(vk, "errors", "{\"database.getCountries\": 9}");
        // Threads alive before the screens start are left out, so waits left from other tests are
        // not counted.
        final Set<Thread> before = Thread.getAllStackTraces().keySet();
        host(new SearchFragment());
        // Both the filter panel in the search fragment and the filter screen ask for countries,
        // and both asks fail.
        Robolectric.buildActivity(FilterActivity.class).setup();
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return countryWaits(before) == 0;
            }
        }, 30);
        // waitFor does not fail on timeout, so the count is checked again here.
        assertEquals(0, countryWaits(before));
    }

    /** Threads, other than those given, still waiting for the country list (the filter panel's and the filter screen's). */
    static int countryWaits(Set<Thread> others) {
        // Counts stack frames, not threads: each frame whose class is a nested or anonymous class
        // of FiltersLayout or FilterActivity in a thread missing from others adds one, so the
        // result is 0 only when no such thread runs their code.
        int waiting = 0;
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (!others.contains(thread.getKey()) && (frame.getClassName().startsWith(FiltersLayout.class.getName() + "$")
                        || frame.getClassName().startsWith(FilterActivity.class.getName() + "$"))) waiting++;
            }
        }
        return waiting;
    }

    /** The filter panel that the search screen adds over its list. */
    static FiltersLayout filters(AppCompatActivity activity) {
        // Starts from the sex radio group and walks up the parents; the group must lie inside a
        // FiltersLayout, or the walk ends at a non-View parent or null and the cast or call fails.
        View view = activity.findViewById(R.id.sexRG);
        while (!(view instanceof FiltersLayout)) view = (View) view.getParent();
        return (FiltersLayout) view;
    }

    @Test
    public void newsFilterKeepsMatchingPostsAndReposts() {
        // The fragment is kept so its filterByName can be called directly.
        final NewsFragment news = new NewsFragment();
        Host host = host(news);
        final ListView postsLV = (ListView) host.findViewById(R.id.postsLV);
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return postsLV.getAdapter() != null;
            }
        });
        // the feed: friends' and groups' posts, less the banned friend's
        assertEquals(10, postsLV.getAdapter().getCount());

        // "Пробки на Садовом" and a friend's repost of it
        news.filterByName("пробки");
        // "пробки" matches the post and a friend's repost of it, so two rows remain.
        PostsAdapter adapter = (PostsAdapter) postsLV.getAdapter();
        assertEquals(2, adapter.getCount());
        news.filterByName("");
        assertEquals(10, postsLV.getAdapter().getCount());

        // the same feed as a screen of its own
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
        final ListView activityLV = (ListView) activity.findViewById(R.id.postsLV);
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return activityLV.getAdapter() != null;
            }
        });
        assertEquals(10, activityLV.getAdapter().getCount());
    }

    @Test
    public void friendsFilteredByName() {
        // The friends screen adds FriendsFragment under the tag looked up below.
        FriendsWithTabsActivity activity = Robolectric.buildActivity(FriendsWithTabsActivity.class).setup().get();
        final ListView friendsLV = (ListView) activity.findViewById(R.id.friendsLV);
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return friendsLV.getAdapter() != null;
            }
        });
        assertEquals(7, friendsLV.getAdapter().getCount());

        FriendsFragment fragment = (FriendsFragment) activity.getSupportFragmentManager().findFragmentByTag("FriendsFragment");
        // The filter ignores case: "ПЕТР" finds Иван Петров.
        fragment.filterByName("ПЕТР");
        assertEquals("[Иван Петров]", names(friendsLV).toString());

        friendsLV.performItemClick(null, 0, 0);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserExtraActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen gets the user id as a one-item String array under USERS.
        assertArrayEquals(new String[]{"1002"}, profile.getStringArrayExtra("USERS"));

        fragment.filterByName("");
        // An empty filter brings back all seven friends.
        assertEquals(7, friendsLV.getAdapter().getCount());
    }

    @Test
    public void groupOpensItsPage() {
        Host host = host(new MyGroupsListFragment());
        final ListView groupsLV = (ListView) host.findViewById(R.id.groupsLV);
        waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return groupsLV.getAdapter() != null;
            }
        });
        GroupsAdapter adapter = (GroupsAdapter) groupsLV.getAdapter();
        List<String> groups = new ArrayList<String>();
        // The adapter's rows are maps; the group name is read from them and turned into text.
        for (int i = 0; i < adapter.getCount(); i++) groups.add("" + adapter.getItem(i).get("name"));
        assertEquals("[Подслушано в Москве, Кино и сериалы, Бег по утрам]", groups.toString());

        groupsLV.performItemClick(null, 1, 1);
        Intent group = shadowOf(host).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), group.getComponent().getClassName());
        // The group id travels as a String extra; position 1 is the group Кино и сериалы.
        assertEquals("502", group.getStringExtra("GROUP_ID"));
    }

    /**
     * Builds "first last" for each row; a null adapter gives an empty list, so callers can wait on
     * the size before the first results.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        UsersAdapter adapter = (UsersAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Map<String, Object> user = adapter.getItem(i);
            names.add(user.get("first_name") + " " + user.get("last_name"));
        }
        return names;
    }

    /** Lets the stand-in answer and the app's timers run (the clock moves on), until the condition holds. */
    static void waitFor(TestSupport.Condition condition) {
        // 200 steps allow up to 20 s of looper time and about 4 s of real sleep.
        waitFor(condition, 200);
    }

    static void waitFor(TestSupport.Condition condition, int steps) {
        // The loop ends early as soon as the condition holds; running out of steps just returns,
        // so callers assert afterwards.
        for (int i = 0; i < steps && !condition.holds(); i++) {
            // Moving the main looper's clock by 100 ms runs posted tasks and the app's timers that
            // are due.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                // The real sleep gives background threads time to get the server's answer and post
                // it to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once, without the final idle.
                return;
            }
        }
        // A last idle runs whatever was posted on the final step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Host host(Fragment fragment) {
        // The fragment is passed through a static field because Robolectric builds Host itself;
        // each call replaces the one before.
        Host.fragment = fragment;
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    /** Hosts a section fragment as MainActivity does, in contentFL. */
    public static class Host extends AppCompatActivity {
        static Fragment fragment;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme has to be set before super.onCreate so AppCompat finds an AppCompat theme
            // when it sets up the window.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            // The container gets the contentFL id so fragment transactions in tests can target it.
            content.setId(R.id.contentFL);
            setContentView(content);
            // commitNow attaches the fragment before setup() returns, so its views can be found
            // right away.
            getSupportFragmentManager().beginTransaction().replace(R.id.contentFL, fragment).commitNow();
        }
    }
}
