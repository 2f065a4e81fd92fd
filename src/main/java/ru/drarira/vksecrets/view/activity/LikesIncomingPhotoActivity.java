/*
 * Finds which users liked photos belonging to the user passed in the intent, and lists those users
 * with their profiles. FindLikesOtherPhotoManager reports each like through onStep(photo, liker),
 * which files the photo under the liker's id in likedUsers and calls tsb.run. The
 * TimerSearchBreaker task then calls updateList, which on a background thread asks ServiceManager
 * for the profiles of likers not yet requested, at most 50 per query. Each successful reply is
 * appended to users and handed to UsersLikedAdapter together with likedUsers. Tapping a row opens
 * GalleryLikedActivity with that liker's photos, while onProgress and onSuccess drive the
 * percentage text and the bar.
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
import ru.drarira.vksecrets.restutils.analytic.FindLikesOtherPhotoManager;
import ru.drarira.vksecrets.restutils.analytic.OnAnalyticListener;
import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.utils.TimerSearchBreaker;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.activity.base.BaseAnalyticActivity;
import ru.drarira.vksecrets.view.adapters.UsersLikedAdapter;

public class LikesIncomingPhotoActivity extends BaseAnalyticActivity {
    public static final String USER_ID = "USER_ID";
    public static final String USER_NAME = "USER_NAME";

    private String userId = "";
    private ListView usersLikedLV;
    private UsersLikedAdapter usersAdapter;
    private LinearLayout progressBar;
    private TextView statePercentTV;
    /**
     * Liker id as text, mapped to the "ownerId_photoId" strings of the owner's photos that liker
     * liked. The analytic callback writes it and updateList reads it, both while holding a lock on
     * this map.
     */
    private Map<String, ArrayList<String>> likedUsers = new HashMap<String, ArrayList<String>>();
    /**
     * Profiles returned by every successful query so far, appended in arrival order and handed
     * whole to the adapter each time.
     */
    private List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
    /**
     * Liker ids sent for profile loading and not failed, kept as ",id1,id2," so a contains check on
     * ",id," matches whole ids only and never a prefix of a longer id.
     */
    private String haveDataUsers = "";
    private String userName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_likes_photo);
        usersLikedLV = (ListView) findViewById(R.id.usersLikedLV);
        usersLikedLV.setEmptyView(findViewById(R.id.emptyLL));
        statePercentTV = (TextView) findViewById(R.id.statePercentTV);
        progressBar = (LinearLayout) findViewById(R.id.progressBar);
        // Without the USER_ID extra, userId stays the empty string and userName stays null, and
        // the search below still starts with that empty id.
        if (getIntent().getStringExtra(USER_ID) != null) {
            userId = getIntent().getStringExtra(USER_ID);
            userName = getIntent().getStringExtra(USER_NAME);
            setTitle(userName);
        }


        usersLikedLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                //открываем галерею
                Intent intent = new Intent(getApplicationContext(), GalleryLikedActivity.class);
                // The adapter maps the row position back to the liker's list of photo keys built
                // in onStep.
                intent.putStringArrayListExtra("PATH_LIST", usersAdapter.getLikedByPosition(pos)); //передаем массив id фото
                intent.putExtra(USER_NAME, userName); //передаем имя пользователя
                intent.putExtra(USER_ID, usersAdapter.getUserId(pos)); //передаем id пользователя которому понравились фото
                startActivity(intent);
            }
        });

        // The task ignores its query string; every run just triggers updateList.
        final TimerSearchBreaker tsb = new TimerSearchBreaker(getApplicationContext(), new TimerSearchBreaker.ISearchTask() {
            @Override
            public void searchUpdate(String query) {
                updateList();
            }
        });

        Display display = getWindowManager().getDefaultDisplay();
        // Read once here and captured by onProgress to size the bar.
        final int widthDisplay = display.getWidth();

        am = new FindLikesOtherPhotoManager();
        am.run(new OnAnalyticListener() {
            @Override
            public void onStep(String userId) {
            }

            @Override
            public void onStep(Map<String, Object> photo) {
            }

            @Override
            public void onStep(Map<String, Object> photo, Integer userLike) {
                // Locks the same map that updateList locks, so a like is never added while a batch
                // pass walks the entries.
                synchronized (likedUsers) {
                    // Keys are the liker id as a string, e.g. liker 42 gives key "42". The list is
                    // made on first sight and put back every time, which changes nothing when it
                    // already exists.
                    ArrayList<String> likedFromUserList = likedUsers.get("" + userLike);
                    if (likedFromUserList == null)
                        likedFromUserList = new ArrayList<String>();
                    // Each entry joins the owner id from the intent and the photo's id, run
                    // through ConverterUtil.getIntFromStringDouble, with an underscore; this is
                    // the form later passed on as PATH_LIST.
                    likedFromUserList.add(LikesIncomingPhotoActivity.this.userId + "_" + ConverterUtil.getIntFromStringDouble(photo.get("id").toString()));
                    likedUsers.put("" + userLike, likedFromUserList);
                    tsb.run("");
                }
            }

            @Override
            public void onProgress(Integer countCalls, Integer currentCall) {
                // E.g. countCalls 3 and currentCall 4 give 0.75 × 100 = 75, shown as "75%". On a
                // 1080 px wide display the bar is then 10.8 × 75 = 810 px wide and 4 dp high.
                int percent = ((int) Math.round((double) countCalls / currentCall * 100));
                statePercentTV.setText(percent + "%");
                // The width per percent keeps its fraction, so 100% fills the display.
                progressBar.setLayoutParams(new LinearLayout.LayoutParams(Math.round((widthDisplay / 100f) * percent), Math.round(BaseActivity.convertDpToPixel(4, getApplicationContext()))));
            }

            @Override
            public void onSuccess() {
                // Both progress views are hidden once the manager reports the search finished;
                // onError leaves them as they are.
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
     * Each call starts a new thread, so several passes may wait on the lock. A pass picks up only
     * ids missing from haveDataUsers, so an id already requested is not asked for again unless its
     * query failed.
     */
    private void updateList() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (likedUsers) {
                    int divider = 0;
                    int index = 0;
                    String ids = "";
                    for (Map.Entry<String, ArrayList<String>> iLiked : likedUsers.entrySet()) {
                        // divider counts only the ids new to this pass; ids already in
                        // haveDataUsers fail both this test and the same test below.
                        if (!haveDataUsers.contains("," + iLiked.getKey() + ","))
                            divider++;
                        if (!haveDataUsers.contains("," + iLiked.getKey() + ",")) {
                            // The first id also writes the leading comma: starting empty, "5"
                            // gives ",5,", and "7" next gives ",5,7,".
                            if (haveDataUsers.isEmpty()) {
                                haveDataUsers = "," + iLiked.getKey() + ",";
                            } else {
                                haveDataUsers += iLiked.getKey() + ",";
                            }
                            // ids is the comma list sent to the profile query, e.g. "5,7," with a
                            // trailing comma.
                            ids += iLiked.getKey() + ",";
                        }
                        // A batch is sent when 50 new ids have gathered, or at the last entry,
                        // which flushes the remainder.
                        if ((++index >= likedUsers.size() || (divider >= 50)) && !ids.isEmpty()) {
                            // Trace with two new ids, 5 and 7: after 5, index is 1 of 2 and
                            // nothing is sent; after 7, index reaches 2, so "5,7," goes out in one
                            // query.
                            divider = 0;
                            // Copied before ids is cleared, so the failure callback knows which
                            // ids this query carried.
                            final String requested = ids;
                            ServiceManager.getUserVkProfile(new ServiceManager.IOnQueryList() {

                                @Override
                                public void successQuery(List<Map<String, Object>> users, Response response) {
                                    // The first reply creates the adapter and attaches it to the
                                    // list; later replies append to users and pass the grown list
                                    // through setUsers.
                                    if (usersAdapter == null) {
                                        LikesIncomingPhotoActivity.this.users
                                                .addAll(users);
                                        usersAdapter = new UsersLikedAdapter(
                                                getApplicationContext(),
                                                LikesIncomingPhotoActivity.this.users);
                                        usersLikedLV.setAdapter(usersAdapter);
                                    } else {
                                        LikesIncomingPhotoActivity.this.users.addAll(users);
                                        usersAdapter.setUsers(LikesIncomingPhotoActivity.this.users);
                                    }
                                    // Every reply also passes the current likedUsers map, so rows
                                    // can look up each liker's photos.
                                    usersAdapter.setLikedList(likedUsers);
                                }

                                @Override
                                public void failureQuery(RetrofitError error) {
                                    // The ids of a failed request are no longer marked, so the next pass asks for them again.
                                    synchronized (likedUsers) {
                                        // requested ends with a comma, and String.split drops
                                        // trailing empty strings, so "5,7," yields just 5 and 7;
                                        // e.g. ",3,5,7," becomes ",3,".
                                        for (String id : requested.split(",")) {
                                            haveDataUsers = haveDataUsers.replace("," + id + ",", ",");
                                        }
                                    }
                                }
                            }, ids);
                            // Clearing ids starts the next batch; divider was already reset above.
                            ids = "";
                        }
                    }
                }
            }
        });
        thread.start();

    }


}
