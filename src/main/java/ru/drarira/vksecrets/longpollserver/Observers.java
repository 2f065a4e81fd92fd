/*
 * A list of long poll observers that passes one message object to each observer, in list order.
 */
package ru.drarira.vksecrets.longpollserver;

import java.util.ArrayList;

import org.json.JSONObject;

public class Observers<T extends LongPollObserver> extends ArrayList<T> {

    public void notifyUpdateMessage(JSONObject object) {
        for (T observer : this) {
            observer.updateMessage(object);
        }
    }

}
