package ru.drarira.vksecrets.restutils.analytic;

import java.util.Map;

/**
 * Progress of a long VK analysis (IAnalyticManager). The managers deliver every callback on the
 * main thread. Which onStep a manager uses depends on what it finds: an item (photo, post,
 * comment), an item with a number (such as the user who liked it), or a user id.
 */
public interface OnAnalyticListener {

    void onSuccess();

    void onError();

    void onProgress(Integer current, Integer total);

    void onStep(Map<String, Object> item);

    void onStep(Map<String, Object> item, Integer value);

    void onStep(String id);
}
