/*
 * Stand-in for VK's API servers (api.vk.com), for local runs and tests only; see VkApiServer.
 */
package vkapi;

import com.google.gson.*;

import java.util.*;
import java.util.regex.*;

/** The messages section: the signed-in user's dialogs; also expands attachment strings for posts. */
final class Messages {
    private static final Pattern ATTACHMENT = Pattern.compile("([a-z]+)(-?\\d+)(?:_(\\d+))?");

    private Messages() {
    }

    /** One item per dialog, newest first: {message, unread (when some are unread)}. */
    static JsonElement getDialogs(Call c) {
        Map<Long, JsonObject> last = new LinkedHashMap<Long, JsonObject>();
        Map<Long, Integer> unread = new LinkedHashMap<Long, Integer>();
        for (JsonObject m : all(c)) {
            long peer = Call.getLong(m, "peer");
            if (!last.containsKey(peer)) {
                last.put(peer, m);
                unread.put(peer, 0);
            }
            if (Call.getLong(m, "out") == 0 && Call.getLong(m, "read") == 0) unread.put(peer, unread.get(peer) + 1);
        }
        List<JsonElement> items = new ArrayList<JsonElement>();
        int unreadDialogs = 0;
        for (Map.Entry<Long, JsonObject> e : last.entrySet()) {
            int n = unread.get(e.getKey());
            if (n > 0) unreadDialogs++;
            if (c.flag("unread") && n == 0) continue;
            JsonObject d = Call.obj("message", message(c, e.getValue()));
            if (n > 0) d.addProperty("unread", n);
            items.add(d);
        }
        JsonObject answer = c.page(items, 20, 200);
        answer.addProperty("unread_dialogs", unreadDialogs);
        return answer;
    }

    /** A dialog's messages, newest first unless rev=1. */
    static JsonElement getHistory(Call c) {
        long peer = peer(c);
        List<JsonElement> items = new ArrayList<JsonElement>();
        for (JsonObject m : all(c)) if (Call.getLong(m, "peer") == peer) items.add(message(c, m));
        if (c.flag("rev")) Collections.reverse(items);
        return c.page(items, 20, 200);
    }

    /** Sends a message (attachment: "photo1001_11,doc1001_9001", sticker_id); answers its id. */
    static JsonElement send(Call c) {
        long peer = peer(c);
        JsonObject u = c.user(peer);
        if (peer > 0 && u == null || peer < 0 && c.group(peer) == null) throw Call.invalid("peer_id");
        if (peer > 0 && (u.has("deactivated") || c.blocksMe(peer) || Call.has(c.myBlacklist(), peer))) {
            throw Call.error(900, "Can't send messages for users from blacklist");
        }
        JsonArray att = new JsonArray();
        if (c.str("attachment") != null) for (String a : c.str("attachment").split(",")) att.add(new JsonPrimitive(a.trim()));
        if (c.str("sticker_id") != null) att.add(new JsonPrimitive("sticker" + c.str("sticker_id")));
        String text = c.str("message");
        if (text == null && att.size() == 0) throw Call.invalid("message is missing");
        long id = Call.nextId(all(c));
        JsonObject m = Call.obj("id", id, "peer", peer, "out", 1, "date", Call.now(), "read", 0, "text", text == null ? "" : text);
        if (att.size() > 0) m.add("att", att);
        c.table("messages").add(m);
        return new JsonPrimitive(id);
    }

    static JsonElement markAsRead(Call c) {
        long peer = c.num("peer_id", c.num("user_id", 0));
        List<Long> ids = Call.ids(c.str("message_ids"));
        for (JsonObject m : all(c)) {
            if (Call.getLong(m, "out") == 0 && (Call.getLong(m, "peer") == peer || ids.contains(Call.id(m)))) m.addProperty("read", 1);
        }
        return People.Users.bit(true);
    }

    private static long peer(Call c) {
        long peer = c.num("peer_id", c.num("user_id", 0));
        JsonObject u = c.str("domain") == null ? null : People.Users.resolve(c, c.str("domain"));
        if (peer == 0 && u != null) peer = Call.id(u);
        if (peer == 0) throw Call.invalid("peer_id");
        return peer;
    }

    private static List<JsonObject> all(Call c) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : c.table("messages")) out.add(e.getAsJsonObject());
        Call.newestFirst(out);
        return out;
    }

    static JsonObject message(Call c, JsonObject m) {
        long peer = Call.getLong(m, "peer");
        boolean out = Call.getLong(m, "out") == 1;
        JsonObject o = Call.obj("id", m.get("id"), "date", m.get("date"), "out", m.get("out"), "user_id", peer, "from_id", out ? c.me : peer,
                "read_state", m.get("read"), "title", " ... ", "body", m.get("text"));
        if (m.has("att")) o.add("attachments", attachments(c, m.getAsJsonArray("att")));
        return o;
    }

    /**
     * VK attachment objects {type, <type>: {...}} from the data's strings: photo, video, audio, doc, wall
     * and album as "<type><owner_id>_<id>", and "sticker<id>", "gift<id>", "link:<url>".
     */
    static JsonArray attachments(Call c, JsonArray strings) {
        JsonArray out = new JsonArray();
        for (JsonElement e : strings) {
            String s = e.getAsString();
            Matcher m = ATTACHMENT.matcher(s);
            String type = s.startsWith("link:") ? "link" : m.lookingAt() ? m.group(1) : "";
            long a = type.equals("link") || type.isEmpty() ? 0 : Long.parseLong(m.group(2));
            long b = type.equals("link") || type.isEmpty() || m.group(3) == null ? 0 : Long.parseLong(m.group(3));
            String img = Call.IMG + type + a + "_";
            JsonObject body = null;
            if (type.equals("link")) body = Call.obj("url", s.substring(5), "title", s.substring(5), "description", "");
            if (type.equals("sticker")) body = Call.obj("id", a, "product_id", 1, "photo_64", img + "64.png", "photo_128", img + "128.png", "photo_256", img + "256.png");
            if (type.equals("gift")) body = Call.obj("id", a, "thumb_48", img + "48.png", "thumb_96", img + "96.png", "thumb_256", img + "256.png");
            if (type.equals("photo") && c.find("photos", a, b) != null) body = Media.Photos.object(c, c.find("photos", a, b), false);
            if (type.equals("video") && c.find("videos", a, b) != null) body = Media.Video.object(c, c.find("videos", a, b), false);
            if (type.equals("audio") && c.find("audio", a, b) != null) body = Media.Audio.object(c.find("audio", a, b));
            if (type.equals("doc") && c.find("docs", a, b) != null) body = Media.Docs.object(c.find("docs", a, b));
            if (type.equals("wall") && c.find("posts", a, b) != null) body = Posts.Wall.post(c, c.find("posts", a, b), 1);
            if (type.equals("album") && c.find("albums", a, b) != null) body = Media.Photos.album(c, a, b, c.find("albums", a, b).get("title"));
            if (body != null) out.add(Call.obj("type", type, type, body));
        }
        return out;
    }
}
