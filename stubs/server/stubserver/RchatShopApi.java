/*
 * Part of the replacement server (see StubServer): the random chat's shop, ExtNet's api/<name>
 * calls. buyRChatItemNew charges the app account's points for an item (item_type 0 gender,
 * 1 nearby, 2 show distance, at the prices the chat's dialogs show) and adds an hour to its time;
 * the answer gives the seconds left of each item and the points left. The shop's pay orders
 * (getAliPayOrderInfo, getWeChatPayOrderInfo) are the app's own calls, served by MoreApi.
 */
package stubserver;

import org.json.JSONObject;

public class RchatShopApi {
    static final long ITEM_SECONDS = 3600;
    static final int[] ITEM_PRICES = {1000, 3000, 2000};
    static final String[] ITEM_NAMES = {"Random chat: gender item", "Random chat: nearby item", "Random chat: show-distance item"};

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
    }
}
