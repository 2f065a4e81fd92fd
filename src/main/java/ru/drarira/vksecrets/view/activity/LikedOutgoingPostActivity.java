/*
 * Builds a list of users linked to the given user by post likes while an analytic manager scans in
 * the background. createManager supplies the manager, which reports found posts, and through
 * onLiker likers, into addLiked. addLiked files a post path under a user id and calls run on a
 * TimerSearchBreaker, whose callback starts updateList to fetch profiles for new ids and feed the
 * adapter. Progress callbacks show a percentage and stretch a bar across the display. A tap opens
 * PostsActivity with that row's post paths; subclasses swap the manager and the liker hook.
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
import ru.drarira.vksecrets.restutils.analytic.FindLikesPostOwnerManager;
import ru.drarira.vksecrets.restutils.analytic.IAnalyticManager;
import ru.drarira.vksecrets.restutils.analytic.OnAnalyticListener;
import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.utils.TimerSearchBreaker;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.activity.base.BaseAnalyticActivity;
import ru.drarira.vksecrets.view.adapters.UsersLikedAdapter;

/**
 * The post twin of LikesOutgoingPhotoActivity: the friends whose wall posts the given user liked,
 * grouped by the wall's owner; a tap opens the liked posts. LikedIncomingPostActivity is the same
 * screen for the likes on the user's own posts.
 */
public class LikedOutgoingPostActivity extends BaseAnalyticActivity {

    public static final String USER_NAME = "USER_NAME";
    public static final String USER_ID = "USER_ID";

