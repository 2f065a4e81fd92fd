package ru.drarira.vksecrets.longpollserver;

import org.json.JSONObject;

/**
 * Receives long poll message updates.
 */
public interface LongPollObserver {
    /**
     * Called once for each update the long poll source delivers.
     */
    void updateMessage(JSONObject message);
}
