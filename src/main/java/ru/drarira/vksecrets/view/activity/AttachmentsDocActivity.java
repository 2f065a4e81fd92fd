/*
 * Picker for the current user's documents. A docs.get request runs from onCreate, and its success
 * callback tags each item, fills a checkable adapter and attaches it to the recyclerView inherited
 * from BaseAttachmentsActivity. The base class then reads the checked items through getSelected.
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

/**
 * Attachment picker built the same way as the audio one; it lists the user's documents.
 */
public class AttachmentsDocActivity extends BaseAttachmentsActivity {

    /**
     * The music adapter type is reused for documents; it is created only in the success callback,
     * after the items have been parsed.
     */
    private AttachmentsCheckedMusicAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks docs.get for up to 6000 documents (VK gives at most 2000).
        VKRequest request = new VKRequest("docs.get", VKParameters.from("count", 6000));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                L.d("response = " + response.responseString);
                try {
                    // Documents arrive under response.items, in the same shape the audio picker
                    // reads.
                    List<Map<String, Object>> items = (List<Map<String, Object>>) JsonUtils.jsonToMap(response.json.getJSONObject("response")).get("items");

                    adapter = new AttachmentsCheckedMusicAdapter(getApplicationContext(), recyclerView);
                    for (Map<String, Object> map : items) {
                        // Items are tagged "doc", so whatever is picked here is handed on as
                        // document attachments.
                        map.put("TYPE", "doc");
                    }
                    // Items are added after tagging, so each entry the adapter holds already has
                    // TYPE set.
                    adapter.addItems(items);

                    WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay();

                    // The adapter and a vertical LinearLayoutManager are attached only on a parsed
                    // response; if parsing fails or the request errors, the list stays blank.
                    recyclerView.setAdapter(adapter);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
                    recyclerView.setLayoutManager(layoutManager);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                // Errors are only logged.
                L.d("error.apiError errorCode = " + error);
            }
        });
        request.start();
    }

    @Override
    protected List<Map<String, Object>> getSelected() {
        // Hands the base class the checked document maps, each tagged "doc".
        return adapter.getSelected();
    }

}
