/*
 * Stand-in for VK's API servers (api.vk.com), for local runs and tests only; see VkApiServer.
 */
package vkapi;

import com.google.gson.*;

import java.util.*;

/** The sections about posts and likes: wall, newsfeed, likes. */
final class Posts {
    private Posts() {
    }

    static final class Wall {
        static JsonElement get(Call c) {
            long owner = c.owner();
            c.access(owner);
            String filter = c.str("filter") == null ? "all" : c.str("filter");
            List<JsonElement> items = new ArrayList<JsonElement>();
            for (JsonObject p : c.owned("posts", owner)) {
                boolean byOwner = Call.getLong(p, "from_id") == owner;
                // Only owner and others narrow the list in this stub; any other filter value, such
                // as VK's postponed or suggests, gives every post here, while VK answers those
                // with only the postponed or suggested posts.
                if (filter.equals("owner") && !byOwner || filter.equals("others") && byOwner) continue;
                items.add(post(c, p, 2));
            }
            JsonObject answer = c.page(items, 20, 100);
            return c.flag("extended") ? c.extended(answer, answer.getAsJsonArray("items")) : answer;
        }

        /** posts: "owner_id_id,..."; an array, or {items, profiles, groups} with extended=1. */
        static JsonElement getById(Call c) {
            JsonArray items = new JsonArray();
            for (String s : c.need("posts").split(",")) {
                long[] r = Call.ref(s);
                JsonObject p = r == null ? null : c.find("posts", r[0], r[1]);
                if (p != null && c.canAccess(r[0])) items.add(post(c, p, (int) c.num("copy_history_depth", 2)));
            }
            return c.flag("extended") ? c.extended(Call.obj("items", items), items) : items;
        }

        static JsonElement getComments(Call c) {
            return comments(c, named(c), "post_id", 10);
        }

        static JsonElement createComment(Call c) {
            return Call.obj("comment_id", addComment(c, named(c), "posts"));
        }

        static JsonElement delete(Call c) {
            long owner = c.owner();
            JsonObject p = c.find("posts", owner, c.num("post_id", 0));
            if (p == null) throw Call.invalid("post not found");
            if (owner != c.me && Call.getLong(p, "from_id") != c.me) throw Call.error(15, "Access denied");
            c.table("posts").remove(p);
            return People.Users.bit(true);
        }

        static JsonElement subscribe(Call c) {
            Call.add(Call.edit(c.account(), "wall_subs"), c.owner());
            return People.Users.bit(true);
        }

        static JsonElement unsubscribe(Call c) {
            Call.remove(Call.list(c.account(), "wall_subs"), c.owner());
            return People.Users.bit(true);
        }

        /** A post by the signed-in user on owner_id's wall (default: the user's own); attachments as "photo1001_1,...". */
        static JsonElement post(Call c) {
            long owner = c.owner();
            c.access(owner);
            long id = Call.nextId(c.owned("posts", owner));
            // This stub ignores from_group and always posts as the signed-in user, and it accepts
            // a post with neither message nor attachments, saving empty text; VK posts as the
            // community with from_group=1 and rejects a post that has neither.
            JsonObject p = Call.obj("owner_id", owner, "id", id, "from_id", c.me, "date", Call.now(), "text", c.str("message") == null ? "" : c.str("message"));
            JsonArray att = new JsonArray();
            if (c.str("attachments") != null) for (String a : c.str("attachments").split(",")) att.add(new JsonPrimitive(a.trim()));
            if (att.size() > 0) p.add("att", att);
            c.table("posts").add(p);
            return Call.obj("post_id", id);
        }

        /** The post named by owner_id and post_id, when the signed-in user may see it. */
        private static JsonObject named(Call c) {
            long owner = c.owner();
            c.access(owner);
            JsonObject p = c.find("posts", owner, c.num("post_id", 0));
            if (p == null) throw Call.invalid("post not found");
            return p;
        }

