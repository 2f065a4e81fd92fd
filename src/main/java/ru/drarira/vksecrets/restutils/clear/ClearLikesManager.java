/*
 * Removes the user's likes on photos. One fave.getPhotos call lists the liked photos, then a
 * PauseRunnable on a new thread walks the list and sends one likes.delete per photo. Each delete
 * is sent from onCall, and only that delete's callback moves the runnable on, so requests go out
 * one at a time. Progress, success and error reach the listener passed to run, which sits in a
 * static field beside the stop flag.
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

public class ClearLikesManager implements IAnalyticManager {

    /**
     * Static, so it holds the listener of the latest run on any instance, and every running loop
     * reports to that one.
     */
    private static OnAnalyticListener onServerResult;
    /**
     * Static, so a stop flag set on any instance halts every running instance; each run clears it.
     */
    private static boolean isStop = false;

    @Override
    public void run(OnAnalyticListener onServerResult, String id) {
        this.onServerResult = onServerResult;
        // Cleared first, so a stop left over from an earlier run does not cancel this one.
        isStop = false;

        // Asks for up to 1000 faved photos in one request; photos beyond that page are not touched
        // by this run.
        VKRequest request = new VKRequest("fave.getPhotos", VKParameters.from("count", 1000));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                if (!isStop()) {
                    L.d("VKResponse response = " + response.responseString);
                    try {
                        Map<String, Object> map = ConverterUtil.toMap(response.json.getJSONObject("response"));
                        // The items are cast without a check; each map is later read for its
                        // owner_id and id keys.
                        List<Map<String, Object>> photos = (List<Map<String, Object>>) map.get("items");
                        startClearLikes(photos);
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
     * Deletes the photos' likes in list order on a separate thread, reporting to the static
     * listener.
     */
    private void startClearLikes(final List<Map<String, Object>> photos) {
        // nothing left to clear: the run is done at once
        if (photos.isEmpty()) { onServerResult.onSuccess(); return; }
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
                    Map<String, Object> photo = photos.get(i);
                    L.d("likes.delete");
                    VKRequest delete = new VKRequest("likes.delete",
                            VKParameters.from("type", "photo", "owner_id", photo.get("owner_id"), "item_id", photo.get("id")));
                    delete.setRequestListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                            // Once stopped, the callback touches neither the listener nor the
                            // runnable.
                            if (!isStop()) {
                                L.d("response = " + response.responseString);
                                onServerResult.onProgress(i, photos.size());
                                // The last index ends the loop and any other resumes it. With 3
                                // photos, indexes 0 and 1 resume; index 2 meets 2 >= 3 - 1 and
                                // finishes, after progress was sent as (2, 3).
                                if (i >= photos.size() - 1)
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
                // isFailed is set only by a delete error, so success is reported unless some
                // delete failed.
                if (isFailed) onServerResult.onError();
                else onServerResult.onSuccess();
            }
        }, 2000);
        Thread thread = new Thread(pr);
        thread.start();
    }

    @Override
    public boolean isStop() {
        return isStop;
    }

    @Override
    public void setStop(boolean stop) {
        isStop = stop;
    }

    @Override
    public List<Map<String, Object>> getResult() {
        return null;
    }

}
