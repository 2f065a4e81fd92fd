/*
 * Shows the users that two VK accounts have in common, taking both account ids and a title name
 * from the launching Intent. onCreate sets up the list and its empty view, then starts
 * friends.getMutual. That request's listener joins the returned ids and chains a users.get
 * request, whose listener builds the UsersAdapter and attaches it to the list. Tapping a row opens
 * UserExtraActivity for that one user. The adapter field stays null until the second request
 * succeeds.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.utils.JsonUtils;
import ru.drarira.vksecrets.view.activity.base.BaseAnalyticActivity;
import ru.drarira.vksecrets.view.adapters.UsersAdapter;

/**
 * Общие друзья двух пользователей
 */
public class CommonFriendsOneActivity extends BaseAnalyticActivity {

    /**
     * Intent extra keys: USER_ID and TARGET_ID become the source_uid and target_uid of the
     * mutual-friends request, and USER_NAME becomes the screen title.
     */
    public static final String TARGET_ID = "TARGET_ID";
    public static final String USER_ID = "USER_ID";
    public static final String USER_NAME = "USER_NAME";

    private ListView usersLikedLV;

    private UsersAdapter usersAdapter;

    private String userName, targetId;

    /**
     * Starts empty so the request below still gets a string when the Intent carries no USER_ID;
     * userName and targetId stay null in that case.
     */
    private String userId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_me_users);

        usersLikedLV = (ListView) findViewById(R.id.usersLikedLV);
        // With no adapter set yet the list has no items, so the empty layout stays visible until
        // users arrive or when nothing is found.
        usersLikedLV.setEmptyView(findViewById(R.id.emptyLL));
        initProgressBar();

        ((TextView) findViewById(R.id.emptyTitleTV)).setText("Пусто.");
        ((TextView) findViewById(R.id.emptyTextTV)).setText("Ничего не найдено");

        // All three extras are read only when USER_ID is present; otherwise the title is left
        // unchanged.
        if (getIntent().getStringExtra(USER_ID) != null) {
            userId = getIntent().getStringExtra(USER_ID);
            userName = getIntent().getStringExtra(USER_NAME);
            targetId = getIntent().getStringExtra(TARGET_ID);
            setTitle(userName);
        }

        usersLikedLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), UserExtraActivity.class);
                // Only one id is passed, so the selected position within that array is always 0.
                intent.putExtra("userSelectPosition", 0);
                // The id is concatenated into a string because the USERS extra is a String array.
                String[] users = new String[]{
                        "" + usersAdapter.getUserId(position)
                };
                intent.putExtra("USERS", users);
                startActivity(intent);
            }
        });

        // Asks VK for the ids of friends shared by source_uid and target_uid; the code below reads
        // them as a list of integers under "response".
        VKRequest request = new VKRequest("friends.getMutual",
                VKParameters.from("source_uid", userId, "target_uid", targetId));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                L.d("response = " + response);
                try {
                    // Progress is cleared as soon as the id list arrives, before parsing and
                    // before the second request starts.
                    contentLoaded();
                    Map<String, Object> responseMap = JsonUtils.toMap(response.json);
                    List<Integer> userIdFriendsList = (List<Integer>) responseMap.get("response");
                    String uids = "";
                    // Builds a comma-separated list with a trailing comma, e.g. ids 5 and 7 give
                    // "5,7,".
                    for (Integer userId : userIdFriendsList) {
                        uids += userId + ",";
                    }
                    // users.get without ids would answer the signed-in user.
                    if (uids.isEmpty()) return;
                    // Fetches profile data for those ids, asking for two photo sizes, sex and
                    // city, and passes the resulting list of maps to UsersAdapter.
                    VKRequest requestUsers = new VKRequest("users.get",
                            VKParameters.from("user_ids", uids,
                                    "fields", "photo_50, photo_100,sex,city"));
                    requestUsers.setRequestListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                            L.d("response = " + response);
                            try {

                                Map<String, Object> usersResponseMap = JsonUtils.toMap(response.json);
                                List<Map<String, Object>> usersList = (List<Map<String, Object>>) usersResponseMap.get("response");
                                usersAdapter = new UsersAdapter(getApplicationContext(), usersList);
                                usersLikedLV.setAdapter(usersAdapter);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(VKError error) {
                            // Failures are only logged; the progress indicator was already
                            // cleared when the ids arrived.
                            L.d("error.apiError errorCode = " + error.toString());
                        }
                    });
                    requestUsers.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                L.d("error.apiError errorCode = " + error.toString());
                // When the first request fails, progress is cleared and the empty view remains.
                contentLoaded();
            }
        });
        request.start();
    }
}
