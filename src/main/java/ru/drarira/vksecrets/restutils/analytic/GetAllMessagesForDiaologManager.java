package ru.drarira.vksecrets.restutils.analytic;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.drarira.vksecrets.Define;
import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.utils.JsonUtils;

/**
 * Reads a whole dialog with one user (messages.getHistory, page by page, oldest first) and counts,
 * for the signed-in user ("my") and the other one: messages, words (split on spaces), how often
 * each word was used, and attachments by their VK type (photo, video, audio, doc, sticker, gift,
 * link, album...). The public fields hold the counts once onSuccess is called; onProgress tells
 * how many messages of how many are read. Callbacks come on the main thread.
 */
public class GetAllMessagesForDiaologManager implements IAnalyticManager {

    private static final int PAGE = 200;

    public int myMessages;
    public int otherMessages;
    public int myWords;
    public int otherWords;
    public Map<String, Integer> myWordsList = new HashMap<>();
    public Map<String, Integer> otherWordsList = new HashMap<>();
    public Map<String, Integer> myCountAttachments = new HashMap<>();
    public Map<String, Integer> otherCountAttachments = new HashMap<>();

    private boolean isStop = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void run(final OnAnalyticListener onAnalyticListener, final String userId) {
        myMessages = otherMessages = myWords = otherWords = 0;
        myWordsList.clear();
        otherWordsList.clear();
        myCountAttachments.clear();
        otherCountAttachments.clear();
        loadPage(onAnalyticListener, userId, 0);
    }

    private void loadPage(final OnAnalyticListener listener, final String userId, final int offset) {
        final VKRequest request = new VKRequest("messages.getHistory",
                VKParameters.from("peer_id", userId, "count", PAGE, "offset", offset, "rev", 1));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                if (isStop()) return;
                try {
                    Map<String, Object> page = JsonUtils.jsonToMap(response.json.getJSONObject("response"));
                    List<Map<String, Object>> items = (List<Map<String, Object>>) page.get("items");
                    int count = Integer.parseInt(page.get("count").toString());
                    for (Map<String, Object> message : items) {
                        countMessage(message);
                    }
                    int read = offset + items.size();
                    listener.onProgress(read, count);
                    if (!items.isEmpty() && read < count) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadPage(listener, userId, read);
                            }
                        }, Define.currentDelay);
                    } else {
                        listener.onSuccess();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError();
                }
            }

            @Override
            public void onError(VKError error) {
                if (isStop()) return;
                L.d("messages.getHistory error = " + error);
                // "Too many requests per second": the same page again a second later.
                if (error.apiError != null && error.apiError.errorCode == 6) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            request.repeat();
                        }
                    }, 1000);
                } else {
                    listener.onError();
                }
            }
        });
        request.start();
    }

    private void countMessage(Map<String, Object> message) {
        boolean my = "1".equals("" + message.get("out"));
        String body = message.get("body") == null ? "" : message.get("body").toString().trim();
        Map<String, Integer> words = my ? myWordsList : otherWordsList;
        int wordCount = 0;
        if (!body.isEmpty()) {
            for (String word : body.split("\\s+")) {
                words.put(word, words.containsKey(word) ? words.get(word) + 1 : 1);
                wordCount++;
            }
        }
        Map<String, Integer> attachments = my ? myCountAttachments : otherCountAttachments;
        if (message.get("attachments") instanceof List) {
            for (Object attachment : (List) message.get("attachments")) {
                String type = "" + ((Map) attachment).get("type");
                attachments.put(type, attachments.containsKey(type) ? attachments.get(type) + 1 : 1);
            }
        }
        if (my) {
            myMessages++;
            myWords += wordCount;
        } else {
            otherMessages++;
            otherWords += wordCount;
        }
    }

    @Override
    public boolean isStop() {
        return isStop;
    }

    @Override
    public void setStop(boolean stop) {
        isStop = stop;
    }

    /**
     * The counts are in the public fields; there are no result rows.
     */
    @Override
    public List<Map<String, Object>> getResult() {
        return null;
    }
}
