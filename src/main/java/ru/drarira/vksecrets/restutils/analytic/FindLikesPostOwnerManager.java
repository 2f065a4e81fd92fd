/*
 * Finds which of a user's friends' own wall posts that user has liked, and reports each hit to an
 * `OnAnalyticListener`. `run` gets the friend list from `ServiceManager.getFriendsShort`.
 * `stepsPostsLikedUsers` then walks the friends by index and loads each wall with `wall.get`,
 * filtered to the owner's posts. `stepsPosts` checks each friend's posts in batches, with one
 * `execute` script of `likes.isLiked` calls per batch. Each SDK callback moves its work to a new
 * thread, which sleeps `Define.currentDelay` before the next request and posts `onProgress`,
 * `onStep` and `onSuccess` to the main looper; `isStop` is read as each response is handled.
 */
package ru.drarira.vksecrets.restutils.analytic;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.drarira.vksecrets.Define;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.restutils.ServiceManager;
import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.utils.JsonUtils;

/**
 * Holds no per-run data apart from the stop flag; the friends, posts and indexes are passed along
 * as method arguments.
 */
public class FindLikesPostOwnerManager implements IAnalyticManager {
    /**
     * Read by the friend-list callback and by each `onComplete` handler. Once it is true, the next
     * completed response does nothing, so the chain ends there.
     */
    private boolean isStop = false;
    public FindLikesPostOwnerManager() {
    }

