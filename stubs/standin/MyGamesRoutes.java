/*
 * Stand-in for the MyGames sign-in service (a sign-in service is not rebuilt): the OAuth page (oauth2) and the MRGS
 * server's MyGames pages. oauth2 hands the client a code through its redirect_uri; pub/mygamesauth.php swaps that code
 * for tokens and redirects to pub/mygamesloginsuccess.php with them, answers the user for an access token and new
 * tokens for a refresh token; an unknown code or token gets an error. The user is the run's data "user"
 * ({user_id, profile_fields{nickname, first_name, ...}}); the tokens live data "expires_in" seconds (default 3600).
 */
package standin;

import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mrgservice.MRGSMap;

public final class MyGamesRoutes {
    static void register(final ServerStandIn s) {
        final Map<String, String> codes = new ConcurrentHashMap<>();
        final Map<String, String> accessTokens = new ConcurrentHashMap<>();
        final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

        s.route("/oauth2", call -> {
            String clientId = call.query.get("client_id");
            String redirect = call.query.get("redirect_uri");
            if (clientId == null || redirect == null || !"code".equals(call.query.get("response_type"))) {
                return ServerStandIn.Answer.status(400, "client_id, redirect_uri and response_type=code are required");
            }
            String code = UUID.randomUUID().toString();
            codes.put(code, clientId);
            return ServerStandIn.Answer.redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                    + "&state=" + encode(call.query.get("state")));
        });

        s.route("/pub/mygamesauth.php", call -> {
            Map<String, String> q = call.query;
            if (q.get("code") != null) {
                if (codes.remove(q.get("code")) == null) {
                    return ServerStandIn.Answer.status(400, "unknown code");
                }
                MRGSMap tokens = issueTokens(s, accessTokens, refreshTokens, q.get("mrgs_id"));
                return ServerStandIn.Answer.redirect(s.url() + "pub/mygamesloginsuccess.php?access_token=" + tokens.get("access_token")
                        + "&refresh_token=" + tokens.get("refresh_token") + "&expires_in=" + tokens.get("expires_in")
                        + "&state=" + encode(q.get("state")));
            }
            if (q.get("access_token") != null) {
                return ServerStandIn.Answer.json(accessTokens.containsKey(q.get("access_token"))
                        ? new MRGSMap("user", s.data.get("user", new MRGSMap()))
                        : new MRGSMap("error", "invalid access_token"));
            }
            if (q.get("refresh_token") != null && refreshTokens.remove(q.get("refresh_token")) != null) {
                MRGSMap tokens = issueTokens(s, accessTokens, refreshTokens, q.get("mrgs_id"));
                tokens.put("user", s.data.get("user", new MRGSMap()));
                return ServerStandIn.Answer.json(tokens);
            }
            return ServerStandIn.Answer.json(new MRGSMap("error", "invalid refresh_token"));
        });

        s.route("/pub/mygamesloginsuccess.php", call -> ServerStandIn.Answer.text("MyGames login done"));
    }

    private static MRGSMap issueTokens(ServerStandIn s, Map<String, String> accessTokens, Map<String, String> refreshTokens, String mrgsId) {
        MRGSMap tokens = new MRGSMap();
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, String.valueOf(mrgsId));
        refreshTokens.put(refresh, String.valueOf(mrgsId));
        tokens.put("access_token", access);
        tokens.put("refresh_token", refresh);
        tokens.put("expires_in", s.data.get("expires_in", 3600));
        return tokens;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
