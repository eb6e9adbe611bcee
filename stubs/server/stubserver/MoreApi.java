/*
 * Part of the replacement server (see StubServer): profile, check-in, ask, point log, items, pay orders, share page.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MoreApi {
    /** Points one check-in gives (the "Daily check-in" point constant). */
    static final int CHECKIN_POINT = Integer.parseInt(StartApi.POINT_CONSTS[0][1]);
    /** Seconds one purchase of a random chat item adds to its time. */
    static final long ITEM_SECONDS = 3600;

    /** Questions sent with ask, oldest first. */
    public static final List<JSONObject> questions = new ArrayList<>();
    /** Pay orders made, by out_trade_no; none is ever paid here, so none adds points. */
    public static final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private static final Map<Integer, LocalDate> lastCheckIn = new ConcurrentHashMap<>();

    static void register(StubServer s) {
        s.apis.put("setUserInfo", req -> {
            Accounts.Account a = s.accounts.get(req.num("user_id"));
            a.nickname = req.str("nickname");
            a.sex = req.num("sex");
            a.age = req.num("age");
            a.motto = req.str("motto");
            // an empty photo_url means no new photo
            if (!req.str("photo_url", "").isEmpty()) a.photoUrl = req.str("photo_url");
            a.characterId = req.num("character_id");
            a.notifySound = req.num("notify_sound");
            a.notifyVibrate = req.num("notify_vibrate");
            return new JSONObject().put("points", a.points);
        });
        s.apis.put("checkIn", req -> {
            Accounts.Account a = s.accounts.get(req.num("user_id"));
            LocalDate today = LocalDate.now();
            synchronized (lastCheckIn) {
                if (today.equals(lastCheckIn.get(a.id))) throw new StubServer.ApiError("今日已签到");
                lastCheckIn.put(a.id, today);
            }
            s.accounts.addPoints(a, CHECKIN_POINT, "Daily check-in");
            // no payment is ever completed here, so no points were bought
            return new JSONObject().put("point", a.points).put("checkin_accum", CHECKIN_POINT).put("purchased_point", 0);
        });
        s.apis.put("ask", req -> {
            JSONObject q = new JSONObject().put("user_id", s.accounts.get(req.num("user_id")).id)
                    .put("category_id", req.num("category_id")).put("content", req.str("content"))
                    .put("image_url", req.str("image_url", ""));
            synchronized (questions) {
                questions.add(q);
            }
            return null;
        });
        s.apis.put("getPointLog", req -> {
            Accounts.Account a = s.accounts.get(req.num("uid"));
            JSONArray logs = new JSONArray();
            synchronized (s.accounts) {
                int from = Math.max(0, req.num("offset")), to = Math.min(a.pointLog.size(), from + Math.max(0, req.num("limit")));
                for (int i = from; i < to; i++) logs.put(a.pointLog.get(i));
            }
            return new JSONObject().put("logs", logs);
        });
        s.apis.put("buyRChatItem", req -> {
            Accounts.Account a = s.accounts.byDevice.get(req.str("device_id"));
            if (a == null) throw new StubServer.ApiError("no such user");
            int type = req.num("item_type");
            // prices and item names as the app shows them: 0 gender, 1 interval, 2 show distance
            int price = type == 2 ? 2000 : type == 1 ? 3000 : 1000;
            long now = System.currentTimeMillis() / 1000;
            synchronized (s.accounts) {
                s.accounts.addPoints(a, -price, type == 2 ? "Item: show distance" : type == 1 ? "Item: interval" : "Item: gender");
                if (type == 2) a.showDistItemTime = Math.max(now, a.showDistItemTime) + ITEM_SECONDS;
                else if (type == 1) a.intervalItemTime = Math.max(now, a.intervalItemTime) + ITEM_SECONDS;
                else a.genderItemTime = Math.max(now, a.genderItemTime) + ITEM_SECONDS;
            }
            return new JSONObject().put("Point", a.points)
                    .put("ShowDistItem", Math.max(0, a.showDistItemTime - now))
                    .put("GenderItem", Math.max(0, a.genderItemTime - now))
                    .put("IntervalItem", Math.max(0, a.intervalItemTime - now));
        });
        s.apis.put("getAliPayOrderInfo", req -> {
            JSONObject order = order(s, req.num("uid"), req.num("product_id"), "alipay");
            String info = "out_trade_no=" + order.getString("out_trade_no") + "&product_id=" + order.getInt("product_id")
                    + "&total_amount=" + order.getInt("amount");
            return new JSONObject().put("signed_order_info", info + "&sign=" + sha256(info));
        });
        s.apis.put("getWeChatPayOrderInfo", req -> {
            JSONObject order = order(s, req.num("uid"), req.num("product_id"), "wechat");
            String nonce = UUID.randomUUID().toString().replace("-", ""), prepay = "wx" + order.getString("out_trade_no");
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            return new JSONObject().put("mch_id", "1000000001").put("nonce_str", nonce).put("prepay_id", prepay)
                    .put("sign", sha256(nonce + prepay + timestamp)).put("timestamp", timestamp)
                    .put("out_trade_no", order.getString("out_trade_no"));
        });
        s.pages.put("/config/referer/share/", (path, req) -> {
            Accounts.Account a;
            try {
                a = s.accounts.byId.get(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)));
            } catch (NumberFormatException e) {
                return null;
            }
            if (a == null) return null;
            return StubServer.Reply.text("text/html; charset=utf-8", "<html><body><h1>Join me</h1><p>"
                    + a.nickname.replace("<", "&lt;") + " invites you. Your invitation code: " + a.id + "</p></body></html>");
        });
    }

    /** An unpaid order for one of the four point packages (0 to 3). */
    private static JSONObject order(StubServer s, int uid, int product, String method) throws Exception {
        s.accounts.get(uid);
        if (product < 0 || product > 3) throw new StubServer.ApiError("no such product");
        String no = method + "-" + System.nanoTime();
        JSONObject order = new JSONObject().put("out_trade_no", no).put("uid", uid).put("product_id", product)
                .put("amount", new int[]{6, 30, 68, 128}[product]).put("method", method).put("paid", false);
        orders.put(no, order);
        return order;
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
