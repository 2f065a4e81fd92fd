package ru.drarira.vksecrets.restutils.analytic;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.drarira.vksecrets.utils.JsonUtils;

/**
 * Photos that one user is marked on (photos.getUserPhotos, pages of 100); each is reported
 * through onStep(photo) with owner_id, id and photo_604. Progress counts the photos read.
 */
public class FindMarkPhotoManager extends BaseAnalyticManager implements IAnalyticManager {

    private static final int PAGE = 100;

    @Override
    public void run(final OnAnalyticListener onServerResult, final String id) {
        stepsPhotos(onServerResult, id, 0);
    }

    private void stepsPhotos(final OnAnalyticListener onServerResult, final String id, final int offset) {
        send("photos.getUserPhotos", VKParameters.from("user_id", id, "count", PAGE, "offset", offset), new OnResponse() {
            @Override
            public void onResponse(JSONObject json) throws JSONException {
                JSONObject answer = json.getJSONObject("response");
                JSONArray photos = items(answer);
                int count = answer.optInt("count");
                for (int i = 0; i < photos.length(); i++) {
                    postStep(onServerResult, JsonUtils.toMap(photos.getJSONObject(i)));
                }
                int next = offset + photos.length();
                postProgress(onServerResult, next, Math.max(count, 1));
                if (photos.length() > 0 && next < count) {
                    stepsPhotos(onServerResult, id, next);
                } else {
                    postSuccess(onServerResult);
                }
            }

            @Override
            public void onError(VKError error) {
                postError(onServerResult);
            }
        });
    }
}
