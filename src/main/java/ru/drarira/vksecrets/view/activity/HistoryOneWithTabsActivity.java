/*
 * Shows a tracked user's stored change history in four tabs, each an ExpandableListView page with
 * its own adapter. onCreate counts each kind's unread entries from HistoryManager for the tab
 * titles, then marks all of that user's unread entries read. The counts therefore appear only on
 * the first opening after new entries. The activity adapter loads asynchronously, and its listener
 * expands that page and ends the progress. The other three pages are expanded at once.
 */
package ru.drarira.vksecrets.view.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.List;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.model.History;
import ru.drarira.vksecrets.ormutils.managers.HistoryManager;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.adapters.HistoryOneActExpandableAdapter;
import ru.drarira.vksecrets.view.adapters.HistoryOneDataExpandableAdapter;
import ru.drarira.vksecrets.view.adapters.HistoryOneFollowersExpandableAdapter;
import ru.drarira.vksecrets.view.adapters.HistoryOneFriendsExpandableAdapter;

/**
 * The change history of one tracked user (extras USER_ID, USER_DOMAIN) in four tabs: online
 * activity, profile data, friends and followers, each grouped by day. A tab's title counts the
 * entries not seen yet; opening the screen marks them seen.
 */
public class HistoryOneWithTabsActivity extends BaseActivity {

    private String userId;
    /**
     * Page views by tab index: 0 activity, 1 data, 2 friends, 3 followers, matching titles and the
     * noRead counts.
     */
    private View[] pages = new View[4];
    private String[] titles = {"Активность", "Данные", "Друзья", "Подписчики"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_one);
        initProgressBar();

        userId = getIntent().getStringExtra("USER_ID");
        String domain = getIntent().getStringExtra("USER_DOMAIN");
        L.d("userId = " + userId + " domain = " + domain);
        if (domain != null) {
            setTitle("vk.com/" + domain);
        }

        // Counted before the loop below marks the entries read.
        int[] noRead = {HistoryManager.getNoReadByVkIDActivity(userId).size(),
                HistoryManager.getNoReadByVkIDData(userId).size(),
                HistoryManager.getNoReadByVkIDFriends(userId).size(),
                HistoryManager.getNoReadByVkIDFollowers(userId).size()};
        for (int i = 0; i < titles.length; i++) {
            if (noRead[i] > 0) {
                // Example: 3 unread friends entries turn the third title into "Друзья (3)"; a tab
                // with none keeps its plain title.
                titles[i] += " (" + noRead[i] + ")";
            }
        }
        List<History> noReadList = HistoryManager.getNoReadByVkID(userId);
        for (History history : noReadList) {
            history.setIsRead(true);
            HistoryManager.update(history);
        }

        // This progress is ended only by the activity adapter's load listener.
        contentProgress();
        final HistoryOneActExpandableAdapter actAdapter = new HistoryOneActExpandableAdapter(getActivity(), userId);
        actAdapter.setOnLoadListener(new HistoryOneActExpandableAdapter.OnLoadListener() {
            @Override
            public void onLoadContent() {
                // expandAll opens only the groups present when it is called, so this page waits
                // until its data has arrived.
                expandAll(0);
                contentLoaded();
            }
        });
        pages[0] = createPage(actAdapter);
        pages[1] = createPage(new HistoryOneDataExpandableAdapter(getActivity(), userId));
        pages[2] = createPage(new HistoryOneFriendsExpandableAdapter(getActivity(), userId));
        pages[3] = createPage(new HistoryOneFollowersExpandableAdapter(getActivity(), userId));
        // Starts at 1 because page 0 is expanded by its load listener instead.
        for (int i = 1; i < pages.length; i++) {
            expandAll(i);
        }

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // With a limit of four, all pages stay instantiated, so the pager does not remove these
        // fixed views while swiping.
        pager.setOffscreenPageLimit(pages.length);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    private View createPage(ExpandableListAdapter adapter) {
        // Inflated without a parent; the pager adds it to its container in instantiateItem.
        View page = getLayoutInflater().inflate(R.layout.page_history_one, null);
        ExpandableListView historyELV = (ExpandableListView) page.findViewById(R.id.historyELV);
        historyELV.setEmptyView(page.findViewById(R.id.emptyTV));
        historyELV.setAdapter(adapter);
        return page;
    }

    /**
     * Opens every day of a tab.
     */
    private void expandAll(int page) {
        ExpandableListView historyELV = (ExpandableListView) pages[page].findViewById(R.id.historyELV);
        // The group count is read from the adapter as it stands at call time.
        for (int i = 0; i < historyELV.getExpandableListAdapter().getGroupCount(); i++) {
            historyELV.expandGroup(i);
        }
    }
}
