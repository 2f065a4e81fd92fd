/*
 * Finds photos reported by FindMarkPhotoManager for the user named in the intent, groups them by
 * owner, and lists those owners' profiles with their photos. Each photo arrives in onStep, which
 * stores an "owner_id" path under the owner key in likedUsers and calls TimerSearchBreaker, whose
 * callback runs updateList. updateList, on a background thread, asks
 * ServiceManager.getUserVkProfile for owners not yet fetched in batches of at most 50 and feeds
 * the profiles and the path map to the adapter. A tapped row opens GalleryLikedActivity with that
 * owner's paths. likedUsers is the lock shared by onStep, updateList and the failure handler.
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
import ru.drarira.vksecrets.restutils.analytic.FindMarkPhotoManager;
import ru.drarira.vksecrets.restutils.analytic.OnAnalyticListener;
import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.utils.TimerSearchBreaker;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.activity.base.BaseAnalyticActivity;
import ru.drarira.vksecrets.view.adapters.UsersLikedAdapter;

public class FindMarkPhotoActivity extends BaseAnalyticActivity {

    public static final String USER_ID = "USER_ID", USER_NAME = "USER_NAME";

    private String userId = "", userName;

    private LinearLayout progressBar;
    private TextView statePercentTV;

    /**
     * Owner id key to its "owner_photo" paths; owner 5 with photo 9 gives key "5" holding "5_9".
     */
    private Map<String, ArrayList<String>> likedUsers = new HashMap<>();
    private ListView usersLikedLV;
    private UsersLikedAdapter usersAdapter;
    /**
     * Comma-wrapped owner ids already requested and not failed, such as ",5,9,".
     */
    private String haveDataUsers = "";
    private List<Map<String, Object>> users = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_likes_photo);

        usersLikedLV = (ListView) findViewById(R.id.usersLikedLV);
        usersLikedLV.setEmptyView(findViewById(R.id.emptyLL));
        statePercentTV = (TextView) findViewById(R.id.statePercentTV);
        progressBar = (LinearLayout) findViewById(R.id.progressBar);

        // Without USER_ID, userId stays "" and am.run receives that empty id.
        if(getIntent().getStringExtra(USER_ID) != null) {
            userId = getIntent().getStringExtra(USER_ID);
            userName = getIntent().getStringExtra(USER_NAME);
            setTitle(userName);
        }

        usersLikedLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                Intent intent = new Intent(getApplicationContext(), GalleryLikedActivity.class);
                intent.putStringArrayListExtra("PATH_LIST", usersAdapter.getLikedByPosition(pos));
                intent.putExtra("USER_NAME", userName);
                intent.putExtra("USER_ID", usersAdapter.getUserId(pos));
                startActivity(intent);
            }
        });

        final TimerSearchBreaker tsb = new TimerSearchBreaker(getApplicationContext(), new TimerSearchBreaker.ISearchTask() {
            @Override
            public void searchUpdate(String searchString) {
                updateList();
            }
        });

        Display display = getWindowManager().getDefaultDisplay();
        final int widthDisplay = display.getWidth();

        am = new FindMarkPhotoManager();

        // Only onStep(Map), onProgress and onSuccess act; the rest are empty.
        am.run(new OnAnalyticListener() {
            @Override
            public void onStep(Map<String, Object> photo, Integer id) {
            }

            @Override
            public void onStep(String user) {
            }

            @Override
            public void onStep(Map<String, Object> photo) {
                // Locked because updateList iterates likedUsers on its own thread.
                synchronized (likedUsers) {
                    L.d("founded liked photo url = " + photo.get("photo_604"));
                    ArrayList<String> pathList = likedUsers.get("" + ConverterUtil.getIntFromStringDouble(photo.get("owner_id").toString()));
                    if (pathList == null) {
                        pathList = new ArrayList<>();
                    }
                    pathList.add(ConverterUtil.getIntFromStringDouble(photo.get("owner_id").toString()) + "_" + ConverterUtil.getIntFromStringDouble(photo.get("id").toString()));
                    // Putting the list back stores a newly created list; for an existing key it is
                    // the same object.
                    likedUsers.put("" + ConverterUtil.getIntFromStringDouble(photo.get("owner_id").toString()), pathList);
                    tsb.run("");
                }
            }

            @Override
            public void onProgress(Integer indexUser, Integer lengthUser) {
                // Example: 1 of 3 is 33.3, so 33%; on a 720 px display the bar is 7.2 * 33 =
                // 237.6, so 238 px.
                int percent = (int) Math.round((indexUser / (double) lengthUser) * 100);
                statePercentTV.setText(percent + "%");
                // The width per percent keeps its fraction, so 100% fills the display.
                progressBar.setLayoutParams(new LinearLayout.LayoutParams(Math.round((widthDisplay / 100f) * percent), Math.round(BaseActivity.convertDpToPixel(4, getApplicationContext()))));
            }

            @Override
            public void onSuccess() {
                // Only the progress views go away; the list stays.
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
     * Requests profiles for new owner ids in batches and merges each reply into the shared users
     * list.
     */
    private void updateList() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                synchronized (likedUsers) {
                    String ids = "";
                    // divider counts new ids since the last request, index the entries passed.
                    int divider = 0, index = 0;
                    for (Map.Entry<String, ArrayList<String>> entry : likedUsers.entrySet()) {
                        // The surrounding commas stop "5" from matching inside ",15,".
                        if (!haveDataUsers.contains("," + entry.getKey() + ",")) {
                            divider++;
                            if(haveDataUsers.isEmpty()){
                                haveDataUsers = "," + entry.getKey() + ",";
                            } else {
                                haveDataUsers += entry.getKey() + ",";
                            }
                            // Ids go to the profile query exactly as keyed, unlike the group
                            // request, which drops a sign.
                            ids += entry.getKey() + ",";
                        }

                        // profiles are requested in batches of 50 ids
                        if (++index < likedUsers.size() && divider < 50 || ids.isEmpty()) {
                            // A batch goes out at the last entry or once 50 new ids are collected,
                            // and never while ids is empty; with 120 new ids, requests carry 50,
                            // 50 and 20.
                            continue;
                        }
                        // Restarts the count for the next batch.
                        divider = 0;
                        // Each batch keeps its own copy, so a failure unmarks only that batch's
                        // ids.
                        final String requested = ids;
                        ServiceManager.getUserVkProfile(new ServiceManager.IOnQueryList() {
                            @Override
                            public void successQuery(List<Map<String, Object>> response, Response retrofitResponse) {
                                // The first reply creates the adapter over users; later replies
                                // append and hand the same list back.
                                if (usersAdapter == null) {
                                    users.addAll(response);
                                    usersAdapter = new UsersLikedAdapter(getApplicationContext(), users);
                                    usersLikedLV.setAdapter(usersAdapter);
                                } else {
                                    users.addAll(response);
                                    usersAdapter.setUsers(users);
                                }
                                // The full path map is passed on every reply, so earlier rows pick
                                // up new photos too.
                                usersAdapter.setLikedList(likedUsers);
                            }

                            @Override
                            public void failureQuery(RetrofitError error) {
                                // The ids of a failed request are no longer marked, so the next pass asks for them again.
                                synchronized (likedUsers) {
                                    for (String id : requested.split(",")) {
                                        // Example: ",5,9," with requested "5," becomes ",9,", and
                                        // the next pass asks for 5 again.
                                        haveDataUsers = haveDataUsers.replace("," + id + ",", ",");
                                    }
                                }
                            }
                        }, ids);
                        // ids is cleared only after a request is sent.
                        ids = "";
                    }

                }
            }
        });
        thread.start();
    }
}
