/*
 * Fetches a user's friends, then asks VK for the mutual friends shared between that user and each
 * active friend, and lists the friends with those shared ids. The two requests are chained:
 * friends.getMutual starts only from the success callback of friends.get, because it needs the id
 * string built from the first response. The adapter is created only after both succeed. Until then
 * the list has no adapter, so the tap handler that reads it cannot fire. Tapping a row opens
 * AFUsersActivity with the ids of the friends shared with that row's friend.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.utils.JsonUtils;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.adapters.UsersLikedAdapter;

public class AllCommonFriendsActivity extends BaseActivity {
    /**
     * Intent extra key under which the caller passes the id of the user whose friends are
     * analysed.
     */
    public static String USER_ID = "USER_ID";

    /**
     * Assigned only inside the friends.getMutual success callback; it holds the full friends.get
     * list plus the id-to-shared-ids map.
     */
    private UsersLikedAdapter afAdapter;
    private ListView listView;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_afcity);
        listView = (ListView) findViewById(R.id.listView);
        Intent intent = getIntent();
        // Read once here; both requests and the mutual-friends query use this same value as the
        // source user.
        userId = intent.getStringExtra(USER_ID);
        initProgressBar();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), AFUsersActivity.class);
                // The ids for the tapped row are copied into a new ArrayList, so the extra holds a
                // list independent of the adapter.
                intent.putExtra("USER_IDS", new ArrayList<>(afAdapter.getLikedByPosition(position)));
                intent.putExtra("TITLE", "Общие друзья");
                startActivity(intent);
            }
        });


        setTitle("Статистика общих друзей");
        // Photo, city and sex fields come back with each friend so the adapter can draw rows
        // without further requests; count asks for up to 5000 friends in one call.
        VKRequest request = new VKRequest("friends.get", VKParameters.from("user_id", userId, "fields", "photo_50,photo_100,city,sex", "count", 5000));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                L.d("response = " + response);
                try {
                    // friends.get nests the list under response.items; it is kept final because
                    // the inner callback hands it to the adapter.
                    final List<Map<String, Object>> friends = (List<Map<String, Object>>) JsonUtils.toMap(response.json.getJSONObject("response")).get("items");

                    final String uids = getFriendsIdsString(friends);
                    // target_uids takes the comma list built above, trailing comma included, so
                    // one call covers every friend that is not deactivated.
                    VKRequest request = new VKRequest("friends.getMutual", VKParameters.from("source_uid", userId, "target_uids", uids));
                    request.setRequestListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                            L.d("response = " + response);
                            try {
                                // Unlike friends.get, this method returns a bare array directly
                                // under "response", so the whole JSON is converted and "response"
                                // is read, not "items".
                                List<Map<String, Object>> users = (List<Map<String, Object>>) JsonUtils.toMap(response.json).get("response");

                                final Map<String, ArrayList<String>> sortedFriends = createMapOfCommonFriends(users);
                                // The adapter gets every friend, including deactivated ones; those
                                // have no entry in the map because they were left out of
                                // target_uids.
                                afAdapter = new UsersLikedAdapter(getApplicationContext(), friends);
                                afAdapter.setLikedList(sortedFriends);
                                listView.setAdapter(afAdapter);
                                // Reached only when both responses parse; on a JSON error or
                                // either onError this is never called, and the screen keeps its
                                // loading state.
                                contentLoaded();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onError(VKError error) {
                            // Errors are only logged; nothing is shown to the user and no retry
                            // happens.
                            L.d("error.apiError errorCode = " + error.toString());
                        }
                    });
                    request.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                L.d("error.apiError errorCode = " + error.toString());
            }
        });
        request.start();
    }

    /**
     * Turns the getMutual array into a map from friend id to shared friend ids, all as strings.
     * Example: [{id: 5, common_friends: [7, 9]}] becomes {"5": ["7", "9"]}. An id seen twice keeps
     * the later list.
     */
    private Map<String, ArrayList<String>> createMapOfCommonFriends(List<Map<String, Object>> users) {
        Map<String, ArrayList<String>> sortedFriends = new HashMap<>();
        for (Map<String, Object> user : users) {
            ArrayList<Integer> commonsInteger = (ArrayList<Integer>) user.get("common_friends");

            ArrayList<String> commonsString = new ArrayList<>();
            for (Integer commonInteger : commonsInteger) {
                // String concatenation turns each Integer into its decimal text, so 7 becomes "7",
                // matching the string keys used elsewhere.
                commonsString.add("" + commonInteger);
            }

            sortedFriends.put("" + user.get("id"), commonsString);
        }
        return sortedFriends;
    }

    // Comma-separated ids of friends whose pages are not deactivated
    private String getFriendsIdsString(List<Map<String, Object>> friends) {
        // Example: friends 1, 2, 3 with 2 deactivated give "1,3,"; an empty list gives an empty
        // string. The trailing comma is left in place.
        String uids = "";
        for (Map<String, Object> friend : friends) {
            if (friend.get("deactivated") == null) {
                uids += friend.get("id") + ",";
            }
        }
        return uids;
    }
}
