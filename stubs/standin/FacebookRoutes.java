/*
 * Stand-in for the Facebook Graph API (graph.facebook.com, reached through the "graphUrl" setting
 * of the "Facebook" Bundle, pointed at <server>/graph). It answers from the run's data under
 * "facebook": "tokens" maps an access token to a user id, "users" maps a user id to its profile
 * (name, first_name, ...) with its "permissions", "friends" (ids) and "apprequests" (a list of
 * maps with an "id"). An unknown token, user or request answers {"error": message}, as the
 * client reads Graph errors. The picture is a plain PNG of the size asked for.
 */
package standin;

import java.awt.Color;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;

public final class FacebookRoutes {
    static final String PREFIX = "/graph/";
    private static final long TOKEN_LIFETIME = 60L * 24 * 3600;

    private FacebookRoutes() {
    }

    static void register(ServerStandIn s) {
        s.route(PREFIX, call -> answer(s, call));
    }

    private static synchronized ServerStandIn.Answer answer(ServerStandIn s, ServerStandIn.Call call) throws IOException {
        final MRGSMap facebook = map(s.data.get("facebook"));
        final MRGSMap users = map(facebook.get("users"));
        // Path: /graph/<version>/<segments...>
        final String[] parts = call.path.substring(PREFIX.length()).split("/");
        final List<String> path = Arrays.asList(parts).subList(1, parts.length);
        if (path.size() == 2 && "picture".equals(path.get(1))) {
            if (!users.containsKey(path.get(0))) {
                return error("Unknown user " + path.get(0));
            }
            final int size = "large".equals(call.query.get("type")) ? 200 : 100;
            return picture(intQuery(call, "width", size), intQuery(call, "height", size), path.get(0).hashCode());
        }
        final Object userId = map(facebook.get("tokens")).get(call.query.get("access_token"));
        if (userId == null) {
            return error("Invalid OAuth access token");
        }
        final MRGSMap me = map(users.get(userId));
        final String first = path.isEmpty() ? "" : path.get(0);
        if ("oauth".equals(first) && path.size() == 2 && "access_token".equals(path.get(1))) {
            if (!"fb_extend_sso_token".equals(call.query.get("grant_type")) || call.query.get("client_id") == null) {
                return error("Unsupported grant");
            }
            final MRGSMap token = new MRGSMap();
            token.put("access_token", call.query.get("access_token"));
            token.put("token_type", "bearer");
            token.put("expires_in", TOKEN_LIFETIME);
            return ServerStandIn.Answer.json(token);
        }
        if ("me".equals(first) && path.size() == 2) {
            final MRGSList data = new MRGSList();
            if ("permissions".equals(path.get(1))) {
                for (Object permission : list(me.get("permissions"))) {
                    final MRGSMap entry = new MRGSMap("permission", permission);
                    entry.put("status", "granted");
                    data.add(entry);
                }
            } else if ("friends".equals(path.get(1))) {
                if (!list(me.get("permissions")).contains("user_friends")) {
                    return error("(#200) Requires user_friends permission");
                }
                for (Object friend : list(me.get("friends"))) {
                    data.add(fields(map(users.get(friend)), String.valueOf(friend), call));
                }
            } else if ("apprequests".equals(path.get(1))) {
                data.addAll(list(me.get("apprequests")));
            } else {
                return error("Unknown path " + call.path);
            }
            return ServerStandIn.Answer.json(new MRGSMap("data", data));
        }
        if (path.size() != 1) {
            return error("Unknown path " + call.path);
        }
        if ("DELETE".equals(call.method)) {
            final MRGSList requests = list(me.get("apprequests"));
            for (Object request : requests) {
                if (first.equals(map(request).get("id"))) {
                    requests.remove(request);
                    return ServerStandIn.Answer.json(new MRGSMap("success", true));
                }
            }
            return error("Unknown request " + first);
        }
        final String id = "me".equals(first) ? String.valueOf(userId) : first;
        if (!users.containsKey(id)) {
            return error("Unknown user " + id);
        }
        return ServerStandIn.Answer.json(fields(map(users.get(id)), id, call));
    }

    /**
     * The user's fields that were asked for ("fields", default id and name), as Graph answers.
     */
    private static MRGSMap fields(MRGSMap user, String id, ServerStandIn.Call call) {
        final String asked = call.query.get("fields");
        final MRGSMap result = new MRGSMap("id", id);
        for (String field : (asked == null ? "name" : asked).split(",")) {
            if (user.containsKey(field)) {
                result.put(field, user.get(field));
            }
        }
        return result;
    }

    private static ServerStandIn.Answer picture(int width, int height, int seed) throws IOException {
        return ServerStandIn.Answer.png(width, height, Color.HSBtoRGB((seed & 0xff) / 255f, 0.6f, 0.8f));
    }

    private static ServerStandIn.Answer error(String message) {
        return ServerStandIn.Answer.json(new MRGSMap("error", message));
    }

    private static int intQuery(ServerStandIn.Call call, String key, int def) {
        final String value = call.query.get(key);
        return value == null ? def : Integer.parseInt(value);
    }

    private static MRGSMap map(Object value) {
        return value instanceof MRGSMap ? (MRGSMap) value : new MRGSMap();
    }

    private static MRGSList list(Object value) {
        return value instanceof MRGSList ? (MRGSList) value : new MRGSList();
    }
}
