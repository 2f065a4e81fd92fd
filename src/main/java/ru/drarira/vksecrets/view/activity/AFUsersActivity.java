/*
 * Shows the user ids passed in the USER_LIST extra as VK profiles, loading them in pages of 20 as
 * the list scrolls. updateList sends the next slice of ids to ServiceManager.getUserVkProfile,
 * appends each page to usersAll and feeds that list to one HideFriendsAdapter. The processing flag
 * keeps at most one page request in flight. Tapping a row opens UserExtraActivity with the tapped
 * position and the ids of every profile loaded so far.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.restutils.ServiceManager;
import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.adapters.HideFriendsAdapter;

public class AFUsersActivity extends BaseActivity {


    public static final String TITLE = "TITLE";
    public static final String USER_LIST = "USER_IDS";
    private LinearLayout progressBar;
    private RelativeLayout progressBarRL;

    private ListView hideFriendsLV;
    private ArrayList<String> userList;
    private TextView statePercentTV;
    private LinearLayout contentLL;
    /**
     * limit is the page size. offset is the index in userList of the first id not yet requested.
     */
    private final int limit = 20;
    private int offset = 0;

    private HideFriendsAdapter usersAdapter;
    private Map<String, String> hideFriends = new HashMap<>();
    /**
     * Grows with every successful page and is the list the adapter shows, in load order.
     */
    private List<Map<String, Object>> usersAll = new ArrayList<>();

    /**
     * Stays true while a page request is out, so updateList calls made in the meantime do nothing.
     */
    private boolean processing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_af_users);

        if(getIntent().getStringArrayListExtra(USER_LIST) != null) {
            userList = getIntent().getStringArrayListExtra(USER_LIST);
            // The title is set only when the list extra is present.
            setTitle(getIntent().getStringExtra(TITLE));
        }

        hideFriendsLV = (ListView) findViewById(R.id.hideFriendsLV);
        hideFriendsLV.setEmptyView(findViewById(R.id.emptyLL));


        statePercentTV = (TextView) findViewById(R.id.statePercentTV);
        progressBar = (LinearLayout) findViewById(R.id.progressBar);
        initProgressBar();

        hideFriendsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), UserExtraActivity.class);
                intent.putExtra("userSelectPosition", position);
                List<String> userList = new ArrayList<String>();

                for (Map<String, Object> user : usersAdapter.getUsers()) {
                    // Each id's string form is passed through
                    // ConverterUtil.getIntFromStringDouble. The ids keep the adapter's row order,
                    // so userSelectPosition indexes into the USERS array.
                    userList.add(ConverterUtil.getIntFromStringDouble(user.get("id").toString()) + "");
                }
                String[] idArray = userList.toArray(new String[userList.size()]);

                intent.putExtra("USERS", idArray);
                startActivity(intent);
            }
        });
        updateList();
        hideFriendsLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads ahead when few rows remain below the visible ones. With 20 rows, the first
                // at 0 and 5 visible, 0+1+5+15 = 21 > 20, so the next page is requested. The null
                // check leaves the first page to the call in onCreate.
                if (firstVisibleItem + 1 + visibleItemCount + 15 > totalItemCount) {
                    if (usersAdapter != null) {
                        updateList();
                    }
                }
            }
        });
    }

    private void updateList() {
        if (!processing) {
            processing = true;
            String userIds = "";

            // Takes at most limit ids starting at offset. For example, 45 ids with offset 40 give
            // indexes 40 to 44: five ids, each followed by a comma.
            for (int i = offset; i < offset + limit; i++) {
                if(i < userList.size())
                    userIds += userList.get(i) + ",";
            }
            // Once every id has been requested the string is empty, so no request is made and
            // processing stays true, and later calls return at once.
            if (!userIds.isEmpty()) {
                // Offset moves forward before the response arrives; a page that fails moves it
                // back, so that its ids are asked again with the next load.
                offset += limit;
                ServiceManager.getUserVkProfile(new ServiceManager.IOnQueryList() {
                    @Override
                    public void failureQuery(RetrofitError error) {
                        offset -= limit;
                        contentLoaded();
                        // Clearing the flag lets the next scroll request this page again.
                        processing = false;
                    }

                    @Override
                    public void successQuery(List<Map<String, Object>> response, Response rawResponse) {
                        L.d("updateList response = " + response);
                        // Pages are appended in arrival order, and the adapter is given the same
                        // usersAll list each time.
                        usersAll.addAll(response);
                        if (usersAdapter == null) {
                            usersAdapter = new HideFriendsAdapter(getApplicationContext(), usersAll);
                            hideFriendsLV.setAdapter(usersAdapter);
                        } else {
                            usersAdapter.setUsers(usersAll);
                        }
                        contentLoaded();
                        processing = false;
                    }
                }, userIds);
            }
        }
    }
}
