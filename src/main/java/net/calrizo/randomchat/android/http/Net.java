/*
 * Sends the app's user operations (signup, login, report, location update) as HTTP POST calls and
 * turns JSON replies into result objects. Each public method packs its arguments into a key/value
 * map and calls doRequest. doRequest picks the server and port, adds identification headers and
 * the parameters, can show a blocking wait dialog, and starts the request. The reply comes back
 * through an HttpResponseListener that closes the dialog and then either parses the JSON with
 * parseResponse or reports the error to the caller's OnResponseListener. m_mapFuncInfo, filled in
 * the constructor, links each operation to its endpoint path and to the nested result class that
 * Gson fills.
 */
package net.calrizo.randomchat.android.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Pair;

import java.util.HashMap;
import java.util.Iterator;

import net.calrizo.randomchat.android.common.Xconf;
import net.calrizo.randomchat.android.util.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Net {
    /**
     * Sent as the App-Class header ("200" unless changed) with every request; it is public, static
     * and not final, so any code can change it for all later requests.
     */
    public static int CLASS = 200;
    /**
     * Fetched on the first doRequest from the context passed in, then reused for the wait-dialog
     * text.
     */
    Xconf xconf = null;
    private enum FUNC_ID
    {
        f_signup,
        f_login,
        f_report,
        f_setLocation,
    };

    /**
     * Maps each operation to a pair of endpoint path and simple name of the nested result class;
     * doRequest uses the first part and parseResponse the second.
     */
    HashMap<FUNC_ID, Pair<String, String>> m_mapFuncInfo = null;

    /**
     * Receives the outcome of one request; it gets one call per reply, unless dismissing the wait
     * dialog throws.
     */
    public interface OnResponseListener {
        void onFailure(int errCode, String errMsg);
        void onSuccess(ResponseResult response);
    }

    /**
     * Every FUNC_ID value needs an entry here, because doRequest reads the path from the looked-up
     * pair without a null check.
     */
    public Net() {
        m_mapFuncInfo = new HashMap<FUNC_ID, Pair<String, String>>();

        m_mapFuncInfo.put(FUNC_ID.f_signup, Pair.create("user/signup", "UserInfoResult"));
        m_mapFuncInfo.put(FUNC_ID.f_login, Pair.create("user/login", "UserInfoResult"));
        m_mapFuncInfo.put(FUNC_ID.f_report, Pair.create("user/report", "ResponseResult"));
        m_mapFuncInfo.put(FUNC_ID.f_setLocation, Pair.create("user/setLocation", ""));
    }

    private void doRequest(boolean showProgress, Context context, FUNC_ID func, HashMap<String, Object> map, final OnResponseListener listener) {
        // The Java system properties randomchat.server and randomchat.port override the AppUtil
        // defaults when set; e.g. with no randomchat.port property the port is
        // AppUtil.getDefaultPort(context).
        String server = System.getProperty("randomchat.server", AppUtil.getDefaultServer(context));
        int port = Integer.getInteger("randomchat.port", AppUtil.getDefaultPort(context));
        String strFunc = m_mapFuncInfo.get(func).first;
        // Held in a final local so the anonymous listener below can use it to choose the result
        // type.
        final FUNC_ID funcId = func;
        if(xconf == null) {
            xconf = Xconf.getInstance(context);
        }
        final ProgressDialog progressDialog;
        // The dialog is made non-cancelable below, so the user cannot close it, and it stays up
        // until the reply handler dismisses it.
        if(showProgress) {
            progressDialog = ProgressDialog.show(context, null, xconf.getLanguage("msg_please_wait"));
        }else
            progressDialog = null;
        if(progressDialog != null)
            progressDialog.setCancelable(false);

        // onResponse hands the raw reply object and status straight to the listener set below.
        HttpRequest request = new HttpRequest(context, server, port, strFunc, HttpRequest.POST) {
            @Override
            protected void onResponse(Object obj, int statusCode) {
                getHttpResponseListener().finished(obj, statusCode);
            }
        };

        request.setHttpResponseListener(new HttpResponseListener() {
            @Override
            public void finished(Object obj, int statusCode) {
                // If dismissing the dialog throws, the handler returns at once and the caller's
                // listener is not told of the reply.
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                    } catch(Exception ex)
                    {
                        return;
                    }
                }

                // On status 200 the reply is parsed; onSuccess can get null when the body is null
                // or JSON null, when the operation has no mapping, or when the class lookup or
                // Gson conversion fails.
                if(statusCode == 200) {
                    try {
                        ResponseResult result = parseResponse(funcId, obj);
                        if(listener != null) {
                            listener.onSuccess(result);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(listener != null) {
                            // A JSONException is reported as code -900 with the key
                            // toast_json_parse_error in place of a message.
                            listener.onFailure(-900, "toast_json_parse_error");
                        }
                    }
                }else {
                    // For any other status the reply object is taken as the error text; for status
                    // -101 the listener gets the key network_error instead.
                    String errMsg = (String) obj;
                    if(listener != null) {
                        listener.onFailure(statusCode, statusCode == -101? "network_error": errMsg);
                    }
                }
            }
        });

        // Every request carries these four identification headers in addition to its form
        // parameters.
        request.putHttpHader( "App-Package", context.getPackageName());
        request.putHttpHader("App-Class", String.valueOf(CLASS));
        request.putHttpHader("App-Version-Code", AppUtil.getVersionCode(context));
        request.putHttpHader("App-Version-Name", AppUtil.getVersionName(context));

        // Each map entry becomes one plain parameter; HashMap keeps no fixed order, so the
        // parameters go out in no set order.
        for(Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext();) {
            String strKey = iterator.next();
            request.putHttpPlainParams(strKey, map.get(strKey));
        }

        request.request();
    }

    /**
     * Serialises the JSONObject back to text and lets Gson fill the nested class named in
     * m_mapFuncInfo, matching JSON keys to public field names.
     */
    private ResponseResult parseResponse(FUNC_ID func, Object obj) throws JSONException {
        if(obj == null || obj == JSONObject.NULL) {
            return null;
        }
        JSONObject json = (JSONObject)obj;
        String strJson = json.toString();
        com.google.gson.Gson gson = new com.google.gson.Gson();
        Pair<String, String> info = m_mapFuncInfo.get(func);
        if(info == null || info.second == null)
            return null;
        try {
            // the result class is a nested class of Net named in m_mapFuncInfo
            Class<?> cls = Class.forName(Net.class.getName() + "$" + info.second);
            return (ResponseResult)gson.fromJson(strJson, cls);
        }catch(Exception ex) {
            return null;
        }
    }

    /**
     *
     * @param context
     * @param email - User Email
     * @param deviceId - Hardware DeviceId
     * @param deviceToken
     * @param listener
     */
    public void signup(Context context, String email, String deviceId, String deviceToken, int gender, OnResponseListener listener) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("Email", email);
        map.put("DeviceId", deviceId);
        // The gender argument is sent under the key Sex.
        map.put("Sex", gender);
        map.put("DeviceToken", deviceToken);

        doRequest(true, context, FUNC_ID.f_signup, map, listener);
    }

    public void login(Context context, String email, String deviceId, String deviceToken, OnResponseListener listener) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("Email", email);
        map.put("DeviceId", deviceId);
        map.put("DeviceToken", deviceToken);

        doRequest(true, context, FUNC_ID.f_login, map, listener);
    }

    public void report(Context context, int myid, int targetId, String conversation, byte[] bytesImage, OnResponseListener listener) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("UserId", myid);
        map.put("PeerUserId", targetId);
        map.put("Content", conversation);
        // ImageData is added only when image bytes are given; with a null image the key is left
        // out.
        if(bytesImage != null) {
            map.put("ImageData", bytesImage);
        }

        doRequest(true, context, FUNC_ID.f_report, map, listener);
    }

    public void setLocation(Context context, String deviceId, float lat, float lng, OnResponseListener listener)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("DeviceId", deviceId);
        map.put("Latitude", lat);
        map.put("Longitude", lng);

        // This call also shows the wait dialog.
        doRequest(true, context, FUNC_ID.f_setLocation, map, listener);
    }

    /**
     * Empty base type that lets parseResponse return any operation's result through one listener
     * method; callers downcast to the nested type mapped for that operation.
     */
    public static class ResponseResult {
    }

    /**
     * Filled by Gson for signup and login; the capitalised field names are what Gson matches
     * against the JSON keys, so renaming them changes the parsing.
     */
    public static class UserInfoResult extends ResponseResult {
        public int Id;
        public int Status;
        public int CheckIn;
        public int BlockCount;
        public int Gender;
        public float Latitude;
        public float Longitude;
        public int FreePoint;
    }
}
