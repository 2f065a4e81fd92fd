/*
 * Stand-in for VK's API servers (api.vk.com), for local runs and tests only; see VkApiServer.
 */
package vkapi;

import com.google.gson.*;

import java.time.*;
import java.util.*;

/** The sections about people: users, friends, account, fave, stats. */
final class People {
    private People() {
    }

    static final class Users {
        /** Fields whose value is an object that VK spreads over the user's top-level keys. */
        private static final List<String> SPREAD = Arrays.asList("connections", "education");

        static JsonElement get(Call c) {
            String ids = c.str("user_ids") != null ? c.str("user_ids") : c.str("user_id");
            if (ids == null) ids = String.valueOf(c.me);
            JsonArray out = new JsonArray();
            for (String s : ids.split(",")) {
                JsonObject u = resolve(c, s.trim());
                if (u != null) out.add(object(c, u, c.fields()));
            }
            if (out.size() == 0) throw Call.error(113, "Invalid user id");
            return out;
        }

        static JsonElement search(Call c) {
            String q = c.str("q") == null ? "" : c.str("q").toLowerCase();
            List<JsonElement> found = new ArrayList<JsonElement>();
            for (JsonElement e : c.table("users")) {
                JsonObject u = e.getAsJsonObject();
                if (u.has("deactivated") || !matches(u, q) || !same(c, "sex", u, "sex") || !same(c, "status", u, "relation")
                        || !same(c, "city", u, "city") || !same(c, "country", u, "country") || !same(c, "online", u, "online")) continue;
                int age = age(u);
                if (c.num("age_from", 0) > 0 && (age < 0 || age < c.num("age_from", 0))) continue;
                if (c.num("age_to", 0) > 0 && (age < 0 || age > c.num("age_to", 0))) continue;
                found.add(object(c, u, c.fields()));
            }
            return c.page(found, 20, 1000);
        }

        /** A user by id, "id123" or screen name. */
        static JsonObject resolve(Call c, String s) {
            s = s.replaceFirst("\\.0$", "");
            for (JsonElement e : s.isEmpty() ? new JsonArray() : c.table("users")) {
                JsonObject u = e.getAsJsonObject();
                String id = String.valueOf(Call.id(u));
                if (s.equals(id) || s.equals("id" + id) || s.equalsIgnoreCase(Call.getString(u, "domain"))) return u;
            }
            return null;
        }

        private static boolean matches(JsonObject u, String q) {
            for (String w : q.split("\\s+")) {
                if (w.isEmpty()) continue;
                boolean hit = w.equals("id" + Call.id(u)) || w.equals(Call.getString(u, "domain").toLowerCase());
                for (String name : (Call.getString(u, "first_name") + " " + Call.getString(u, "last_name")).toLowerCase().split(" ")) {
                    hit |= !name.isEmpty() && name.startsWith(w);
                }
                if (!hit) return false;
            }
            return true;
        }

        private static boolean same(Call c, String param, JsonObject u, String key) {
            long want = c.num(param, 0);
            return want == 0 || Call.getLong(u, key) == want;
        }

        /** Full years from a bdate "d.m.yyyy", or -1 without a year. */
        static int age(JsonObject u) {
            String[] d = Call.getString(u, "bdate").split("\\.");
            if (d.length != 3) return -1;
            LocalDate birth = LocalDate.of(Integer.parseInt(d[2]), Integer.parseInt(d[1]), Integer.parseInt(d[0]));
            return Period.between(birth, LocalDate.now()).getYears();
        }

