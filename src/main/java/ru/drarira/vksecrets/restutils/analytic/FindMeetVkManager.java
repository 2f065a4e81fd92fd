package ru.drarira.vksecrets.restutils.analytic;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.utils.JsonUtils;

/**
 * People to meet through one user: the friends of the user's friends (25 friend lists with
 * profile fields per execute) who are not yet the user's friends, are of the other sex (any sex
 * when the user's is not set) and are free: relation not set, single or actively searching.
 * The list is ready through getResult() at onSuccess; progress counts the batches.
 */
public class FindMeetVkManager extends BaseAnalyticManager implements IAnalyticManager {

    private static final String FIELDS = "sex,bdate,city,relation,photo_50,online";
    /**
     * VK relation codes of a free person: not set, single, actively searching.
     */
    private static final List<Integer> FREE_RELATIONS = Arrays.asList(0, 1, 6);

    private final List<Map<String, Object>> result = new ArrayList<>();

    @Override
    public List<Map<String, Object>> getResult() {
        return result;
    }

    @Override
    public void run(final OnAnalyticListener onServerResult, final String id) {
        send("users.get", VKParameters.from("user_ids", id, "fields", "sex"), new OnResponse() {
            @Override
            public void onResponse(JSONObject json) throws JSONException {
                final int sex = json.getJSONArray("response").getJSONObject(0).optInt("sex");
                send("friends.get", VKParameters.from("user_id", id, "count", 10000), new OnResponse() {
                    @Override
                    public void onResponse(JSONObject json) throws JSONException {
                        JSONArray items = items(json.optJSONObject("response"));
                        List<String> friends = new ArrayList<>();
                        for (int i = 0; i < items.length(); i++) {
                            friends.add(items.get(i).toString());
                        }
                        Set<String> skip = new HashSet<>(friends);
                        skip.add(id);
                        stepsFriends(onServerResult, friends, skip, sex, 0);
                    }

                    @Override
                    public void onError(VKError error) {
                        postError(onServerResult);
                    }
                });
            }

            @Override
            public void onError(VKError error) {
                postError(onServerResult);
            }
        });
    }

    private void stepsFriends(final OnAnalyticListener onServerResult, final List<String> friends, final Set<String> skip,
                              final int sex, final int indexBatch) {
        final int batches = (friends.size() + EXECUTE_LIMIT - 1) / EXECUTE_LIMIT;
        if (indexBatch >= batches) {
            postSuccess(onServerResult);
            return;
        }
        postProgress(onServerResult, indexBatch, batches);
        final int start = indexBatch * EXECUTE_LIMIT;
        List<String> calls = new ArrayList<>();
        for (int i = start; i < friends.size() && i < start + EXECUTE_LIMIT; i++) {
            calls.add("API.friends.get({\"user_id\":" + friends.get(i) + ",\"fields\":\"" + FIELDS + "\"})");
        }
        execute(calls, new OnResponse() {
            @Override
            public void onResponse(JSONObject json) throws JSONException {
                JSONArray array = json.getJSONArray("response");
                for (int i = 0; i < array.length(); i++) {
                    JSONArray people = items(array.optJSONObject(i));
                    for (int j = 0; j < people.length(); j++) {
                        JSONObject person = people.optJSONObject(j);
                        if (person == null) continue;
                        String personId = "" + ConverterUtil.getIntFromStringDouble(person.optString("id"));
                        if (skip.contains(personId) || person.has("deactivated")) continue;
                        if (sex != 0 && person.optInt("sex") == sex) continue;
                        if (!FREE_RELATIONS.contains(person.optInt("relation"))) continue;
                        skip.add(personId);
                        synchronized (result) {
                            result.add(JsonUtils.toMap(person));
                        }
                    }
                }
                stepsFriends(onServerResult, friends, skip, sex, indexBatch + 1);
            }

            @Override
            public void onError(VKError error) {
                stepsFriends(onServerResult, friends, skip, sex, indexBatch + 1);
            }
        });
    }
}
