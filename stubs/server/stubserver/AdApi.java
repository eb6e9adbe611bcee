/*
 * Part of the replacement server (see StubServer): the ad server the ad library's AdNetwork
 * stand-in asks. POST api/adConfig (token) gives the app's config {intervalMinutes, isEnabled,
 * isValid}; POST api/ad (token) gives the app's next ad in turn {imageUrl, clickUrl}, or nothing
 * when the app has no ads. GET /ads/<n>.png is an ad's banner image, /ads/<n>.html its page.
 */
package stubserver;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class AdApi {
    /** An app that shows ads: whether its ads are on, how often its banners refresh, ads served. */
    public static class App {
        public volatile boolean enabled;
        public volatile int intervalMinutes;
        public final AtomicInteger served = new AtomicInteger();

        public App(boolean enabled, int intervalMinutes) {
            this.enabled = enabled;
            this.intervalMinutes = intervalMinutes;
        }
    }

    /** Apps by token; an unknown token gets an invalid config and no ad. */
    public static final Map<String, App> apps = new ConcurrentHashMap<>();

    /** The ads, served in turn: banner colour, title, text of its page. */
    static final Object[][] ADS = {
            {new Color(0x2E7D32), "Points sale", "Double points on every charge this week."},
            {new Color(0x1565C0), "Random chat", "Meet someone new in one tap."},
    };
    public static final int WIDTH = 320, HEIGHT = 50;

    static void register(StubServer s) {
        apps.put("strangemoment", new App(true, 5));
        apps.put("randomchat", new App(true, 0));
        s.apis.put("adConfig", req -> {
            App app = apps.get(req.str("token"));
            return new JSONObject().put("isValid", app != null).put("isEnabled", app != null && app.enabled)
                    .put("intervalMinutes", app == null ? 0 : app.intervalMinutes);
        });
        s.apis.put("ad", req -> {
            App app = apps.get(req.str("token"));
            if (app == null || !app.enabled) return new JSONObject();
            int n = app.served.getAndIncrement() % ADS.length;
            return new JSONObject().put("imageUrl", s.url() + "ads/" + n + ".png").put("clickUrl", s.url() + "ads/" + n + ".html");
        });
        s.pages.put("/ads/", (path, req) -> {
            String name = path.substring("/ads/".length());
            int n = name.indexOf('.') > 0 ? Integer.parseInt(name.substring(0, name.indexOf('.'))) : -1;
            if (n < 0 || n >= ADS.length) return null;
            if (name.endsWith(".html")) {
                return StubServer.Reply.text("text/html; charset=utf-8", "<html><head><title>" + ADS[n][1] + "</title></head><body><h1>"
                        + ADS[n][1] + "</h1><p>" + ADS[n][2] + "</p></body></html>");
            }
            return name.endsWith(".png") ? new StubServer.Reply(200, "image/png", banner((Color) ADS[n][0])) : null;
        });
    }

    /** A plain banner: the ad's colour with a lighter band. */
    static byte[] banner(Color color) throws Exception {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(color.brighter());
        g.fillRect(12, 12, WIDTH - 24, HEIGHT - 24);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
