/*
 * Shows a grid of photos for the photo ids passed in the intent and opens the tapped photo full
 * screen. onCreate joins the PATH_LIST ids into one string and hands it to
 * PhotoHeap.getVkPhotosByIdSDK. The callback's URL list feeds a GalleryAdapter sized from the
 * screen width and the grid's column count. A tap sends only the position to GalleryPhotoActivity,
 * which reads its pages from PhotoHeap, so that position indexes whatever list PhotoHeap holds
 * then. The profile icon added in onResume opens either a community page or a user page, depending
 * on the sign of USER_ID.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.heap.PhotoHeap;
import ru.drarira.vksecrets.utils.CheckToGooglePlay;
import ru.drarira.vksecrets.view.activity.base.BaseTransparentABActivity;
import ru.drarira.vksecrets.view.adapters.GalleryAdapter;

public class GalleryLikedActivity extends BaseTransparentABActivity {

    public static final String USER_ID = "USER_ID";
    public static final String USER_NAME = "USER_NAME";
    public static final String PATH_LIST = "PATH_LIST";

    private String userId;
    private String userName;
    private GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        new CheckToGooglePlay(getActivity()).showDialog();

        gridView = (GridView) findViewById(R.id.gridView);
        Intent intent = getIntent();
        // userId is kept in a field because profileClickListener reads it later; userName is used
        // only for the title.
        userId = intent.getStringExtra(USER_ID);
        userName = intent.getStringExtra(USER_NAME);
        setTitle(userName);

        ArrayList<String> pathList = intent.getStringArrayListExtra(PATH_LIST);
        // Each id is followed by a comma, so ["1_2","3_4"] becomes "1_2,3_4,".
        String ids = "";
        for (String path : pathList) {
            ids += path + ",";
        }

        PhotoHeap.getVkPhotosByIdSDK(new PhotoHeap.OnLoad() {
            @Override
            public void onLoadComplete(ArrayList<String> photoList) {
                // The adapter is built only once photos arrive, so until then the grid has no
                // adapter and shows nothing.
                GalleryAdapter galleryAdapter = new GalleryAdapter(getApplicationContext(), photoList);
                WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                galleryAdapter.setWidthScreen(display.getWidth());
                // The adapter gets the screen width and the column count, which the grid already
                // knows from its layout.
                galleryAdapter.setNumColumns(gridView.getNumColumns());
                gridView.setAdapter(galleryAdapter);
            }

            @Override
            public void onLoadFailure() {

            }
        }, ids);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Only the index is passed; GalleryPhotoActivity matches it against PhotoHeap's
                // lists rather than this grid's data.
                Intent intent = new Intent(GalleryLikedActivity.this, GalleryPhotoActivity.class);
                intent.putExtra(GalleryPhotoActivity.SELECT_POSITION, position);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The profile icon is added on a resume only while the base class's rightIcon is still
        // null.
        if (rightIcon == null) {
            addProfileIcon(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    profileClickListener();
                }
            });
        }
    }

    protected void profileClickListener() {
        // Likes found in communities come with USER_ID "-groupId": that is a community's page.
        if (userId != null && userId.startsWith("-")) {
            Intent intent = new Intent(getActivity(), GroupActivity.class);
            intent.putExtra(GroupActivity.GROUP_ID, userId.substring(1));
            startActivity(intent);
            return;
        }
        // Any other id, including null, opens the user screen with a one-element USERS array and
        // position 0 selecting that element.
        Intent intent = new Intent(getActivity(), UserExtraActivity.class);
        intent.putExtra("userSelectPosition", 0);
        String[] stringArray = {userId};
        intent.putExtra("USERS", stringArray);
        startActivity(intent);
    }
}
