/*
 * Finds which wall posts in a given user's communities that same user has liked, and reports each
 * hit to an `OnAnalyticListener`. `run` fetches the user's group ids with `groups.get`.
 * `stepsPostsLikedUsers` then walks those groups by index and loads each group's posts through
 * `execute.getAllPosts`. `stepsPosts` checks each group's posts in batches, with one `execute`
 * script of `likes.isLiked` calls per batch. Each SDK callback moves its work to a new thread,
 * which sleeps `Define.currentDelay` before the next request and posts progress, hits and
 * completion to the main looper; `isStop` is read as each response is handled.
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

import ru.drarira.vksecrets.Define;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.utils.JsonUtils;

/**
 * Holds no per-run data apart from the stop flag; groups, posts and indexes are passed along as
 * method arguments.
 */
public class FindLikesPostGroupManager implements IAnalyticManager {
    /**
     * Read by every `onComplete` handler before it does any work. After `setStop(true)`, the next
     * completed response does nothing, so the chain ends there.
     */
    private boolean isStop = false;

    public FindLikesPostGroupManager() {
    }

    @Override
    public void run(OnAnalyticListener onServerResult, String id) {
        // The user id is sent as given. The response's `items` list is read as the user's group
        // ids.
        final VKRequest request = new VKRequest("groups.get", VKParameters.from("user_id", id));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse response) {
                super.onComplete(response);
                // Parsing and the whole chain below run on a new thread, because the step methods
                // block in `Thread.sleep` between requests.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isStop()) {
                            try {
                                // If parsing or the cast fails, the exception is only printed and
                                // the listener gets no callback for this run.
                                Map<String, Object> map = JsonUtils.jsonToMap(response.json.getJSONObject("response"));
                                List<Long> groups = (List<Long>) map.get("items");
                                if (!groups.isEmpty()) {
                                    L.d("test group id = " + String.valueOf(groups.get(0)));
                                }
                                // The walk starts at group 0. An empty list goes straight to
                                // `onSuccess` in `stepsPostsLikedUsers`.
                                stepsPostsLikedUsers(onServerResult, id, groups, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                thread.start();
            }

            @Override
            public void onError(VKError error) {
                L.d("error = " + error);
                // Only rate-limit errors are retried, after one second. Any other error here ends
                // the run with onError.
                if (!isStop()) {
                    // Too many requests per second: retry later
                    if (error.apiError != null && error.apiError.errorCode == 6) {
                        // `new Handler()` uses the looper of the thread running this callback.
                        // `repeat` reissues the same request with this same listener, so a later
                        // success lands back in `onComplete` above.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                request.repeat();
                            }
                        }, 1000);
                    } else {
                        // Unlike the step methods, this calls the listener on the callback's own
                        // thread, not through the main-looper handler.
                        onServerResult.onError();
                    }
                }
            }
        });
        request.start();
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
     * Handles the group at `indexGroup`. It loads that group's posts and hands them to
     * `stepsPosts` from batch 0, or posts `onSuccess` once the index is past the last group. Each
     * call starts at most one request, and the next step is started from that request's callback.
     */
    private void stepsPostsLikedUsers(
            final OnAnalyticListener onServerResult,
            final String id,
            final List<Long> groups,
            final int indexGroup) {
        // Listener calls are posted here so that they run on the main thread, whichever worker
        // thread reaches this step.
        final Handler handler = new Handler(Looper.getMainLooper());
        // The index reaching the list size ends the walk. For example, with 3 groups, the call
        // with index 3 falls to the `else` branch.
        if (!groups.isEmpty() && indexGroup < groups.size()) {
            // Community walls are addressed by a negative owner id, so group 123 becomes "-123".
            // The response is read as an object holding an `items` list of posts.
            final VKRequest request = new VKRequest("execute.getAllPosts", VKParameters.from("owner_id", "-" + String.valueOf(groups.get(indexGroup))));
            request.setRequestListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(final VKResponse response) {
                    super.onComplete(response);
                    L.d("VKResponse response = " + response.responseString);
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isStop()) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reports the group now being processed out of the total.
                                        // For example, the first of five groups gives (0, 5).
                                        onServerResult.onProgress(indexGroup, groups.size());
                                    }
                                });
                                List<Map<String, Object>> posts = null;
                                try {
                                    posts = (List<Map<String, Object>>) JsonUtils.jsonToMap(response.json.getJSONObject("response")).get("items");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // `posts` stays null when the response has no parsable `items`
                                // list. That group is then skipped after the usual pause.
                                if (posts == null) {
                                    try {
                                        // Pauses between consecutive API calls; the same delay
                                        // comes before each new request in the chain.
                                        Thread.sleep(Define.currentDelay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                            stepsPostsLikedUsers(onServerResult
                                                    , id, groups, indexGroup + 1);
                                } else {
                                    try {
                                        Thread.sleep(Define.currentDelay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                            // Starts this group's post checks at batch 0.
                                            stepsPosts(onServerResult
                                                    , id, posts, groups, 0, indexGroup);
                                }
                            }
                        }
                    });
                    thread.start();
                }

                @Override
                public void onError(VKError error) {
                    L.d("error.apiError errorCode = " + error);
                    try {
                        // Rate limit: repeat the same group after one second. Any other error skips
                        // to the next group after the usual delay, posted so that the thread
                        // running `onError` is not held up.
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
                                    stepsPostsLikedUsers(onServerResult, id, groups, indexGroup + 1);
                                }
                            }, Define.currentDelay);
                        }
                    } catch (Exception e){
                        // If inspecting the error throws, the walk moves to the next group at
                        // once, on this thread, with no delay.
                        stepsPostsLikedUsers(onServerResult
                                , id, groups, indexGroup + 1);
                    }
                }
            });
            request.start();
        } else {
            // Both an empty group list and an index past the end finish here.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onServerResult.onSuccess();
                }
            });
        }
    }

    /**
     * Checks one batch of posts for the group at `indexGroup`, then either recurses to the next
     * batch or moves to the next group. `indexBatch` is the batch number. `groups` holds the group
     * ids from `groups.get`.
     */
    private void stepsPosts(
            final OnAnalyticListener onServerResult,
            final String id,
            final List<Map<String, Object>> posts,
            final List<Long> groups,
            final int indexBatch,
            final int indexGroup) {
        // Runs on a worker thread. It may sleep, and it either starts one `execute` request or
        // moves straight on to the next group.
        L.d("stepsPhotos indexPhoto = " + indexBatch + " indexUser = " + indexGroup);
        final Handler handler = new Handler(Looper.getMainLooper());
        // A group with no posts goes straight to the next group after the pause.
        if (posts.isEmpty()) {
            try {
                Thread.sleep(Define.currentDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            stepsPostsLikedUsers(onServerResult, id, groups, indexGroup + 1);
        } else {
            // Builds a VKScript program. The user id and the negative group id are set once as
            // variables, and each post then adds one `likes.isLiked` call to the result array.
            String code = "var result_array = [];\n";
            code += "var user_id = " + id + ";\n";
            code += "var owner_id = -" + (groups.get(indexGroup)) + ";\n";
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

            L.d("indexUser == " + indexGroup + " code = " + code);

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
                                L.d("VKResponse indexUser = " + indexGroup + " response = " + response.responseString);
                                try {
                                    // The response array is in the same order as the pushed calls.
                                    // Element i therefore maps to post `startIndex + i`, and that
                                    // offset mapping depends on this ordering.
                                    final JSONArray jsonArray = response.json.getJSONArray("response");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // A check that failed gives false in its place and is passed over.
                                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                                        // A non-null entry counts as liked only when its `liked`
                                        // field converts to 1.
                                        int val = jsonObject == null ? 0 : ConverterUtil.getIntFromStringDouble(jsonObject.getString("liked"));
                                        if (val == 1) {
                                            // The index is copied into a final local because the
                                            // posted anonymous class needs a final variable.
                                            final int finalI = i;
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    L.d("test liked post = " + String.valueOf(posts.get(startIndex + finalI)));
                                                    onServerResult.onStep(posts.get(startIndex + finalI));
                                                }
                                            });
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // This is true for the last batch. For example, 60 posts at batch
                                // 2 give an `endIndex` of 75, which is at least 60.
                                if (endIndex >= posts.size()) {
                                    // After the last group, `onSuccess` is posted here directly
                                    // rather than through `stepsPostsLikedUsers`.
                                    if (indexGroup >= groups.size() - 1) {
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
                                        stepsPostsLikedUsers(onServerResult, id, groups, indexGroup + 1);
                                    }
                                } else {
                                    try {
                                        Thread.sleep(Define.currentDelay);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // More posts remain, so the next batch of the same group
                                    // follows after the pause.
                                    stepsPosts(onServerResult, id, posts, groups, indexBatch + 1, indexGroup);
                                }
                            }
                        }
                    });
                    thread.start();
                }

                @Override
                public void onError(VKError error) {
                    try {
                        // Rate limit: repeat the same batch after one second. Other errors skip the
                        // rest of this group and go on with the next group. An exception while
                        // inspecting the error is treated like a rate limit and the batch is
                        // retried.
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
                                    stepsPostsLikedUsers(onServerResult, id, groups, indexGroup + 1);
                                }
                            }, Define.currentDelay);
                        }
                    } catch (Exception e){
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                request.repeat();
                            }
                        }, 1000);
                    }
                }
            });
            request.start();
        }
    }
}
