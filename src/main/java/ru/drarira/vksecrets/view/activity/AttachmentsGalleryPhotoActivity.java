/*
 * Lets the user pick photos of one account in a two-column grid. onCreate sends a single VK
 * execute request whose script pages through that account's photos. The response handler builds
 * the checked-photo adapter and attaches it to the base activity's recyclerView. getSelected
 * returns the adapter's checked items, and it has an adapter to read only after a successful
 * response.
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

public class AttachmentsGalleryPhotoActivity extends BaseAttachmentsActivity {

    private AttachmentsCheckedPhotoAdapter attachmentsCheckedPhotoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The account id comes from the USER_ID extra and is written straight into the script text
        // as the value of userId.
        String userId = getIntent().getStringExtra("USER_ID");

        // The script runs 25 photos.getAll calls of 200 items each, at offsets 0, 200, ..., 4800,
        // so at most 5000 photos come back. The total count is taken from the first call only. The
        // result carries allPhotosCount, currentPhotosCount and items, and only items is read
        // below.
        String code = "var userId = "+userId+";\n" +
                "var count = 200;\n" +
                "\n" +
                "var executeCycleCount = 0;\n" +
                "var totalCountPhotos = 0;\n" +
                "var finalAllPhotos = [];\n" +
                "\n" +
                "while (executeCycleCount<25){\n" +
                "\n" +
                "var request = API.photos.getAll({\n" +
                "\"owner_id\":userId,\n" +
                "\"count\":count,\n" +
                "\"extended\":1,\n" +
                "\"offset\":executeCycleCount*count\n" +
                "});\n" +
                "\n" +
                "\n" +
                "if (executeCycleCount==0) totalCountPhotos = request.count;\n" +
                "\n" +
                "var allPhotos = request.items;\n" +
                "finalAllPhotos = finalAllPhotos + allPhotos;\n" +
                "\n" +
                "executeCycleCount = executeCycleCount+1;\n" +
                "}\n" +
                "\n" +
                "//FinalReturn;\n" +
                "var finalReturn = [];\n" +
                "\n" +
                "if (finalAllPhotos.length ==0) finalAllPhotos = [];\n" +
                "\n" +
                "finalReturn.allPhotosCount = totalCountPhotos;\n" +
                "finalReturn.currentPhotosCount = finalAllPhotos.length;\n" +
                "finalReturn.items = finalAllPhotos;\n" +
                "\n" +
                "return finalReturn;";

        L.d("code = " + code);

        // execute runs the whole script on the VK side, so all 25 page calls cost the app one
        // request.
        VKRequest request = new VKRequest("execute", VKParameters.from("code", code));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                try {

                    // Casts the converted items to a list of maps. A JSON parse failure goes to
                    // the catch and leaves the grid without an adapter.
                    List<Map<String,Object>> items = (List<Map<String,Object>>)JsonUtils.jsonToMap(response.json.getJSONObject("response")).get("items");

                    attachmentsCheckedPhotoAdapter = new AttachmentsCheckedPhotoAdapter(getApplicationContext(), recyclerView);

                    // Marks every item with TYPE photo. The video gallery puts video under the
                    // same key for the same adapter class, so the selected maps record their kind.
                    for(Map<String,Object> map: items ){
                        map.put("TYPE","photo");
                    }

                    attachmentsCheckedPhotoAdapter.addItems(items);
                    WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    // The adapter gets the screen width in pixels and the column count 2, which
                    // matches the span of the GridLayoutManager set below.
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
                // Errors are only logged: no adapter is created, so the grid stays empty.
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
