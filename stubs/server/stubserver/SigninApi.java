/*
 * Part of the replacement server (see StubServer): login, signup, logout, location, device token, notices, user info; creates each user's XMPP account.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class SigninApi {
    /** What getNotices hands out: {title, desc, image_url} (the date is the time of the call). */
    public static final java.util.List<String[]> NOTICES = new java.util.concurrent.CopyOnWriteArrayList<>(java.util.Arrays.asList(
            new String[]{"Welcome", "Say hello on the talk board and meet people near you.", ""},
            new String[]{"Daily check-in", "Check in every day in More to collect free points.", ""}));

    static void register(StubServer s) throws java.io.IOException {
        NOTICES.set(0, new String[]{NOTICES.get(0)[0], NOTICES.get(0)[1], s.store("welcome.png", banner())});
        s.apis.put("signup", req -> {
            String deviceId = req.str("device_id");
            if (s.accounts.byDevice.containsKey(deviceId)) throw new StubServer.ApiError("this device is already registered");
            Accounts.Account a = s.accounts.create(deviceId);
            a.deviceToken = req.str("device_token", "");
            a.phone = req.str("phone_number", "");
            a.nickname = req.str("nickname");
            a.sex = req.num("sex");
            a.age = req.num("age");
            a.motto = req.str("motto", "");
            a.latitude = req.real("latitude");
            a.longitude = req.real("longitude");
            a.notifySound = req.num("notify_sound");
            a.notifyVibrate = req.num("notify_vibrate");
            a.online = true;
            xmppAccount(a);
            return new JSONObject().put("checkin_point", CHECKIN_POINT).put("referrer_point", REFERRER_POINT)
                    .put("profile_info", s.accounts.profile(a));
        });
        s.apis.put("login", req -> {
            Accounts.Account a = s.accounts.byDevice.get(req.str("device_id"));
            if (a == null) return null; // no account for this device: the app shows its signup form
            if (!req.str("device_token", "").isEmpty()) a.deviceToken = req.str("device_token");
            a.online = true;
            xmppAccount(a);
            return new JSONObject().put("status", 0).put("release_time", "").put("checkin_point", CHECKIN_POINT)
                    .put("content_point", CONTENT_POINT).put("referrer_point", REFERRER_POINT).put("profile_info", s.accounts.profile(a));
        });
        s.apis.put("logout", req -> {
            s.accounts.get(req.num("user_id")).online = false;
            return null;
        });
        s.apis.put("getUserInfoWithDeviceId", req -> {
            Accounts.Account a = s.accounts.byDevice.get(req.str("device_id"));
            if (a == null) throw new StubServer.ApiError("no such device");
            return s.accounts.profile(a);
        });
        s.apis.put("setUserLocation", req -> {
            Accounts.Account a = s.accounts.get(req.num("user_id"));
            a.latitude = req.real("latitude");
            a.longitude = req.real("longitude");
            return null;
        });
        s.apis.put("setDeviceToken", req -> {
            Accounts.Account a = s.accounts.byDevice.get(req.str("device_id"));
            if (a == null) throw new StubServer.ApiError("no such device");
            a.deviceToken = req.str("device_token");
            return null;
        });
        s.apis.put("getNotices", req -> {
            s.accounts.get(req.num("user_id"));
            JSONArray notices = new JSONArray();
            String date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
            for (int i = 0; i < NOTICES.size(); i++) {
                String[] n = NOTICES.get(i);
                notices.put(new JSONObject().put("id", i + 1).put("title", n[0]).put("desc", n[1]).put("image_url", n[2]).put("date", date));
            }
            return new JSONObject().put("notices", notices);
        });
    }

    /** A picture for the welcome notice: a plain gradient. */
    static byte[] banner() throws java.io.IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(600, 280, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setPaint(new java.awt.GradientPaint(0, 0, new java.awt.Color(0x3F51B5), 600, 280, new java.awt.Color(0xFF4081)));
        g.fillRect(0, 0, 600, 280);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static final int CHECKIN_POINT = Integer.parseInt(StartApi.POINT_CONSTS[0][1]);
    static final int REFERRER_POINT = Integer.parseInt(StartApi.POINT_CONSTS[3][1]);
    static final int CONTENT_POINT = Integer.parseInt(StartApi.POINT_CONSTS[4][1]);

    /** Creates (or resets) the user's account on prosody: name = user id, password = device id. */
    static void xmppAccount(Accounts.Account a) throws Exception {
        String config = new File(System.getProperty("stub.prosodyConfig", "stubs/prosody/prosody.cfg.lua")).getAbsolutePath();
        Process p = new ProcessBuilder("prosodyctl", "--config", config, "register", String.valueOf(a.id),
                System.getProperty("strangemoment.xmppHost", "127.0.0.1"), a.deviceId).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0) throw new StubServer.ApiError("XMPP account not created: " + out);
    }
}
