/*
 * Collects, for the user named in the intent, the group-owned posts, videos or photos that the
 * analytic manager picked by the TYPE extra reports, groups them by owner, and lists those groups
 * with their matches. Each match arrives in onStep, which appends an "owner_id" path under its
 * owner key in likedUsers and calls TimerSearchBreaker; its callback runs updateList. updateList,
 * on a background thread, asks groups.getById for owners not yet fetched and gives the results and
 * the path map to the adapter. onProgress grows a bar across the display width, and onSuccess
 * hides it. likedUsers is the lock shared by onStep, updateList and the request error handler.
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
import ru.drarira.vksecrets.restutils.analytic.FindLikesPhotoGroupManager;
import ru.drarira.vksecrets.restutils.analytic.FindLikesPostGroupManager;
import ru.drarira.vksecrets.restutils.analytic.FindLikesVideoGroupManager;
import ru.drarira.vksecrets.restutils.analytic.OnAnalyticListener;
import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.utils.JsonUtils;
import ru.drarira.vksecrets.utils.TimerSearchBreaker;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.activity.base.BaseAnalyticActivity;
import ru.drarira.vksecrets.view.adapters.GroupsLikedAdapter;

public class FindLikesGroupActivity extends BaseAnalyticActivity {

    /**
     * Intent extra keys: USER_ID and USER_NAME name the inspected user, and TYPE picks the manager
     * and the screen a row opens.
     */
    public static final String USER_ID = "USER_ID", TYPE = "TYPE", USER_NAME = "USER_NAME";

    /**
     * Values for the TYPE extra; a missing extra falls back to TYPE_POST.
     */
    public static final Integer TYPE_POST = 0, TYPE_VIDEO = 1, TYPE_PHOTO = 2;

    /**
     * Boxed Integer, so it is always compared with equals against the boxed constants.
     */
    private Integer type = 0;
    private String userId = "", userName;

    private LinearLayout progressBar;
    private TextView statePercentTV;

    /**
     * Owner id key to the list of "owner_item" paths found for that owner; for example owner -42
     * with post 7 gives key "-42" holding "-42_7".
     */
    private Map<String, ArrayList<String>> likedUsers = new HashMap<>();
    private ListView usersLikedLV;
    private GroupsLikedAdapter usersAdapter;
    /**
     * Comma-wrapped owner keys already sent to groups.getById, such as ",-42,-7,".
     */
    private String haveDataUsers = "";
    /**
     * Group maps gathered from every response; the adapter is built over this same list.
     */
    private List<Map<String, Object>> users = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_likes_photo);

        usersLikedLV = (ListView) findViewById(R.id.usersLikedLV);
        // The empty layout shows until an adapter with rows is set.
        usersLikedLV.setEmptyView(findViewById(R.id.emptyLL));
        statePercentTV = (TextView) findViewById(R.id.statePercentTV);
        progressBar = (LinearLayout) findViewById(R.id.progressBar);

        type = getIntent().getIntExtra(TYPE, TYPE_POST);

        // Without USER_ID, userId stays "" and that empty id is what am.run receives.
        if (getIntent().getStringExtra(USER_ID) != null) {
            userId = getIntent().getStringExtra(USER_ID);
            userName = getIntent().getStringExtra(USER_NAME);
            setTitle(userName);
        }

        usersLikedLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // Starting with PostsActivity means a type outside the three constants still opens
                // the posts screen.
                Intent intent = new Intent(getApplicationContext(), PostsActivity.class);
                if (type.equals(TYPE_POST)) {
                    intent = new Intent(getApplicationContext(), PostsActivity.class);
                } else if (type.equals(TYPE_VIDEO)) {
                    intent = new Intent(getApplicationContext(), GalleryVideoActivity.class);
                } else if (type.equals(TYPE_PHOTO)) {
                    intent = new Intent(getApplicationContext(), GalleryLikedActivity.class);
                }
                // The path list and group id come from the adapter by row, while USER_NAME is the
                // inspected user's name.
                intent.putStringArrayListExtra("PATH_LIST", usersAdapter.getLikedByPosition(pos));
                intent.putExtra("USER_NAME", userName);
                intent.putExtra("USER_ID", usersAdapter.getUserId(pos));
                startActivity(intent);
            }
        });

        // Every onStep call runs tsb.run(""), and searchUpdate is where the list refresh starts.
        final TimerSearchBreaker tsb = new TimerSearchBreaker(getApplicationContext(), new TimerSearchBreaker.ISearchTask() {
            @Override
            public void searchUpdate(String searchString) {
                updateList();
            }
        });

        final Display display = getWindowManager().getDefaultDisplay();
        // Read once and kept final so onProgress can size the bar.
        final int widthDisplay = display.getWidth();

        if(type.equals(TYPE_POST)) {
            am = new FindLikesPostGroupManager();
        } else if(type.equals(TYPE_VIDEO)) {
            am = new FindLikesVideoGroupManager();
        } else if(type.equals(TYPE_PHOTO)) {
            am = new FindLikesPhotoGroupManager();
        }

        // Only onStep(Map), onProgress and onSuccess act; the other callbacks and onError do
        // nothing.
        am.run(new OnAnalyticListener() {
            @Override
            public void onStep(Map<String, Object> post, Integer id) {
            }

            @Override
            public void onStep(String user) {
            }

            @Override
            public void onStep(Map<String, Object> post) {
                // Locked because updateList walks likedUsers on its own thread.
                synchronized (likedUsers) {
                    // The key is the integer form of owner_id from ConverterUtil, turned into a
                    // string.
                    ArrayList<String> pathList = likedUsers.get("" + ConverterUtil.getIntFromStringDouble(post.get("owner_id").toString()));
                    if (pathList == null) {
                        pathList = new ArrayList<>();
                    }
                    pathList.add(ConverterUtil.getIntFromStringDouble(post.get("owner_id").toString()) + "_" + ConverterUtil.getIntFromStringDouble(post.get("id").toString()));
                    // Putting the list back is what stores a newly created list; an existing one
                    // is just the same object again.
                    likedUsers.put("" + ConverterUtil.getIntFromStringDouble(post.get("owner_id").toString()), pathList);
                    L.d("likedUsers size = " + String.valueOf(likedUsers));
                    // Called inside the lock, once per match.
                    tsb.run("");
                }
            }

            @Override
            public void onProgress(Integer indexUser, Integer lengthUser) {
                // Example: index 3 of 8 gives 37.5, rounded to 38%; on a 1080 px display the bar
                // is then 1080 / 100 * 38 = 410.4, so 410 px.
                int percent = (int) Math.round(((double) indexUser / (double) lengthUser) * 100);
                statePercentTV.setText(percent + "%");
                // The width per percent keeps its fraction, so 100% fills the display. The
                // height is fixed at 4dp.
                progressBar.setLayoutParams(new LinearLayout.LayoutParams(Math.round(widthDisplay / 100f * percent), Math.round(BaseActivity.convertDpToPixel(4, getApplicationContext()))));
            }

            @Override
            public void onSuccess() {
                // Only the progress views are hidden; the list keeps what it has loaded.
                statePercentTV.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                L.d("founded liked photo completed");
            }

            @Override
            public void onError() {
            }
        }, userId);


    }

    /**
     * Sends all owners found since the last call in one groups.getById request and merges the
     * reply into the list.
     */
    private void updateList() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                synchronized (likedUsers) {
                    String ids = "";
                    // haveDataUsers holds ",id,id," of groups requested and not failed
                    for (Map.Entry<String, ArrayList<String>> entry : likedUsers.entrySet()) {
                        // Matching with commas on both sides keeps "-12" from matching inside
                        // ",-123,".
                        if (!haveDataUsers.contains("," + entry.getKey() + ",")) {
                            // The first key opens with a comma so every stored key sits between
                            // two commas.
                            if(haveDataUsers.isEmpty()){
                                haveDataUsers = "," + entry.getKey() + ",";
                            } else {
                                haveDataUsers += entry.getKey() + ",";
                            }
                            // The key keeps its minus sign in haveDataUsers, but the request gets
                            // the bare number: "-42" becomes "42".
                            ids += entry.getKey().replace("-", "") + ",";
                        }
                    }

                    // A final copy, because the listener cannot capture ids, which is reassigned
                    // in the loop.
                    final String requested = ids;
                    VKRequest request = new VKRequest("groups.getById", VKParameters.from("group_ids", ids));
                    request.setRequestListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                            L.d("response.json = " + response.json);
                            try {
                                // The "response" array becomes a list through JsonUtils, and each
                                // item is cast to a map.
                                List<Object> responseList = JsonUtils.toList(response.json.getJSONArray("response"));
                                List<Map<String, Object>> items = new ArrayList<>();
                                for (Object item : responseList) {
                                    items.add((Map<String, Object>)item);
                                }
                                // The first reply creates the adapter over users; later replies
                                // append to the same list and pass it back in.
                                if (usersAdapter == null) {
                                    users.addAll(items);
                                    usersAdapter = new GroupsLikedAdapter(getApplicationContext(), users);
                                    usersLikedLV.setAdapter(usersAdapter);
                                } else {
                                    users.addAll(items);
                                    usersAdapter.setUsers(users);
                                }
                                // The whole path map is handed over again, so rows can show
                                // matches added since the last reply.
                                usersAdapter.setLikedList(likedUsers);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(VKError error) {
                            L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
                            // The owners of a failed request are no longer marked, so the next pass asks for them again.
                            synchronized (likedUsers) {
                                for (String id : requested.split(",")) {
                                    // The minus is added back because the request held bare
                                    // numbers: ",-42,-7," with requested "42," becomes ",-7,".
                                    haveDataUsers = haveDataUsers.replace(",-" + id + ",", ",");
                                }
                            }
                        }
                    });
                    request.start();
                }
            }
        });
        // The loop and the request setup run off the calling thread.
        thread.start();
    }
}
