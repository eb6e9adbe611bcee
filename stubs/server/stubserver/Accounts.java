/*
 * Part of the replacement server (see StubServer): the users it knows, their points and every
 * point change it made, kept in memory.
 */
package stubserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Accounts {
    public static class Account {
        public int id;
        public String deviceId, deviceToken = "", phone = "", nickname = "", motto = "", photoUrl = "";
        public int sex, age, characterId, points, busy, notifySound = 1, notifyVibrate = 1;
        public double latitude, longitude;
        public long genderItemTime, showDistItemTime, intervalItemTime;
        /** Signed in (login or signup) and not logged out since. */
        public boolean online;
        public final List<JSONObject> pointLog = new ArrayList<>();
    }

    private final StubServer server;
    public final Map<Integer, Account> byId = new ConcurrentHashMap<>();
    public final Map<String, Account> byDevice = new ConcurrentHashMap<>();
    private int nextId = 1;

    Accounts(StubServer server) {
        this.server = server;
    }

    public synchronized Account create(String deviceId) {
        Account a = new Account();
        a.id = nextId++;
        a.deviceId = deviceId;
        byId.put(a.id, a);
        byDevice.put(deviceId, a);
        return a;
    }

    public Account get(int id) throws StubServer.ApiError {
        Account a = byId.get(id);
        if (a == null) throw new StubServer.ApiError("no such user");
        return a;
    }

    /** Changes the points and logs why; a charge larger than the balance is refused. */
    public synchronized void addPoints(Account a, int delta, String reason) throws StubServer.ApiError {
        if (a.points + delta < 0) throw new StubServer.ApiError("not enough points");
        a.points += delta;
        JSONObject log = new JSONObject();
        try {
            log.put("point", delta);
            log.put("reason", reason);
            log.put("date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        a.pointLog.add(0, log);
    }

    /** Kilometres between two points on the earth. */
    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** The profile the app reads as profile_info. */
    public JSONObject profile(Account a) throws org.json.JSONException {
        JSONObject p = new JSONObject();
        p.put("id", a.id);
        p.put("nickname", a.nickname);
        p.put("sex", a.sex);
        p.put("age", a.age);
        p.put("motto", a.motto);
        p.put("photo_url", a.photoUrl);
        p.put("character_id", a.characterId);
        p.put("points", a.points);
        p.put("latitude", a.latitude);
        p.put("longitude", a.longitude);
        p.put("busy", a.busy);
        p.put("roomid", -1);
        p.put("notify_sound", a.notifySound);
        p.put("notify_vibrate", a.notifyVibrate);
        p.put("is_regular_member", 0);
        p.put("charge_expire_date", "");
        p.put("gender_item_time", a.genderItemTime);
        p.put("show_dist_item_time", a.showDistItemTime);
        p.put("interval_item_time", a.intervalItemTime);
        return p;
    }
}
