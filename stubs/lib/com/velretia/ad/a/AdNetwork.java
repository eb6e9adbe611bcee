/*
 * Stand-in for the ad service client the ad-layout library (com.velretia.ad) calls; the service
 * is not in the tree. Fetches an app's ad config (POST api/adConfig) and an ad (POST api/ad) by
 * the app's token from the ad server named by the setting velretia.adServer (the replacement
 * server, stubserver.AdApi, in runs and tests), off the main thread, and answers on the main
 * thread. Failure status: the HTTP status, -1 when the server cannot be reached or refuses the
 * call, -2 when it has no ad for the app.
 */
package com.velretia.ad.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AdNetwork {
    static final String SERVER = System.getProperty("velretia.adServer", "https://ads.example/");

    public interface Callback {
        void onFailure(int status);

        void onSuccess(Result result);
    }

    public static class Result {
    }

    public static class ConfigResult extends Result {
        public int intervalMinutes;
        public boolean isEnabled;
        public boolean isValid;
    }

    public static class AdResult extends Result {
        public String imageUrl;
        public String clickUrl;
    }

    private interface Reader {
        /** The result from result_data, or null when there is none (no ad). */
        Result read(JSONObject data) throws JSONException;
    }

    public void loadConfig(Context context, String appToken, Callback callback) {
        call("adConfig", appToken, callback, data -> {
            ConfigResult r = new ConfigResult();
            r.intervalMinutes = data.getInt("intervalMinutes");
            r.isEnabled = data.getBoolean("isEnabled");
            r.isValid = data.getBoolean("isValid");
            return r;
        });
    }

    public void loadAd(Context context, String appToken, Callback callback) {
        call("ad", appToken, callback, data -> {
            if (!data.has("imageUrl")) return null;
            AdResult r = new AdResult();
            r.imageUrl = data.getString("imageUrl");
            r.clickUrl = data.getString("clickUrl");
            return r;
        });
    }

    private void call(String name, String appToken, Callback callback, Reader reader) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int status = -1;
            Result result = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + "api/" + name).openConnection();
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(("token=" + URLEncoder.encode(appToken, "UTF-8")).getBytes("UTF-8"));
                }
                if (conn.getResponseCode() != 200) {
                    status = conn.getResponseCode();
                } else {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = conn.getInputStream()) {
                        byte[] buf = new byte[4096];
                        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
                    }
                    JSONObject reply = new JSONObject(body.toString("UTF-8"));
                    if (reply.getInt("result_code") == 0) {
                        result = reader.read(reply.getJSONObject("result_data"));
                        if (result == null) status = -2;
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                status = -1;
                result = null;
            }
            Result done = result;
            int failed = status;
            main.post(() -> {
                if (done != null) callback.onSuccess(done);
                else callback.onFailure(failed);
            });
        }).start();
    }
}
