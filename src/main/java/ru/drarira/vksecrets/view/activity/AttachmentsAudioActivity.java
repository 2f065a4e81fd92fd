/*
 * Attachment picker that lists the current user's audio tracks for selection. onCreate starts an
 * audio.get request; its success callback tags every item as "audio", loads the items into a
 * checkable adapter and attaches it to the recyclerView supplied by BaseAttachmentsActivity. The
 * base class gets the user's choice through getSelected, which reads the adapter built in that
 * callback.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.WindowManager;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.utils.JsonUtils;
import ru.drarira.vksecrets.view.activity.base.BaseAttachmentsActivity;
import ru.drarira.vksecrets.view.adapters.AttachmentsCheckedMusicAdapter;

public class AttachmentsAudioActivity extends BaseAttachmentsActivity {

    /**
     * Assigned only when the audio.get response parses successfully; it holds both the items and
     * their checked state.
     */
    private AttachmentsCheckedMusicAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No owner is given, so the request applies to the logged-in account; count asks for up to
        // 6000 tracks in one call.
        VKRequest request = new VKRequest("audio.get", VKParameters.from("count", 6000));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                L.d("response = " + response.responseString);
                try {
                    // The tracks sit under response.items in the reply.
                    List<Map<String, Object>> items = (List<Map<String, Object>>) JsonUtils.jsonToMap(response.json.getJSONObject("response")).get("items");

                    adapter = new AttachmentsCheckedMusicAdapter(getApplicationContext(), recyclerView);
                    for (Map<String, Object> map : items) {
                        // The TYPE key is added to each item map so a selected entry carries its
                        // attachment kind alongside the VK fields.
                        map.put("TYPE", "audio");
                    }
                    adapter.addItems(items);

                    WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay();

                    // The adapter and layout manager are set only after parsing succeeds; on a
                    // JSON error or onError the list stays empty.
                    recyclerView.setAdapter(adapter);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
                    recyclerView.setLayoutManager(layoutManager);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                // Failures are logged only; the picker shows nothing and does not retry.
                L.d("error.apiError errorCode = " + error);
            }
        });
        request.start();
    }

    @Override
    protected List<Map<String, Object>> getSelected() {
        // Returns the maps the user checked, each still carrying its "audio" TYPE tag.
        return adapter.getSelected();
    }

}
