/*
 * Shows one user's VK photos in a grid: one album's photos when ALBUM_ID is given, otherwise the
 * general photo list, both loaded through PhotoHeap. When loading completes, the adapter gets the
 * screen width and the grid's column count to size its cells, and is then set on the grid. Tapping
 * a cell opens GalleryPhotoActivity with the tapped position only.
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

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.ArrayList;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.heap.PhotoHeap;
import ru.drarira.vksecrets.utils.CheckToGooglePlay;
import ru.drarira.vksecrets.view.activity.base.BaseTransparentABActivity;
import ru.drarira.vksecrets.view.adapters.GalleryAdapter;

public class GalleryActivity extends BaseTransparentABActivity {

    /**
     * Intent extra keys; ALBUM_ID is optional and chooses which PhotoHeap load runs.
     */
    public static final String ALBUM_ID = "ALBUM_ID", USER_ID = "USER_ID";

    /**
     * Filled by ButterKnife.bind in onCreate.
     */
    @Bind(R.id.gridView)
    GridView gridView;

    private String albumId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        // Must follow setContentView so that gridView can be found in the inflated layout.
        ButterKnife.bind(this);
        new CheckToGooglePlay(getActivity()).showDialog();

        String userId = getIntent().getStringExtra(USER_ID);
        albumId = getIntent().getStringExtra(ALBUM_ID);
        // A null album id loads all of the user's photos instead of a single album's.
        if(albumId != null) {
            PhotoHeap.getVkPhotosByAlbum(new PhotoHeap.OnLoad() {

                @Override
                public void onLoadFailure() {

                }

                @Override
                public void onLoadComplete(ArrayList<String> photoList) {
                    GalleryAdapter galleryAdapter = new GalleryAdapter(GalleryActivity.this.getApplicationContext(), photoList);
                    WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    galleryAdapter.setWidthScreen(display.getWidth());
                    // The column count is read at load time, so the adapter's cell sizing follows
                    // the grid's current setting.
                    galleryAdapter.setNumColumns(gridView.getNumColumns());
                    gridView.setAdapter(galleryAdapter);

                }
            }, userId, albumId);
        } else {
            PhotoHeap.getVkPhotos(new PhotoHeap.OnLoad() {

                @Override
                public void onLoadFailure() {

                }

                @Override
                public void onLoadComplete(ArrayList<String> photoList) {
                    GalleryAdapter galleryAdapter = new GalleryAdapter(GalleryActivity.this.getApplicationContext(), photoList);
                    WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    galleryAdapter.setWidthScreen(display.getWidth());
                    galleryAdapter.setNumColumns(gridView.getNumColumns());
                    gridView.setAdapter(galleryAdapter);

                }
            }, userId);
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(GalleryActivity.this, GalleryPhotoActivity.class);
                // Only the position is sent; no user, album or photo list goes with it.
                intent.putExtra("SELECT_POSITION", position);
                GalleryActivity.this.startActivity(intent);
            }
        });
    }
}
