/*
 * Loads the user's conversations in two chained requests and keeps the result for whoever observes
 * it. update sends messages.getDialogs and turns each item's last message into a dialog map
 * carrying a peer id and an unread count. loadNames then sends one execute call that fetches the
 * names and photos of those peers. Its answer, or its failure, publishes the list and the unread
 * count, sets isLoaded and calls loadFinished. loadFinished clears isLoading, notifies each
 * observer and, if update was called in the meantime, starts one more load, so at most one load
 * runs at a time.
 */
package ru.drarira.vksecrets.vkdialogs;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.drarira.vksecrets.loging.L;
import ru.drarira.vksecrets.utils.JsonUtils;

/**
 * The signed-in user's dialogs, one per conversation, newest first, and how many of them have
 * unread messages (the drawer's badge). One instance lives in UILApplication; screens register a
 * DialogsObserver and call update().
 * <p>
 * Each dialog is its last message's map (VK messages.getDialogs: body, date, out, read_state,
 * attachments...) with "peer_id" (user id, "-id" of a community, 2000000000 + chat_id of a chat),
 * "unread" (0 when all read), "name" and "photo_50" of whom it is with.
 */
public class Dialogs {

    /**
     * Keys that the dialog maps carry. They are public so that screens can read the maps with the
     * same names.
     */
    public static final String PEER_ID = "peer_id";
    public static final String UNREAD = "unread";
    public static final String NAME = "name";
    public static final String PHOTO = "photo_50";

    /**
     * A chat's peer id is this offset plus its chat_id; for example chat_id 5 gives 2000000005.
     * Peer ids at or above the offset are treated as chats, so loadNames asks for no name for
     * them.
     */
    private static final int CHAT_PEER = 2000000000;

    /**
     * registerObserver ignores an observer that is already present. loadFinished iterates over a
     * copy, so an observer may remove itself while it is being notified.
     */
    private final List<DialogsObserver> observers = new ArrayList<>();
    /**
     * Replaced as a whole once a load finishes, never filled in place. Before the first successful
     * load it is empty.
     */
    private List<Map<String, Object>> dialogList = new ArrayList<>();
    private int countUnreadDialogs = 0;
    private boolean isLoaded;
    /**
     * True from the start of update until loadFinished, across both requests of a load.
     */
    private boolean isLoading;
    /**
     * Set by update calls that arrive while a load runs; loadFinished turns any number of them
     * into a single extra load.
     */
    private boolean isReloadNeeded;

    public void registerObserver(DialogsObserver observer) {
        if (!observers.contains(observer)) observers.add(observer);
    }

    public void removeObserver(DialogsObserver observer) {
        observers.remove(observer);
    }

    /**
     * The count from the last successful load; it stays 0 until one has finished.
     */
    public Integer getCountUnreadDialogs() {
        return countUnreadDialogs;
    }

    /**
     * Returns the stored list itself, not a copy. A later load replaces the field rather than
     * changing this list.
     */
    public List<Map<String, Object>> getDialogList() {
        return dialogList;
    }

    /**
     * Whether a load has succeeded yet.
     */
    public boolean isLoaded() {
        return isLoaded;
    }

