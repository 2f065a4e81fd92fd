package ru.drarira.vksecrets.restutils.analytic;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.utils.JsonUtils;

/**
 * Who liked the photos of one user: loads all the user's photos (photos.getAll, pages of 200),
 * then asks likes.getList for up to 25 photos per execute and reports every like through
 * onStep(photo, likerId). The user's own likes are left out. Progress counts the execute batches.
 */
public class FindLikesOtherPhotoManager extends BaseAnalyticManager implements IAnalyticManager {

    private static final int PAGE = 200;

    @Override
    public void run(final OnAnalyticListener onServerResult, final String id) {
        loadItems(onServerResult, id, new ArrayList<Map<String, Object>>());
    }

    /**
     * The method and parameters of one page of the user's items.
     */
    protected String getItemsMethod() {
        return "photos.getAll";
    }

    protected VKParameters getItemsParameters(String id, int offset) {
        return VKParameters.from("owner_id", id, "count", PAGE, "offset", offset);
    }

    /**
     * The likes type of the items.
     */
    protected String getType() {
        return "photo";
    }

    private void loadItems(final OnAnalyticListener onServerResult, final String id, final List<Map<String, Object>> items) {
        send(getItemsMethod(), getItemsParameters(id, items.size()), new OnResponse() {
            @Override
            public void onResponse(JSONObject json) throws JSONException {
                JSONObject answer = json.getJSONObject("response");
                JSONArray page = items(answer);
                for (int i = 0; i < page.length(); i++) {
                    items.add(JsonUtils.toMap(page.getJSONObject(i)));
                }
                if (page.length() > 0 && items.size() < answer.optInt("count")) {
                    loadItems(onServerResult, id, items);
                } else {
                    stepsLikes(onServerResult, id, items, 0);
                }
            }

            @Override
            public void onError(VKError error) {
                postError(onServerResult);
            }
        });
    }

    /**
     * Asks who liked the batch indexBatch (up to 25 items).
     */
    private void stepsLikes(final OnAnalyticListener onServerResult, final String id, final List<Map<String, Object>> items,
                            final int indexBatch) {
        final int batches = (items.size() + EXECUTE_LIMIT - 1) / EXECUTE_LIMIT;
        if (indexBatch >= batches) {
            postSuccess(onServerResult);
            return;
        }
        postProgress(onServerResult, indexBatch, batches);
        final int start = indexBatch * EXECUTE_LIMIT;
        List<String> calls = new ArrayList<>();
        for (int i = start; i < items.size() && i < start + EXECUTE_LIMIT; i++) {
            calls.add("API.likes.getList({\"type\":\"" + getType() + "\",\"owner_id\":" + id
                    + ",\"item_id\":" + items.get(i).get("id") + ",\"count\":1000})");
        }
        execute(calls, new OnResponse() {
            @Override
            public void onResponse(JSONObject json) throws JSONException {
                JSONArray array = json.getJSONArray("response");
                for (int i = 0; i < array.length(); i++) {
                    JSONArray likers = items(array.optJSONObject(i));
                    for (int j = 0; j < likers.length(); j++) {
                        Integer likerId = ConverterUtil.getIntFromStringDouble(likers.get(j).toString());
                        if (likerId != null && !("" + likerId).equals(id)) {
                            postStep(onServerResult, items.get(start + i), likerId);
                        }
                    }
                }
                stepsLikes(onServerResult, id, items, indexBatch + 1);
            }

            @Override
            public void onError(VKError error) {
                stepsLikes(onServerResult, id, items, indexBatch + 1);
            }
        });
    }
}
