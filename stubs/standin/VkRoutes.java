/*
 * Stand-in for VK's API server (the sign-in network's web API that the VK SDK calls as
 * https://<api host>/method/<name>, and the photo upload server it names). The host's part points
 * the VK SDK's HTTP client at this loopback server. It answers from the run's data under "vk":
 *   "users":    [{"id", "first_name", "last_name", "token", "app" (uses the app), "friends": [ids], ...}]
 *   "groups":   {"<group id>": [member ids]}
 *   "requests": [{"id", "from", "to", "text", "type"}]
 * and keeps what it is sent (requests, group members, photos, posts) in that data, so a run can
 * read it back. A call's user is the one whose "token" is the call's access_token.
 */
package standin;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;

/**
 * Serves VK API method calls, the photo upload and user photos from the shared run data, creating
 * any missing map or list in place. Each method call finds its caller by access_token, switches on
 * the name after the last slash, and answers JSON holding either "response" or "error" with a
 * code. Saving a wall photo needs an earlier upload: the upload stores a JSON photo string under
 * "uploads" and answers it with its MD5 hash, and photos.saveWallPhoto accepts only a stored
 * string whose hash matches. The saved photo then lets wall.post accept "photo<owner>_<id>"
 * attachments. The method and upload handlers are static synchronized, so they share one class
 * lock and never change the data at the same time.
 */
public final class VkRoutes {
    private static final int ALBUM_WALL = -14;

    static void register(final ServerStandIn s) {
        s.route("/method/", call -> method(s, call));
        s.route("/vk/upload", call -> upload(s, call));
        s.route("/vk/photo/", call -> avatar(call));
    }

