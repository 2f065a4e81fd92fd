/*
 * Shows a two-column grid of VK videos and plays the one tapped. Without PATH_LIST, it lists up to
 * 200 videos of USER_ID in reversed order; with PATH_LIST, it loads just those videos. The
 * video.get response fills a PVkVideoAdapter, and the grid's click listener reads that adapter's
 * maps. A tap builds the video's full id and calls video.get again for that one video, then opens
 * MediaActivity with the player URL. In onResume it adds a profile icon that opens a community or
 * user screen from the sign of USER_ID, and sets the title.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.utils.CheckToGooglePlay;
import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.utils.JsonUtils;
import ru.drarira.vksecrets.view.activity.base.BaseTransparentABActivity;
import ru.drarira.vksecrets.view.adapters.PVkVideoAdapter;

public class GalleryVideoActivity extends BaseTransparentABActivity {

    public static final String USER_ID = "USER_ID";
    public static final String USER_NAME = "USER_NAME";
    public static final String PATH_LIST = "PATH_LIST";

    private String userId;
    private String userName;
    private GridView gridView;
    private ArrayList<String> photoList;
    private PVkVideoAdapter pVkVideoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        new CheckToGooglePlay(getActivity()).showDialog();

        gridView = (GridView) findViewById(R.id.gridView);
        // Adds a 56dp top margin, converted to pixels; setMargins does this only when the grid has
        // margin layout params.
        setMargins(gridView, 0, (int) ConverterUtil.convertDpToPixel(56, getApplicationContext()), 0, 0);
        Intent intent = getIntent();
        userId = intent.getStringExtra(USER_ID);
        userName = intent.getStringExtra(USER_NAME);

        VKRequest request;
        final ArrayList<String> pathList = intent.getStringArrayListExtra(PATH_LIST);
        // A null PATH_LIST selects the owner listing; otherwise the given ids are fetched.
        if (pathList == null) {
            request = new VKRequest("video.get", VKParameters.from("owner_id", userId, "count", 200, "extended", 1));
        } else {
            String ids = "";
            for (String path : pathList) {
                // Each id gets a trailing comma, so ["-1_2","3_4"] becomes "-1_2,3_4,".
                ids += path + ",";
            }
            request = new VKRequest("video.get", VKParameters.from("videos", ids, "extended", 1));
        }
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    Map<String, Object> responseMap = JsonUtils.jsonToMap(response.json.getJSONObject("response"));
                    ArrayList<Map<String, Object>> items = (ArrayList<Map<String, Object>>) responseMap.get("items");

                    if (pathList == null) {
                        // Only the owner listing is reversed, so its order is flipped from what
                        // the API returned; the id-list mode keeps the API order.
                        Collections.reverse(items);
                    }

                    photoList = getPhotoListFromVkRespond(items);
                    pVkVideoAdapter = new PVkVideoAdapter(getApplicationContext(), items);

                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int width = size.x;
                    // Items are half the screen width for two columns, for example 1080 px wide
                    // gives 540 px items.
                    pVkVideoAdapter.setWidthItem(width / 2);

                    WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                    gridView.setAdapter(pVkVideoAdapter);

                } catch (Exception e) {
                    // Any parse or cast failure is only logged, and the grid then gets no adapter.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
            }
        });
        request.start();


        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The full id is owner_id "_" id, plus "_" access_key when present. For example,
                // owner -5, id 42 and key "abc" give "-5_42_abc".
                Integer ownerID = (Integer) pVkVideoAdapter.getItem(position).get("owner_id");
                String videoID = ownerID + "_" + pVkVideoAdapter.getItem(position).get("id").toString();
                if (pVkVideoAdapter.getItem(position).get("access_key") != null) {
                    videoID += "_" + pVkVideoAdapter.getItem(position).get("access_key");
                }

                // Request the single video again to get its player URL
                VKRequest request = new VKRequest("video.get", VKParameters.from("videos", videoID, "owner_id", ownerID));
                request.setRequestListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        L.d("VKResponse response = " + response.responseString);
                        try {
                            // The URL is taken from the player field of the first returned item; a
                            // JSON failure is logged and nothing opens.
                            String videoURL = response.json.getJSONObject("response").getJSONArray("items").getJSONObject(0).getString("player");
                            Intent intent = new Intent(getActivity(), MediaActivity.class);
                            intent.putExtra("FILE_URL", videoURL);
                            getActivity().startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
                    }
                });
                request.start();
            }
        });
    }

    /**
     * Sets all four margins and requests a new layout, but only when the view's layout params
     * support margins; otherwise it does nothing.
     */
    public void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * Picks the largest thumbnail per map (photo_604, then 130, then 75) and skips maps with none,
     * so the result can be shorter than the input and its indices may not match it. A null input
     * gives an empty list.
     */
    public static ArrayList<String> getPhotoListFromVkRespond(List<Map<String, Object>> response) {
        ArrayList<String> photoList = new ArrayList<>();
        if (response != null) {
            for (Map<String, Object> photo : response) {
                if (photo.get("photo_604") != null) {
                    photoList.add(photo.get("photo_604").toString());
                } else if (photo.get("photo_130") != null) {
                    photoList.add(photo.get("photo_130").toString());
                } else if (photo.get("photo_75") != null) {
                    photoList.add(photo.get("photo_75").toString());
                }
            }
        }
        return photoList;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The profile icon is added only while the base class's rightIcon is null, but the title
        // is set on every resume.
        if (rightIcon == null) {
            addProfileIcon(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    profileClickListener();
                }
            });
        }
        addTitleTV();
        // Unlike GalleryLikedActivity, which sets its title in onCreate, the title here is set
        // after addTitleTV on each resume.
        setTitle(userName);
    }


    protected void profileClickListener() {
        // Likes found in communities come with USER_ID "-groupId": that is a community's page.
        if (userId != null && userId.startsWith("-")) {
            Intent intent = new Intent(getActivity(), GroupActivity.class);
            intent.putExtra(GroupActivity.GROUP_ID, userId.substring(1));
            startActivity(intent);
            return;
        }
        // Any other id, including null, opens the user screen with a one-element USERS array
        // selected at position 0.
        Intent intent = new Intent(getActivity(), UserExtraActivity.class);
        intent.putExtra("userSelectPosition", 0);
        String[] stringArray = {userId};
        intent.putExtra("USERS", stringArray);
        startActivity(intent);
    }
}
