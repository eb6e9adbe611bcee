/*
 * Part of the replacement server (see StubServer): the photo/GIF content feed, and the uploads
 * every screen sends its photos through.
 */
package stubserver;

import org.json.JSONObject;

public class ContentApi {
    static void register(StubServer s) {
        s.apis.put("uploadFile", req -> {
            s.accounts.get(req.num("user_id"));
            byte[] data = req.files.get("file");
            if (data == null) throw new StubServer.ApiError("no file");
            return new JSONObject().put("file_url", s.store(req.fileNames.get("file"), data));
        });
    }
}
