/*
 * Deletes wall posts. The execute.getAllPosts method is called with owner_id 0, and its items are
 * walked on a separate thread by a PauseRunnable, one wall.delete per post. Each delete's success
 * callback either resumes the runnable for the next post or finishes it after the last one. An
 * error finishes it early, so onFinish reports an error. Results go to the listener from run, kept
 * in a static field that all instances share along with the stop flag.
 */
package ru.drarira.vksecrets.restutils.clear;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.restutils.analytic.IAnalyticManager;
import ru.drarira.vksecrets.restutils.analytic.OnAnalyticListener;
import ru.drarira.vksecrets.utils.ConverterUtil;
import ru.drarira.vksecrets.utils.PauseRunnable;

public class ClearPostsManager implements IAnalyticManager {

    /**
     * Static: the listener from the latest run on any instance receives every report.
     */
    private static OnAnalyticListener onServerResult;
    /**
     * Static and shared across instances, so one stop halts all; each run clears it.
     */
    private static boolean isStop = false;

    @Override
    public void run(OnAnalyticListener onServerResult, String id) {
        this.onServerResult = onServerResult;
        // Cleared here, so a stop from an earlier run does not halt this one.
        isStop = false;

        // Whatever comes back under items is what gets deleted; no other filter is applied to the
        // posts.
        VKRequest request = new VKRequest("execute.getAllPosts", VKParameters.from("owner_id", 0));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                if (!isStop()) {
                    L.d("VKResponse response = " + response.responseString);
                    try {
                        Map<String, Object> map = ConverterUtil.toMap(response.json.getJSONObject("response"));
                        // Each item needs an "id" key for the delete.
                        List<Map<String, Object>> posts = (List<Map<String, Object>>) map.get("items");
                        startClear(posts);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(VKError error) {
                L.d("error.apiError = " + error);
                onServerResult.onError();
            }
        });
        request.start();
    }

    /**
     * Walks the posts in list order on a new thread; each post is deleted only after the previous
     * delete succeeded.
     */
    private void startClear(final List<Map<String, Object>> posts) {
        // nothing left to clear: the run is done at once
        if (posts.isEmpty()) { onServerResult.onSuccess(); return; }
        PauseRunnable pr = new PauseRunnable(new PauseRunnable.OnThreadListener() {
            private PauseRunnable pauseRunnable;
            private boolean isFailed = false;

            @Override
            public void onCreate(PauseRunnable pauseRunnable) {
                this.pauseRunnable = pauseRunnable;
            }

            @Override
            public void onCall(final int i) {
                if (!isStop()) {
                    Map<String, Object> post = posts.get(i);
                    L.d("likes.delete");
                    // Only the post id is sent; no owner_id goes with it.
                    VKRequest delete = new VKRequest("wall.delete", VKParameters.from("post_id", post.get("id")));
                    delete.setRequestListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                            // A stop set while the delete was in flight drops its result without
                            // touching the runnable.
                            if (!isStop()) {
                                L.d("response = " + response.responseString);
                                onServerResult.onProgress(i, posts.size());
                                // With 5 posts, indexes 0 to 3 resume the loop; index 4 meets 4 >=
                                // 5 - 1 and finishes it after progress (4, 5).
                                if (i >= posts.size() - 1)
                                    pauseRunnable.setFinish();
                                else
                                    pauseRunnable.setResume();
                            }
                        }

                        @Override
                        public void onError(VKError error) {
                            // A failed delete ends the loop, and the run reports the error instead
                            // of success.
                            L.d("error.apiError = " + error);
                            isFailed = true;
                            pauseRunnable.setFinish();
                        }
                    });
                    delete.start();
                }
            }

            @Override
            public void onFinish() {
                // Error if any delete failed; otherwise success.
                if (isFailed) onServerResult.onError();
                else onServerResult.onSuccess();
            }
        }, 2000);
        Thread thread = new Thread(pr);
        thread.start();
    }

    @Override
    public boolean isStop() {
        // Shared static flag, so the answer is the same for every instance.
        return isStop;
    }

    @Override
    public void setStop(boolean stop) {
        isStop = stop;
    }

    @Override
    public List<Map<String, Object>> getResult() {
        // Deleting builds no result list, so callers get null.
        return null;
    }
}
