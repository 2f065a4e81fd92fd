/*
 * Stand-in for VK's API servers (api.vk.com), for local runs and tests only; see VkApiServer.
 */
package vkapi;

import com.google.gson.*;

import java.util.*;

/** One API call: its parameters and the data, with the look-ups and checks that the sections share. */
final class Call {
    /** The address under which the stand-in serves generated pictures. */
    static final String IMG = "https://api.vk.com/images/";

    final Map<String, String> params;
    final JsonObject data;
    final long me;
    /** Errors of the calls made inside one execute; shared by its nested calls. */
    final JsonArray executeErrors;

    Call(Map<String, String> params, JsonObject data, JsonArray executeErrors) {
        this.params = params;
        this.data = data;
        this.me = account().get("user_id").getAsLong();
        this.executeErrors = executeErrors;
    }

    /** An answer {"error": ...} with VK's error code. */
    static final class ApiException extends RuntimeException {
        final int code;

        ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static ApiException error(int code, String message) {
        return new ApiException(code, message);
    }

    static ApiException invalid(String what) {
        return error(100, "One of the parameters specified was missing or invalid: " + what);
    }

    // ---- parameters

    String str(String key) {
        String v = params.get(key);
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    String need(String key) {
        String v = str(key);
        if (v == null) throw invalid(key + " is missing");
        return v;
    }

    long num(String key, long def) {
        String v = str(key);
        if (v == null) return def;
        if (v.equals("true")) return 1;
        if (v.equals("false")) return 0;
        try {
            return (long) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw invalid(key + " not integer");
        }
    }

    boolean flag(String key) {
        return num(key, 0) != 0;
    }

    /** owner_id, where absent or 0 means the signed-in user. */
    long owner() {
        long o = num("owner_id", 0);
        return o == 0 ? me : o;
    }

    long user(String key) {
        long u = num(key, 0);
        return u == 0 ? me : u;
    }

    /** Comma-separated numbers; blanks (as from a trailing comma) are skipped. */
    static List<Long> ids(String csv) {
        List<Long> out = new ArrayList<Long>();
        if (csv == null) return out;
        for (String s : csv.split(",")) {
            s = s.trim();
            if (s.isEmpty()) continue;
            try {
                out.add(Long.parseLong(s));
            } catch (NumberFormatException e) {
                throw invalid("not integer: " + s);
            }
        }
        return out;
    }

    Set<String> fields() {
        Set<String> out = new LinkedHashSet<String>();
        String f = str("fields");
        if (f != null) for (String s : f.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    // ---- data

    JsonObject account() {
        return data.getAsJsonObject("account");
    }

    JsonArray table(String name) {
        return edit(data, name);
    }

    /** The array under key, or an empty one (not added) when there is none. */
    static JsonArray list(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    /** The array under key, added when there is none, for writing. */
    static JsonArray edit(JsonObject o, String key) {
        if (!o.has(key)) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    static long id(JsonElement o) {
        return o.getAsJsonObject().get("id").getAsLong();
    }

    static long getLong(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsLong() : 0;
    }

    static String getString(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    static boolean has(JsonArray a, long v) {
        for (JsonElement e : a) if (e.getAsLong() == v) return true;
        return false;
    }

    static void add(JsonArray a, long v) {
        if (!has(a, v)) a.add(new JsonPrimitive(v));
    }

    static void remove(JsonArray a, long v) {
        for (int i = a.size() - 1; i >= 0; i--) if (a.get(i).getAsLong() == v) a.remove(i);
    }

    /** The item of a table with that owner_id and id, or null. */
    JsonObject find(String table, long owner, long id) {
        for (JsonElement e : table(table)) {
            JsonObject o = e.getAsJsonObject();
            if (getLong(o, "owner_id") == owner && id(o) == id) return o;
        }
        return null;
    }

    /** The items of a table with that owner_id, newest first. */
    List<JsonObject> owned(String table, long owner) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : table(table)) {
            if (getLong(e.getAsJsonObject(), "owner_id") == owner) out.add(e.getAsJsonObject());
        }
        newestFirst(out);
        return out;
    }

    static void newestFirst(List<JsonObject> items) {
        Collections.sort(items, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int byDate = Long.compare(getLong(b, "date"), getLong(a, "date"));
                return byDate != 0 ? byDate : Long.compare(getLong(b, "id"), getLong(a, "id")); // as VK: the later id is newer
            }
        });
    }

    /** [owner, id] from "owner_id" + "_" + "id" (an access key may follow), or null. */
    static long[] ref(String s) {
        String[] p = s.trim().split("_");
        try {
            return p.length < 2 ? null : new long[]{Long.parseLong(p[0]), Long.parseLong(p[1])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static long nextId(Collection<JsonObject> items) {
        long max = 0;
        for (JsonObject o : items) max = Math.max(max, id(o));
        return max + 1;
    }

    JsonObject user(long id) {
        for (JsonElement e : table("users")) if (id(e) == id) return e.getAsJsonObject();
        return null;
    }

    JsonObject group(long id) {
        for (JsonElement e : table("groups")) if (id(e) == Math.abs(id)) return e.getAsJsonObject();
        return null;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- relations

    boolean friends(long a, long b) {
        for (JsonElement e : table("friends")) {
            long x = e.getAsJsonArray().get(0).getAsLong(), y = e.getAsJsonArray().get(1).getAsLong();
            if (x == a && y == b || x == b && y == a) return true;
        }
        return false;
    }

    /** A user's friends, ascending; others do not see the ones the user hides. */
    List<Long> friendsOf(long uid) {
        List<Long> out = new ArrayList<Long>();
        JsonObject u = user(uid);
        JsonArray hidden = u == null || uid == me ? new JsonArray() : list(u, "hidden");
        for (JsonElement e : table("friends")) {
            long x = e.getAsJsonArray().get(0).getAsLong(), y = e.getAsJsonArray().get(1).getAsLong();
            long other = x == uid ? y : y == uid ? x : 0;
            if (other != 0 && !has(hidden, other)) out.add(other);
        }
        Collections.sort(out);
        return out;
    }

    void unfriend(long a, long b) {
        JsonArray f = table("friends");
        for (int i = f.size() - 1; i >= 0; i--) {
            long x = f.get(i).getAsJsonArray().get(0).getAsLong(), y = f.get(i).getAsJsonArray().get(1).getAsLong();
            if (x == a && y == b || x == b && y == a) f.remove(i);
        }
    }

    /** Index of the pending friend request from -> to, or -1. */
    int request(long from, long to) {
        JsonArray r = table("requests");
        for (int i = 0; i < r.size(); i++) {
            if (r.get(i).getAsJsonArray().get(0).getAsLong() == from && r.get(i).getAsJsonArray().get(1).getAsLong() == to) return i;
        }
        return -1;
    }

    static JsonArray pair(long a, long b) {
        JsonArray p = new JsonArray();
        p.add(new JsonPrimitive(a));
        p.add(new JsonPrimitive(b));
        return p;
    }

    /** VK's friend_status: 0 none, 1 request sent, 2 request received, 3 friends. */
    int friendStatus(long id) {
        if (friends(me, id)) return 3;
        if (request(me, id) >= 0) return 1;
        return request(id, me) >= 0 ? 2 : 0;
    }

    /** Whether that user has put the signed-in user on the blacklist. */
    boolean blocksMe(long id) {
        JsonObject u = user(id);
        return u != null && has(list(u, "blacklist"), me);
    }

    JsonArray myBlacklist() {
        return edit(user(me), "blacklist");
    }

    boolean member(long groupId, long uid) {
        JsonObject g = group(groupId);
        return g != null && has(list(g, "members"), uid);
    }

    /** Throws VK's error where the signed-in user may not read this owner's wall, photos, friends etc. */
    void access(long owner) {
        if (owner == me) return;
        if (owner > 0) {
            JsonObject u = user(owner);
            if (u == null) throw error(113, "Invalid user id");
            if (u.has("deactivated")) throw error(18, "User was deleted or banned");
            if (blocksMe(owner)) throw error(15, "Access denied: you are in users blacklist");
            if (closed(u) && !friends(me, owner)) throw error(30, "This profile is private");
        } else {
            JsonObject g = group(owner);
            if (g == null) throw invalid("owner_id is incorrect");
            if (closed(g) && !member(owner, me)) throw error(15, "Access denied: this community is closed");
        }
    }

    boolean canAccess(long owner) {
        try {
            access(owner);
            return true;
        } catch (ApiException e) {
            return false;
        }
    }

    static boolean closed(JsonObject userOrGroup) {
        JsonElement c = userOrGroup.get("is_closed");
        return c != null && (c.getAsJsonPrimitive().isBoolean() ? c.getAsBoolean() : c.getAsInt() != 0);
    }

    // ---- answers

    /** A JSON object from key, value pairs; values may be JSON, numbers, strings, booleans or null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], json(kv[i + 1]));
        return o;
    }

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object o : (Collection<?>) v) a.add(json(o));
            return a;
        }
        return new JsonPrimitive(v.toString());
    }

    /** {"count": all, "items": the page chosen by offset and count}. */
    JsonObject page(List<? extends JsonElement> all, int defCount, int maxCount) {
        int offset = (int) Math.max(0, num("offset", 0));
        int count = (int) Math.min(Math.max(0, num("count", defCount)), maxCount);
        JsonArray items = new JsonArray();
        for (int i = offset; i < all.size() && i < (long) offset + count; i++) items.add(all.get(i));
        return obj("count", all.size(), "items", items);
    }

    /** Adds "profiles" and "groups" for the authors and owners that the items name (extended=1). */
    JsonObject extended(JsonObject answer, JsonArray items) {
        Set<Long> owners = new LinkedHashSet<Long>();
        collectOwners(items, owners);
        JsonArray profiles = new JsonArray(), groups = new JsonArray();
        Set<String> fields = new LinkedHashSet<String>(fields());
        Collections.addAll(fields, "photo_50", "photo_100", "sex", "online", "screen_name");
        for (long o : owners) {
            if (o > 0 && user(o) != null) profiles.add(People.Users.object(this, user(o), fields));
            if (o < 0 && group(o) != null) groups.add(Communities.Groups.object(this, group(o), new ArrayList<String>()));
        }
        answer.add("profiles", profiles);
        answer.add("groups", groups);
        return answer;
    }

    private static void collectOwners(JsonArray items, Set<Long> owners) {
        for (JsonElement e : items) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            for (String k : new String[]{"from_id", "owner_id", "source_id"}) if (o.has(k)) owners.add(o.get(k).getAsLong());
            if (o.has("copy_history")) collectOwners(o.getAsJsonArray("copy_history"), owners);
        }
    }

    /** Runs another method (as execute does) on the same data. */
    JsonElement invoke(String method, Map<String, String> p) {
        return VkApiServer.invoke(method, new Call(p, data, executeErrors));
    }
}
