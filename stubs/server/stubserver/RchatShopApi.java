/*
 * Part of the replacement server (see StubServer): the random chat's shop, ExtNet's api/<name>
 * calls. buyRChatItemNew charges the app account's points for an item (item_type 0 gender,
 * 1 nearby, 2 show distance, at the prices the chat's dialogs show) and adds an hour to its time;
 * the answer gives the seconds left of each item and the points left. getAliPayOrderInfo and
 * getWeChatPayOrderInfo make an order for one of the four point packages; nothing pays an order
 * here, so none adds points. (The app's shop uses the same two order calls: whichever part
 * registers them first serves both.)
 */
package stubserver;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RchatShopApi {
    static final long ITEM_SECONDS = 3600;
    static final int[] ITEM_PRICES = {1000, 3000, 2000};
    static final String[] ITEM_NAMES = {"Random chat: gender item", "Random chat: nearby item", "Random chat: show-distance item"};
    /** Orders made, by out_trade_no. */
    public static final Map<String, JSONObject> orders = new ConcurrentHashMap<>();

    static void register(StubServer s) {
        s.apis.put("buyRChatItemNew", req -> {
            Accounts.Account a = s.accounts.get(req.num("user_id"));
            int type = req.num("item_type");
            if (type < 0 || type > 2) throw new StubServer.ApiError("no such item");
            long now = System.currentTimeMillis() / 1000;
            synchronized (s.accounts) {
                // the chat shows this message through its language table (a key)
                if (a.points < ITEM_PRICES[type]) throw new StubServer.ApiError("msg_must_buy_point");
                s.accounts.addPoints(a, -ITEM_PRICES[type], ITEM_NAMES[type]);
                if (type == 0) a.genderItemTime = Math.max(now, a.genderItemTime) + ITEM_SECONDS;
                else if (type == 1) a.intervalItemTime = Math.max(now, a.intervalItemTime) + ITEM_SECONDS;
                else a.showDistItemTime = Math.max(now, a.showDistItemTime) + ITEM_SECONDS;
            }
            return new JSONObject().put("Point", a.points)
                    .put("GenderItem", Math.max(0, a.genderItemTime - now))
                    .put("IntervalItem", Math.max(0, a.intervalItemTime - now))
                    .put("ShowDistItem", Math.max(0, a.showDistItemTime - now));
        });
        s.apis.putIfAbsent("getAliPayOrderInfo", req -> {
            JSONObject order = order(s, req, "alipay");
            String info = "out_trade_no=" + order.getString("out_trade_no") + "&product_id=" + order.getInt("product_id");
            return new JSONObject().put("signed_order_info", info + "&sign=" + sha256(info));
        });
        s.apis.putIfAbsent("getWeChatPayOrderInfo", req -> {
            JSONObject order = order(s, req, "wechat");
            String nonce = UUID.randomUUID().toString().replace("-", ""), prepay = "wx" + order.getString("out_trade_no");
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            return new JSONObject().put("mch_id", "1000000001").put("prepay_id", prepay).put("nonce_str", nonce)
                    .put("timestamp", timestamp).put("sign", sha256(nonce + prepay + timestamp))
                    .put("out_trade_no", order.getString("out_trade_no"));
        });
    }

    /** An unpaid order of user `uid` for point package `product_id` (0 to 3). */
    private static JSONObject order(StubServer s, StubServer.Req req, String method) throws Exception {
        Accounts.Account a = s.accounts.get(req.num("uid"));
        int product = req.num("product_id");
        if (product < 0 || product > 3) throw new StubServer.ApiError("no such product");
        String no = method + "-" + System.nanoTime();
        JSONObject order = new JSONObject().put("out_trade_no", no).put("uid", a.id).put("product_id", product)
                .put("method", method).put("paid", false);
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
