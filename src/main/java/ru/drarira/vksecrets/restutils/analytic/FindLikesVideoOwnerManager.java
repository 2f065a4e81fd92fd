package ru.drarira.vksecrets.restutils.analytic;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.utils.JsonUtils;

/**
 * The video twin of FindLikesPhotoOwnerManager: walks the friends of one user and reports through
 * onStep(video) each video of a friend that this user has liked (video.get per friend, then
 * likes.isLiked for up to 25 videos per execute). Progress counts friends.
 */
public class FindLikesVideoOwnerManager extends BaseAnalyticManager implements IAnalyticManager {

    @Override
    public void run(final OnAnalyticListener onServerResult, final String id) {
        send("friends.get", VKParameters.from("user_id", id, "order", "name", "count", 10000), new OnResponse() {
            @Override
            public void onResponse(JSONObject json) throws JSONException {
                JSONArray items = items(json.optJSONObject("response"));
                List<String> users = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    users.add(items.get(i).toString());
                }
                stepsVideoLikedUsers(onServerResult, id, users, 0);
            }

            @Override
            public void onError(VKError error) {
                postError(onServerResult);
            }
        });
    }

    private void stepsVideoLikedUsers(final OnAnalyticListener onServerResult, final String id,
                                      final List<String> users, final int indexUser) {
        if (indexUser >= users.size()) {
            postSuccess(onServerResult);
            return;
        }
        postProgress(onServerResult, indexUser, users.size());
        send("video.get", VKParameters.from("owner_id", users.get(indexUser), "count", 200), new OnResponse() {
            @Override
            public void onResponse(JSONObject json) throws JSONException {
                JSONArray items = items(json.optJSONObject("response"));
                List<Map<String, Object>> videos = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    videos.add(JsonUtils.toMap(items.getJSONObject(i)));
                }
                stepsVideos(onServerResult, id, videos, users, 0, indexUser);
            }

            @Override
            public void onError(VKError error) {
                // a closed or deleted page: go on with the next friend
                stepsVideoLikedUsers(onServerResult, id, users, indexUser + 1);
            }
        });
    }

    /**
     * Checks the batch indexVideo (up to 25 videos) of the friend at indexUser.
     */
    private void stepsVideos(final OnAnalyticListener onServerResult, final String id, final List<Map<String, Object>> videos,
                             final List<String> users, final int indexVideo, final int indexUser) {
        final int start = indexVideo * EXECUTE_LIMIT;
        if (start >= videos.size()) {
            stepsVideoLikedUsers(onServerResult, id, users, indexUser + 1);
            return;
        }
        List<String> calls = new ArrayList<>();
        for (int i = start; i < videos.size() && i < start + EXECUTE_LIMIT; i++) {
            calls.add("API.likes.isLiked({\"user_id\":" + id + ",\"owner_id\":" + users.get(indexUser)
                    + ",\"item_id\":" + videos.get(i).get("id") + ",\"type\":\"video\"})");
        }
        execute(calls, new OnResponse() {
            @Override
            public void onResponse(JSONObject json) throws JSONException {
                JSONArray array = json.getJSONArray("response");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject liked = array.optJSONObject(i);
                    if (liked != null && liked.optInt("liked") == 1) {
                        L.d("liked video = " + videos.get(start + i).get("id"));
                        postStep(onServerResult, videos.get(start + i));
                    }
                }
                stepsVideos(onServerResult, id, videos, users, indexVideo + 1, indexUser);
            }

            @Override
            public void onError(VKError error) {
                stepsVideoLikedUsers(onServerResult, id, users, indexUser + 1);
            }
        });
    }
}