    private static MRGSMap vk(ServerStandIn s) {
        Object vk = s.data.get("vk");
        if (!(vk instanceof MRGSMap)) {
            vk = new MRGSMap();
            s.data.put("vk", vk);
        }
        return (MRGSMap) vk;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(MRGSMap map, String key) {
        Object value = map.get(key);
        if (!(value instanceof List)) {
            value = new MRGSList();
            map.put(key, value);
        }
        return (List<Object>) value;
    }

    private static int num(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
    }

    private static Map<?, ?> user(ServerStandIn s, int id) {
        for (Object u : list(vk(s), "users")) {
            if (num(((Map<?, ?>) u).get("id")) == id) {
                return (Map<?, ?>) u;
            }
        }
        return null;
    }

    private static ServerStandIn.Answer error(int code, String message) {
        return ServerStandIn.Answer.json(new MRGSMap("error", new MRGSMap("error_code", code).addObject("error_msg", message)));
    }

    private static ServerStandIn.Answer ok(Object response) {
        return ServerStandIn.Answer.json(new MRGSMap("response", response));
    }

    private static synchronized ServerStandIn.Answer method(ServerStandIn s, ServerStandIn.Call call) throws IOException {
        Map<String, String> p = call.form();
        String name = call.path.substring(call.path.lastIndexOf('/') + 1);
        Map<?, ?> me = null;
        for (Object u : list(vk(s), "users")) {
            Object token = ((Map<?, ?>) u).get("token");
            if (token != null && token.equals(p.get("access_token"))) {
                me = (Map<?, ?>) u;
            }
        }
        if (me == null) {
            return error(5, "User authorization failed: invalid access_token");
        }
        int myId = num(me.get("id"));
        switch (name) {
            case "users.get": {
                MRGSList users = new MRGSList();
                String ids = p.get("user_ids");
                for (String id : ids == null || ids.isEmpty() ? new String[]{String.valueOf(myId)} : ids.split(",")) {
                    Map<?, ?> u = id.matches("\\d+") ? user(s, Integer.parseInt(id)) : null;
                    if (u == null) {
                        return error(113, "Invalid user id");
                    }
                    MRGSMap answer = new MRGSMap("id", num(u.get("id")))
                            .addObject("first_name", u.get("first_name"))
                            .addObject("last_name", u.get("last_name"));
                    String fields = p.get("fields");
                    for (String field : fields == null ? new String[0] : fields.split(",")) {
                        if (field.startsWith("photo_")) {
                            answer.put(field, s.url() + "vk/photo/" + id + "_" + field.substring(6) + ".png");
                        } else if (u.get(field) != null) {
                            answer.put(field, u.get(field));
                        }
                    }
                    users.add(answer);
                }
                return ok(users);
            }
            case "friends.get":
                // The friend list ignores parameters such as count, offset and fields, which VK
                // applies.
                return ok(items(list((MRGSMap) me, "friends")));
            case "apps.getFriendsList": {
                boolean installed = "request".equals(p.get("type"));
                List<Object> friends = new ArrayList<>();
                for (Object id : list((MRGSMap) me, "friends")) {
                    Map<?, ?> friend = user(s, num(id));
                    if (friend != null && Boolean.TRUE.equals(friend.get("app")) == installed) {
                        friends.add(num(id));
                    }
                }
                return ok(items(friends));
            }
            case "apps.sendRequest": {
                if (p.get("user_id") == null || user(s, num(p.get("user_id"))) == null) {
                    return error(100, "One of the parameters specified was missing or invalid: user_id");
                }
                List<Object> requests = list(vk(s), "requests");
                int id = requests.size() + 1;
                requests.add(new MRGSMap("id", id).addObject("from", myId).addObject("to", num(p.get("user_id")))
                        .addObject("text", p.get("text")).addObject("type", p.get("type")));
                return ok(id);
            }
            case "apps.deleteAppRequests":
                list(vk(s), "requests").removeIf(r -> num(((Map<?, ?>) r).get("to")) == myId);
                return ok(1);
            case "groups.isMember":
            case "groups.join":
            case "groups.leave": {
                Object groups = vk(s).get("groups");
                Object members = groups instanceof Map ? ((Map<?, ?>) groups).get(p.get("group_id")) : null;
                if (!(members instanceof List)) {
                    return error(125, "Invalid group id");
                }
                @SuppressWarnings("unchecked") List<Object> ids = (List<Object>) members;
                boolean member = ids.removeIf(id -> num(id) == myId);
                if (name.equals("groups.join") || (member && name.equals("groups.isMember"))) {
                    ids.add(myId);
                }
                return ok(name.equals("groups.isMember") ? (member ? 1 : 0) : 1);
            }
            case "photos.getWallUploadServer":
                return ok(new MRGSMap("upload_url", s.url() + "vk/upload?user_id=" + myId)
                        .addObject("album_id", ALBUM_WALL).addObject("user_id", myId));
            case "photos.saveWallPhoto": {
                List<Object> uploads = list(vk(s), "uploads");
                int index = uploads.indexOf(p.get("photo"));
                if (index < 0 || !MRGS.md5(p.get("photo")).equals(p.get("hash"))) {
                    return error(121, "Invalid hash");
                }
                List<Object> photos = list(vk(s), "photos");
                // The saved photo holds only id, album_id and owner_id, while VK also returns
                // fields such as the photo's sizes.
                MRGSMap photo = new MRGSMap("id", photos.size() + 1).addObject("album_id", ALBUM_WALL).addObject("owner_id", myId);
                photos.add(photo);
                MRGSList saved = new MRGSList();
                saved.add(photo);
                return ok(saved);
            }
            case "wall.post": {
                String attachments = p.get("attachments");
                for (String attachment : attachments == null ? new String[0] : attachments.split(",")) {
                    boolean found = false;
                    for (Object photo : list(vk(s), "photos")) {
                        Map<?, ?> ph = (Map<?, ?>) photo;
                        found |= attachment.equals("photo" + ph.get("owner_id") + "_" + ph.get("id"));
                    }
                    if (!found) {
                        return error(100, "One of the parameters specified was missing or invalid: attachments");
                    }
                }
                List<Object> posts = list(vk(s), "posts");
                posts.add(new MRGSMap("post_id", posts.size() + 1)
                        .addObject("owner_id", p.get("owner_id") == null ? String.valueOf(myId) : p.get("owner_id"))
                        .addObject("from_id", myId).addObject("message", p.get("message"))
                        .addObject("attachments", attachments).addObject("friends_only", p.get("friends_only")));
                return ok(new MRGSMap("post_id", posts.size()));
            }
            default:
                return error(3, "Unknown method passed");
        }
    }

    private static MRGSMap items(List<Object> ids) {
        MRGSList items = new MRGSList();
        for (Object id : ids) {
            items.add(num(id));
        }
        return new MRGSMap("count", items.size()).addObject("items", items);
    }

    /** The upload server: keeps the multipart "photo" part and answers what photos.saveWallPhoto takes. */
    private static synchronized ServerStandIn.Answer upload(ServerStandIn s, ServerStandIn.Call call) throws IOException {
        String body = new String(call.body, StandardCharsets.ISO_8859_1);
        int part = body.indexOf("name=\"photo\"");
        if (part < 0 || body.indexOf("\r\n\r\n", part) < 0) {
            return ServerStandIn.Answer.json(new MRGSMap("error", "no photo"));
        }
        String boundary = body.substring(0, body.indexOf("\r\n"));
        int start = body.indexOf("\r\n\r\n", part) + 4;
        int size = body.indexOf("\r\n" + boundary, start) - start;
        List<Object> uploads = list(vk(s), "uploads");
        String photo = "[{\"photo\":\"" + (uploads.size() + 1) + "\",\"size\":" + size + ",\"user_id\":" + call.query.get("user_id") + "}]";
        uploads.add(photo);
        return ServerStandIn.Answer.json(new MRGSMap("server", 1).addObject("photo", photo).addObject("hash", MRGS.md5(photo)));
    }

    /** A user's photo: a square PNG of the asked size, in a colour of its own per user. */
    private static ServerStandIn.Answer avatar(ServerStandIn.Call call) throws IOException {
        String[] name = call.path.substring(call.path.lastIndexOf('/') + 1).replace(".png", "").split("_");
        int size = Integer.parseInt(name[1]);
        return ServerStandIn.Answer.png(size, size, new Color(Integer.parseInt(name[0]) * 0x3F5A7 & 0xFFFFFF).getRGB());
    }
}
