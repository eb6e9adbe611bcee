/*
 * Part of the replacement server (see StubServer): what the app asks for at start (update info,
 * mottos, point constants, in-app ads) and the documents pages it opens.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartApi {
    /** Shown by the update dialog; force_update 1 offers no way past it. */
    public static volatile int forceUpdate = 0;
    public static volatile String updateMessage = "Version 1.1 is out: faster chat and new gifts.";

    static final String[][] POINT_CONSTS = {
            {"Daily check-in", "50"},
            {"Send a message", "-30"},
            {"First talk of the day", "10"},
            {"Invite a friend", "500"},
            {"Post recommended", "100"},
            {"Create a talk", "-10"},
            {"Unlock matching", "-30"},
    };

    static final String[] DOCUMENTS = {"usage_agreement", "locationservice_agreement", "privacy_policy", "operator_access_right"};

    static void register(StubServer s) {
        s.apis.put("getUpdateInfo", req -> new JSONObject()
                .put("force_update", forceUpdate)
                .put("version_name", "1.1")
                .put("link", s.url() + "download/latest")
                .put("update_msg", updateMessage));
        s.apis.put("getMottos", req -> new JSONObject()
                .put("mottos", new JSONArray().put("Let's talk!").put("New in town").put("Looking for friends").put("Coffee lover")));
        s.apis.put("getPointConsts", req -> {
            JSONArray consts = new JSONArray();
            for (int i = 0; i < POINT_CONSTS.length; i++) {
                consts.put(new JSONObject().put("id", i).put("title", POINT_CONSTS[i][0]).put("point", Integer.parseInt(POINT_CONSTS[i][1])));
            }
            return new JSONObject().put("consts", consts).put("show_rchat_feature", true);
        });
        s.apis.put("getInAppAds", req -> new JSONObject().put("ads", new JSONArray()
                .put(new JSONObject().put("image", s.url() + "files/none.png").put("title", "Points sale")
                        .put("description", "Double points this week").put("link", s.url() + "documents/0/usage_agreement.html"))));
        s.pages.put("/documents/", (path, req) -> {
            String name = path.substring(path.lastIndexOf('/') + 1).replace(".html", "");
            for (String doc : DOCUMENTS) {
                if (doc.equals(name)) {
                    String title = doc.replace('_', ' ');
                    return StubServer.Reply.text("text/html; charset=utf-8", "<html><head><title>" + title + "</title></head><body><h1>"
                            + title + "</h1><p>This document sets out the " + title + " of the service.</p></body></html>");
                }
            }
            return null;
        });
    }
}