    @Override
    public void run(final OnAnalyticListener onServerResult, final String id) {
        // Friends come from `ServiceManager` rather than a `VKRequest`. A failure there ends the
        // run with onError.
        ServiceManager.getFriendsShort(new ServiceManager.IOnGetFriends() {
            @Override
            public void successQuery(final List<Map<String, Object>> users, Integer count, Response response) {
                // If the run was stopped before the friend list arrived, nothing starts and the
                // listener gets no callback.
                if (!isStop()) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (Map<String, Object> map : users) {
                            }
                            // Each friend is a map whose `id` entry is read later as the wall
                            // owner. The walk starts at index 0, and an empty list goes straight
                            // to `onSuccess`.
                            stepsPostsLikedUsers(onServerResult, id, users, 0);
                        }
                    });
                    thread.start();
                }
            }

            @Override
            public void failureQuery(RetrofitError error) {
                onServerResult.onError();
            }
        }, id);
    }

    @Override
    public boolean isStop() {
        return isStop;
    }

    @Override
    public void setStop(boolean isStop) {
        this.isStop = isStop;
    }

    @Override
    public List<Map<String, Object>> getResult() {
        // Hits are delivered only through `onStep`, so this has nothing to return.
        return null;
    }

    /**
     * Handles the friend at `indexUser`. It loads that friend's wall posts and hands them to
     * `stepsPosts` from batch 0, or posts `onSuccess` once the index is past the last friend. Each
     * call starts at most one request.
     */
    private void stepsPostsLikedUsers(
            final OnAnalyticListener onServerResult,
            final String id,
            final List<Map<String, Object>> users,
            final int indexUser) {
        // Listener calls are posted here so that they run on the main thread, whichever worker
        // thread reaches this step.
        final Handler handler = new Handler(Looper.getMainLooper());
        // The index reaching the list size ends the walk. For example, with 4 friends, the call
        // with index 4 takes the `else` branch.
        if (!users.isEmpty() && indexUser < users.size()) {
            final Map<String, Object> user = users.get(indexUser);
            // User walls take the positive user id. The `owner` filter keeps only posts made by
            // the wall's owner, and `count` asks for up to 1000 of them.
            final VKRequest request = new VKRequest("wall.get"
                    , VKParameters.from("owner_id", "" + ConverterUtil.getIntFromStringDouble(user.get("id").toString())
                    , "count", "1000", "filter", "owner"));
            request.setRequestListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(final VKResponse response) {
                    super.onComplete(response);
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isStop()) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reports the friend now being processed out of the total.
                                        // For example, the third of ten friends gives (2, 10).
                                        onServerResult.onProgress(indexUser, users.size());
                                    }
                                });
                                List<Map<String, Object>> posts = null;
                                try {
                                    Map<String, Object> map = JsonUtils.jsonToMap(response.json.getJSONObject("response"));
                                    posts = (List<Map<String, Object>>) map.get("items");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                L.d("successQuery id = " + user.get("id") + " posts = " + posts);
                                // `posts` stays null when the response has no parsable `items`
                                // list. That friend is skipped after the usual pause.
                                if (posts == null) {
                                    try {
                                        // Pauses between consecutive API calls; the same delay
                                        // comes before each new request in the chain.
                                        Thread.sleep(Define.currentDelay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    stepsPostsLikedUsers(onServerResult
                                            , id, users, indexUser + 1);
                                } else {
                                    try {
                                        Thread.sleep(Define.currentDelay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    stepsPosts(onServerResult
                                            , id, posts, users, 0, indexUser);
                                }
                            }
                        }
                    });
                    thread.start();
                }

                @Override
                public void onError(VKError error) {
                    try {
                        // Too many requests per second: retry later
                        if (error.apiError != null && error.apiError.errorCode == 6) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Repeats the same `wall.get` with this same listener, so a
                                    // later success resumes in `onComplete` above.
                                    request.repeat();
                                }
                            }, 1000);
                        } else {
                            // Any other error skips this friend after the usual pause, without
                            // holding up the thread that runs onError.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    stepsPostsLikedUsers(onServerResult, id, users, indexUser + 1);
                                }
                            }, Define.currentDelay);
                        }
                    } catch (Exception e){
                        // If inspecting the error throws, this friend is skipped after one second.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stepsPostsLikedUsers(onServerResult, id, users, indexUser + 1);
                            }
                        }, 1000);
                    }
                }
            });
            request.start();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onServerResult.onSuccess();
                }
            });
        }
    }

    /**
     * Checks one batch of the friend's posts at `indexBatch`. It then recurses to the next batch,
     * or moves to the next friend or to `onSuccess`. It runs on a worker thread and may sleep
     * before it returns.
     */
    private void stepsPosts(
            final OnAnalyticListener onServerResult,
            final String id,
            final List<Map<String, Object>> posts,
            final List<Map<String, Object>> users,
            final int indexBatch,
            final int indexUser) {
        L.d("stepsPhotos indexPhoto = " + indexBatch + " indexUser = " + indexUser);
        final Handler handler = new Handler(Looper.getMainLooper());
        // A friend with no posts goes straight to the next friend after the pause.
        if (posts.isEmpty()) {
            try {
                Thread.sleep(Define.currentDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            stepsPostsLikedUsers(onServerResult, id, users, indexUser + 1);
        } else {
            String code = "var result_array = [];\n";
            code += "var user_id = " + id + ";\n";
            // Unlike the community version, `owner_id` here is the friend's positive id, taken
            // from the same map entry that `wall.get` used.
            code += "var owner_id = " + ConverterUtil.getIntFromStringDouble(users.get(indexUser).get("id").toString()) + ";\n";
            // Posts are checked in batches of 25 calls per execute request
            int startIndex = indexBatch * BaseAnalyticManager.EXECUTE_LIMIT;
            int endIndex = startIndex + BaseAnalyticManager.EXECUTE_LIMIT;
            int j = 0;
            for (int i = startIndex; i < endIndex; i++) {
                if (i < posts.size()) {
                    // The post id is read through its string form and converted by `ConverterUtil`
                    // before it is written into the script.
                    code += "result_array.push(API.likes.isLiked({\"user_id\":user_id,\"owner_id\":owner_id,\"item_id\":"
                            + ConverterUtil.getIntFromStringDouble(posts.get(i).get("id").toString()) + ",\"type\":\"post\"}));\n";
                    j++;
                } else {
                    break;
                }
            }
            code += "return result_array;";

            L.d("indexUser == " + indexUser + " code = " + code);

            // The whole batch goes out as a single `execute` request, so each batch costs one API
            // call.
            final VKRequest request = new VKRequest("execute", VKParameters.from("code", code));
            request.setRequestListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isStop()) {
                                L.d("VKResponse indexUser = " + indexUser + " response = " + response.responseString);
                                try {
                                    final JSONArray jsonArray = response.json.getJSONArray("response");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // A check that failed gives false in its place and is passed over.
                                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                                        // A non-null entry counts as liked only when its `liked`
                                        // field converts to 1.
                                        int val = jsonObject == null ? 0 : ConverterUtil.getIntFromStringDouble(jsonObject.getString("liked"));
                                        if (val == 1) {
                                            final int finalI = i;
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Result i maps to post `startIndex + i`. This
                                                    // relies on the execute response keeping the order
                                                    // of the pushed calls.
                                                    onServerResult.onStep(posts.get(startIndex + finalI));
                                                }
                                            });
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // This is true for the last batch. For example, 30 posts at batch
                                // 1 give an `endIndex` of 50, which is at least 30.
                                if (endIndex >= posts.size()) {
                                    // After the last friend, `onSuccess` is posted here directly
                                    // rather than through `stepsPostsLikedUsers`.
                                    if (indexUser >= users.size() - 1) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                onServerResult.onSuccess();
                                            }
                                        });
                                    } else {
                                        try {
                                            Thread.sleep(Define.currentDelay);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        stepsPostsLikedUsers(onServerResult, id, users, indexUser + 1);
                                    }
                                } else {
                                    try {
                                        Thread.sleep(Define.currentDelay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // More posts remain, so the next batch for the same friend
                                    // follows after the pause.
                                    stepsPosts(onServerResult, id, posts, users, indexBatch + 1, indexUser);
                                }
                            }
                        }
                    });
                    thread.start();
                }

                @Override
                public void onError(VKError error) {
                    // Only rate-limit errors are retried here. Any other error skips the rest of
                    // this friend's posts and goes on with the next friend.
                    if (error.apiError != null && error.apiError.errorCode == 6) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                request.repeat();
                            }
                        }, 1000);
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stepsPostsLikedUsers(onServerResult, id, users, indexUser + 1);
                            }
                        }, Define.currentDelay);
                    }
                    // The error is logged only after the retry or the skip has been scheduled.
                    L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
                }
            });
            request.start();
        }
    }
}
