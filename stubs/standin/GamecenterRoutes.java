/*
 * The SDK-server stand-in's game-center answers (part of the stand-in for the SDK's own server):
 * the game cards' pictures. "/gc/image/WxH/RRGGBB.png" is a PNG of that size in one colour, made
 * from the path it is asked for. The game-center event requests are taken like any other action.
 */
package standin;

public final class GamecenterRoutes {
    private GamecenterRoutes() {}

    static void register(ServerStandIn s) {
        s.route("/gc/image/", call -> {
            String[] parts = call.path.substring("/gc/image/".length()).replace(".png", "").split("[x/]");
            if (parts.length != 3) {
                return ServerStandIn.Answer.status(404, "Not an image: " + call.path);
            }
            return ServerStandIn.Answer.png(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2], 16));
        });
    }
}
