/*
 * Shows and posts comments on one photo. onCreate reads the owner and photo ids from the intent,
 * wires the emoji panel toggle and the send button, and loads comments. getComments fetches up to
 * 100 comments with author profiles, copies each author's name and avatar into the comment, fills
 * the list and scrolls to the last row. createComment posts the text and, on success, reloads
 * through getComments, so commentsAdapter is refreshed from the server after every post.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.utils.JsonUtils;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.adapters.AllCommentsAdapter;

public class CommentsActivity extends BaseActivity implements EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    /**
     * Intent keys for the ids. Callers must put the photo id under PHOTO_ID's value, which is
     * ITEM_ID.
     */
    public static final String OWNER_ID = "OWNER_ID";
    public static final String PHOTO_ID = "ITEM_ID";

    private Boolean isCanLoading = false;

    private String ownerId;
    private String photoId;

    private ListView commentsLV;
    private AllCommentsAdapter commentsAdapter;
    private EmojiconEditText messageET;
    private ImageButton sendBTN;
    private View emojicons;
    private ImageButton emojiBTN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ownerId = getIntent().getStringExtra(OWNER_ID);
        photoId = getIntent().getStringExtra(PHOTO_ID);

        commentsLV = (ListView) findViewById(R.id.commentsLV);
        messageET = (EmojiconEditText) findViewById(R.id.messageET);
        sendBTN = (ImageButton) findViewById(R.id.sendBTN);
        emojicons = findViewById(R.id.emojicons);
        // The emoji panel starts hidden; the button below toggles it against the soft keyboard.
        emojicons.setVisibility(View.GONE);



        emojiBTN = (ImageButton) findViewById(R.id.emojiBTN);
        emojiBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keyboard is hidden in both branches before the panel is toggled.
                hideSoftKeyboard();
                scrollMyListViewToBottom();

                if (emojicons.getVisibility() == View.GONE) {
                    emojicons.setVisibility(View.VISIBLE);
                    disableSoftInputFromAppearing(messageET);

                    // While the panel is open the button shows a keyboard icon, and the other
                    // branch restores the emoticon icon, so the icon shows what the next tap
                    // switches to.
                    emojiBTN.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_keyboard_black_24dp));
                } else {

                    emojiBTN.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_insert_emoticon_black_24dp));

                    enableSoftInputFromAppearing(messageET);
                    emojicons.setVisibility(View.GONE);
                }
            }
        });

        // The progress bar must exist before getComments, whose handlers call contentLoaded to
        // dismiss it.
        initProgressBar();

        getComments();

        sendBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createComment(messageET.getText().toString());
                // The field is cleared at once; createComment's error handler puts the text back.
                messageET.setText("");
            }
        });
    }

    private void getComments(){

        // extended 1 adds a profiles array next to items, used below to name each author. Only the
        // first 100 comments are requested.
        VKRequest commentsRequest = new VKRequest("photos.getComments", VKParameters.from("owner_id", ownerId, "photo_id", photoId, "count", 100, "extended", 1));
        commentsRequest.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                try {

                    Map<String,Object> responseMap = JsonUtils.toMap(response.json.getJSONObject("response"));

                    ArrayList<Map<String,Object>> items =  ((ArrayList<Map<String,Object>>)responseMap.get("items"));
                    ArrayList<Map<String,Object>> profiles =  ((ArrayList<Map<String,Object>>)responseMap.get("profiles"));

                    // Matches each comment to the profile whose id equals its from_id, comparing
                    // int values rather than Integer objects. For example, a comment with from_id
                    // 42 copies first_name, last_name and photo_50 from profile 42. A comment with
                    // no matching profile gets no name fields, and any field missing from the
                    // matching profile is skipped.
                    for (Map<String,Object>  comment: items) {

                        for (Map<String,Object>  profile: profiles) {

                            if (((Integer)comment.get("from_id")).intValue() == ((Integer)profile.get("id")).intValue()){

                                if (profile.get("first_name")!=null)  comment.put("first_name", profile.get("first_name").toString());
                                if (profile.get("last_name")!=null) comment.put("last_name",  profile.get("last_name").toString());
                                if (profile.get("photo_50") != null) comment.put("photo_50", profile.get("photo_50").toString());

                                break;
                            }
                        }
                    }

                    // The first load creates the adapter; reloads after a post replace its data
                    // through setComments.
                    if(commentsAdapter == null){
                        commentsAdapter = new AllCommentsAdapter(getActivity(), items);
                        commentsLV.setAdapter(commentsAdapter);
                    } else {
                        commentsAdapter.setComments(items);
                    }

                    contentLoaded();
                    // contentLoaded runs here, and again inside the delayed scroll.
                    scrollMyListViewToBottom();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                L.d("error.apiError = " + error);
                // Errors still dismiss the progress bar and leave the list as it was.
                contentLoaded();
            }
        });
        commentsRequest.start();
    }

    private void createComment(final String message) {

        VKRequest commentRequest = new VKRequest("photos.createComment", VKParameters.from(
                "owner_id", ownerId,
                "photo_id", photoId,
                "message", message
        ));
        commentRequest.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                // The whole list is fetched again, so the new comment shows up with its author's
                // profile fields.
                getComments();
            }

            @Override
            public void onError(VKError error) {
                L.d("error.apiError = " + error);
                // The field was cleared when the comment was sent: the comment goes back into it.
                messageET.setText(message);
                Toast.makeText(getActivity(), "Комментарий не отправлен", Toast.LENGTH_SHORT).show();
            }
        });
        commentRequest.start();
    }

    private void scrollMyListViewToBottom() {

        // Waits 500 ms on the main thread, then posts to the list so the selection runs after the
        // list has laid out its new rows. For example, 12 comments select position 11. The inner
        // runnable also dismisses the progress bar and sets isCanLoading.
        Handler handler = new Handler(getMainLooper());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                commentsLV.post(new Runnable() {
                    @Override
                    public void run() {
                        // comments may not be loaded yet
                        if (commentsAdapter != null) {
                            int position = commentsAdapter.getCount() - 1;

                            commentsLV.setSelection(position);
                        }
                        contentLoaded();
                        isCanLoading = true;
                    }
                });

            }
        }, 500);

    }

    /**
     * Works on whichever view holds focus; if none is focused, nothing is hidden.
     */
    private void hideSoftKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * setTextIsSelectable exists from Honeycomb on. Older levels use TYPE_NULL instead and keep
     * the field focusable.
     */
    public void disableSoftInputFromAppearing(EditText editText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
            editText.setTextIsSelectable(true);
        } else {
            editText.setRawInputType(InputType.TYPE_NULL);
            editText.setFocusable(true);
        }
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        // Inserts the tapped emoji into messageET; the backspace handler below deletes from the
        // same field.
        EmojiconsFragment.input(messageET, emojicon);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(messageET);
    }
}
