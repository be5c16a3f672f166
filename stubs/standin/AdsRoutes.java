/*
 * Stand-in for the advertising part of the SDK's server (not the real ad server): it answers the
 * campaign check with a campaign or a roller taken from the data the run gives it, leaving out
 * what the sent watch history says was already shown (a test check ignores the history), and
 * serves the campaigns' media over loopback.
 *
 * Data, under "advertising": {"campaigns": [campaign...], "roller": {"id", "click_in_seconds",
 * "skip_seconds", "campaigns": [campaign ids]}} (the roller is optional). A campaign is what the
 * client reads ("id", "content_type" static|video|playable, "link", "click_in_seconds",
 * "skip_seconds", "send_time") with its media under "image", "video" and "playable" (a zip with
 * index.html at its top), each a byte[] or the path of a file; the answer puts their addresses
 * there instead. The show, click and roller-show events need no answer of their own: the server
 * takes every other action.
 */
package standin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;

public final class AdsRoutes {

    private static final String MEDIA = "/advertising/media/";
    private static final String[] MEDIA_KEYS = {"image", "video", "playable"};

    static void register(final ServerStandIn s) {
        s.action("iuas_check_campaign", call -> ServerStandIn.Answer.json(check(s, call.json(), true)));
        s.action("iuas_test_campaign", call -> ServerStandIn.Answer.json(check(s, call.json(), false)));
        s.route(MEDIA, call -> {
            String[] parts = call.path.substring(MEDIA.length()).split("/");
            MRGSMap campaign = parts.length == 2 ? campaign(s, parts[0]) : null;
            Object media = campaign == null ? null : campaign.get(parts[1]);
            if (media instanceof byte[]) {
                return ServerStandIn.Answer.bytes((byte[]) media, "application/octet-stream");
            }
            if (media instanceof String && new File((String) media).isFile()) {
                return ServerStandIn.Answer.bytes(Files.readAllBytes(new File((String) media).toPath()), "application/octet-stream");
            }
            return ServerStandIn.Answer.status(404, "no such media");
        });
    }

    private static MRGSMap check(ServerStandIn s, MRGSMap post, boolean useHistory) {
        Set<Object> shown = new HashSet<>();
        Object history = post == null ? null : post.get("history");
        if (useHistory && history instanceof MRGSMap) {
            for (String key : new String[]{"campaigns", "rollers"}) {
                for (Object item : list(((MRGSMap) history).get(key))) {
                    shown.add(((MRGSMap) item).get(key.equals("rollers") ? "roller_id" : "campaign_id"));
                }
            }
        }
        MRGSMap data = ads(s);
        MRGSMap roller = (MRGSMap) data.get("roller");
        if (roller != null && !shown.contains(roller.get("id"))) {
            MRGSMap answer = new MRGSMap();
            answer.putAll(roller);
            MRGSList campaigns = new MRGSList();
            for (Object id : list(roller.get("campaigns"))) {
                campaigns.add(answered(s, campaign(s, (String) id)));
            }
            answer.put("campaigns", campaigns);
            return new MRGSMap("response_type", "roller").addObject("response", answer);
        }
        for (Object campaign : list(data.get("campaigns"))) {
            if (!shown.contains(((MRGSMap) campaign).get("id"))) {
                return new MRGSMap("response_type", "campaign").addObject("response", answered(s, (MRGSMap) campaign));
            }
        }
        return new MRGSMap("response_type", "none");
    }

    /** The campaign as the client gets it: the addresses of its media in place of the media. */
    private static MRGSMap answered(ServerStandIn s, MRGSMap campaign) {
        MRGSMap answer = new MRGSMap();
        answer.putAll(campaign);
        for (String key : MEDIA_KEYS) {
            if (campaign.containsKey(key)) {
                answer.put(key, s.url() + MEDIA.substring(1) + campaign.get("id") + "/" + key);
            }
        }
        return answer;
    }

    private static MRGSMap campaign(ServerStandIn s, String id) {
        for (Object campaign : list(ads(s).get("campaigns"))) {
            if (id.equals(((MRGSMap) campaign).get("id"))) {
                return (MRGSMap) campaign;
            }
        }
        return null;
    }

    private static MRGSMap ads(ServerStandIn s) {
        Object ads = s.data == null ? null : s.data.get("advertising");
        return ads instanceof MRGSMap ? (MRGSMap) ads : new MRGSMap();
    }

    private static List<?> list(Object value) {
        return value instanceof List ? (List<?>) value : new ArrayList<>();
    }
}
