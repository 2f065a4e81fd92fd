/*
 * Cancels the user's outgoing friend requests. friends.getRequests with out set to 1 returns them
 * as a list of user ids, then a PauseRunnable on its own thread sends friends.delete for one id
 * per onCall. The next call is allowed only from the previous delete's success callback, so at
 * most one delete is in flight, and a failure finishes the loop at once. The listener given to run
 * and the stop flag are static and shared by every instance.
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

public class ClearOutRequestsManager implements IAnalyticManager {

    /**
     * Static: a later run on any instance replaces the listener that all running loops report to.
     */
    private static OnAnalyticListener onServerResult;
    /**
     * Static flag shared by all instances; setStop(true) halts every running instance until the
     * next run clears it.
     */
    private static boolean isStop = false;

    @Override
    public void run(OnAnalyticListener onServerResult, String id) {
        this.onServerResult = onServerResult;
        // Reset on each run, so an earlier stop does not block this one.
        isStop = false;

        VKRequest request = new VKRequest("friends.getRequests", VKParameters.from("out", 1));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                if (!isStop()) {
                    L.d("VKResponse response = " + response.responseString);
                    try {
                        Map<String, Object> map = ConverterUtil.toMap(response.json.getJSONObject("response"));
                        // Each item is taken as a user id; the unchecked cast only shows up when
                        // an element is read as an Integer.
                        List<Integer> requests = (List<Integer>) map.get("items");
                        startClear(requests);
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
     * Walks the ids in list order on a new thread; the listener below drives the loop through the
     * runnable it is given in onCreate.
     */
    private void startClear(final List<Integer> requests) {
        // nothing left to clear: the run is done at once
        if (requests.isEmpty()) { onServerResult.onSuccess(); return; }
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
                    Integer id = requests.get(i);
                    L.d("likes.delete");
                    VKRequest delete = new VKRequest("friends.delete", VKParameters.from("user_id", id));
                    delete.setRequestListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                            // After a stop, a delete's result is ignored and nothing reaches the
                            // listener.
                            if (!isStop()) {
                                L.d("response = " + response.responseString);
                                onServerResult.onProgress(i, requests.size());
                                // With a single request, index 0 meets 0 >= 1 - 1, so the loop
                                // finishes after one delete and progress reads (0, 1).
                                if (i >= requests.size() - 1)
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
                            // Finishing rather than resuming means the remaining ids are left
                            // untouched.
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
        // Shared static flag: true on one instance means true on all.
        return isStop;
    }

    @Override
    public void setStop(boolean stop) {
        isStop = stop;
    }

    @Override
    public List<Map<String, Object>> getResult() {
        // No result list is kept, so callers get null.
        return null;
    }
}
