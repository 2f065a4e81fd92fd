/*
 * Loads the URL passed in the FILE_URL extra into a JavaScript-enabled WebView. When the activity
 * closes, it clears that WebView's history and cache, loads a blank page, frees its memory and
 * drops the reference.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import butterknife.Bind;
import butterknife.ButterKnife;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.view.activity.base.BaseTransparentABActivity;

public class MediaActivity extends BaseTransparentABActivity{

    public static final String URL = "FILE_URL";

    private String mediaURL;

    @Bind(R.id.mediaWV)
    WebView mediaWV;

    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // Fills mediaWV from the layout, so it must run after setContentView and before the
        // WebView is used.
        ButterKnife.bind(this);

        final Intent intent = getIntent();

        mediaWV.getSettings().setJavaScriptEnabled(true);

        if(intent.getStringExtra(URL)!=null){
            mediaURL = intent.getStringExtra(URL);
        }

        mediaWV.loadUrl(mediaURL);
    }

    @Override
    protected void onClosedActivity(){
        mediaWV.clearHistory();
        mediaWV.clearCache(true);
        mediaWV.loadUrl("about:blank");
        mediaWV.freeMemory();
        // The WebView is only emptied before the field is nulled and the base close logic runs.
        mediaWV = null;
        super.onClosedActivity();
    }
}
