package ru.drarira.vksecrets.restutils.analytic;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.utils.JsonUtils;

/**
 * Mutual photo likes of one user: first who liked the user's photos (photos.getAll, then
 * likes.getList for 25 photos per execute), then, for each of those people, which of their photos
 * the user liked (photos.getAll, then likes.isLiked for 25 photos per execute). People with likes
 * both ways are the result: getResultUsers gives their like count both ways together, keyed by
 * user id. onStep(photo) tells that the result has changed.
 */
public class FindLikesPhotoMutualManager extends BaseAnalyticManager implements IAnalyticManager {

    /**
     * user id -> "ownerId_photoId" of the user's photos that this person liked
     */
    private final Map<String, ArrayList<String>> likedOtherUsers = new HashMap<>();
    /**
     * user id -> "ownerId_photoId" of this person's photos that the user liked
     */
    private final Map<String, ArrayList<String>> likedOwnerUsers = new HashMap<>();

    public Map<String, ArrayList<String>> getLikedOtherUsers() {
        return likedOtherUsers;
    }

    public Map<String, ArrayList<String>> getLikedOwnerUsers() {
        return likedOwnerUsers;
    }

    /**
     * A new map on every call, so a reader never meets a map that is being written.
     */
    public synchronized Map<String, Integer> getResultUsers() {
        Map<String, Integer> result = new HashMap<>();
        for (Map.Entry<String, ArrayList<String>> entry : likedOwnerUsers.entrySet()) {
            ArrayList<String> other = likedOtherUsers.get(entry.getKey());
            if (other != null && !entry.getValue().isEmpty()) {
                result.put(entry.getKey(), entry.getValue().size() + other.size());
            }
        }
        return result;
    }

    @Override
    public void run(final OnAnalyticListener onServerResult, final String id) {
        loadPhotos(id, new ArrayList<Map<String, Object>>(), new OnPhotos() {
            @Override
            public void onPhotos(List<Map<String, Object>> photos) {
                stepsIncoming(onServerResult, id, photos, 0);
            }

            @Override
            public void onError() {
                postError(onServerResult);
            }
        });
    }

    private interface OnPhotos {
        void onPhotos(List<Map<String, Object>> photos);

        void onError();
    }

    private void loadPhotos(final String ownerId, final List<Map<String, Object>> photos, final OnPhotos onPhotos) {
        send("photos.getAll", VKParameters.from("owner_id", ownerId, "count", 200, "offset", photos.size()), new OnResponse() {
            @Override
            public void onResponse(JSONObject json) throws JSONException {
                JSONObject answer = json.getJSONObject("response");
                JSONArray page = items(answer);
                for (int i = 0; i < page.length(); i++) {
                    photos.add(JsonUtils.toMap(page.getJSONObject(i)));
                }
                if (page.length() > 0 && photos.size() < answer.optInt("count")) {
                    loadPhotos(ownerId, photos, onPhotos);
                } else {
                    onPhotos.onPhotos(photos);
                }
            }

            @Override
            public void onError(VKError error) {
                onPhotos.onError();
            }
        });
    }

    /**
     * Who liked the user's photos in the batch indexBatch; half of the progress.
     */
    private void stepsIncoming(final OnAnalyticListener onServerResult, final String id, final List<Map<String, Object>> photos,
                               final int indexBatch) {
        final int batches = (photos.size() + EXECUTE_LIMIT - 1) / EXECUTE_LIMIT;
        if (indexBatch >= batches) {
            List<String> likers;
            synchronized (this) {
                likers = new ArrayList<>(likedOtherUsers.keySet());
            }
            stepsOutgoing(onServerResult, id, likers, 0);
            return;
        }
        postProgress(onServerResult, indexBatch, batches * 2);
        final int start = indexBatch * EXECUTE_LIMIT;
        List<String> calls = new ArrayList<>();
        for (int i = start; i < photos.size() && i < start + EXECUTE_LIMIT; i++) {
            calls.add("API.likes.getList({\"type\":\"photo\",\"owner_id\":" + id + ",\"item_id\":" + photos.get(i).get("id")
                    + ",\"count\":1000})");
        }
        execute(calls, new OnResponse() {
            @Override
            public void onResponse(JSONObject json) throws JSONException {
                JSONArray array = json.getJSONArray("response");
                for (int i = 0; i < array.length(); i++) {
                    JSONArray likers = items(array.optJSONObject(i));
                    for (int j = 0; j < likers.length(); j++) {
                        String likerId = "" + ConverterUtil.getIntFromStringDouble(likers.get(j).toString());
                        if (!likerId.equals(id)) add(likedOtherUsers, likerId, id + "_" + photos.get(start + i).get("id"));
                    }
                }
                stepsIncoming(onServerResult, id, photos, indexBatch + 1);
            }

            @Override
            public void onError(VKError error) {
                stepsIncoming(onServerResult, id, photos, indexBatch + 1);
            }
        });
    }

    /**
     * Which photos of the liker at indexUser the user liked; the other half of the progress.
     */
    private void stepsOutgoing(final OnAnalyticListener onServerResult, final String id, final List<String> likers,
                               final int indexUser) {
        if (indexUser >= likers.size()) {
            postSuccess(onServerResult);
            return;
        }
        postProgress(onServerResult, likers.size() + indexUser, likers.size() * 2);
        final String ownerId = likers.get(indexUser);
        loadPhotos(ownerId, new ArrayList<Map<String, Object>>(), new OnPhotos() {
            @Override
            public void onPhotos(List<Map<String, Object>> photos) {
                stepsOwnerPhotos(onServerResult, id, likers, indexUser, photos, 0);
            }

            @Override
            public void onError() {
                stepsOutgoing(onServerResult, id, likers, indexUser + 1);
            }
        });
    }

    private void stepsOwnerPhotos(final OnAnalyticListener onServerResult, final String id, final List<String> likers,
                                  final int indexUser, final List<Map<String, Object>> photos, final int indexBatch) {
        final int start = indexBatch * EXECUTE_LIMIT;
        if (start >= photos.size()) {
            stepsOutgoing(onServerResult, id, likers, indexUser + 1);
            return;
        }
        final String ownerId = likers.get(indexUser);
        List<String> calls = new ArrayList<>();
        for (int i = start; i < photos.size() && i < start + EXECUTE_LIMIT; i++) {
            calls.add("API.likes.isLiked({\"user_id\":" + id + ",\"owner_id\":" + ownerId + ",\"item_id\":"
                    + photos.get(i).get("id") + ",\"type\":\"photo\"})");
        }
        execute(calls, new OnResponse() {
            @Override
            public void onResponse(JSONObject json) throws JSONException {
                JSONArray array = json.getJSONArray("response");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject liked = array.optJSONObject(i);
                    if (liked != null && liked.optInt("liked") == 1) {
                        Map<String, Object> photo = photos.get(start + i);
                        add(likedOwnerUsers, ownerId, ownerId + "_" + photo.get("id"));
                        postStep(onServerResult, photo);
                    }
                }
                stepsOwnerPhotos(onServerResult, id, likers, indexUser, photos, indexBatch + 1);
            }

            @Override
            public void onError(VKError error) {
                stepsOutgoing(onServerResult, id, likers, indexUser + 1);
            }
        });
    }

    private synchronized void add(Map<String, ArrayList<String>> map, String userId, String path) {
        ArrayList<String> paths = map.get(userId);
        if (paths == null) {
            paths = new ArrayList<>();
            map.put(userId, paths);
        }
        paths.add(path);
    }
}
