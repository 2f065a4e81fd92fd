/*
 * Hub screen for the likes and hidden-friends reports about one user. It reads an optional user id
 * and name from its launching intent and forwards both to whichever report screen a button opens.
 * If the VK session is not logged in, it launches the auth screen but still builds its own UI
 * underneath. The photo and video buttons open the same LikesOutgoingPhotoActivity; only the video
 * one adds a TYPE extra.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.vk.sdk.VKSdk;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;

public class AnalyticActivity extends BaseActivity {
    /**
     * Extra keys shared with the report screens, which read the id and name back under these same
     * names.
     */
    public static final String USER_NAME = "USER_NAME";
    public static final String USER_ID = "USER_ID";

    private Button likesPhotoBTN;
    private Button likesPostBTN;
    private Button likesOwnPhotoBTN;
    private Button likesOwnPostBTN;
    private Button hideFriendsBTN;

    /**
     * Defaults to an empty string, so when no id extra arrives the report screens receive ""
     * rather than null; userName stays null in that case.
     */
    private String userId = "";
    private String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analytic);
        // The auth screen is started on top, but this activity is not finished, so after login the
        // user returns here with the buttons already wired.
        if (!VKSdk.isLoggedIn()) {
            Intent intent = new Intent(getActivity(), VkAuthActivity.class);
            getActivity().startActivity(intent);
        }

        // Name and title are taken only when an id is present; a name sent without an id is
        // ignored.
        if (getIntent().getStringExtra(USER_ID) != null) {
            userId = getIntent().getStringExtra(AnalyticActivity.USER_ID);
            userName = getIntent().getStringExtra(AnalyticActivity.USER_NAME);
            setTitle(userName);
        }
        likesPhotoBTN = (Button) findViewById(R.id.likesPhotoBTN);
        likesPhotoBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The photo button passes no TYPE extra, so LikesOutgoingPhotoActivity uses
                // whatever mode it defaults to when TYPE is absent.
                Intent intent = new Intent(getActivity(), LikesOutgoingPhotoActivity.class);
                intent.putExtra(AnalyticActivity.USER_ID, userId);
                intent.putExtra(AnalyticActivity.USER_NAME, userName);
                startActivity(intent);
            }
        });
        // the video mode of the same screen
        findViewById(R.id.likesVideoBTN).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), LikesOutgoingPhotoActivity.class);
                intent.putExtra(AnalyticActivity.USER_ID, userId);
                intent.putExtra(AnalyticActivity.USER_NAME, userName);
                // TYPE_VIDEO switches the shared outgoing-likes screen to videos; it is the only
                // button here that sets a TYPE.
                intent.putExtra(LikesOutgoingPhotoActivity.TYPE, LikesOutgoingPhotoActivity.TYPE_VIDEO);
                startActivity(intent);
            }
        });
        likesPostBTN = (Button) findViewById(R.id.likesPostBTN);
        likesPostBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), LikedOutgoingPostActivity.class);
                intent.putExtra(AnalyticActivity.USER_ID, userId);
                intent.putExtra(AnalyticActivity.USER_NAME, userName);
                startActivity(intent);
            }
        });
        likesOwnPhotoBTN = (Button) findViewById(R.id.likesOwnPhotoBTN);
        likesOwnPhotoBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Incoming likes on the user's own photos; the same id and name pair is forwarded
                // as for every other button.
                Intent intent = new Intent(getActivity(), LikesIncomingPhotoActivity.class);
                intent.putExtra(AnalyticActivity.USER_ID, userId);
                intent.putExtra(AnalyticActivity.USER_NAME, userName);
                startActivity(intent);
            }
        });
        hideFriendsBTN = (Button) findViewById(R.id.hideFriendsBTN);
        hideFriendsBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The hidden-friends search receives the same id and name extras.
                Intent intent = new Intent(getActivity(), HideFriendsActivity.class);
                intent.putExtra(AnalyticActivity.USER_ID, userId);
                intent.putExtra(AnalyticActivity.USER_NAME, userName);
                startActivity(intent);
            }
        });
        likesOwnPostBTN = (Button) findViewById(R.id.likesOwnPostBTN);
        likesOwnPostBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Incoming likes on the user's own posts.
                Intent intent = new Intent(getActivity(), LikedIncomingPostActivity.class);
                intent.putExtra(AnalyticActivity.USER_ID, userId);
                intent.putExtra(AnalyticActivity.USER_NAME, userName);
                startActivity(intent);
            }
        });
    }
}