    private ListView usersLikedLV;
    private UsersLikedAdapter usersAdapter;
    private TextView statePercentTV;
    private LinearLayout progressBar;
    /**
     * Stays empty when no USER_ID extra is given. It is passed to the manager and forms the first
     * part of post paths in the subclass.
     */
    protected String userId = "";
    private String userName;
    /**
     * Owner (or liker) id -> "owner_id_post_id" of the liked posts.
     */
    private Map<String, ArrayList<String>> likedUsers = new HashMap<String, ArrayList<String>>();
    /**
     * Owners already requested, as ",1,2,".
     */
    private String haveDataUsers = "";
    /**
     * addLiked calls run on it each time, and its searchUpdate callback starts updateList.
     */
    private TimerSearchBreaker tsb;
    /**
     * Profiles from all requests in arrival order; the adapter is handed this same list.
     */
    private List<Map<String, Object>> users = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_likes_photo);

        usersLikedLV = (ListView) findViewById(R.id.usersLikedLV);
        usersLikedLV.setEmptyView(findViewById(R.id.emptyLL));
        statePercentTV = (TextView) findViewById(R.id.statePercentTV);
        progressBar = (LinearLayout) findViewById(R.id.progressBar);

        if (getIntent().getStringExtra(USER_ID) != null) {
            userId = getIntent().getStringExtra(USER_ID);
            userName = getIntent().getStringExtra(USER_NAME);
            setTitle(userName);
        }

        usersLikedLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), PostsActivity.class);
                // The adapter maps the row to its user id and its post paths, which come from the
                // map passed in setLikedList.
                intent.putStringArrayListExtra(PostsActivity.PATH_LIST, usersAdapter.getLikedByPosition(position));
                intent.putExtra(PostsActivity.USER_NAME, userName);
                intent.putExtra(PostsActivity.USER_ID, usersAdapter.getUserId(position));
                startActivity(intent);
            }
        });

        tsb = new TimerSearchBreaker(getApplicationContext(), new TimerSearchBreaker.ISearchTask() {
            @Override
            public void searchUpdate(String searchText) {
                updateList();
            }
        });

        Display display = getWindowManager().getDefaultDisplay();
        // Display width in pixels, which is the bar's length at 100%.
        final int widthDisplay = display.getWidth();

        am = createManager();
        am.run(new OnAnalyticListener() {
            @Override
            public void onSuccess() {
                statePercentTV.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                L.d("founded liked posts completed");
            }

            @Override
            public void onStep(String user) {
            }

            @Override
            public void onProgress(Integer step, Integer total) {
                // Example: step 3 of 12 gives round(25.0) = 25%, and on a 1080 px display a bar
                // 10.8 * 25 = 270 px wide and 4 dp high.
                int percent = (int) Math.round(((double) step / (double) total) * 100);
                statePercentTV.setText(percent + "%");
                progressBar.setLayoutParams(new LinearLayout.LayoutParams(Math.round((widthDisplay / 100f) * percent), Math.round(BaseActivity.convertDpToPixel(4, getApplicationContext()))));
            }

            @Override
            public void onStep(Map<String, Object> post) {
                // The converted owner id is both the map key and the first part of the path, as
                // "owner_post".
                String ownerId = "" + ConverterUtil.getIntFromStringDouble(post.get("owner_id").toString());
                addLiked(ownerId, ownerId + "_" + ConverterUtil.getIntFromStringDouble(post.get("id").toString()));
            }

            @Override
            public void onStep(Map<String, Object> post, Integer userLike) {
                // Likes by other users go to onLiker, which does nothing here and is filled in by
                // subclasses.
                onLiker(post, userLike);
            }

            @Override
            public void onError() {
            }
        }, userId);
    }

    protected IAnalyticManager createManager() {
        return new FindLikesPostOwnerManager();
    }

    /** A like on one of the user's posts (incoming): none in this screen. */
    protected void onLiker(Map<String, Object> post, Integer userLike) {
    }

    /** Files a liked post under the user shown for it, and refreshes the list. */
    protected void addLiked(String id, String path) {
        // updateList's thread reads the map under this same lock.
        synchronized (likedUsers) {
            ArrayList<String> pathList = likedUsers.get(id);
            // The first post for an id starts a new list; put stores the list in either case.
            if (pathList == null) {
                pathList = new ArrayList<String>();
            }
            pathList.add(path);
            likedUsers.put(id, pathList);
            // The empty text is not used by searchUpdate, which only starts updateList.
            tsb.run("");
        }
    }

    /**
     * Requests the profiles of the owners not requested yet, 50 per request.
     */
    private void updateList() {
        // The map is scanned on a new thread under the same lock addLiked takes.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (likedUsers) {
                    List<String> newIds = new ArrayList<>();
                    for (String ownerId : likedUsers.keySet()) {
                        // Commas on both sides keep id 12 from matching inside ",112,".
                        if (!haveDataUsers.contains("," + ownerId + ",")) {
                            newIds.add(ownerId);
                            // Ids are marked as requested before the request answers, so a failed
                            // request is not repeated for them.
                            haveDataUsers = (haveDataUsers.isEmpty() ? "," : haveDataUsers) + ownerId + ",";
                        }
                    }
                    // Example: 120 new ids give three requests, for ids 0-49, 50-99 and 100-119.
                    for (int i = 0; i < newIds.size(); i += 50) {
                        String ids = "";
                        for (String ownerId : newIds.subList(i, Math.min(i + 50, newIds.size()))) {
                            // Each id string ends with a trailing comma, for example "5,7,".
                            ids += ownerId + ",";
                        }
                        ServiceManager.getUserVkProfile(new ServiceManager.IOnQueryList() {
                            @Override
                            public void successQuery(List<Map<String, Object>> data, Response response) {
                                // Each answer appends to users and hands the adapter the whole
                                // list and the current map.
                                users.addAll(data);
                                if (usersAdapter == null) {
                                    usersAdapter = new UsersLikedAdapter(getApplicationContext(), users);
                                    usersLikedLV.setAdapter(usersAdapter);
                                } else {
                                    usersAdapter.setUsers(users);
                                }
                                usersAdapter.setLikedList(likedUsers);
                            }

                            @Override
                            public void failureQuery(RetrofitError retrofitError) {
                            }
                        }, ids);
                    }
                }
            }
        });
        thread.start();
    }
}
