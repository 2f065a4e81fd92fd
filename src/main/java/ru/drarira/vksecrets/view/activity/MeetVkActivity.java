/*
 * Lists the users returned by a FindMeetVkManager run for the user id from the intent, and opens
 * UserExtraActivity for a tapped row. Only onSuccess is handled: it hides the progress views and
 * shows am.getResult(). The list therefore fills only once the whole run finishes, and the
 * progress text and strip are never updated. A tap passes the row position together with the ids
 * of every listed user.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.restutils.analytic.FindMeetVkManager;
import ru.drarira.vksecrets.restutils.analytic.OnAnalyticListener;
import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.view.activity.base.BaseAnalyticActivity;
import ru.drarira.vksecrets.view.adapters.HideFriendsAdapter;

public class MeetVkActivity extends BaseAnalyticActivity {

    private ListView hideFriendsLV;
    private HideFriendsAdapter usersAdapter;
    private TextView statePercentTV;
    private LinearLayout progressBar;
    /**
     * Stays null when the intent has no USER_ID extra, and is passed to the manager as it is.
     */
    private String userId;
    private String userName;
    private Map<String, String> hideFriends = new HashMap<>();

    public static final String USER_NAME = "USER_NAME";
    public static final String USER_ID = "USER_ID";

    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hide_friends);

        if(getIntent().getStringExtra(USER_ID)!=null){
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
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(getActivity(), UserExtraActivity.class);
                intent.putExtra("userSelectPosition", position);

                final List<String> idList = new ArrayList<>();

                // Ids are collected in adapter order, so the passed position indexes the same user
                // in USERS. For example, position 2 refers to users[2].
                for(Map<String,Object> user: usersAdapter.getUsers()){
                    idList.add(""+ConverterUtil.getIntFromStringDouble(user.get("id").toString()));
                }

                String[] users = idList.toArray(new String[idList.size()]);
                intent.putExtra("USERS", users);

                startActivity(intent);
            }
        });

        am = new FindMeetVkManager();
        am.run(new OnAnalyticListener() {
            @Override
            public void onSuccess() {

                statePercentTV.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                // The adapter is created on the first success; a later success only replaces its
                // users.
                if (usersAdapter == null) {
                    usersAdapter = new HideFriendsAdapter(getApplicationContext(), am.getResult());
                    hideFriendsLV.setAdapter(usersAdapter);
                } else {
                    usersAdapter.setUsers(am.getResult());
                }
            }

            @Override
            public void onStep(String user) {

            }

            @Override
            public void onStep(Map<String, Object> stringObjectMap) {

            }

            @Override
            public void onProgress(Integer step, Integer total) {

            }

            @Override
            public void onStep(Map<String, Object> friend, Integer likesCount) {

            }

            @Override
            public void onError() {

            }
        }, userId);
    }
}
