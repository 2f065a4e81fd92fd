package ru.drarira.vksecrets.restutils.analytic;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.utils.JsonUtils;

/**
 * Comments that one user left on the walls of the user, the user's friends and the user's
 * communities. One execute per wall reads its last 100 posts and the comments of those that have
 * any (up to 24 posts), and returns the user's comments; each is reported through
 * onStep(comment) with owner_id, post_id, id, text and date. Progress counts the walls.
 */
public class FindCommentsManager extends BaseAnalyticManager implements IAnalyticManager {

    @Override
    public void run(final OnAnalyticListener onServerResult, final String id) {
        final List<String> owners = new ArrayList<>();
        owners.add(id);
        send("friends.get", VKParameters.from("user_id", id, "count", 10000), new OnResponse() {
            @Override
            public void onResponse(JSONObject json) throws JSONException {
                JSONArray friends = items(json.optJSONObject("response"));
                for (int i = 0; i < friends.length(); i++) {
                    owners.add(friends.get(i).toString());
                }
                send("groups.get", VKParameters.from("user_id", id, "count", 1000), new OnResponse() {
                    @Override
                    public void onResponse(JSONObject json) throws JSONException {
                        JSONArray groups = items(json.optJSONObject("response"));
                        for (int i = 0; i < groups.length(); i++) {
                            owners.add("-" + groups.get(i));
                        }
                        stepsWalls(onServerResult, id, owners, 0);
                    }

                    @Override
                    public void onError(VKError error) {
                        // communities hidden: the walls of the friends are still searched
                        stepsWalls(onServerResult, id, owners, 0);
                    }
                });
            }

            @Override
            public void onError(VKError error) {
                postError(onServerResult);
            }
        });
    }

    private void stepsWalls(final OnAnalyticListener onServerResult, final String id, final List<String> owners,
                            final int indexOwner) {
        if (indexOwner >= owners.size()) {
            postSuccess(onServerResult);
            return;
        }
        postProgress(onServerResult, indexOwner, owners.size());
        String owner = owners.get(indexOwner);
        String code = "var user_id = " + id + ";\n"
                + "var owner_id = " + owner + ";\n"
                + "var result = [];\n"
                + "var wall = API.wall.get({\"owner_id\":owner_id,\"count\":100});\n"
                + "if (!wall) return result;\n"
                + "var posts = wall.items;\n"
                + "var i = 0;\n"
                + "var calls = 1;\n"
                + "while (i < posts.length && calls < 25) {\n"
                + "  if (posts[i].comments.count > 0) {\n"
                + "    var comments = API.wall.getComments({\"owner_id\":owner_id,\"post_id\":posts[i].id,\"count\":100});\n"
                + "    calls = calls + 1;\n"
                + "    var j = 0;\n"
                + "    while (comments && j < comments.items.length) {\n"
                + "      if (comments.items[j].from_id == user_id) {\n"
                + "        result.push({\"owner_id\":owner_id,\"post_id\":posts[i].id,\"id\":comments.items[j].id,"
                + "\"text\":comments.items[j].text,\"date\":comments.items[j].date});\n"
                + "      }\n"
                + "      j = j + 1;\n"
                + "    }\n"
                + "  }\n"
                + "  i = i + 1;\n"
                + "}\n"
                + "return result;";
        send("execute", VKParameters.from("code", code), new OnResponse() {
            @Override
            public void onResponse(JSONObject json) throws JSONException {
                JSONArray comments = json.getJSONArray("response");
                for (int i = 0; i < comments.length(); i++) {
                    L.d("comment = " + comments.get(i));
                    postStep(onServerResult, JsonUtils.toMap(comments.getJSONObject(i)));
                }
                stepsWalls(onServerResult, id, owners, indexOwner + 1);
            }

            @Override
            public void onError(VKError error) {
                stepsWalls(onServerResult, id, owners, indexOwner + 1);
            }
        });
    }
}
