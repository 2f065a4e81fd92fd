/*
 * Searches for likes between the user passed in the intent and other users, in both directions,
 * and lists those users once their profiles load. FindLikesPhotoMutualManager reports each photo
 * through onStep(photo), which takes the manager's current result map as likedUsers and calls
 * tsb.run. The TimerSearchBreaker task calls updateList, which fetches profiles not yet requested,
 * in batches on a background thread, and feeds them to UsersMutualLikedAdapter. Tapping a row
 * opens a dialog whose buttons lead to either of two photo galleries for that user, read from the
 * manager's per-user lists, or to the user's profile. onProgress and onSuccess drive the
 * percentage text and the bar.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.restutils.ServiceManager;
import ru.drarira.vksecrets.restutils.analytic.FindLikesPhotoMutualManager;
import ru.drarira.vksecrets.restutils.analytic.OnAnalyticListener;
import ru.drarira.vksecrets.utils.TimerSearchBreaker;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.activity.base.BaseAnalyticActivity;
import ru.drarira.vksecrets.view.adapters.UsersMutualLikedAdapter;

public class LikesMutualPhotoActivity extends BaseAnalyticActivity {
    public static final String USER_ID = "USER_ID";
    public static final String USER_NAME = "USER_NAME";

    private String userId = "";
    private ListView usersLikedLV;
    private UsersMutualLikedAdapter usersAdapter;
    private LinearLayout progressBar;
    private TextView statePercentTV;
    /**
     * User id as text, mapped to an Integer from the manager. The map object itself is replaced on
     * each photo step by the one getResultUsers returns.
     */
    private Map<String, Integer> likedUsers = new HashMap<String, Integer>();
    /**
     * Requested ids kept as ",id1,id2,", so a check on ",id," matches whole ids only. The ids of a
     * failed query are taken out again.
     */
    private String haveDataUsers = "";
    /**
     * All profiles returned so far, appended per reply and handed to the adapter.
     */
    private List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
    private String userName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_likes_photo);
        usersLikedLV = (ListView) findViewById(R.id.usersLikedLV);
        usersLikedLV.setEmptyView(findViewById(R.id.emptyLL));
        statePercentTV = (TextView) findViewById(R.id.statePercentTV);
        progressBar = (LinearLayout) findViewById(R.id.progressBar);

        // The shared layout's empty view is relabelled here to tell the user to wait until the
        // search finishes.
        TextView emptyText = (TextView) findViewById(R.id.emptyTitleTV);
        emptyText.setText("Подождите.");
        emptyText = (TextView) findViewById(R.id.emptyTextTV);
        emptyText.setText("Результаты появятся только после окончания поиска.");

        // Without USER_ID, userId stays empty and userName stays null, and the search starts with
        // the empty id.
        if (getIntent().getStringExtra(USER_ID) != null) {
            userId = getIntent().getStringExtra(USER_ID);
            userName = getIntent().getStringExtra(USER_NAME);
            setTitle(userName);
        }

        usersLikedLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int pos, long l) {
                // The dialog content is inflated fresh on every tap, so the button labels never
                // pile up counts from earlier taps.
                View promptView = getActivity().getLayoutInflater().inflate(R.layout.layout_alert_mutual, null);
                Button outLikesBTN = (Button) promptView.findViewById(R.id.outLikesBTN);
                Button inLikesBTN = (Button) promptView.findViewById(R.id.inLikesBTN);
                Button profileBTN = (Button) promptView.findViewById(R.id.profileBTN);
                // Both lists are looked up in the manager's maps by the tapped user's id.
                // likedOtherUsers feeds the in button and likedOwnerUsers feeds the out button.
                final ArrayList<String> likedOtherUsers = ((FindLikesPhotoMutualManager) am).getLikedOtherUsers().get(usersAdapter.getUserId(pos));
                final ArrayList<String> likedOwnerUsers = ((FindLikesPhotoMutualManager) am).getLikedOwnerUsers().get(usersAdapter.getUserId(pos));
                // Each count is appended to the layout label, e.g. the label plus " (3)" when the
                // list holds three entries.
                outLikesBTN.setText(outLikesBTN.getText().toString() + " (" + likedOwnerUsers.size() + ")");
                inLikesBTN.setText(inLikesBTN.getText().toString() + " (" + likedOtherUsers.size() + ")");

                outLikesBTN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both gallery buttons send the same extras and differ only in which list
                        // goes out as PATH_LIST.
                        Intent intent = new Intent(getApplicationContext(), GalleryLikedActivity.class);
                        intent.putStringArrayListExtra("PATH_LIST", likedOwnerUsers); //передаем массив id фото
                        intent.putExtra(USER_NAME, userName); //передаем имя пользователя
                        intent.putExtra(USER_ID, usersAdapter.getUserId(pos)); //передаем id пользователя которому понравились фото
                        startActivity(intent);
                    }
                });
                inLikesBTN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getApplicationContext(), GalleryLikedActivity.class);
                        intent.putStringArrayListExtra("PATH_LIST", likedOtherUsers); //передаем массив id фото
                        intent.putExtra(USER_NAME, userName); //передаем имя пользователя
                        intent.putExtra(USER_ID, usersAdapter.getUserId(pos)); //передаем id пользователя которому понравились фото
                        startActivity(intent);
                    }
                });
                profileBTN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // UserExtraActivity gets a one-element USERS array with position 0, so the
                        // tapped user is the one selected.
                        Intent intent = new Intent(getActivity(), UserExtraActivity.class);
                        intent.putExtra("userSelectPosition", 0);
                        String[] users = {usersAdapter.getUserId(pos)};
                        intent.putExtra("USERS", users);
                        startActivity(intent);
                    }
                });

                // The dialog's only own button is the cancel button; none of the three buttons in
                // the custom view dismisses it.
                new MaterialDialog.Builder(getActivity())
                        .customView(promptView, false)
                        .negativeText("ОТМЕНА")
                        .show();

            }
        });

        // The query string is unused; every run leads to updateList.
        final TimerSearchBreaker tsb = new TimerSearchBreaker(getApplicationContext(), new TimerSearchBreaker.ISearchTask() {
            @Override
            public void searchUpdate(String query) {
                updateList();
            }
        });

        Display display = getWindowManager().getDefaultDisplay();
        final int widthDisplay = display.getWidth();
        am = new FindLikesPhotoMutualManager();
        am.run(new OnAnalyticListener() {
            @Override
            public void onStep(String userId) {

            }

            @Override
            public void onStep(Map<String, Object> photo) {
                // Each photo step swaps in the manager's current result map instead of adding
                // entries here, then schedules a list update.
                likedUsers = ((FindLikesPhotoMutualManager) am).getResultUsers();
                tsb.run("");
            }

            // Single likes are not used on this screen; results arrive only through the photo
            // step.
            @Override
            public void onStep(Map<String, Object> photo, Integer id) {

            }

            @Override
            public void onProgress(Integer countCalls, Integer currentCall) {
                // E.g. countCalls 1 and currentCall 4 give 25, shown as "25%". On a 720 px wide
                // display the bar is then 7.2 × 25 = 180 px wide and 4 dp high.
                int percent = ((int) Math.round((double) countCalls / currentCall * 100));
                statePercentTV.setText(percent + "%");
                // The width per percent keeps its fraction, so 100% fills the display.
                progressBar.setLayoutParams(new LinearLayout.LayoutParams(Math.round((widthDisplay / 100f) * percent), Math.round(BaseActivity.convertDpToPixel(4, getApplicationContext()))));
            }

            @Override
            public void onSuccess() {
                // Finishing hides the percent text and the bar; onError leaves them visible.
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
     * Same batching as in the incoming screen: up to 50 new ids per profile query, ids remembered
     * in haveDataUsers so later passes only fetch newcomers.
     */
    private void updateList() {
        // A new thread is started per call, and each pass walks whichever map likedUsers holds
        // when that pass takes the lock.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (likedUsers) {
                    int divider = 0;
                    int index = 0;
                    String ids = "";
                    for (Map.Entry<String, Integer> iLiked : likedUsers.entrySet()) {
                        // divider counts only ids not in haveDataUsers; known ids neither count
                        // toward the batch nor join ids.
                        if (!haveDataUsers.contains("," + iLiked.getKey() + ","))
                            divider++;
                        if (!haveDataUsers.contains("," + iLiked.getKey() + ",")) {
                            // The first id writes both commas: starting empty, "5" gives ",5,",
                            // then "7" gives ",5,7,".
                            if (haveDataUsers.isEmpty()) {
                                haveDataUsers = "," + iLiked.getKey() + ",";
                            } else {
                                haveDataUsers += iLiked.getKey() + ",";
                            }
                            // Builds the query list with a trailing comma, e.g. "5,7,".
                            ids += iLiked.getKey() + ",";
                        }
                        // The last entry flushes the last partial batch.
                        if ((++index >= likedUsers.size() || (divider >= 50)) && !ids.isEmpty()) {

                            // Trace with 120 new ids: a batch of 50 goes out each time divider
                            // reaches 50, twice, and the last 20 go out when index reaches the map
                            // size.
                            divider = 0;
                            // Kept before ids is cleared, so the failure handler can unmark
                            // exactly these ids.
                            final String requested = ids;
                            ServiceManager.getUserVkProfile(new ServiceManager.IOnQueryList() {

                                @Override
                                public void successQuery(List<Map<String, Object>> users, Response response) {
                                    // The first reply creates the adapter and sets it on the list;
                                    // later replies append to users and pass the grown list with
                                    // setUsers.
                                    if (usersAdapter == null) {
                                        LikesMutualPhotoActivity.this.users
                                                .addAll(users);
                                        usersAdapter = new UsersMutualLikedAdapter(
                                                getApplicationContext(),
                                                LikesMutualPhotoActivity.this.users);
                                        usersLikedLV.setAdapter(usersAdapter);
                                    } else {
                                        LikesMutualPhotoActivity.this.users.addAll(users);
                                        usersAdapter.setUsers(LikesMutualPhotoActivity.this.users);
                                    }
                                    // Every reply also passes the current likedUsers map, so rows
                                    // can look up each user's value.
                                    usersAdapter.setLikedList(likedUsers);
                                }

                                @Override
                                public void failureQuery(RetrofitError error) {
                                    // The ids of a failed request are no longer marked, so the next pass asks for them again.
                                    synchronized (likedUsers) {
                                        // "5,7," splits into just 5 and 7 because split drops the
                                        // trailing empty string; ",3,5,7," then becomes ",3,".
                                        for (String id : requested.split(",")) {
                                            haveDataUsers = haveDataUsers.replace("," + id + ",", ",");
                                        }
                                    }
                                }
                            }, ids);
                            // Empties ids for the next batch; divider was reset before the query.
                            ids = "";
                        }
                    }
                }
            }
        });
        thread.start();
    }
}
