/*
 * Stand-in for VK's API servers (api.vk.com), for local runs and tests only; see VkApiServer.
 */
package vkapi;

import com.google.gson.*;

import java.util.*;

/** The sections about communities, apps and places: groups, apps, database. */
final class Communities {
    private Communities() {
    }

    static final class Groups {
        static JsonElement get(Call c) {
            long uid = c.user("user_id");
            c.access(uid);
            List<JsonElement> items = new ArrayList<JsonElement>();
            for (JsonObject g : of(c, uid)) items.add(c.flag("extended") ? object(c, g, c.fields()) : new JsonPrimitive(Call.id(g)));
            return c.page(items, 1000, 1000);
        }

        /** group_ids (or group_id): ids or screen names; an array of communities. */
        static JsonElement getById(Call c) {
            String ids = c.str("group_ids") != null ? c.str("group_ids") : c.need("group_id");
            JsonArray out = new JsonArray();
            for (String s : ids.split(",")) {
                JsonObject g = find(c, s.trim());
                if (g != null) out.add(object(c, g, c.fields()));
            }
            if (out.size() == 0) throw Call.invalid("group_ids");
            return out;
        }

        /** Joining a closed community leaves a request, as on VK. */
        static JsonElement join(Call c) {
            JsonObject g = group(c);
            Call.add(Call.edit(g, Call.closed(g) ? "requests" : "members"), c.me);
            return People.Users.bit(true);
        }

        static JsonElement leave(Call c) {
            JsonObject g = group(c);
            Call.remove(Call.list(g, "members"), c.me);
            Call.remove(Call.list(g, "requests"), c.me);
            return People.Users.bit(true);
        }

        private static JsonObject group(Call c) {
            JsonObject g = find(c, c.need("group_id"));
            if (g == null) throw Call.invalid("group_id");
            return g;
        }

        private static JsonObject find(Call c, String s) {
            for (JsonElement e : c.table("groups")) {
                JsonObject g = e.getAsJsonObject();
                String id = String.valueOf(Call.id(g));
                if (s.equals(id) || s.equals("-" + id) || s.equals("club" + id) || s.equals("public" + id) || s.equals(Call.getString(g, "screen_name"))) return g;
            }
            return null;
        }

        /** The communities that a user belongs to. */
        static List<JsonObject> of(Call c, long uid) {
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonElement e : c.table("groups")) if (Call.has(Call.list(e.getAsJsonObject(), "members"), uid)) out.add(e.getAsJsonObject());
            return out;
        }

        static JsonObject object(Call c, JsonObject g, Collection<String> fields) {
            long id = Call.id(g);
            String img = Call.IMG + "g" + id + "_";
            // is_admin is fixed at 0 in this stub, unlike VK, which gives 1 when the signed-in
            // user manages the community; likewise the counters below always report 0 topics,
            // where VK counts the community's discussion topics.
            JsonObject o = Call.obj("id", id, "name", g.get("name"), "screen_name", g.get("screen_name"), "is_closed", g.get("is_closed"),
                    "type", g.get("type"), "is_admin", 0, "is_member", People.Users.bit(c.member(id, c.me)),
                    "photo_50", img + "50.png", "photo_100", img + "100.png", "photo_200", img + "200.png");
            for (String f : fields) {
                if (f.equals("members_count")) o.addProperty(f, Call.list(g, "members").size());
                else if (f.equals("is_subscribed")) o.add(f, People.Users.bit(Call.has(Call.list(c.account(), "wall_subs"), -id)));
                else if (f.equals("counters")) o.add(f, Call.obj("photos", c.owned("photos", -id).size(), "albums", c.owned("albums", -id).size(),
                            "topics", 0, "videos", c.owned("videos", -id).size(), "audios", c.owned("audio", -id).size(), "docs", c.owned("docs", -id).size()));
                else if (g.has(f) && !f.equals("members") && !f.equals("requests")) o.add(f, g.get(f));
            }
            return o;
        }
    }

    static final class Apps {
        /** The apps asked for; return_friends=1 adds the signed-in user's friends who use each, and their profiles. */
        static JsonElement get(Call c) {
            List<Long> ids = Call.ids(c.str("app_ids") != null ? c.str("app_ids") : c.str("app_id"));
            boolean friends = c.flag("return_friends");
            JsonArray items = new JsonArray();
            Set<Long> users = new LinkedHashSet<Long>();
            for (JsonElement e : c.table("apps")) {
                JsonObject a = e.getAsJsonObject();
                long id = Call.id(a);
                if (!ids.isEmpty() && !ids.contains(id)) continue;
                // type is always "app" in this stub, while VK also reports other app types, such
                // as games and sites.
                JsonObject o = Call.obj("id", id, "title", a.get("title"), "type", "app", "members_count", Call.list(a, "users").size(),
                        "icon_75", Call.IMG + "a" + id + "_75.png", "icon_139", Call.IMG + "a" + id + "_139.png");
                if (friends) {
                    List<Long> using = new ArrayList<Long>();
                    for (JsonElement u : Call.list(a, "users")) if (c.friends(c.me, u.getAsLong())) using.add(u.getAsLong());
                    o.add("friends", Call.json(using));
                    users.addAll(using);
                }
                items.add(o);
            }
            JsonObject answer = Call.obj("count", items.size(), "items", items);
            if (friends) answer.add("profiles", Call.json(People.Users.objects(c, users, c.fields())));
            return answer;
        }
    }

    static final class Database {
        static JsonElement getCountries(Call c) {
            List<JsonElement> items = new ArrayList<JsonElement>();
            for (JsonElement e : c.table("countries")) items.add(Call.obj("id", e.getAsJsonArray().get(0), "title", e.getAsJsonArray().get(1)));
            return c.page(items, 100, 1000);
        }

        /** Cities of country_id whose title begins with q. */
        static JsonElement getCities(Call c) {
            long country = c.num("country_id", 0);
            if (country == 0) throw Call.invalid("country_id is missing");
            String q = c.str("q") == null ? "" : c.str("q").toLowerCase();
            List<JsonElement> items = new ArrayList<JsonElement>();
            for (JsonElement e : c.table("cities")) {
                JsonArray city = e.getAsJsonArray();
                if (city.get(1).getAsLong() == country && city.get(2).getAsString().toLowerCase().startsWith(q)) {
                    items.add(Call.obj("id", city.get(0), "title", city.get(2)));
                }
            }
            return c.page(items, 100, 1000);
        }

        static JsonElement getCitiesById(Call c) {
            JsonArray out = new JsonArray();
            for (long id : Call.ids(c.str("city_ids"))) {
                JsonElement city = People.Users.place(c, "cities", id);
                if (city != null) out.add(city);
            }
            return out;
        }
    }
}
