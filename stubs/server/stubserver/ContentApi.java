/*
 * Part of the replacement server (see StubServer): the photo/GIF content feed (posts, comments and
 * replies, recommends, gifts), the uploads every screen sends its photos through (each image gets
 * a "<url>_thumb.jpg" thumbnail beside it, which the lists load), and the page that shows one
 * image full size.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

public class ContentApi {
    static class Post {
        int id, userId, isGif;
        String text, image;
        Date regTime = new Date();
        int hits;
        final Set<Integer> recommendedBy = new HashSet<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static class Comment {
        int id, userId, parentId, type, giftPoint;
        String text;
        Date regTime = new Date();
    }

    static final int THUMB_SIZE = 300;
    static final List<Post> posts = new ArrayList<>();
    private static int nextId = 1;

    static void register(StubServer s) {
        s.apis.put("uploadFile", req -> {
            s.accounts.get(req.num("user_id"));
            byte[] data = req.files.get("file");
            if (data == null) throw new StubServer.ApiError("no file");
            String url = s.store(req.fileNames.get("file"), data);
            writeThumb(data, new File(s.fileDir, url.substring(url.lastIndexOf('/') + 1) + "_thumb.jpg"));
            return new JSONObject().put("file_url", url);
        });
        s.apis.put("createContent", req -> {
            Post p = new Post();
            p.userId = s.accounts.get(req.num("uid")).id;
            p.text = req.str("content");
            p.image = req.str("image");
            p.isGif = req.num("gif");
            synchronized (posts) {
                p.id = nextId++;
                posts.add(0, p);
            }
            return new JSONObject().put("id", p.id);
        });
        s.apis.put("getContents", req -> {
            int category = req.num("category"), uid = req.num("uid"), start = req.num("start"), count = req.num("count");
            double lat = req.real("latitude"), lon = req.real("longitude");
            JSONArray list = new JSONArray();
            synchronized (posts) {
                int index = 0;
                for (Post p : posts) {
                    Accounts.Account author = s.accounts.get(p.userId);
                    boolean match = category == -1 || (category == -2 && p.isGif == 0) || (category == -3 && p.isGif == 1)
                            || (category == -4 && author.sex == 0) || (category == -5 && author.sex == 1) || (category == -6 && p.userId == uid);
                    if (!match || index++ < start || list.length() >= count) continue;
                    list.put(new JSONObject().put("content_id", p.id).put("content", p.text).put("image", p.image)
                            .put("regtime", date(p.regTime)).put("hits", p.hits).put("recommends", p.recommendedBy.size())
                            .put("comments", p.comments.size()).put("event", 0).put("event_point", 0).put("is_gif", p.isGif)
                            .put("user_id", author.id).put("nickname", author.nickname).put("sex", author.sex)
                            .put("character_id", author.characterId).put("age", author.age)
                            .put("distance", Accounts.distanceKm(lat, lon, author.latitude, author.longitude))
                            .put("online", author.busy == 0 ? 1 : 0).put("photo_url", author.photoUrl));
                }
            }
            return new JSONObject().put("contents", list);
        });
        s.apis.put("deleteContent", req -> {
            Post p = post(req);
            if (p.userId != req.num("uid")) throw new StubServer.ApiError("only the author may delete a post");
            synchronized (posts) {
                posts.remove(p);
            }
            return null;
        });
        s.apis.put("getContentData", req -> {
            Post p = post(req);
            Accounts.Account viewer = s.accounts.get(req.num("uid"));
            synchronized (p) {
                p.hits++;
                return new JSONObject().put("content", p.text).put("recommend_status", p.recommendedBy.contains(viewer.id) ? 1 : 0)
                        .put("content_comments", new JSONObject().put("comments", comments(s, p, viewer.latitude, viewer.longitude)));
            }
        });
        s.apis.put("getContentComments", req -> {
            Post p = post(req);
            s.accounts.get(req.num("uid"));
            synchronized (p) {
                return new JSONObject().put("comments", comments(s, p, req.real("latitude"), req.real("longitude")));
            }
        });
        s.apis.put("createContentComment", req -> {
            Post p = post(req);
            Comment c = new Comment();
            c.userId = s.accounts.get(req.num("uid")).id;
            c.parentId = req.num("comment_id");
            c.text = req.str("comment");
            synchronized (p) {
                if (c.parentId != -1 && p.comments.stream().noneMatch(x -> x.id == c.parentId && x.parentId == -1)) {
                    throw new StubServer.ApiError("no such comment");
                }
                addComment(p, c);
            }
            return null;
        });
        s.apis.put("deleteContentComment", req -> {
            Post p = post(req);
            int uid = req.num("uid"), commentId = req.num("comment_id");
            synchronized (p) {
                Comment c = p.comments.stream().filter(x -> x.id == commentId).findFirst().orElse(null);
                if (c == null) throw new StubServer.ApiError("no such comment");
                if (c.userId != uid) throw new StubServer.ApiError("only the writer may delete a comment");
                p.comments.remove(c);
            }
            return null;
        });
        s.apis.put("recommendContent", req -> {
            Post p = post(req);
            Accounts.Account author = s.accounts.get(p.userId);
            int uid = s.accounts.get(req.num("uid")).id;
            synchronized (p) {
                if (uid == p.userId) throw new StubServer.ApiError("you cannot recommend your own post");
                if (!p.recommendedBy.add(uid)) throw new StubServer.ApiError("already recommended");
            }
            s.accounts.addPoints(author, Integer.parseInt(StartApi.POINT_CONSTS[4][1]), StartApi.POINT_CONSTS[4][0]);
            return new JSONObject().put("recommends", p.recommendedBy.size());
        });
        s.apis.put("sendGiftInContent", req -> {
            Post p = post(req);
            Accounts.Account sender = s.accounts.get(req.num("uid")), author = s.accounts.get(p.userId);
            int point = req.num("point");
            if (point <= 0) throw new StubServer.ApiError("bad gift");
            s.accounts.addPoints(sender, -point, "Gift sent");
            s.accounts.addPoints(author, point, "Gift received");
            Comment c = new Comment();
            c.userId = sender.id;
            c.parentId = -1;
            c.type = 2;
            c.giftPoint = point;
            c.text = "赠送礼物";
            synchronized (p) {
                addComment(p, c);
            }
            return new JSONObject().put("point", sender.points);
        });
        // WebViewActivity asks for serverUrl + "/imageview/imageviewer.php?url=..": the doubled
        // slash makes the first path part arrive as the URI's authority, so both forms are served.
        StubServer.Page viewer = (path, req) -> {
            String url = req.params.get("url");
            if (url == null) return null;
            return StubServer.Reply.text("text/html; charset=utf-8", "<html><body style=\"margin:0;background:#000\"><img style=\"width:100%\" src=\""
                    + url.replace("\"", "%22").replace("<", "%3C") + "\"></body></html>");
        };
        s.pages.put("/imageview/imageviewer.php", viewer);
        s.pages.put("/imageviewer.php", viewer);
    }

    private static Post post(StubServer.Req req) throws StubServer.ApiError {
        int id = req.num("content_id");
        synchronized (posts) {
            for (Post p : posts) {
                if (p.id == id) return p;
            }
        }
        throw new StubServer.ApiError("no such post");
    }

    private static void addComment(Post p, Comment c) {
        synchronized (posts) {
            c.id = nextId++;
        }
        p.comments.add(0, c);
    }

    /** A post's comments, newest first, each with its writer and distance from the given point. */
    private static JSONArray comments(StubServer s, Post p, double lat, double lon) throws Exception {
        JSONArray list = new JSONArray();
        for (Comment c : p.comments) {
            Accounts.Account a = s.accounts.get(c.userId);
            list.put(new JSONObject().put("comment_id", c.id).put("comment", c.text).put("regtime", date(c.regTime))
                    .put("user_id", a.id).put("nickname", a.nickname).put("sex", a.sex).put("character_id", a.characterId)
                    .put("age", a.age).put("photo_url", a.photoUrl).put("distance", Accounts.distanceKm(lat, lon, a.latitude, a.longitude))
                    .put("gift_cnt", c.giftPoint).put("type", c.type).put("parent_id", c.parentId));
        }
        return list;
    }

    private static String date(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    /** Scales an uploaded image (a GIF's first frame) into a JPEG thumbnail; other files are kept as they are. */
    private static void writeThumb(byte[] data, File out) throws Exception {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
        if (src == null) {
            Files.write(out.toPath(), data);
            return;
        }
        double scale = Math.min(1.0, (double) THUMB_SIZE / Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(1, (int) (src.getWidth() * scale)), h = Math.max(1, (int) (src.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.drawImage(src, 0, 0, w, h, java.awt.Color.WHITE, null);
        g.dispose();
        ImageIO.write(thumb, "jpg", out);
    }
}
