/*
 * Part of the replacement server (see StubServer): the talk board (talks listed by distance from
 * the caller and paged, created for points, deleted by their author), paid messages, and the
 * matching scores between two users.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class TalkApi {
    // what the app's guide lists (StartApi.POINT_CONSTS)
    static final int MESSAGE_COST = Integer.parseInt(StartApi.POINT_CONSTS[1][1]);
    static final int FIRST_TALK_POINT = Integer.parseInt(StartApi.POINT_CONSTS[2][1]);
    static final int TALK_COST = Integer.parseInt(StartApi.POINT_CONSTS[5][1]);
    static final int UNLOCK_COST = Integer.parseInt(StartApi.POINT_CONSTS[6][1]);

    static class Talk {
        int id, userId;
        String text, image, regTime;
    }

    static void register(StubServer s) {
        List<Talk> talks = new ArrayList<>(); // newest first
        Map<Integer, String> firstTalkDay = new ConcurrentHashMap<>();
        Set<String> unlocked = ConcurrentHashMap.newKeySet();
        int[] nextId = {1};

        // distance: -1 every talk, 0 the caller's own, else those whose author is within that many km
        s.apis.put("getTalks", req -> {
            int userId = req.num("user_id"), distance = req.num("distance"), start = req.num("start"), count = req.num("count");
            double lat = req.real("latitude"), lon = req.real("longitude");
            s.accounts.get(userId);
            JSONArray list = new JSONArray();
            int matched = 0;
            synchronized (talks) {
                for (Talk t : talks) {
                    Accounts.Account author = s.accounts.get(t.userId);
                    double km = Accounts.distanceKm(lat, lon, author.latitude, author.longitude);
                    if (distance == 0 ? t.userId != userId : distance > 0 && km > distance) continue;
                    if (matched++ < start) continue;
                    if (list.length() == count) break;
                    list.put(new JSONObject().put("id", t.id).put("text", t.text).put("type", 0).put("image", t.image)
                            .put("reg_time", t.regTime).put("user_id", author.id).put("nickname", author.nickname)
                            .put("sex", author.sex).put("age", author.age).put("distance", km));
                }
            }
            return new JSONObject().put("talks", list);
        });
        // a talk costs TALK_COST; the first of the day pays FIRST_TALK_POINT back
        s.apis.put("createTalk", req -> {
            Accounts.Account a = s.accounts.get(req.num("user_id"));
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            int paid = today.equals(firstTalkDay.get(a.id)) ? 0 : FIRST_TALK_POINT;
            synchronized (s.accounts) {
                if (a.points + paid + TALK_COST < 0) throw new StubServer.ApiError("not enough points");
                if (paid > 0) s.accounts.addPoints(a, paid, StartApi.POINT_CONSTS[2][0]);
                s.accounts.addPoints(a, TALK_COST, StartApi.POINT_CONSTS[5][0]);
            }
            firstTalkDay.put(a.id, today);
            Talk t = new Talk();
            t.userId = a.id;
            t.text = req.str("content");
            t.image = req.str("image", " ");
            t.regTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            thumbnail(s, t.image);
            synchronized (talks) {
                t.id = nextId[0]++;
                talks.add(0, t);
            }
            return new JSONObject().put("talk_id", t.id).put("point", a.points).put("paid_points", paid);
        });
        s.apis.put("deleteTalk", req -> {
            int userId = req.num("user_id"), id = req.num("talk_id");
            synchronized (talks) {
                for (Talk t : talks) {
                    if (t.id != id) continue;
                    if (t.userId != userId) throw new StubServer.ApiError("only its author can delete a talk");
                    talks.remove(t);
                    return null;
                }
            }
            throw new StubServer.ApiError("no such talk");
        });
        s.apis.put("sentMessageWithPoints", req -> {
            Accounts.Account sender = s.accounts.get(req.num("sender_user_id"));
            s.accounts.get(req.num("receiver_user_id"));
            s.accounts.addPoints(sender, MESSAGE_COST, StartApi.POINT_CONSTS[1][0]);
            return new JSONObject().put("sender_point", sender.points);
        });
        // five scores (love, date, wealth, health, chemistry), the same for a pair whoever asks
        s.apis.put("getMatchingValues", req -> {
            Accounts.Account me = s.accounts.get(req.num("user_id")), peer = s.accounts.get(req.num("peer_user_id"));
            Random pair = new Random(Math.min(me.id, peer.id) * 100003L + Math.max(me.id, peer.id));
            StringBuilder values = new StringBuilder();
            for (int i = 0; i < 5; i++) values.append(i == 0 ? "" : ",").append(pair.nextInt(101));
            return new JSONObject().put("black_removed", unlocked.contains(me.id + ">" + peer.id) ? 1 : 0)
                    .put("matching_values", values.toString());
        });
        s.apis.put("removeBlackOfMatching", req -> {
            Accounts.Account me = s.accounts.get(req.num("user_id")), peer = s.accounts.get(req.num("peer_user_id"));
            s.accounts.addPoints(me, UNLOCK_COST, StartApi.POINT_CONSTS[6][0]);
            unlocked.add(me.id + ">" + peer.id);
            return new JSONObject().put("point", me.points);
        });
    }

    /** The list shows a talk's image from "<url>_thumb.jpg": made here for an uploaded image. */
    static void thumbnail(StubServer s, String url) throws Exception {
        if (!url.startsWith(s.url() + "files/")) return;
        File file = new File(s.fileDir, new File(url).getName());
        BufferedImage image = file.isFile() ? ImageIO.read(file) : null;
        if (image == null) return;
        double scale = Math.min(1, 240.0 / Math.max(image.getWidth(), image.getHeight()));
        BufferedImage thumb = new BufferedImage((int) Math.max(1, image.getWidth() * scale), (int) Math.max(1, image.getHeight() * scale), BufferedImage.TYPE_INT_RGB);
        thumb.createGraphics().drawImage(image, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
        ImageIO.write(thumb, "jpg", new File(s.fileDir, file.getName() + "_thumb.jpg"));
    }
}
