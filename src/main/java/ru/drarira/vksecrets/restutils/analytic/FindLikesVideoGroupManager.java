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

public class FindLikesVideoGroupManager implements IAnalyticManager {
    public FindLikesVideoGroupManager() {

    }

    ///////////////////////////////////////////////////////////////////////////
    // methods
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void run(final OnAnalyticListener onServerResult, final String id) {
        final VKRequest request = new VKRequest("groups.get", VKParameters.from("user_id", id));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse response) {
                super.onComplete(response);
                // Parsing and the following request chain run off the callback thread; isStop is
                // checked first so a cancelled search does no further work.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (isStop()) return;

                        try {
                            Map map = JsonUtils.jsonToMap(response.json.getJSONObject("response"));
                            // Assumes jsonToMap gives the group ids under "items" as a list; an
                            // absent list throws here and is only logged, so the search never
                            // starts.
                            final List<Long> groupsList = (List<Long>) map.get("items");

                            if (!groupsList.isEmpty()) {
                                L.d("test group id = " + groupsList.get(0));
                            }

                            stepsPostsLikedUsers(onServerResult, id, groupsList, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }

            @Override
            public void onError(VKError error) {
                if (isStop()) return;

                // 6 = too many requests per second, retry later
                if (error.apiError != null && error.apiError.errorCode == 6) {
                    // The no-argument Handler binds to the looper of the calling thread, so this
                    // relies on onError being delivered on a looper thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            request.repeat();
                        }
                    }, 1000L);
                } else {
                    onServerResult.onError();
                }
            }
        });
        request.start();
    }

    ///////////////////////////////////////////////////////////////////////////
    // steps finds
    ///////////////////////////////////////////////////////////////////////////
    private void stepsPostsLikedUsers(final OnAnalyticListener onServerResult, final String id, final List<Long> groups, final int indexGroup) {
        // Progress, matches and success are posted through the main looper so listener callbacks
        // always run on the UI thread, even though the work runs on worker threads.
        final Handler handler = new Handler(Looper.getMainLooper());

        if (!groups.isEmpty() && indexGroup < groups.size()) {
            // A group is addressed as a negative owner_id, which is why the id is prefixed with
            // "-". Only the first 200 videos of each group are fetched, so later videos are never
            // checked.
            final VKRequest request = new VKRequest("video.get", VKParameters.from("owner_id", "-" + String.valueOf(groups.get(indexGroup)), "count", 200));
            request.setRequestListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(final VKResponse response) {
                    super.onComplete(response);
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (isStop()) return;

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onServerResult.onProgress(indexGroup, groups.size());
                                }
                            });


                            List<Map<String, Object>> videos = null;
                            try {
                                Map map = JsonUtils.jsonToMap(response.json.getJSONObject("response"));
                                videos = (List<Map<String, Object>>) map.get("items");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // A response without an items list skips to the next group instead of
                            // ending the whole search.
                            if (videos == null) {
                                try {
                                    // The pause before each further request spaces calls out to
                                    // stay under the API rate limit.
                                    Thread.sleep(Define.currentDelay);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                stepsPostsLikedUsers(onServerResult, id, groups, indexGroup + 1);
                            } else {
                                try {
                                    Thread.sleep(Define.currentDelay);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                stepsVideos(onServerResult, id, videos, groups, 0, indexGroup);
                            }
                        }
                    });
                    thread.start();
                }

                @Override
                public void onError(VKError error) {
                    L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason + " id = " + groups.get(indexGroup));
                    if (error.apiError != null && error.apiError.errorCode == 6) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                request.repeat();
                            }
                        }, 1000L);
                    } else {
                        // Any other error skips this group after the usual pause, without
                        // holding up the thread that runs onError.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stepsPostsLikedUsers(onServerResult, id, groups, indexGroup + 1);
                            }
                        }, Define.currentDelay);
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
     * The groups parameter holds the group id list and indexGroup is the current group index;
     * indexBatch counts 25-video batches within that group's videos. Each batch runs on a fresh
     * background thread and the chain resumes through recursion.
     */
    private void stepsVideos(final OnAnalyticListener onServerResult, final String id, final List<Map<String, Object>> videos, final List<Long> groups, final int indexBatch, final int indexGroup) {
        L.d("stepsPhotos indexPhoto = " + indexBatch + " indexUser = " + indexGroup);
        final Handler handler = new Handler(Looper.getMainLooper());

        if (videos.isEmpty()) {
            try {
                Thread.sleep(Define.currentDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            stepsPostsLikedUsers(onServerResult, id, groups, indexGroup + 1);
        } else {
            String code = "var result_array = [];\n";

            code += "var user_id = " + id + ";\n";
            code += "var owner_id = -" + String.valueOf(groups.get(indexGroup)) + ";\n";

            // Each execute batch checks at most 25 videos, one API.likes.isLiked call per video.
            // For example, 60 videos take batches 0, 1 and 2 covering indices 0-24, 25-49 and
            // 50-59; the third batch stops at the list end.
            int startIndex = indexBatch * BaseAnalyticManager.EXECUTE_LIMIT;
            int endIndex = startIndex + BaseAnalyticManager.EXECUTE_LIMIT;

            int j = 0;
            for (int i = startIndex; i < endIndex; i++) {
                if (i < videos.size()) {
                    code += "result_array.push(API.likes.isLiked({\"user_id\":user_id,\"owner_id\":owner_id,\"item_id\":" + ConverterUtil.getIntFromStringDouble(videos.get(i).get("id").toString()) + ",\"type\":\"video\"}));\n";
                    j++;
                } else {
                    break;
                }
            }

            code += "return result_array;";

            L.d("indexUser == " + indexGroup + " code = " + code);
            final VKRequest request = new VKRequest("execute", VKParameters.from("code", code));
            request.setRequestListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(final VKResponse response) {
                    super.onComplete(response);
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Each stage checks isStop when its response arrives, so stopping
                            // takes effect at the next response rather than in the middle of a
                            // request.
                            if (isStop()) return;

                            L.d("VKResponse indexUser = " + indexGroup + " response = " + response.responseString);

                            try {
                                final JSONArray array = response.json.getJSONArray("response");
                                for (int i = 0; i < array.length(); i++) {
                                    // A check that failed gives false in its place and is passed over.
                                    JSONObject liked = array.optJSONObject(i);
                                    if (liked != null && ConverterUtil.getIntFromStringDouble(liked.getString("liked")) == 1) {
                                        final int finalI = i;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The result array is in the same order as the
                                                // pushed calls, so response index i maps to
                                                // videos[startIndex + i]. The index must be offset by
                                                // the batch start, not taken from i alone.
                                                L.d("test liked post = " + videos.get(startIndex + finalI));
                                                onServerResult.onStep(videos.get(startIndex + finalI));
                                            }
                                        });
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // endIndex is one past the last index requested, so this batch was the
                            // last one for this group when it reaches the list size. The next
                            // group is tried only if there is one; otherwise success is reported.
                            if (endIndex >= videos.size()) {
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
                                //next step
                                try {
                                    Thread.sleep(Define.currentDelay);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                stepsVideos(onServerResult, id, videos, groups, indexBatch + 1, indexGroup);
                            }
                        }
                    });
                    thread.start();
                }

                @Override
                public void onError(VKError error) {
                    // Only the rate-limit error is retried here; any other error skips the rest of
                    // this group and goes on with the next group.
                    if (error.apiError != null && error.apiError.errorCode == 6) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                request.repeat();
                            }
                        }, 1000L);
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stepsPostsLikedUsers(onServerResult, id, groups, indexGroup + 1);
                            }
                        }, Define.currentDelay);
                    }
                    L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
                }
            });
            request.start();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public List<Map<String, Object>> getResult() {
        // This manager keeps no result list; matches are delivered only through onStep.
        return null;
    }

    private boolean isStop = false;

    @Override
    public boolean isStop() {
        return isStop;
    }

    @Override
    public void setStop(boolean stop) {
        isStop = stop;
    }
}
