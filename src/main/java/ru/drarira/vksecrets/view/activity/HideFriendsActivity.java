/*
 * Runs a FindHideFriendsNewManager analysis for the user id from the intent and lists the users it
 * reports. Each id from onStep(String) is added to the shared hideFriends map and triggers a
 * TimerSearchBreaker, whose callback refreshes the list. Each refresh fetches VK profiles for
 * every id collected so far on a background thread and replaces the adapter's users. onProgress
 * drives a percentage label and a bar that widens with it, and onSuccess hides both. Tapping a row
 * opens UserExtraActivity with the ids of all listed users and the tapped position.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import ru.drarira.vksecrets.restutils.analytic.FindHideFriendsNewManager;
import ru.drarira.vksecrets.restutils.analytic.OnAnalyticListener;
import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.utils.TimerSearchBreaker;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.activity.base.BaseAnalyticActivity;
import ru.drarira.vksecrets.view.adapters.HideFriendsAdapter;

public class HideFriendsActivity extends BaseAnalyticActivity {

    public static final String USER_ID = "USER_ID";
    public static final String USER_NAME = "USER_NAME";
    private String userId;
    private String userName;

    private HideFriendsAdapter usersAdapter;
    private ListView hideFriendsLV;
    private TextView statePercentTV;
    private LinearLayout progressBar;

    /**
     * Ids are keyed by themselves, so an id reported twice is kept once. The map is locked both
     * when ids are added and while a refresh reads it.
     */
    private Map<String, String> hideFriends = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hide_friends);

        // Without the USER_ID extra, userId stays null and is passed to the manager as it is, and
        // the title is not set.
        if (getIntent().getStringExtra(USER_ID) != null) {
            userId = getIntent().getStringExtra(USER_ID);
            userName = getIntent().getStringExtra(USER_NAME);
            setTitle(userName);
        }

        hideFriendsLV = (ListView) findViewById(R.id.hideFriendsLV);

        hideFriendsLV.setEmptyView(findViewById(R.id.emptyLL));

        statePercentTV = (TextView) findViewById(R.id.statePercentTV);

        progressBar = (LinearLayout) findViewById(R.id.progressBar);

        hideFriendsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent intent = new Intent(getActivity(), UserExtraActivity.class);
                // The position indexes the array built below, since both follow the adapter's list
                // and the list has no header row.
                intent.putExtra("userSelectPosition", position);
                List<String> idList = new ArrayList<>();
                for (Map<String, Object> user : usersAdapter.getUsers()) {
                    idList.add(ConverterUtil.getIntFromStringDouble(user.get("id").toString()) + "");
                }
                String[] users = idList.toArray(new String[idList.size()]);
                intent.putExtra("USERS", users);
                startActivity(intent);
            }
        });


        Display display = getWindowManager().getDefaultDisplay();
        final int widthDisplay = display.getWidth();


        // batches list refreshes while friends keep arriving
        final TimerSearchBreaker tsb = new TimerSearchBreaker(getApplicationContext(), new TimerSearchBreaker.ISearchTask() {
            @Override
            public void searchUpdate(String query) {
                updateList();
            }
        });

        am = new FindHideFriendsNewManager();
        am.run(new OnAnalyticListener() {
            @Override
            public void onSuccess() {
                statePercentTV.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onStep(Map<String, Object> object) {

            }

            @Override
            public void onStep(String user) {
                synchronized (hideFriends) {
                    hideFriends.put(user, user);
                    // The add and the trigger run under the map's lock, so an id is never added
                    // while updateList is iterating the map.
                    tsb.run("");
                }
            }

            @Override
            public void onStep(Map<String, Object> object, Integer status) {

            }

            @Override
            public void onProgress(Integer current, Integer size) {
                // With current 3 and size 8, 0.375 * 100 rounds to 38, giving "38%"; on a 1080 px
                // display the bar becomes 10.8 * 38 = 410.4, rounded to 410 px wide and 4 dp high.
                int procent = (int) Math.round((double) current / (double) size * 100);
                statePercentTV.setText(procent + "%");

                progressBar.setLayoutParams(new LinearLayout.LayoutParams(Math.round((widthDisplay / 100f) * procent), Math.round(BaseActivity.convertDpToPixel(4, getApplicationContext()))));
            }

            @Override
            public void onError() {

            }
        }, userId);


    }

    private void updateList() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (hideFriends) {
                    // Ids are joined with a trailing comma, for example "1,2,3,", and that string
                    // is sent as it is.
                    String ids = "";
                    for (Map.Entry<String, String> entry : hideFriends.entrySet()) {
                        ids += entry.getValue() + ",";
                    }
                    // The whole collected set is queried on each refresh, and each result replaces
                    // the listed users rather than adding to them.
                    ServiceManager.getUserVkProfile(new ServiceManager.IOnQueryList() {
                        @Override
                        public void successQuery(List<Map<String, Object>> list, Response response) {
                            L.d("updateList response = " + list);
                            // The first result creates the adapter with the application context;
                            // later results go through setUsers.
                            if (usersAdapter == null) {
                                usersAdapter = new HideFriendsAdapter(getApplicationContext(), list);
                                hideFriendsLV.setAdapter(usersAdapter);
                            } else {
                                usersAdapter.setUsers(list);
                            }

                        }

                        @Override
                        public void failureQuery(RetrofitError error) {

                        }
                    }, ids);
                }
            }
        });
        thread.start();

    }

}
