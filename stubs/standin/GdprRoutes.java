/*
 * The SDK-server stand-in's GDPR answers (part of the stand-in for the SDK's own server): the
 * agreement version and date, from the data the server was started with ("gdprVersion",
 * "gdprDate"), in the answer to the version request; and the GDPR request at "/gdpr", taken when it
 * carries parameters.
 */
package standin;

import ru.pelraro.mrgservice.MRGSMap;

public final class GdprRoutes {
    private GdprRoutes() {}

    static void register(ServerStandIn s) {
        s.action("gdprVersion", call -> {
            MRGSMap answer = new MRGSMap("action", call.action());
            for (String key : new String[]{"gdprVersion", "gdprDate"}) {
                if (s.data.containsKey(key)) {
                    answer.put(key, s.data.get(key));
                }
            }
            return ServerStandIn.Answer.json(answer);
        });
        s.route("/gdpr", call -> call.query.isEmpty()
                ? ServerStandIn.Answer.status(400, "No request parameters")
                : ServerStandIn.Answer.json(new MRGSMap("status", "ok")));
    }
}
