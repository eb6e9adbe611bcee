/*
 * Part of the replacement server (see StubServer): nearby people and gifts in messages (paid messages: TalkApi).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PeopleApi {
    /** When each user last signed in (login or signup), by user id. */
    static final Map<Integer, Long> LOGIN_TIMES = new ConcurrentHashMap<>();

    static void register(StubServer s) {
        for (String name : new String[]{"login", "signup"}) {
            StubServer.Api signIn = s.apis.get(name);
            s.apis.put(name, req -> {
                JSONObject data = signIn.call(req);
                if (data != null) LOGIN_TIMES.put(data.getJSONObject("profile_info").getInt("id"), System.currentTimeMillis());
                return data;
            });
        }
        s.apis.put("getNearUsersPage", req -> page(s, req, false));
        s.apis.put("getRecentNearUsersPage", req -> page(s, req, true));
        // sentMessageWithPoints: TalkApi's serves the people tab and the chat too
        s.apis.put("sendGiftInMessage", req -> {
            Accounts.Account sender = s.accounts.get(req.num("uid")), target = s.accounts.get(req.num("target_uid"));
            int point = req.num("point");
            if (point <= 0) throw new StubServer.ApiError("bad gift");
            s.accounts.addPoints(sender, -point, "Gift sent");
            s.accounts.addPoints(target, point, "Gift received");
            return new JSONObject().put("point", sender.points);
        });
    }

    /**
     * Other users with a location, of the asked sex (type 0 men, 1 women, 2 both), nearest first;
     * the recent list holds those signed in now, last signed in first.
     */
    private static JSONObject page(StubServer s, StubServer.Req req, boolean recent) throws Exception {
        Accounts.Account me = s.accounts.get(req.num("user_id"));
        double lat = req.real("latitude"), lon = req.real("longitude");
        int type = req.num("type"), start = req.num("start"), count = req.num("count");
        List<Accounts.Account> found = new ArrayList<>();
        for (Accounts.Account a : s.accounts.byId.values()) {
            if (a == me || (a.latitude == 0 && a.longitude == 0) || (type != 2 && a.sex != type)) continue;
            if (recent && !(a.online && LOGIN_TIMES.containsKey(a.id))) continue;
            found.add(a);
        }
        found.sort(recent ? Comparator.comparing((Accounts.Account a) -> -LOGIN_TIMES.get(a.id))
                : Comparator.comparingDouble((Accounts.Account a) -> Accounts.distanceKm(lat, lon, a.latitude, a.longitude)));
        JSONArray users = new JSONArray();
        for (int i = Math.max(start, 0); i < found.size() && i < start + count; i++) {
            Accounts.Account a = found.get(i);
            JSONObject u = new JSONObject().put("id", a.id).put("nickname", a.nickname).put("sex", a.sex).put("age", a.age)
                    .put("motto", a.motto).put("photo_url", a.photoUrl).put("character_id", a.characterId)
                    .put("latitude", a.latitude).put("longitude", a.longitude).put("busy", a.busy)
                    .put("distance", Accounts.distanceKm(lat, lon, a.latitude, a.longitude));
            if (recent) u.put("login_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(LOGIN_TIMES.get(a.id))));
            users.put(u);
        }
        return new JSONObject().put("users", users);
    }
}
