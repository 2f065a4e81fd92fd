/*
 * Base for analytic managers that run VK requests one after another and report to a listener. A
 * subclass calls send or execute with an OnResponse, and the answer reaches that callback off the
 * main thread, where it can start the next request. Results go to the OnAnalyticListener through
 * the post methods, which move to the main looper. The stop flag is shared by the worker threads,
 * the retry timer and the main-thread posts, and each checks it before acting.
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

/**
 * The chain of VK requests that the analytic managers share: one request of a run is in flight at
 * a time, each answer is handled on a new thread after a pause of Define.currentDelay, API error 6
 * (too many requests) sends the same request again after a second, and the listener hears every
 * callback on the main looper. setStop(true) ends the chain at the next answer.
 */
public abstract class BaseAnalyticManager implements IAnalyticManager {

    /**
     * One execute call may hold up to this many API calls.
     */
    protected static final int EXECUTE_LIMIT = 25;

    protected final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the caller writes it while answer threads and main-thread runnables read
     * it.
     */
    private volatile boolean isStop = false;

    public interface OnResponse {
        void onResponse(JSONObject json) throws JSONException;

        void onError(VKError error);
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
        return null;
    }

    /**
     * An exception thrown by onResponse, JSON or otherwise, reaches onError as VK_JSON_FAILED. A
     * follow-up send made from onResponse therefore starts at least Define.currentDelay (350 ms)
     * after the previous answer.
     */
    protected void send(final String method, final VKParameters parameters, final OnResponse onResponse) {
        final VKRequest request = new VKRequest(method, parameters);
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse response) {
                super.onComplete(response);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        pause();
                        // Checked after the pause, so a stop set during those 350 ms drops this
                        // answer and the chain ends here.
                        if (isStop()) return;
                        try {
                            onResponse.onResponse(response.json);
                        } catch (Exception e) {
                            L.d(method + " answer not understood = " + e);
                            onResponse.onError(new VKError(VKError.VK_JSON_FAILED));
                        }
                    }
                }).start();
            }

            @Override
            public void onError(final VKError error) {
                L.d(method + " error = " + error);
                // Error 6 repeats the same request after 1000 ms with no retry limit, so the chain
                // waits until VK lets it through or stop is set.
                if (error.apiError != null && error.apiError.errorCode == 6) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isStop()) request.repeat();
                        }
                    }, 1000);
                    return;
                }
                // Other errors get the same pause and stop check as answers, so onError also runs
                // off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        pause();
                        if (!isStop()) onResponse.onError(error);
                    }
                }).start();
            }
        });
        request.start();
    }

    /**
     * VKScript that runs one call per item, e.g. API.likes.getList({"type":"photo",...}), and
     * returns their answers in the items' order; a call that fails gives false in its place.
     */
    protected void execute(List<String> calls, OnResponse onResponse) {
        // For calls [A, B] the script is "var result_array = [];", then "result_array.push(A);"
        // and "result_array.push(B);", then "return result_array;". Calls are pasted as given, so
        // each must already be valid VKScript.
        String code = "var result_array = [];\n";
        for (String call : calls) {
            code += "result_array.push(" + call + ");\n";
        }
        code += "return result_array;";
        L.d("code = " + code);
        send("execute", VKParameters.from("code", code), onResponse);
    }

    /**
     * A null answer or one without "items" gives an empty array, so callers can loop without null
     * checks.
     */
    protected static JSONArray items(JSONObject answer) {
        if (answer == null) return new JSONArray();
        JSONArray items = answer.optJSONArray("items");
        return items == null ? new JSONArray() : items;
    }

    protected void postProgress(final OnAnalyticListener listener, final int current, final int total) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is checked again when the runnable runs, so a callback queued before
                // setStop(true) never reaches the listener.
                if (!isStop()) listener.onProgress(current, total);
            }
        });
    }

    protected void postStep(final OnAnalyticListener listener, final Map<String, Object> item) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isStop()) listener.onStep(item);
            }
        });
    }

    protected void postStep(final OnAnalyticListener listener, final Map<String, Object> item, final Integer value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isStop()) listener.onStep(item, value);
            }
        });
    }

    protected void postStep(final OnAnalyticListener listener, final String id) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isStop()) listener.onStep(id);
            }
        });
    }

    protected void postSuccess(final OnAnalyticListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isStop()) listener.onSuccess();
            }
        });
    }

    protected void postError(final OnAnalyticListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isStop()) listener.onError();
            }
        });
    }

    /**
     * An interrupt cuts the pause short and is only printed, and the caller goes on as usual.
     */
    private static void pause() {
        try {
            Thread.sleep(Define.currentDelay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
