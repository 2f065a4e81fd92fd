package ru.drarira.vksecrets.restutils.analytic;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.drarira.vksecrets.loging.L;

/**
 * Hidden friends of one user: the friends that the user hides do not show in the user's friend
 * list, but the user shows in theirs. The friends of the user's friends (25 lists per execute)
 * give the people to check; each of them whose own friend list (25 per execute) holds the user,
 * while the user's list does not hold them, is reported through onStep(id). The first half of
 * the progress is the friends' lists, the second the people checked.
 */
public class FindHideFriendsNewManager extends BaseAnalyticManager implements IAnalyticManager {

    @Override
    public void run(final OnAnalyticListener onServerResult, final String id) {
        send("friends.get", VKParameters.from("user_id", id, "count", 10000), new OnResponse() {
            @Override
            public void onResponse(JSONObject json) throws JSONException {
                List<String> friends = ids(items(json.optJSONObject("response")));
                stepsFriends(onServerResult, id, friends, new LinkedHashSet<String>(), 0);
            }

            @Override
            public void onError(VKError error) {
                postError(onServerResult);
            }
        });
    }

    /**
     * Collects the friends of the friends in the batch indexBatch.
     */
    private void stepsFriends(final OnAnalyticListener onServerResult, final String id, final List<String> friends,
                              final Set<String> candidates, final int indexBatch) {
        final int batches = (friends.size() + EXECUTE_LIMIT - 1) / EXECUTE_LIMIT;
        if (indexBatch >= batches) {
            stepsCandidates(onServerResult, id, new ArrayList<>(candidates), 0);
            return;
        }
        postProgress(onServerResult, indexBatch, batches * 2);
        final int start = indexBatch * EXECUTE_LIMIT;
        execute(friendsCalls(friends, start), new OnResponse() {
            @Override
            public void onResponse(JSONObject json) throws JSONException {
                JSONArray array = json.getJSONArray("response");
                for (int i = 0; i < array.length(); i++) {
                    for (String other : ids(items(array.optJSONObject(i)))) {
                        if (!other.equals(id) && !friends.contains(other)) candidates.add(other);
                    }
                }
                stepsFriends(onServerResult, id, friends, candidates, indexBatch + 1);
            }

            @Override
            public void onError(VKError error) {
                stepsFriends(onServerResult, id, friends, candidates, indexBatch + 1);
            }
        });
    }

    /**
     * Checks whose friend list in the batch indexBatch holds the user.
     */
    private void stepsCandidates(final OnAnalyticListener onServerResult, final String id, final List<String> candidates,
                                 final int indexBatch) {
        final int batches = (candidates.size() + EXECUTE_LIMIT - 1) / EXECUTE_LIMIT;
        if (indexBatch >= batches) {
            postSuccess(onServerResult);
            return;
        }
        postProgress(onServerResult, batches + indexBatch, batches * 2);
        final int start = indexBatch * EXECUTE_LIMIT;
        execute(friendsCalls(candidates, start), new OnResponse() {
            @Override
            public void onResponse(JSONObject json) throws JSONException {
                JSONArray array = json.getJSONArray("response");
                for (int i = 0; i < array.length(); i++) {
                    if (ids(items(array.optJSONObject(i))).contains(id)) {
                        L.d("hidden friend = " + candidates.get(start + i));
                        postStep(onServerResult, candidates.get(start + i));
                    }
                }
                stepsCandidates(onServerResult, id, candidates, indexBatch + 1);
            }

            @Override
            public void onError(VKError error) {
                stepsCandidates(onServerResult, id, candidates, indexBatch + 1);
            }
        });
    }

    private static List<String> friendsCalls(List<String> users, int start) {
        List<String> calls = new ArrayList<>();
        for (int i = start; i < users.size() && i < start + EXECUTE_LIMIT; i++) {
            calls.add("API.friends.get({\"user_id\":" + users.get(i) + "})");
        }
        return calls;
    }

    private static List<String> ids(JSONArray items) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            ids.add(items.opt(i).toString());
        }
        return ids;
    }
}