        static JsonObject post(Call c, JsonObject p, int depth) {
            long owner = Call.getLong(p, "owner_id"), id = Call.id(p);
            JsonObject o = Call.obj("id", id, "owner_id", owner, "from_id", p.get("from_id"), "date", p.get("date"), "post_type", "post", "text", p.get("text"));
            if (p.has("att")) o.add("attachments", Messages.attachments(c, p.getAsJsonArray("att")));
            long[] copy = p.has("copy") ? Call.ref(p.get("copy").getAsString()) : null;
            JsonObject original = copy == null || depth <= 0 ? null : c.find("posts", copy[0], copy[1]);
            if (original != null) o.add("copy_history", Call.json(Collections.singletonList(post(c, original, depth - 1))));
            o.add("comments", Call.obj("count", Call.list(p, "comments").size(), "can_post", 1));
            o.add("likes", Likes.summary(c, p));
            List<Long> copiers = copiers(c, owner, id);
            o.add("reposts", Call.obj("count", copiers.size(), "user_reposted", People.Users.bit(copiers.contains(c.me))));
            return o;
        }

        /** The owners of the walls where the post was reposted. */
        static List<Long> copiers(Call c, long owner, long id) {
            List<Long> out = new ArrayList<Long>();
            for (JsonElement e : c.table("posts")) {
                JsonObject p = e.getAsJsonObject();
                if ((owner + "_" + id).equals(Call.getString(p, "copy"))) out.add(Call.getLong(p, "owner_id"));
            }
            return out;
        }

        /** A page of the comments of a post or photo, oldest first unless sort=desc; idKey names the item in each. */
        static JsonObject comments(Call c, JsonObject item, String idKey, int defCount) {
            List<JsonElement> items = new ArrayList<JsonElement>();
            for (JsonElement e : Call.list(item, "comments")) {
                JsonObject m = e.getAsJsonObject();
                JsonObject o = Call.obj("id", m.get("id"), "from_id", m.get("from_id"), "date", m.get("date"), "text", m.get("text"));
                if (idKey != null) {
                    o.add("owner_id", item.get("owner_id"));
                    o.add(idKey, item.get("id"));
                }
                if (c.flag("need_likes")) o.add("likes", Likes.summary(c, m));
                items.add(o);
            }
            if ("desc".equals(c.str("sort"))) Collections.reverse(items);
            JsonObject answer = c.page(items, defCount, 100);
            return c.flag("extended") ? c.extended(answer, answer.getAsJsonArray("items")) : answer;
        }

        /** Adds a comment of the signed-in user; ids are counted per owner, as on VK. */
        static long addComment(Call c, JsonObject item, String table) {
            String text = c.str("message") != null ? c.str("message") : c.str("text");
            if (text == null) throw Call.invalid("message is missing");
            List<JsonObject> all = new ArrayList<JsonObject>();
            for (JsonObject other : c.owned(table, Call.getLong(item, "owner_id"))) {
                for (JsonElement e : Call.list(other, "comments")) all.add(e.getAsJsonObject());
            }
            long id = Call.nextId(all);
            Call.edit(item, "comments").add(Call.obj("id", id, "from_id", c.me, "date", Call.now(), "text", text));
            return id;
        }
    }

    static final class Newsfeed {
        /** The posts of the signed-in user's friends and communities, newest first, less the banned sources. */
        static JsonElement get(Call c) {
            // This stub ignores filters, source_ids, start_time and end_time and returns only
            // posts; VK's newsfeed.get honours those parameters and can also return photos, new
            // friends and other item types.
            JsonArray bans = Call.list(c.account(), "feed_bans");
            List<Long> sources = new ArrayList<Long>(c.friendsOf(c.me));
            for (JsonObject g : Communities.Groups.of(c, c.me)) sources.add(-Call.id(g));
            List<JsonObject> posts = new ArrayList<JsonObject>();
            for (JsonElement e : c.table("posts")) {
                long owner = Call.getLong(e.getAsJsonObject(), "owner_id");
                if (sources.contains(owner) && (c.flag("return_banned") || !Call.has(bans, owner)) && c.canAccess(owner)) posts.add(e.getAsJsonObject());
            }
            Call.newestFirst(posts);
            // Here start_from is read as a plain numeric offset into the sorted list, and
            // next_from is just that number as text; on VK, next_from is an opaque string that
            // only means something when passed back unchanged.
            int from = c.str("start_from") == null ? 0 : Integer.parseInt(c.str("start_from"));
            int count = (int) Math.min(c.num("count", 50), 100);
            JsonArray items = new JsonArray();
            for (int i = from; i < posts.size() && i < from + count; i++) {
                JsonObject p = Wall.post(c, posts.get(i), 2);
                JsonObject item = Call.obj("type", "post", "source_id", p.remove("owner_id"), "post_id", p.remove("id"));
                p.remove("from_id");
                for (Map.Entry<String, JsonElement> en : p.entrySet()) item.add(en.getKey(), en.getValue());
                items.add(item);
            }
            JsonObject answer = c.extended(Call.obj("items", items), items);
            if (from + count < posts.size()) answer.addProperty("next_from", String.valueOf(from + count));
            return answer;
        }