    /**
     * Loads the dialogs (messages.getDialogs), then the names and avatars of whom they are with
     * (users.get, groups.getById), and tells the observers. A call while a load runs loads again
     * once that load is done.
     */
    public void update() {
        // Another call during a load only flags a reload. Ten calls during one load still give
        // just one more load.
        if (isLoading) {
            isReloadNeeded = true;
            return;
        }
        isLoading = true;

        VKRequest request = new VKRequest("messages.getDialogs", VKParameters.from("count", 200));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    Map<String, Object> responseMap = JsonUtils.jsonToMap(response.json.getJSONObject("response"));
                    List<Map<String, Object>> items = (List<Map<String, Object>>) responseMap.get("items");
                    List<Map<String, Object>> dialogs = new ArrayList<>();
                    int unreadDialogs = 0;
                    for (Map<String, Object> item : items) {
                        Map<String, Object> message = (Map<String, Object>) item.get("message");
                        // An item with no "unread" key counts as fully read (0).
                        int unread = item.get(UNREAD) == null ? 0 : Integer.parseInt(item.get(UNREAD).toString());
                        // A local count, used only when the answer has no "unread_dialogs" field.
                        if (unread > 0) unreadDialogs++;
                        // The message map itself becomes the dialog, so the unread count and peer
                        // id are stored on it.
                        message.put(UNREAD, unread);
                        if (message.get("chat_id") != null) {
                            message.put(PEER_ID, CHAT_PEER + Integer.parseInt(message.get("chat_id").toString()));
                            // A chat takes its name from the message title. loadNames looks the
                            // chat's peer id up in the users answer, no user has an id that large,
                            // so this title stays.
                            message.put(NAME, message.get("title"));
                        } else {
                            // For a community dialog user_id is negative, and that sign is what
                            // loadNames uses to send the id to groups.getById.
                            message.put(PEER_ID, Integer.parseInt(message.get("user_id").toString()));
                        }
                        dialogs.add(message);
                    }
                    if (responseMap.get("unread_dialogs") != null) {
                        // When the server reports unread_dialogs, that number replaces the local
                        // count.
                        unreadDialogs = Integer.parseInt(responseMap.get("unread_dialogs").toString());
                    }
                    // Nothing is published yet: the list and the count only become visible after
                    // the names request.
                    loadNames(dialogs, unreadDialogs);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A failed parse ends the load without touching the stored list, and observers
                    // get the previous list again.
                    loadFinished();
                }
            }

            @Override
            public void onError(VKError error) {
                L.d("messages.getDialogs error = " + error);
                // A failed request also ends the load, so isLoading is cleared and any pending
                // reload still runs.
                loadFinished();
            }
        });
        request.start();
    }

    private void loadNames(final List<Map<String, Object>> dialogs, final int unreadDialogs) {
        StringBuilder userIds = new StringBuilder();
        StringBuilder groupIds = new StringBuilder();
        for (Map<String, Object> dialog : dialogs) {
            int peer = (Integer) dialog.get(PEER_ID);
            // Users are peers from 1 to CHAT_PEER − 1. Communities are the negative peers, sent
            // without the sign, so peer −42 appends "42,". Chats are skipped. Each id leaves a
            // trailing comma.
            if (peer > 0 && peer < CHAT_PEER) userIds.append(peer).append(",");
            if (peer < 0) groupIds.append(-peer).append(",");
        }
        // Both in one call: users.get and groups.getById, each only when there are ids for it.
        String code = "return {\"users\": " + (userIds.length() > 0 ? "API.users.get({\"user_ids\": \"" + userIds + "\", \"fields\": \"photo_50\"})" : "[]")
                + ", \"groups\": " + (groupIds.length() > 0 ? "API.groups.getById({\"group_ids\": \"" + groupIds + "\"})" : "[]") + "};";
        // execute runs the script on VK's side and returns both lists in one answer. A side with
        // no ids gets the literal [] instead of a call, so find sees an empty list.
        VKRequest request = new VKRequest("execute", VKParameters.from("code", code));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    Map<String, Object> names = JsonUtils.jsonToMap(response.json.getJSONObject("response"));
                    for (Map<String, Object> dialog : dialogs) {
                        int peer = (Integer) dialog.get(PEER_ID);
                        // A positive peer is looked up among users and a negative one among
                        // groups, by absolute value; for example peer −42 is matched against group
                        // id 42.
                        Object found = find(peer > 0 ? names.get("users") : names.get("groups"), Math.abs(peer));
                        // A peer missing from the answer keeps the name it already had, or none.
                        if (found == null) continue;
                        Map<String, Object> owner = (Map<String, Object>) found;
                        // A user's name is first_name and last_name joined by a space; a community
                        // uses its "name" field.
                        dialog.put(NAME, peer > 0 ? owner.get("first_name") + " " + owner.get("last_name") : owner.get("name"));
                        dialog.put(PHOTO, owner.get("photo_50"));
                    }
                } catch (JSONException e) {
                    // If the names answer cannot be parsed, the dialogs are still published, just
                    // without names.
                    e.printStackTrace();
                }
                // The list, the count and isLoaded are set together, just before observers are
                // told.
                dialogList = dialogs;
                countUnreadDialogs = unreadDialogs;
                isLoaded = true;
                loadFinished();
            }

            @Override
            public void onError(VKError error) {
                L.d("dialog names error = " + error);
                // A failed names request publishes the dialogs without names and photos rather
                // than dropping the whole load.
                dialogList = dialogs;
                countUnreadDialogs = unreadDialogs;
                isLoaded = true;
                loadFinished();
            }
        });
        request.start();
    }

    /**
     * Returns null when the argument is not a List, for example an absent key. Ids are compared by
     * their string form, so an Integer or a Long parsed from JSON matches the same int.
     */
    private static Object find(Object list, int id) {
        if (!(list instanceof List)) return null;
        for (Object item : (List) list) {
            if (item instanceof Map && ("" + ((Map) item).get("id")).equals("" + id)) return item;
        }
        return null;
    }

    private void loadFinished() {
        // Cleared before observers run, so an observer that calls update starts a new load at once
        // instead of only flagging one.
        isLoading = false;
        for (DialogsObserver observer : new ArrayList<>(observers)) {
            observer.objectModified(dialogList);
        }
        // The flagged reload starts only after observers have seen the finished load.
        if (isReloadNeeded) {
            isReloadNeeded = false;
            update();
        }
    }
}
