/*
 * Stand-in for VK's API servers (api.vk.com), for local runs and tests only; see VkApiServer.
 */
package vkapi;

import com.google.gson.*;

import java.util.*;

/** The media sections: photos, video, audio, docs. */
final class Media {
    private Media() {
    }

    static final class Photos {
        private static final long[] SYSTEM_ALBUMS = {-6, -7, -15};
        private static final String[] SYSTEM_TITLES = {"Фотографии со страницы", "Фотографии на стене", "Сохранённые фотографии"};

        /** Photos of one album, oldest first unless rev=1; album_id may be profile, wall or saved. */
        static JsonElement get(Call c) {
            long owner = c.owner();
            c.access(owner);
            String album = c.need("album_id");
            long albumId = album.equals("profile") ? -6 : album.equals("wall") ? -7 : album.equals("saved") ? -15 : c.num("album_id", 0);
            List<JsonObject> photos = inAlbum(c, owner, albumId);
            if (!c.flag("rev")) Collections.reverse(photos);
            List<Long> only = Call.ids(c.str("photo_ids"));
            List<JsonElement> items = new ArrayList<JsonElement>();
            for (JsonObject p : photos) if (only.isEmpty() || only.contains(Call.id(p))) items.add(object(c, p, c.flag("extended")));
            return c.page(items, 50, 1000);
        }

        static JsonElement getAll(Call c) {
            long owner = c.owner();
            c.access(owner);
            List<JsonElement> items = new ArrayList<JsonElement>();
            for (JsonObject p : c.owned("photos", owner)) items.add(object(c, p, c.flag("extended")));
            return c.page(items, 20, 200);
        }

        static JsonElement getById(Call c) {
            JsonArray out = new JsonArray();
            for (String s : c.need("photos").split(",")) {
                long[] r = Call.ref(s);
                JsonObject p = r == null ? null : c.find("photos", r[0], r[1]);
                if (p != null && c.canAccess(r[0])) out.add(object(c, p, c.flag("extended")));
            }
            return out;
        }

        static JsonElement getComments(Call c) {
            return Posts.Wall.comments(c, photo(c), null, 20);
        }

        static JsonElement createComment(Call c) {
            return new JsonPrimitive(Posts.Wall.addComment(c, photo(c), "photos"));
        }

        /** The photos that a user is marked on. */
        static JsonElement getUserPhotos(Call c) {
            long uid = c.user("user_id");
            c.access(uid);
            List<JsonObject> marked = new ArrayList<JsonObject>();
            for (JsonElement e : c.table("photos")) {
                JsonObject p = e.getAsJsonObject();
                if (Call.has(Call.list(p, "tags"), uid) && c.canAccess(Call.getLong(p, "owner_id"))) marked.add(p);
            }
            Call.newestFirst(marked);
            List<JsonElement> items = new ArrayList<JsonElement>();
            for (JsonObject p : marked) items.add(object(c, p, c.flag("extended")));
            return c.page(items, 20, 1000);
        }

        static JsonElement getAlbums(Call c) {
            long owner = c.owner();
            c.access(owner);
            List<Long> only = Call.ids(c.str("album_ids"));
            List<JsonElement> items = new ArrayList<JsonElement>();
            for (int i = 0; i < SYSTEM_ALBUMS.length && c.flag("need_system"); i++) {
                if (!inAlbum(c, owner, SYSTEM_ALBUMS[i]).isEmpty()) items.add(album(c, owner, SYSTEM_ALBUMS[i], new JsonPrimitive(SYSTEM_TITLES[i])));
            }
            for (JsonObject a : c.owned("albums", owner)) items.add(album(c, owner, Call.id(a), a.get("title")));
            for (int i = items.size() - 1; i >= 0; i--) if (!only.isEmpty() && !only.contains(Call.id(items.get(i)))) items.remove(i);
            return c.page(items, 1000, 1000);
        }

        /** The photo named by owner_id and photo_id, when the signed-in user may see it. */
        private static JsonObject photo(Call c) {
            long owner = c.owner();
            c.access(owner);
            JsonObject p = c.find("photos", owner, c.num("photo_id", 0));
            if (p == null) throw Call.invalid("photo not found");
            return p;
        }

        /** An album's photos, newest first. */
        static List<JsonObject> inAlbum(Call c, long owner, long album) {
            List<JsonObject> out = c.owned("photos", owner);
            for (int i = out.size() - 1; i >= 0; i--) if (Call.getLong(out.get(i), "album_id") != album) out.remove(i);
            return out;
        }

        static JsonObject album(Call c, long owner, long id, JsonElement title) {
            List<JsonObject> photos = inAlbum(c, owner, id);
            // created is the same fixed time for every album and description is always empty here,
            // unlike VK, which returns each album's own creation time and description.
            JsonObject a = Call.obj("id", id, "owner_id", owner, "title", title, "description", "", "size", photos.size(),
                    "created", 1700000000, "updated", photos.isEmpty() ? 1700000000 : Call.getLong(photos.get(0), "date"));
            if (!photos.isEmpty()) {
                a.addProperty("thumb_id", Call.id(photos.get(0)));
                a.addProperty("thumb_src", Call.IMG + "p" + owner + "_" + Call.id(photos.get(0)) + "_130.png");
            }
            return a;
        }

