/*
 * Shows the profiles of owners whose photos or videos were liked by the user named in the intent,
 * grouped by owner. The TYPE extra picks the analytic manager. Its onStep callback files each
 * liked item as an "owner_item" path under the owner id in likedUsers, then pokes a
 * TimerSearchBreaker whose callback runs updateList. updateList asks for profiles of owners not
 * yet requested, on a worker thread, and appends them to the adapter's list. likedUsers is shared
 * between the callbacks and that thread, and both lock on it.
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
import ru.drarira.vksecrets.restutils.analytic.FindLikesPhotoOwnerManager;
import ru.drarira.vksecrets.restutils.analytic.FindLikesVideoOwnerManager;
import ru.drarira.vksecrets.restutils.analytic.OnAnalyticListener;
import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.utils.TimerSearchBreaker;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.activity.base.BaseAnalyticActivity;
import ru.drarira.vksecrets.view.adapters.UsersLikedAdapter;

public class LikesOutgoingPhotoActivity extends BaseAnalyticActivity {

    private ListView usersLikedLV;
    private UsersLikedAdapter usersAdapter;
    private TextView statePercentTV;
    private LinearLayout progressBar;
    /**
     * Stays empty when the intent has no USER_ID extra, and is passed to the manager as it is.
     */
    private String userId = "";
    private String userName;
    /**
     * Keys are owner ids in the converted form produced by getIntFromStringDouble; values hold
     * that owner's liked paths. Guard every access with synchronized (likedUsers).
     */
    private Map<String,ArrayList<String>> likedUsers = new HashMap<String,ArrayList<String>>();
    /**
     * Comma-wrapped set of owner ids already requested, such as ",12,345,". Matching ",id," finds
     * whole ids only, so ",2," does not match ",12,".
     */
    private String haveDataUsers = "";
    /**
     * Profiles from all batches pile up here, and this same list is handed to the adapter.
     */
    private List<Map<String, Object>> users = new ArrayList<>();

    public static final String USER_NAME = "USER_NAME";
    public static final String USER_ID = "USER_ID";

    public static final String TYPE = "TYPE";
    public static final Integer TYPE_PHOTO = 0;
    public static final Integer TYPE_VIDEO = 1;

    /**
     * Replaced from the TYPE extra in onCreate; the click listener reads it at click time.
     */
    private Integer type = TYPE_PHOTO;

    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_likes_photo);

        usersLikedLV = (ListView) findViewById(R.id.usersLikedLV);
        usersLikedLV.setEmptyView(findViewById(R.id.emptyLL));

        statePercentTV = (TextView) findViewById(R.id.statePercentTV);

        progressBar = (LinearLayout) findViewById(R.id.progressBar);

        // Name and title are only read when USER_ID is present; otherwise userName stays null.
        if(getIntent().getStringExtra(USER_ID)!=null){
            userId = getIntent().getStringExtra(USER_ID);
            userName = getIntent().getStringExtra(USER_NAME);
            setTitle(userName);
        }

        usersLikedLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;
                // The gallery screen follows the search type, so photo results open the photo
                // gallery and video results the video one.
                if(type.equals(TYPE_PHOTO)) {
                    intent = new Intent(getApplicationContext(), GalleryLikedActivity.class);
                }else if(type.equals(TYPE_VIDEO)) {
                    intent = new Intent(getApplicationContext(), GalleryVideoActivity.class);
                }
                // Hands over the clicked owner's liked paths and id, along with the name of the
                // user whose likes were searched.
                intent.putStringArrayListExtra("PATH_LIST",usersAdapter.getLikedByPosition(position));
                intent.putExtra("USER_NAME",userName);
                intent.putExtra("USER_ID",usersAdapter.getUserId(position));
                startActivity(intent);
            }
        });

        // The searched text is ignored: every trigger simply rebuilds the list from likedUsers.
        final TimerSearchBreaker tsb = new TimerSearchBreaker(getApplicationContext(), new TimerSearchBreaker.ISearchTask() {
            @Override
            public void searchUpdate(String searchText) {
                updateList();
            }
        });

        final Display display = getWindowManager().getDefaultDisplay();
        final int widthDisplay = display.getWidth();

        // Must run before the manager is chosen below, since the choice depends on it.
        type = getIntent().getIntExtra(TYPE, TYPE_PHOTO);
        if(type.equals(TYPE_PHOTO)){
            am = new FindLikesPhotoOwnerManager();
        }else if(type.equals(TYPE_VIDEO)){
            am = new FindLikesVideoOwnerManager();
        }

        am.run(new OnAnalyticListener() {
            @Override
            public void onSuccess() {

                statePercentTV.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                L.d("founded liked photo completed");
            }

            @Override
            public void onStep(String user) {

            }

            @Override
            public void onProgress(Integer step, Integer total) {
                // With step 3 of 8, 37.5 rounds to 38%. On a 1080 px display the strip is then
                // 10.8 × 38 = 410.4, rounded to 410 px wide and 4 dp high.
                final int percent = (int) Math.round(((double)step / (double) total) * 100);
                statePercentTV.setText(percent + "%");
                // The width per percent keeps its fraction, so 100% fills the display.
                progressBar.setLayoutParams(new LinearLayout.LayoutParams(Math.round((widthDisplay / 100f) * percent), Math.round(BaseActivity.convertDpToPixel(4, getApplicationContext()))));
            }

            @Override
            public void onStep(Map<String, Object> photo) {
                // Locks the map because the updateList worker iterates over it at the same time.
                synchronized (likedUsers) {

                    L.d("founded liked photo url = " + photo.get("photo_604"));
                    // The owner id is converted the same way for the key and for the path prefix,
                    // so both agree.
                    ArrayList<String> pathList = likedUsers.get(""+ConverterUtil.getIntFromStringDouble(photo.get("owner_id").toString()));

                    if (pathList == null) {
                        pathList = new ArrayList<String>();
                    }

                    // Owner 12 and item 345 give the path "12_345".
                    pathList.add(ConverterUtil.getIntFromStringDouble(photo.get("owner_id").toString())+"_"+ConverterUtil.getIntFromStringDouble(photo.get("id").toString()));

                    // Storing the list is only needed for a new owner; an existing owner's list
                    // was already modified in place.
                    likedUsers.put(""+ConverterUtil.getIntFromStringDouble(photo.get("owner_id").toString()),pathList);
                    // Each found item triggers a list refresh through the timer.
                    tsb.run("");
                }
            }

            @Override
            public void onStep(Map<String, Object> friend, Integer likesCount) {

            }

            @Override
            public void onError() {

            }
        },userId);
    }

    /**
     * Starts a new thread on each call, and that thread holds the likedUsers lock while it builds
     * and sends the batches.
     */
    private void updateList(){

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (likedUsers) {
                    // ids collects comma-terminated ids for the current batch, and divider counts
                    // them.
                    String ids = "";
                    int divider = 0;
                    // index counts the entries passed, so the last entry sends what is left.
                    int index = 0;
                    for (Map.Entry<String, ArrayList<String>> entry : likedUsers.entrySet()) {

                        // Each owner is marked as requested before its request is made; a failed
                        // request unmarks its owners, so a later pass repeats it.
                        if (!haveDataUsers.contains("," + entry.getKey() + ",")) {
                            divider++;
                            // The first id gets a leading comma so that every stored id is wrapped
                            // by commas on both sides.
                            if (haveDataUsers.isEmpty()) {
                                haveDataUsers = "," + entry.getKey() + ",";
                            } else {
                                haveDataUsers += entry.getKey() + ",";
                            }
                            ids += entry.getKey() + ",";
                        }

                        // Request profiles in batches of 50 ids
                        if ((++index >= likedUsers.size() || divider >= 50) && !ids.isEmpty()) {

                            // A batch is sent once 50 new ids are collected or the last entry is
                            // reached, but only if it holds any ids. For example, 120 new owners
                            // go out as batches of 50, 50 and 20.
                            divider = 0;
                            // A final copy is kept for the failure callback, because ids is
                            // cleared before that callback can run.
                            final String requested = ids;

                            ServiceManager.getUserVkProfile(new ServiceManager.IOnQueryList() {
                                @Override
                                public void successQuery(List<Map<String, Object>> data, Response response) {

                                    // The first successful batch creates and attaches the adapter;
                                    // later batches add to the same users list.
                                    if (usersAdapter == null) {
                                        users.addAll(data);
                                        usersAdapter = new UsersLikedAdapter(getApplicationContext(), users);
                                        usersLikedLV.setAdapter(usersAdapter);
                                    } else {

                                        users.addAll(data);

                                        usersAdapter.setUsers(users);
                                    }
                                    // The adapter gets the whole map, including owners whose
                                    // profiles have not arrived yet.
                                    usersAdapter.setLikedList(likedUsers);
                                }

                                @Override
                                public void failureQuery(RetrofitError retrofitError) {
                                    // The ids of a failed request are no longer marked, so the next pass asks for them again.
                                    synchronized (likedUsers) {
                                        // "12,345," splits into "12" and "345" (the trailing empty
                                        // piece is dropped), and each ",id," is shrunk to "," to
                                        // unmark it.
                                        for (String id : requested.split(",")) {
                                            haveDataUsers = haveDataUsers.replace("," + id + ",", ",");
                                        }
                                    }
                                }
                            }, ids);

                            // Starts the next batch empty.
                            ids = "";
                        }
                    }
                }
            }
        });
        thread.start();
    }
}
