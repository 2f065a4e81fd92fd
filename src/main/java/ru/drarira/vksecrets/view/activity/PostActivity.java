/*
 * Shows one wall post with its comments and lets the user add a comment, with an emoji panel as an
 * alternative to the soft keyboard. onCreate reads the post id from the intent, wires the emoji
 * toggle and the send button, then calls getComments. getComments fetches the comments and adds
 * each author's name and photo to them, fills the comments list, then calls loadPost. loadPost
 * fetches the post itself and shows it as the header of that same list. A successful createComment
 * runs getComments again, so the comments and the post are both reloaded in that order.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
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
import ru.drarira.vksecrets.view.adapters.PostsAdapter;

public class PostActivity extends BaseActivity implements EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    /**
     * Intent extra key for the post id: owner id and post id joined by an underscore, which
     * getComments and createComment split apart.
     */
    public static final String POST_ID = "POST_ID";

    private ListView commentsLV;
    private EmojiconEditText messageET;
    private ImageButton sendBTN, emojiBTN;
    private View emojicons;

    private String postId, userId;
    private PostsAdapter postsAdapter;
    private AllCommentsAdapter commentsAdapter;
    private ListView postsLV;
    private Boolean isCanLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        commentsLV = (ListView) findViewById(R.id.commentsLV);
        // Built in code rather than found in the layout because loadPost adds it as the header row
        // of commentsLV, so the post scrolls together with its comments.
        postsLV = new ListView(getApplicationContext());

        postId = getIntent().getStringExtra(POST_ID);
        L.d("PostsActivity ids = " + postId);

        messageET = (EmojiconEditText) findViewById(R.id.messageET);
        sendBTN = (ImageButton) findViewById(R.id.sendBTN);

        emojicons = findViewById(R.id.emojicons);
        emojicons.setVisibility(View.GONE);
        emojiBTN = (ImageButton) findViewById(R.id.emojiBTN);
        // Switches between the emoji panel and the keyboard: the keyboard is hidden and the list
        // scrolled in both cases, then the panel's current visibility decides which way to switch
        // and which icon the button shows.
        emojiBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                scrollMyListViewToBottom();
                if (emojicons.getVisibility() == View.GONE){
                    emojicons.setVisibility(View.VISIBLE);
                    // Keeps taps on the message field from opening the keyboard while the panel is
                    // showing; the other branch undoes this.
                    disableSoftInputFromAppearing(messageET);
                    emojiBTN.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_keyboard_black_24dp));
                }else{
                    emojiBTN.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_insert_emoticon_black_24dp));
                    enableSoftInputFromAppearing(messageET);
                    emojicons.setVisibility(View.GONE);
                }
            }
        });

        initProgressBar();

        // Starts the request chain; the post is only requested after the comments arrive.
        getComments();


        sendBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is cleared as soon as the request is sent, before its result is known;
                // the error callback puts the text back.
                createComment(messageET.getText().toString());
                messageET.setText("");
            }
        });
    }

    private void getComments(){
        // For example "-12_345" gives ids[0] = "-12" as owner_id and ids[1] = "345" as post_id; an
        // id without an underscore makes ids[1] throw.
        String[] ids = postId.split("_");
        // Asks for up to 100 comments; extended=1 makes the response also carry a profiles list,
        // which the loop below needs to name the authors.
        VKRequest request_comments = new VKRequest("wall.getComments", VKParameters.from("owner_id",ids[0],"post_id",ids[1],"count",100,"extended",1));

        request_comments.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    Map<String, Object> respMap = JsonUtils.toMap(response.json.getJSONObject("response"));
                    ArrayList<Map<String, Object>> comments = (ArrayList<Map<String, Object>>) respMap.get("items");
                    ArrayList<Map<String, Object>> profiles = (ArrayList<Map<String, Object>>) respMap.get("profiles");

                    // Copy the author's name and photo from the profiles list into each comment
                    for (Map<String, Object> comment : comments){
                        // Finds the profile whose id equals the comment's from_id; the break stops
                        // at the first match, and a comment with no matching profile keeps no name
                        // or photo fields.
                        for (Map<String, Object> profile : profiles){
                            if ((int) comment.get("from_id") == (int) profile.get("id")){

                                if (profile.get("first_name") != null){
                                    comment.put("first_name", profile.get("first_name").toString());
                                }
                                if (profile.get("last_name") != null){
                                    comment.put("last_name", profile.get("last_name").toString());
                                }
                                if (profile.get("photo_50") != null){
                                    comment.put("photo_50", profile.get("photo_50").toString());
                                }

                                break;
                            }
                        }
                    }

                    // The first response creates the adapter; later ones, after a comment is sent,
                    // replace its data so the list keeps the same adapter.
                    if (commentsAdapter == null) {
                        commentsAdapter = new AllCommentsAdapter(getActivity(), comments);
                        commentsLV.setAdapter(commentsAdapter);
                    }else {
                        commentsAdapter.setComments(comments);
                    }
                    // Called only after the comments are in place, so the post header is added to
                    // a list that already has its adapter.
                    loadPost();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(VKError error) {
                L.d("error.apiError = " + error);
                // Stops the progress indicator even when the comments could not be loaded.
                contentLoaded();
            }
        });
        request_comments.start();
    }

    private void loadPost(){
        // The posts parameter takes the whole underscore id; copy_history_depth 2 and extended=1
        // ask for reposted content and the related profiles for PostsAdapter.
        VKRequest request_posts = new VKRequest("wall.getById", VKParameters.from("posts",postId,"copy_history_depth",2,"extended",1));

        request_posts.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    Map<String, Object> res = JsonUtils.jsonToMap(response.json.getJSONObject("response"));
                    // The header is added only when the adapter is first created; later reloads
                    // pass the post to addPosts instead, so the header is not added twice.
                    if (postsAdapter == null) {
                        postsAdapter = new PostsAdapter(getActivity(),res, true);
                        postsLV.setAdapter(postsAdapter);
                        try {
                            commentsLV.addHeaderView(postsLV);
                        }catch (Exception e){

                        }

                    }else {
                        postsAdapter.addPosts(res);
                    }
                    // Ends the progress indicator once both the comments and the post are shown.
                    contentLoaded();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
                contentLoaded();
            }
        });
        request_posts.start();
    }

    private void createComment(final String message){
        String[] ids = postId.split("_");
        // Uses the same owner and post split as getComments, with the text as message.
        VKRequest request = new VKRequest("wall.createComment", VKParameters.from("owner_id",ids[0],"post_id",ids[1],"message",message));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                // Reloads the full comment list, and through it the post, so the new comment
                // appears.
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
        request.start();
    }

    private void scrollMyListViewToBottom() {
        // Waits 500 ms on the main thread, then posts again to the list so the selection runs
        // after the list has handled its pending layout.
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                commentsLV.post(new Runnable() {
                    @Override
                    public void run() {
                        // Select the last row so it will scroll into view...
                        if (commentsAdapter != null) {
                            // Selects position count-1 of the comments adapter so the list scrolls
                            // to the end.
                            commentsLV.setSelection(commentsAdapter.getCount() - 1);
                        }
                        contentLoaded();
                        isCanLoading = true;
                    }
                });
            }
        }, 500);
    }

    private void hideSoftKeyboard() {
        View view = getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void disableSoftInputFromAppearing(EditText editText) {
        // From API 11 the field keeps a text input type and becomes selectable; older versions get
        // TYPE_NULL while staying focusable, so emoji can still be inserted at the cursor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
            editText.setTextIsSelectable(true);
        } else {
            editText.setRawInputType(InputType.TYPE_NULL);
            editText.setFocusable(true);
        }
    }

    /**
     * Inserts the tapped emoji into the message field through the emoji library.
     */
    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(messageET, emojicon);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(messageET);
    }

    /**
     * Sets the list's height to the sum of its rows so it can sit inside a scrolling parent; it
     * does nothing when the list has no adapter.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Each row is built fresh and measured without limits, so its natural height is
            // counted.
            View view = listAdapter.getView(i, null, listView);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // For example 3 rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        L.d(" = " + params.height);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // All menu handling is left to the base activity.
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }
}