        static JsonElement addBan(Call c) {
            for (long id : sources(c)) Call.add(Call.edit(c.account(), "feed_bans"), id);
            return People.Users.bit(true);
        }

        static JsonElement deleteBan(Call c) {
            for (long id : sources(c)) Call.remove(Call.list(c.account(), "feed_bans"), id);
            return People.Users.bit(true);
        }

        private static List<Long> sources(Call c) {
            List<Long> ids = Call.ids(c.str("user_ids"));
            for (long g : Call.ids(c.str("group_ids"))) ids.add(-Math.abs(g));
            return ids;
        }
    }

    static final class Likes {
        static JsonElement isLiked(Call c) {
            JsonObject item = target(c);
            long user = c.user("user_id");
            boolean copied = "post".equals(c.str("type")) && Wall.copiers(c, c.owner(), Call.id(item)).contains(user);
            return Call.obj("liked", People.Users.bit(Call.has(Call.list(item, "likes"), user)), "copied", People.Users.bit(copied));
        }

        /** Who liked an object (filter=copies: who reposted it); extended=1 gives short profiles. */
        static JsonElement getList(Call c) {
            JsonObject item = target(c);
            List<Long> ids = new ArrayList<Long>();
            if ("copies".equals(c.str("filter"))) ids.addAll(Wall.copiers(c, c.owner(), Call.id(item)));
            else for (JsonElement e : Call.list(item, "likes")) ids.add(e.getAsLong());
            if (c.flag("friends_only")) ids.retainAll(c.friendsOf(c.me));
            List<JsonElement> items = new ArrayList<JsonElement>();
            for (long id : ids) {
                JsonObject u = c.user(id);
                if (!c.flag("extended")) items.add(new JsonPrimitive(id));
                else if (u != null) items.add(Call.obj("type", "profile", "id", id, "first_name", u.get("first_name"), "last_name", u.get("last_name")));
            }
            return c.page(items, 100, 1000);
        }

        static JsonElement add(Call c) {
            JsonObject item = target(c);
            Call.add(Call.edit(item, "likes"), c.me);
            return Call.obj("likes", Call.list(item, "likes").size());
        }

        static JsonElement delete(Call c) {
            JsonObject item = target(c);
            Call.remove(Call.list(item, "likes"), c.me);
            return Call.obj("likes", Call.list(item, "likes").size());
        }

        /** {count, user_likes, can_like, can_publish} of a post, photo, video or comment. */
        static JsonObject summary(Call c, JsonObject item) {
            boolean mine = Call.has(Call.list(item, "likes"), c.me);
            return Call.obj("count", Call.list(item, "likes").size(), "user_likes", People.Users.bit(mine),
                    "can_like", People.Users.bit(!mine), "can_publish", 1);
        }

        /** The object named by type, owner_id and item_id: post, photo, video, comment (on a post) or photo_comment. */
        private static JsonObject target(Call c) {
            String type = c.need("type");
            long owner = c.owner(), id = c.num("item_id", 0);
            c.access(owner);
            JsonObject item;
            if (type.equals("post") || type.equals("photo") || type.equals("video")) {
                item = c.find(type.equals("post") ? "posts" : type + "s", owner, id);
            } else if (type.equals("comment") || type.equals("photo_comment")) {
                item = null;
                for (JsonObject o : c.owned(type.equals("comment") ? "posts" : "photos", owner)) {
                    for (JsonElement e : Call.list(o, "comments")) if (Call.id(e) == id) item = e.getAsJsonObject();
                }
            } else {
                throw Call.invalid("type");
            }
            if (item == null) throw Call.invalid("object not found");
            return item;
        }
    }
}
