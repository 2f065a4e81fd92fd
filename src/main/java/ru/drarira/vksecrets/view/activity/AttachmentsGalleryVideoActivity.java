/*
 * Same flow as the photo gallery, but for videos. One video.get request asks for up to 200 items,
 * then a two-column checked adapter is set on the base activity's recyclerView. No owner id is
 * passed. getSelected reads the adapter's checked items, and the adapter exists only after a
 * successful response.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.Display;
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
import ru.drarira.vksecrets.view.adapters.AttachmentsCheckedPhotoAdapter;

public class AttachmentsGalleryVideoActivity extends BaseAttachmentsActivity {

    private AttachmentsCheckedPhotoAdapter attachmentsCheckedPhotoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A single call with count 200 and no offset, so items beyond the first 200 are not
        // requested.
        VKRequest request = new VKRequest("video.get", VKParameters.from("count", 200));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                try {

                    // A JSON parse failure lands in the catch below and leaves the grid without an
                    // adapter.
                    List<Map<String,Object>> items = (List<Map<String,Object>>)JsonUtils.jsonToMap(response.json.getJSONObject("response")).get("items");

                    attachmentsCheckedPhotoAdapter = new AttachmentsCheckedPhotoAdapter(getApplicationContext(), recyclerView);

                    // Tags each item with TYPE video, the key the photo gallery fills with photo
                    // for the same adapter class.
                    for(Map<String,Object> map: items ){
                        map.put("TYPE","video");
                    }

                    attachmentsCheckedPhotoAdapter.addItems(items);
                    WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    // Screen width in pixels and 2 columns go to the adapter for sizing cells; the
                    // span of the GridLayoutManager below is also 2.
                    attachmentsCheckedPhotoAdapter.setWidthScreen(display.getWidth());
                    attachmentsCheckedPhotoAdapter.setNumColumns(2);

                    recyclerView.setAdapter(attachmentsCheckedPhotoAdapter);
                    GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
                    recyclerView.setLayoutManager(layoutManager);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(VKError error) {
                // Only logged: the grid stays empty and getSelected has no adapter to read.
                L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = "+error.errorMessage+" errorReason = "+error.errorReason);
            }
        });
        request.start();
    }

    @Override
    protected List<Map<String, Object>> getSelected() {
        return attachmentsCheckedPhotoAdapter.getSelected();
    }
}
