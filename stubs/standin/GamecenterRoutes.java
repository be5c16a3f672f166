/*
 * The SDK-server stand-in's game-center answers (part of the stand-in for the SDK's own server):
 * the game cards' pictures. "/gc/image/WxH/RRGGBB.png" is a PNG of that size in one colour, made
 * from the path it is asked for. The game-center event requests are taken like any other action.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class GamecenterRoutes {
    private GamecenterRoutes() {}

    static void register(ServerStandIn s) {
        s.route("/gc/image/", call -> {
            String[] parts = call.path.substring("/gc/image/".length()).replace(".png", "").split("[x/]");
            if (parts.length != 3) {
                return ServerStandIn.Answer.status(404, "Not an image: " + call.path);
            }
            BufferedImage image = new BufferedImage(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(Integer.parseInt(parts[2], 16)));
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(image, "png", out)) {
                throw new IOException("No PNG writer");
            }
            return ServerStandIn.Answer.bytes(out.toByteArray(), "image/png");
        });
    }
}