        static JsonObject object(Call c, JsonObject p, boolean extended) {
            long owner = Call.getLong(p, "owner_id"), id = Call.id(p);
            JsonObject o = Call.obj("id", id, "album_id", p.get("album_id"), "owner_id", owner);
            if (p.has("user_id")) o.add("user_id", p.get("user_id"));
            for (int size : new int[]{75, 130, 604, 807}) o.addProperty("photo_" + size, Call.IMG + "p" + owner + "_" + id + "_" + size + ".png");
            // Every photo reports 807 by 605 here, whereas VK reports each photo's own width and
            // height.
            o.addProperty("width", 807);
            o.addProperty("height", 605);
            o.add("text", p.get("text"));
            o.add("date", p.get("date"));
            if (extended) {
                o.add("likes", Posts.Likes.summary(c, p));
                o.add("comments", Call.obj("count", Call.list(p, "comments").size()));
                // can_comment is always 1 in this stub, while VK sets it from the owner's privacy
                // settings and the viewer's rights.
                o.addProperty("can_comment", 1);
                o.add("tags", Call.obj("count", Call.list(p, "tags").size()));
            }
            return o;
        }
    }

    static final class Video {
        /** An owner's videos, newest first, or those named by videos ("owner_id_id[_access_key],..."). */
        static JsonElement get(Call c) {
            List<JsonObject> videos = new ArrayList<JsonObject>();
            if (c.str("videos") != null) {
                for (String s : c.str("videos").split(",")) {
                    long[] r = Call.ref(s);
                    JsonObject v = r == null ? null : c.find("videos", r[0], r[1]);
                    if (v != null && c.canAccess(r[0])) videos.add(v);
                }
            } else {
                c.access(c.owner());
                videos = c.owned("videos", c.owner());
            }
            List<JsonElement> items = new ArrayList<JsonElement>();
            for (JsonObject v : videos) items.add(object(c, v, c.flag("extended")));
            JsonObject answer = c.page(items, 100, 200);
            return c.flag("extended") ? c.extended(answer, answer.getAsJsonArray("items")) : answer;
        }

        static JsonObject object(Call c, JsonObject v, boolean extended) {
            long owner = Call.getLong(v, "owner_id"), id = Call.id(v);
            String img = Call.IMG + "v" + owner + "_" + id + "_";
            // comments is always 0 and description always empty for every video here, whereas VK
            // returns the video's real comment count and description.
            JsonObject o = Call.obj("id", id, "owner_id", owner, "title", v.get("title"), "description", "", "duration", v.get("duration"),
                    "date", v.get("date"), "views", v.get("views"), "comments", 0, "photo_130", img + "130.png", "photo_320", img + "320.png",
                    "photo_800", img + "800.png", "player", "https://api.vk.com/video_ext.php?oid=" + owner + "&id=" + id + "&hash=" + Long.toHexString(id * 7919 + owner),
                    "can_add", 1);
            if (extended) {
                o.add("likes", Posts.Likes.summary(c, v));
                // can_comment and can_repost are fixed at 1 here, while VK computes them per video
                // and viewer.
                o.addProperty("can_comment", 1);
                o.addProperty("can_repost", 1);
            }
            return o;
        }
    }

    static final class Audio {
        static JsonElement get(Call c) {
            long owner = c.owner();
            c.access(owner);
            List<Long> only = Call.ids(c.str("audio_ids"));
            List<JsonElement> items = new ArrayList<JsonElement>();
            for (JsonObject a : c.owned("audio", owner)) if (only.isEmpty() || only.contains(Call.id(a))) items.add(object(a));
            return c.page(items, 6000, 6000);
        }

        static JsonObject object(JsonObject a) {
            long owner = Call.getLong(a, "owner_id"), id = Call.id(a);
            return Call.obj("id", id, "owner_id", owner, "artist", a.get("artist"), "title", a.get("title"), "duration", a.get("duration"),
                    "date", a.get("date"), "url", "https://api.vk.com/audio/" + owner + "_" + id + ".mp3");
        }
    }

    static final class Docs {
        static JsonElement get(Call c) {
            long owner = c.owner();
            c.access(owner);
            List<JsonElement> items = new ArrayList<JsonElement>();
            for (JsonObject d : c.owned("docs", owner)) items.add(object(d));
            return c.page(items, 2000, 2000);
        }

        static JsonObject object(JsonObject d) {
            long owner = Call.getLong(d, "owner_id"), id = Call.id(d);
            return Call.obj("id", id, "owner_id", owner, "title", d.get("title"), "size", d.get("size"), "ext", d.get("ext"),
                    "url", "https://api.vk.com/doc" + owner + "_" + id, "date", d.get("date"), "type", d.get("type"));
        }
    }
}