        /** A user as VK answers it: id and names, is_closed, and the asked fields that the viewer may see. */
        static JsonObject object(Call c, JsonObject u, Collection<String> fields) {
            long id = Call.id(u);
            JsonObject o = Call.obj("id", id, "first_name", u.get("first_name"), "last_name", u.get("last_name"));
            boolean dead = u.has("deactivated");
            if (dead) {
                o.add("deactivated", u.get("deactivated"));
            } else {
                o.addProperty("is_closed", Call.closed(u));
                o.addProperty("can_access_closed", !Call.closed(u) || id == c.me || c.friends(c.me, id));
            }
            boolean open = c.canAccess(id);
            for (String f : fields) {
                if (dead && !f.startsWith("photo_")) continue;
                JsonElement v = field(c, u, id, f, open);
                if (v != null && SPREAD.contains(f)) {
                    for (Map.Entry<String, JsonElement> e : v.getAsJsonObject().entrySet()) o.add(e.getKey(), e.getValue());
                } else if (v != null) {
                    o.add(f, v);
                }
            }
            return o;
        }

        private static JsonElement field(Call c, JsonObject u, long id, String f, boolean open) {
            JsonObject acc = c.account();
            if (f.startsWith("photo_") && !f.equals("photo_id")) {
                String size = f.replaceAll("\\D", "");
                return new JsonPrimitive(Call.IMG + "u" + id + "_" + (size.isEmpty() ? "400" : size) + ".png");
            }
            switch (f) {
                case "photo_id":
                    List<JsonObject> p = Media.Photos.inAlbum(c, id, -6);
                    return p.isEmpty() ? null : new JsonPrimitive(id + "_" + Call.id(p.get(0)));
                case "domain":
                case "screen_name":
                    return u.has("domain") ? u.get("domain") : new JsonPrimitive("id" + id);
                case "online":
                case "sex":
                    return new JsonPrimitive(Call.getLong(u, f));
                // has_photo is 1 for every user in this stub, whereas VK answers 0 for users
                // without a profile photo.
                case "has_photo":
                    return bit(true);
                case "city":
                case "country":
                    return place(c, f.equals("city") ? "cities" : "countries", Call.getLong(u, f));
                case "friend_status":
                    return new JsonPrimitive(c.friendStatus(id));
                case "blacklisted":
                    return bit(c.blocksMe(id));
                case "blacklisted_by_me":
                    return bit(Call.has(c.myBlacklist(), id));
                case "is_favorite":
                    return bit(Call.has(Call.list(acc, "fave_users"), id));
                case "is_hidden_from_feed":
                    return bit(Call.has(Call.list(acc, "feed_bans"), id));
                case "is_subscribed":
                    return bit(Call.has(Call.list(acc, "wall_subs"), id));
                case "can_write_private_message":
                    return bit(!c.blocksMe(id) && !Call.has(c.myBlacklist(), id));
                case "can_send_friend_request":
                    return bit(!c.blocksMe(id));
                case "can_post":
                    return bit(open && (id == c.me || c.friends(c.me, id)));
                case "wall_comments":
                case "can_see_all_posts":
                case "can_see_audio":
                    return bit(open);
                case "common_count":
                    return new JsonPrimitive(Friends.common(c, c.friendsOf(c.me), id).size());
                case "followers_count":
                    return new JsonPrimitive(followers(c, id));
                case "last_seen":
                    // platform is always the same fixed value here, while VK reports the platform
                    // of the user's last visit.
                    return Call.obj("time", Call.getLong(u, "online") == 1 ? Call.now() : 1707900000L - id % 24 * 3600, "platform", 7);
                case "counters":
                    return open ? Call.obj("albums", c.owned("albums", id).size(), "videos", c.owned("videos", id).size(),
                            "audios", c.owned("audio", id).size(), "photos", c.owned("photos", id).size(),
                            "friends", c.friendsOf(id).size(), "mutual_friends", Friends.common(c, c.friendsOf(c.me), id).size(),
                            "followers", followers(c, id), "groups", Communities.Groups.of(c, id).size()) : null;
                case "education":
                    if (!open || Call.list(u, "universities").size() == 0) return null;
                    JsonObject un = Call.list(u, "universities").get(0).getAsJsonObject();
                    return Call.obj("university", un.get("id"), "university_name", un.get("name"), "faculty", un.get("faculty"),
                            "faculty_name", un.get("faculty_name"), "graduation", un.get("graduation"));
                default:
                    return open || f.equals("verified") ? u.get(f) : null;
            }
        }

