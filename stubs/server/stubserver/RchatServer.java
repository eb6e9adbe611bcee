/*
 * Part of the replacement server (see StubServer): the random chat's HTTP calls and its TCP matchmaker.
 * HTTP (no envelope; Net and GetXconf read the JSON as it is): GET /xconf gives the chat's
 * configuration, with tcpServer pointing at the matchmaker and the ads as adsOn says; POST /user/signup, /user/login,
 * /user/setLocation, /user/report keep the chat's users (by DeviceId) and reports in memory.
 * TCP: frames of int32 headLen | int32 bodyLen | head (JSON) | body, bodies AES-encrypted with the
 * key in the setting randomchat.primaryKey (the app reads the same setting). connect gets
 * userinfo then wait_first/wait; two waiting clients that suit each other both get connected;
 * text/image/safenumber go to the partner and back to the sender, status to the partner only;
 * when one side leaves, the other gets disconnected. A connect's items are honoured: a gender item
 * pairs only with that gender, a distance item only within that many km, and a show-distance item
 * gets the partner's distance (metres) in connected.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RchatServer {
    /** The chat's users by DeviceId, as UserInfoResult JSON. */
    public static final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    public static final List<JSONObject> reports = new ArrayList<>();
    private static final AtomicInteger nextId = new AtomicInteger(1);
    /** The chat's interstitial and exit ads (AdApi's app "randomchat"): off unless a test or the start turns them on. */
    public static volatile boolean adsOn = false;
    /** Connections after which the chat asks for an interstitial. */
    public static volatile int showPerConnCount = 10;

    static void register(StubServer s) {
        Matchmaker matchmaker;
        try {
            matchmaker = new Matchmaker();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        s.pages.put("/xconf", (path, req) -> json(xconf(matchmaker.port())));
        s.pages.put("/user/", (path, req) -> {
            String device = req.str("DeviceId", "");
            JSONObject user = users.get(device);
            switch (path) {
                case "/user/login":
                    return json(user != null ? withPoints(s, device, user) : new JSONObject().put("Id", -1).put("Gender", -1));
                case "/user/signup":
                    if (user == null) {
                        user = new JSONObject().put("Id", nextId.getAndIncrement()).put("Status", 0).put("CheckIn", 0)
                                .put("BlockCount", 0).put("Latitude", 0).put("Longitude", 0);
                        users.put(device, user);
                    }
                    user.put("Gender", Integer.parseInt(req.str("Sex", "-1")));
                    return json(withPoints(s, device, user));
                case "/user/setLocation":
                    if (user == null) return new StubServer.Reply(404, "text/plain", new byte[0]);
                    user.put("Latitude", Double.parseDouble(req.str("Latitude"))).put("Longitude", Double.parseDouble(req.str("Longitude")));
                    return json(new JSONObject());
                case "/user/report":
                    synchronized (reports) {
                        reports.add(new JSONObject(req.params));
                    }
                    return json(new JSONObject());
                default:
                    return null;
            }
        });
    }

    private static StubServer.Reply json(JSONObject o) {
        return StubServer.Reply.text("application/json", o.toString());
    }

    /** The chat's points are the app account's, when the device has one. */
    private static JSONObject withPoints(StubServer s, String device, JSONObject user) throws Exception {
        Accounts.Account a = s.accounts.byDevice.get(device);
        return new JSONObject(user.toString()).put("FreePoint", a == null ? 0 : a.points);
    }

    static JSONObject xconf(int tcpPort) throws Exception {
        JSONObject adInfo = new JSONObject().put("appCd", "randomchat").put("platform", "").put("timeout", 0)
                .put("showPerConnCount", showPerConnCount).put("showPerConnTime", 600000);
        return new JSONObject()
                .put("tcpServer", new JSONObject().put("host", "127.0.0.1").put("port", tcpPort))
                .put("ad", new JSONObject().put("usingBanner", adsOn).put("usingClose", adsOn).put("usingInterstitial", adsOn)
                        .put("usingNative", false).put("banner", adInfo).put("close", adInfo).put("interstitial", adInfo))
                .put("service", new JSONObject().put("connDelay", 1000).put("matchDelaySec", 20)
                        .put("msgDelTime", 300000).put("msgDelCount", 50).put("msgDoNotDelCount", 10)
                        .put("xconfReload", 3600000).put("usingSafenumber", true).put("usingServerSelection", false)
                        .put("serverPause", false))
                .put("languages", new JSONArray().put(new JSONObject().put("cd", "en").put("text", "English").put("basic", true)))
                .put("language", new JSONObject())
                .put("forceUpdate", false).put("newVersionAvailable", false).put("maxVersion", 1).put("marketLink", "");
    }

    /** Pairs the chat's TCP clients and relays their messages. */
    static class Matchmaker {
        private final ServerSocket socket;
        private final List<Client> waiting = new ArrayList<>();
        private final AtomicInteger nextUid = new AtomicInteger(1);

        Matchmaker() throws IOException {
            socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread(() -> {
                while (true) {
                    try {
                        Socket c = socket.accept();
                        Thread reader = new Thread(() -> new Client(c).run(), "rchat-client");
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "rchat-matchmaker");
            t.setDaemon(true);
            t.start();
        }

        int port() {
            return socket.getLocalPort();
        }

        class Client {
            final Socket sock;
            final DataOutputStream out;
            String uid;
            JSONObject info = new JSONObject();
            Client partner;

            Client(Socket sock) {
                this.sock = sock;
                DataOutputStream o = null;
                try {
                    o = new DataOutputStream(sock.getOutputStream());
                } catch (IOException ignored) {
                }
                out = o;
            }

            void run() {
                try (DataInputStream in = new DataInputStream(sock.getInputStream())) {
                    while (true) {
                        int headLen = in.readInt(), bodyLen = in.readInt();
                        if (headLen < 0 || bodyLen < 0) break;
                        byte[] head = new byte[headLen], body = new byte[bodyLen];
                        in.readFully(head);
                        in.readFully(body);
                        received(new JSONObject(new String(head, StandardCharsets.UTF_8)), body);
                    }
                } catch (Exception ignored) {
                } finally {
                    left();
                }
            }

            void received(JSONObject head, byte[] body) throws Exception {
                String type = head.optString("type");
                if ("connect".equals(type)) {
                    info = new JSONObject(new String(aes(Cipher.DECRYPT_MODE, body), StandardCharsets.UTF_8));
                    uid = "u" + nextUid.getAndIncrement();
                    send(head("userinfo", ""), body(new JSONObject().put("uid", uid)));
                    send(head(info.optInt("firstConnect") == 1 ? "wait_first" : "wait", ""), new byte[0]);
                    match();
                    return;
                }
                Client p;
                synchronized (waiting) {
                    p = partner;
                }
                if (p == null || uid == null) return;
                head.put("uid", uid);
                if (!head.has("ts")) head.put("ts", System.currentTimeMillis());
                byte[] h = head.toString().getBytes(StandardCharsets.UTF_8);
                if ("status".equals(type)) {
                    p.send(h, body);
                } else if ("text".equals(type) || "image".equals(type) || "safenumber".equals(type)) {
                    p.send(h, body);
                    send(h, body);
                }
            }

            void match() throws Exception {
                Client other = null;
                synchronized (waiting) {
                    for (Client c : waiting) {
                        if (wants(this, c) && wants(c, this)) {
                            other = c;
                            break;
                        }
                    }
                    if (other == null) {
                        waiting.add(this);
                        return;
                    }
                    waiting.remove(other);
                    partner = other;
                    other.partner = this;
                }
                send(head("connected", ""), body(connected(other, this)));
                other.send(head("connected", ""), body(connected(this, other)));
            }

            void left() {
                Client p;
                synchronized (waiting) {
                    waiting.remove(this);
                    p = partner;
                    partner = null;
                    if (p != null) p.partner = null;
                }
                try {
                    if (p != null) p.send(head("disconnected", ""), body(new JSONObject().put("force", "f")));
                } catch (Exception ignored) {
                }
                try {
                    sock.close();
                } catch (IOException ignored) {
                }
            }

            void send(byte[] head, byte[] body) throws IOException {
                synchronized (out) {
                    out.writeInt(head.length);
                    out.writeInt(body.length);
                    out.write(head);
                    out.write(body);
                    out.flush();
                }
            }
        }

        /** A gender item asks for that gender; a distance item for someone within that many km. */
        static boolean wants(Client a, Client b) {
            int gender = a.info.optInt("genderItem", -1);
            if (gender >= 0 && b.info.optInt("gender", -1) != gender) return false;
            int km = a.info.optInt("intervalItem", -1);
            return km <= 0 || distanceKm(a, b) >= 0 && distanceKm(a, b) <= km;
        }

        /** -1 when either side has no location. */
        static double distanceKm(Client a, Client b) {
            double lat1 = a.info.optDouble("latitude", 0), lon1 = a.info.optDouble("longitude", 0);
            double lat2 = b.info.optDouble("latitude", 0), lon2 = b.info.optDouble("longitude", 0);
            if (lat1 <= 1 || lon1 <= 1 || lat2 <= 1 || lon2 <= 1) return -1;
            return Accounts.distanceKm(lat1, lon1, lat2, lon2);
        }

        /** What `to` is told about its partner `of`. */
        static JSONObject connected(Client of, Client to) throws Exception {
            double km = distanceKm(of, to);
            // the distance only for a client whose show-distance item runs
            boolean shown = km >= 0 && to.info.optInt("showDistItem", -1) > 0;
            return new JSONObject().put("uid", of.uid).put("uip", 1).put("distance", shown ? km * 1000 : 0)
                    .put("gender", of.info.optInt("gender", -1)).put("user_id", of.info.optInt("user_id", -1));
        }

        static byte[] head(String type, String uid) throws Exception {
            return new JSONObject().put("pf", 0).put("uid", uid).put("type", type).put("ts", System.currentTimeMillis())
                    .toString().getBytes(StandardCharsets.UTF_8);
        }

        static byte[] body(JSONObject o) throws Exception {
            o.put("pf", 0).put("ts", System.currentTimeMillis());
            return aes(Cipher.ENCRYPT_MODE, o.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** AES as the app's AesCrypto does it, with the shared key setting. */
    public static byte[] aes(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(mode, new SecretKeySpec(System.getProperty("randomchat.primaryKey", "").getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher.doFinal(data);
    }
}
