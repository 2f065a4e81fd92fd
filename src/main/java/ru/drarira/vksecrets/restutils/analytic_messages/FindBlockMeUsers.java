package ru.drarira.vksecrets.restutils.analytic_messages;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.restutils.analytic.BaseAnalyticManager;
import ru.drarira.vksecrets.restutils.analytic.IAnalyticManager;
import ru.drarira.vksecrets.restutils.analytic.OnAnalyticListener;

/**
 * Who has put the signed-in user on their blacklist, among the people the user has dialogs with:
 * the dialogs (messages.getDialogs, pages of 200) give the people, users.get with the field
 * "blacklisted" (100 per request) tells who blocks the user. The found users ({"id"}) are ready
 * through getBlackUsers() at onSuccess; progress counts the people checked.
 */
public class FindBlockMeUsers extends BaseAnalyticManager implements IAnalyticManager {

    private static final int DIALOGS_PAGE = 200;
    private static final int USERS_PAGE = 100;

    private final List<Map<String, Object>> blackUsers = new ArrayList<>();

    public List<Map<String, Object>> getBlackUsers() {
        return blackUsers;
    }

    @Override
    public List<Map<String, Object>> getResult() {
        return blackUsers;
    }

    /**
     * id is not used: the dialogs are the signed-in user's.
     */
    @Override
    public void run(final OnAnalyticListener onServerResult, final String id) {
        stepsDialogs(onServerResult, new ArrayList<String>(), 0);
    }

    private void stepsDialogs(final OnAnalyticListener onServerResult, final List<String> people, final int offset) {
        send("messages.getDialogs", VKParameters.from("count", DIALOGS_PAGE, "offset", offset), new OnResponse() {
            @Override
            public void onResponse(JSONObject json) throws JSONException {
                JSONObject answer = json.getJSONObject("response");
                JSONArray dialogs = items(answer);
                for (int i = 0; i < dialogs.length(); i++) {
                    JSONObject message = dialogs.getJSONObject(i).optJSONObject("message");
                    // chats and communities have no blacklist of their own
                    if (message == null || message.has("chat_id")) continue;
                    long userId = message.optLong("user_id");
                    if (userId > 0 && !people.contains("" + userId)) people.add("" + userId);
                }
                int next = offset + dialogs.length();
                if (dialogs.length() > 0 && next < answer.optInt("count")) {
                    stepsDialogs(onServerResult, people, next);
                } else {
                    stepsUsers(onServerResult, people, 0);
                }
            }

            @Override
            public void onError(VKError error) {
                postError(onServerResult);
            }
        });
    }

    private void stepsUsers(final OnAnalyticListener onServerResult, final List<String> people, final int offset) {
        if (offset >= people.size()) {
            postSuccess(onServerResult);
            return;
        }
        postProgress(onServerResult, offset, people.size());
        String ids = "";
        for (int i = offset; i < people.size() && i < offset + USERS_PAGE; i++) {
            ids += people.get(i) + ",";
        }
        send("users.get", VKParameters.from("user_ids", ids, "fields", "blacklisted"), new OnResponse() {
            @Override
            public void onResponse(JSONObject json) throws JSONException {
                JSONArray users = json.getJSONArray("response");
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.getJSONObject(i);
                    if (user.optInt("blacklisted") == 1) {
                        L.d("blocks me = " + user.optLong("id"));
                        Map<String, Object> blackUser = new LinkedHashMap<>();
                        blackUser.put("id", user.optLong("id"));
                        blackUsers.add(blackUser);
                    }
                }
                stepsUsers(onServerResult, people, offset + USERS_PAGE);
            }

            @Override
            public void onError(VKError error) {
                stepsUsers(onServerResult, people, offset + USERS_PAGE);
            }
        });
    }
}
