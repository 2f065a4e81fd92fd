/*
 * Shows one conversation fetched from the VK API, sends text together with picked attachments, and
 * keeps the app's dialogs in step. onCreate reads the extras and starts loadHistory. A successful
 * load marks the peer's messages read, and that success asks the application's dialogs to update.
 * The attach button opens one of four pickers for a result, and the returned attachment strings
 * pile up until a send succeeds. A successful send clears them and reloads the history, and the
 * send button stays disabled while a send is in flight.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.UILApplication;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.preferences.AppPreferences;
import ru.drarira.vksecrets.utils.JsonUtils;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;
import ru.drarira.vksecrets.view.activity.base.BaseAttachmentsActivity;
import ru.drarira.vksecrets.view.adapters.MessagesAdapter;

/**
 * One conversation: its last messages, a message to send, and attachments picked with the four
 * attachment pickers. USER_ID is the companion's VK id ("-id" for a community), USER_NAME the
 * title, USER_AVATAR the photo beside their messages.
 */
public class ChatActivity extends BaseActivity {

    /**
     * Intent extra keys; the USER_ID value goes as peer_id into every request this screen makes.
     */
    public static final String USER_ID = "USER_ID";
    public static final String USER_NAME = "USER_NAME";
    public static final String USER_AVATAR = "USER_AVATAR";

    /**
     * Request code that separates the pickers' results from the ones passed on to BaseActivity.
     */
    private static final int REQUEST_ATTACHMENTS = 7001;
    /**
     * Only this many latest messages are fetched; older ones are not paged in.
     */
    private static final int HISTORY_COUNT = 100;

    private String userId;
    private String userAvatar;
    private ListView messagesLV;
    private MessagesAdapter messagesAdapter;
    private EditText messageET;
    private TextView attachmentsTV;
    private Button sendBTN;
    /**
     * Attachment strings from the pickers, kept across several picks and joined with commas into
     * the send request.
     */
    private ArrayList<String> attachments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        userId = getIntent().getStringExtra(USER_ID);
        userAvatar = getIntent().getStringExtra(USER_AVATAR);
        String userName = getIntent().getStringExtra(USER_NAME);
        // The title is left unchanged when no name is passed or there is no action bar.
        if (userName != null && getSupportActionBar() != null) getSupportActionBar().setTitle(userName);

        initProgressBar();
        messagesLV = (ListView) findViewById(R.id.messagesLV);
        messageET = (EditText) findViewById(R.id.messageET);
        attachmentsTV = (TextView) findViewById(R.id.pickedTV);

        sendBTN = (Button) findViewById(R.id.sendBTN);
        sendBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        findViewById(R.id.attachBTN).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(getActivity())
                        .items(new CharSequence[]{"Фотография", "Видеозапись", "Аудиозапись", "Документ"})
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // which is the row tapped in the list above: 0 photo, 1 video, 2
                                // audio, anything else document.
                                openPicker(which);
                            }
                        })
                        .show();
            }
        });

        // The progress shown here is ended by contentLoaded whether loadHistory succeeds or fails.
        contentProgress();
        loadHistory();
    }

    private void openPicker(int which) {
        Class<?> picker = which == 0 ? AttachmentsGalleryPhotoActivity.class : which == 1 ? AttachmentsGalleryVideoActivity.class
                : which == 2 ? AttachmentsAudioActivity.class : AttachmentsDocActivity.class;
        Intent intent = new Intent(getActivity(), picker);
        // The photo picker shows the signed-in user's photos.
        intent.putExtra("USER_ID", AppPreferences.getVkId(getActivity()));
        startActivityForResult(intent, REQUEST_ATTACHMENTS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ATTACHMENTS) {
            // A cancelled pick, or a result without the list, changes nothing. New strings are
            // added to the earlier ones instead of replacing them.
            if (resultCode == RESULT_OK && data != null && data.getStringArrayListExtra(BaseAttachmentsActivity.ATTACHMENTS) != null) {
                attachments.addAll(data.getStringArrayListExtra(BaseAttachmentsActivity.ATTACHMENTS));
                showAttachments();
            }
            // Returns so that this request code never reaches BaseActivity.
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showAttachments() {
        attachmentsTV.setText("Вложений: " + attachments.size());
        // The counter is hidden while the list is empty, as after a successful send.
        attachmentsTV.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The last messages, oldest at the bottom; then they are marked as read, and the dialogs (and
     * the drawer's unread badge) are loaded again.
     */
    private void loadHistory() {
        VKRequest request = new VKRequest("messages.getHistory", VKParameters.from("peer_id", userId, "count", HISTORY_COUNT));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    List<Map<String, Object>> items = (List<Map<String, Object>>) JsonUtils.jsonToMap(response.json.getJSONObject("response")).get("items");
                    // Reversed so the list runs oldest to newest, which matches the scroll to the
                    // last row below.
                    Collections.reverse(items);
                    // The first load creates the adapter; later loads, such as the one after each
                    // send, reuse it with the new list.
                    if (messagesAdapter == null) {
                        messagesAdapter = new MessagesAdapter(getActivity(), items, userAvatar);
                        messagesLV.setAdapter(messagesAdapter);
                    } else {
                        messagesAdapter.setMessages(items);
                    }
                    // Scrolls to the newest message at the bottom.
                    messagesLV.setSelection(items.size() - 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                contentLoaded();
                markAsRead();
            }

            @Override
            public void onError(VKError error) {
                L.d("messages.getHistory error = " + error);
                contentLoaded();
            }
        });
        request.start();
    }

    private void markAsRead() {
        VKRequest request = new VKRequest("messages.markAsRead", VKParameters.from("peer_id", userId));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                ((UILApplication) getApplication()).getDialogs().update();
            }

            @Override
            public void onError(VKError error) {
                L.d("messages.markAsRead error = " + error);
            }
        });
        request.start();
    }

    private void sendMessage() {
        final String text = messageET.getText().toString().trim();
        // Nothing is sent when both the trimmed text and the attachment list are empty; text
        // alone, attachments alone, or both are accepted.
        if (text.isEmpty() && attachments.isEmpty()) return;

        VKParameters parameters = VKParameters.from("peer_id", userId, "message", text);
        // The whole list is joined into one comma-separated value, so two picked attachments give
        // one string with one comma.
        if (!attachments.isEmpty()) parameters.put("attachment", android.text.TextUtils.join(",", attachments));

        // Enabled again in both callbacks; until then a second tap cannot start another send.
        sendBTN.setEnabled(false);
        VKRequest request = new VKRequest("messages.send", parameters);
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                sendBTN.setEnabled(true);
                // Text and attachments are cleared only on success, so after an error they stay
                // for another try.
                messageET.setText("");
                attachments.clear();
                showAttachments();
                // Reloading brings in the sent message and runs markAsRead and the dialogs update
                // again.
                loadHistory();
            }

            @Override
            public void onError(VKError error) {
                L.d("messages.send error = " + error);
                sendBTN.setEnabled(true);
                Toast.makeText(getActivity(), "Сообщение не отправлено", Toast.LENGTH_SHORT).show();
            }
        });
        request.start();
    }
}