        static JsonPrimitive bit(boolean b) {
            return new JsonPrimitive(b ? 1 : 0);
        }

        /** {id, title} of a city or country, or null. */
        static JsonElement place(Call c, String table, long id) {
            for (JsonElement e : c.table(table)) {
                JsonArray p = e.getAsJsonArray();
                if (p.get(0).getAsLong() == id) return Call.obj("id", id, "title", p.get(p.size() - 1));
            }
            return null;
        }

        /** Pending friend requests to the user, as VK counts them among followers. */
        private static int followers(Call c, long id) {
            int n = 0;
            for (JsonElement r : c.table("requests")) if (r.getAsJsonArray().get(1).getAsLong() == id) n++;
            return n;
        }

        static List<JsonElement> objects(Call c, Collection<Long> ids, Collection<String> fields) {
            List<JsonElement> out = new ArrayList<JsonElement>();
            for (long id : ids) if (c.user(id) != null) out.add(object(c, c.user(id), fields));
            return out;
        }
    }

    static final class Friends {
        static JsonElement get(Call c) {
            long uid = c.user("user_id");
            c.access(uid);
            List<JsonObject> users = new ArrayList<JsonObject>();
            for (long id : c.friendsOf(uid)) if (c.user(id) != null) users.add(c.user(id));
            if ("name".equals(c.str("order"))) {
                Collections.sort(users, new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        return (Call.getString(a, "first_name") + Call.getString(a, "last_name"))
                                .compareTo(Call.getString(b, "first_name") + Call.getString(b, "last_name"));
                    }
                });
            }
            Set<String> fields = c.fields();
            List<JsonElement> items = new ArrayList<JsonElement>();
            for (JsonObject u : users) items.add(fields.isEmpty() ? new JsonPrimitive(Call.id(u)) : Users.object(c, u, fields));
            return c.page(items, 10000, 10000);
        }

        static JsonElement getMutual(Call c) {
            long source = c.user("source_uid");
            c.access(source);
            List<Long> theirs = c.friendsOf(source);
            if (c.str("target_uids") == null) {
                long target = c.num("target_uid", 0);
                c.access(target);
                return Call.json(common(c, theirs, target));
            }
            JsonArray out = new JsonArray();
            for (long t : Call.ids(c.str("target_uids"))) {
                if (!c.canAccess(t)) continue;
                List<Long> common = common(c, theirs, t);
                out.add(Call.obj("id", t, "common_friends", common, "common_count", common.size()));
            }
            return out;
        }

        static List<Long> common(Call c, List<Long> friends, long other) {
            List<Long> out = new ArrayList<Long>(c.friendsOf(other));
            out.retainAll(friends);
            return out;
        }

        static JsonElement getRequests(Call c) {
            boolean out = c.flag("out");
            JsonArray r = c.table("requests");
            List<JsonElement> items = new ArrayList<JsonElement>();
            for (int i = r.size() - 1; i >= 0; i--) {
                long from = r.get(i).getAsJsonArray().get(0).getAsLong(), to = r.get(i).getAsJsonArray().get(1).getAsLong();
                long other = out ? (from == c.me ? to : 0) : (to == c.me ? from : 0);
                if (other != 0) items.add(c.flag("extended") ? Call.obj("user_id", other) : new JsonPrimitive(other));
            }
            return c.page(items, 100, 1000);
        }

        /** 1 request sent, 2 request approved, 4 request sent again. */
        static JsonElement add(Call c) {
            long u = c.num("user_id", 0);
            if (c.user(u) == null || c.user(u).has("deactivated")) throw Call.error(177, "Cannot add user to friends as user not found");
            if (c.blocksMe(u)) throw Call.error(175, "Cannot add this user to friends as they have put you on their blacklist");
            if (Call.has(c.myBlacklist(), u)) throw Call.error(176, "Cannot add this user to friends as you put him on blacklist");
            if (c.friends(c.me, u)) return new JsonPrimitive(2);
            if (c.request(c.me, u) >= 0) return new JsonPrimitive(4);
            int incoming = c.request(u, c.me);
            if (incoming >= 0) {
                c.table("requests").remove(incoming);
                c.table("friends").add(Call.pair(c.me, u));
                return new JsonPrimitive(2);
            }
            c.table("requests").add(Call.pair(c.me, u));
            return new JsonPrimitive(1);
        }

        static JsonElement delete(Call c) {
            long u = c.num("user_id", 0);
            JsonObject answer = Call.obj("success", 1);
            if (c.friends(c.me, u)) {
                c.unfriend(c.me, u);
                answer.addProperty("friend_deleted", 1);
            } else if (c.request(c.me, u) >= 0) {
                c.table("requests").remove(c.request(c.me, u));
                answer.addProperty("out_request_deleted", 1);
            } else if (c.request(u, c.me) >= 0) {
                c.table("requests").remove(c.request(u, c.me));
                answer.addProperty("in_request_deleted", 1);
            }
            return answer;
        }
    }

    static final class Account {
        /** Blacklisting also ends a friendship and the requests between the two, as on VK. */
        static JsonElement banUser(Call c) {
            long u = c.num("user_id", c.num("owner_id", 0));
            if (c.user(u) == null || u == c.me) throw Call.invalid("user_id");
            Call.add(c.myBlacklist(), u);
            c.unfriend(c.me, u);
            while (c.request(c.me, u) >= 0) c.table("requests").remove(c.request(c.me, u));
            while (c.request(u, c.me) >= 0) c.table("requests").remove(c.request(u, c.me));
            return Users.bit(true);
        }

        static JsonElement unbanUser(Call c) {
            Call.remove(c.myBlacklist(), c.num("user_id", c.num("owner_id", 0)));
            return Users.bit(true);
        }

        static JsonElement getBanned(Call c) {
            List<Long> ids = new ArrayList<Long>();
            for (JsonElement e : c.myBlacklist()) ids.add(e.getAsLong());
            List<String> fields = new ArrayList<String>(c.fields());
            Collections.addAll(fields, "photo_50", "photo_100");
            return c.page(Users.objects(c, ids, fields), 20, 200);
        }
    }

    static final class Fave {
        static JsonElement addUser(Call c) {
            long u = c.num("user_id", 0);
            if (c.user(u) == null) throw Call.error(113, "Invalid user id");
            Call.add(Call.edit(c.account(), "fave_users"), u);
            return Users.bit(true);
        }

        static JsonElement removeUser(Call c) {
            Call.remove(Call.list(c.account(), "fave_users"), c.num("user_id", 0));
            return Users.bit(true);
        }

        /** The photos that the signed-in user has liked. */
        static JsonElement getPhotos(Call c) {
            List<JsonObject> liked = new ArrayList<JsonObject>();
            for (JsonElement e : c.table("photos")) {
                JsonObject p = e.getAsJsonObject();
                if (Call.has(Call.list(p, "likes"), c.me) && c.canAccess(Call.getLong(p, "owner_id"))) liked.add(p);
            }
            Call.newestFirst(liked);
            List<JsonElement> items = new ArrayList<JsonElement>();
            for (JsonObject p : liked) items.add(Media.Photos.object(c, p, false));
            return c.page(items, 50, 1000);
        }
    }

    static final class Stats {
        /** Called by the VK SDK on sign-in and on waking the session. */
        static JsonElement trackVisitor(Call c) {
            return Users.bit(true);
        }
    }
}
