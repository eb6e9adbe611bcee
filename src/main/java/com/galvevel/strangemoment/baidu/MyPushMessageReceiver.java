/*
 * Receives push SDK callbacks, logs each one, and turns message and notification payloads into app
 * actions. A successful bind stores the channel id as the device token in both the application and
 * AppState, then sends it to the server. Message text and notification custom content are parsed
 * as JSON with type, title, message and data keys and passed to dispatchMessage. That method may
 * show a notification, update the point balance, store an admin chat message, change the profile
 * photo or end the process. It ends by starting the XMPP service when its endpoint exists but is
 * disconnected.
 */
package com.galvevel.strangemoment.baidu;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.d.ApiClient;
import com.galvevel.strangemoment.model.Message2;
import com.galvevel.strangemoment.model.Tags;
import com.galvevel.strangemoment.model.User;
import com.galvevel.strangemoment.ui.activity.MainActivity;
import com.galvevel.strangemoment.ui.activity.SplashActivity;
import com.galvevel.strangemoment.util.AppUtils;
import com.galvevel.strangemoment.xmpp.XmppEndPointService;
import net.calrizo.randomchat.android.AppState;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPushMessageReceiver extends PushMessageReceiver {
    /**
     * TAG to Log
     */
    public static final String TAG = "MyPushMessageReceiver";

    // On a successful bind the channel id is kept as push token and registered with the server.
    @Override
    public void onBind(Context context, int errorCode, String appid,
                           String userId, String channelId, String requestId) {
        String responseString = "onBind errorCode=" + errorCode + " appid="
                + appid + " userId=" + userId + " channelId=" + channelId
                + " requestId=" + requestId;
        Log.d(TAG, responseString);

        // An errorCode of 0 means success; with any other code this method stores nothing and
        // sends nothing.
        if (errorCode == 0) {
            MateApplication app = (MateApplication)context.getApplicationContext();
            // The token is kept in two places, the application object and the static AppState
            // field, so readers of either get the same channel id.
            app.setToken(channelId);
            AppState.token = channelId;

            // Only a non-empty channel id is sent to the server, but a null or empty one has
            // already been stored locally by the lines above.
            if(channelId != null && !channelId.isEmpty()) {
                // Both callbacks are empty, so the server's answer or error is dropped and nothing
                // here tries the upload again.
                app.getNet().setDeviceToken(context, AppUtils.getDeviceId(app), channelId,  new ApiClient.ApiCallback() {
                    @Override
                    public void onResult(ApiClient.ApiResult apiResult) {

                    }

                    @Override
                    public void onError(String errMsg) {

                    }
                });
            }
        }
    }
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
                               String requestId) {
        String responseString = "onListTags errorCode=" + errorCode + " tags="
                + tags;
        Log.d(TAG, responseString);
    }

    @Override
    public void onSetTags(Context context, int errorCode, List<String> sucessTags,
                              List<String> failTags, String requestId) {
        String responseString = "onSetTags errorCode=" + errorCode
                + " sucessTags=" + sucessTags + " failTags=" + failTags
                + " requestId=" + requestId;
        Log.d(TAG, responseString);
    }

    @Override
    public void onMessage(Context context, String message,
                                     String customContentString) {
        String messageString = "透传消息 message=\"" + message
                + "\" customContentString=" + customContentString;
        Log.d(TAG, messageString);

        // The text must be a JSON object holding all four keys type, title, message and data. If
        // it is not JSON or any key is missing, getString throws and the catch drops the whole
        // message after printing the trace.
        if (!TextUtils.isEmpty(message)) {
            try {
                JSONObject customJson = new JSONObject(message);
                dispatchMessage(context, customJson.getString("type"), customJson.getString("title"), customJson.getString("message"), customJson.getString("data"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    @Override
    public void onNotificationClicked(Context context, String title, String description,
                               String customContentString) {
        String notifyString = "通知点击 title=\"" + title + "\" description=\""
                + description + "\" customContent=" + customContentString;
        Log.d(TAG, notifyString);
    }

    @Override
    public void onDelTags(Context context, int errorCode, List<String> sucessTags,
                             List<String> failTags, String requestId) {
        String responseString = "onDelTags errorCode=" + errorCode
                + " sucessTags=" + sucessTags + " failTags=" + failTags
                + " requestId=" + requestId;
        Log.d(TAG, responseString);
    }

    @Override
    public void onNotificationArrived(Context context, String title,
                               String description, String customContentString) {
        String notifyString = "onNotificationArrived  title=\"" + title
                + "\" description=\"" + description + "\" customContent="
                + customContentString;
        Log.d(TAG, notifyString);
        // This does the same parsing as onMessage, but on the notification's custom content. The
        // actions therefore run when the notification arrives; onNotificationClicked only logs.
        if (!TextUtils.isEmpty(customContentString)) {
            try {
                JSONObject customJson = new JSONObject(customContentString);
                dispatchMessage(context, customJson.getString("type"), customJson.getString("title"), customJson.getString("message"), customJson.getString("data"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // 用来接收服务器发来的unbind请求响应
    @Override
    public void onUnbind(Context context, int errorCode,
                           String requestId) {
        String responseString = "onUnbind errorCode=" + errorCode
                + " requestId = " + requestId;
        Log.d(TAG, responseString);
    }

    /**
     * type selects the action, message is the text shown to the user, and extra is a JSON string
     * whose keys depend on type. A null type throws NullPointerException at the first equals call.
     */
    public void dispatchMessage(final Context context, String type, String title, final String message, String extra) {
        final MateApplication app = (MateApplication)context.getApplicationContext();
        // Nine types raise a system notification. Of these, point_updated does nothing else here
        // apart from the XMPP check at the end.
        if (type.equals("admin") || type.equals("support_answer") ||
                type.equals("force_quit") || type.equals("profile_accepted") || type.equals("profile_rejected") ||
                type.equals("nickname_rejected") || type.equals("payment_success") || type.equals("point_updated") ||
                type.equals("content_gift_point_received")) {
            Intent intentMain = null;
            // When the app is in the foreground, tapping opens MainActivity directly; otherwise
            // the tap launches SplashActivity.
            if (AppUtils.isAppInForeground(context)) {
                intentMain = new Intent(context, MainActivity.class);
            } else {
                intentMain = new Intent(context, SplashActivity.class);
            }
            // CLEAR_TOP together with SINGLE_TOP reuses an existing instance of the target
            // activity and removes the activities above it, instead of stacking a new copy.
            intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT makes these notifications share one
            // PendingIntent for each target activity. The title is passed in two argument
            // positions.
            app.showNotification(context, title, message, title, PendingIntent.getActivity(context, 0, intentMain, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // extra must hold the integers current_point, payment_type and purchased_point. For
        // example, {"current_point":120,"payment_type":1,"purchased_point":100} sets status and
        // FreePoint to 120 and broadcasts 1 and 100. If a later key is missing, the JSONException
        // skips the broadcasts, but a current_point already read stays applied.
        if (type.equals("payment_success")) {
            try {
                JSONObject data = new JSONObject(extra);
                // The balance sent by the server replaces the local value; purchased_point is not
                // added to it.
                app.getSettings().status = data.getInt("current_point");
                AppState.getInstance().userInfo.FreePoint = app.getSettings().status;

                Intent intentMsg = new Intent("payment_success");
                intentMsg.putExtra("payment_type", data.getInt("payment_type"));
                intentMsg.putExtra("purchased_point", data.getInt("purchased_point"));
                // A system-wide broadcast carries the purchase details, while the
                // LocalBroadcastManager broadcast stays in-process and only signals that points
                // changed.
                context.sendBroadcast(intentMsg);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("point_update"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type.equals("admin") || type.equals("support_answer") ||
                type.equals("profile_accepted") || type.equals("profile_rejected") ||
                type.equals("nickname_rejected") || type.equals("content_gift_point_received")) {
            // Each of these types is stored as a chat message from a sender built fresh on every
            // call, with userId 0 and fixed placeholder profile values.
            User userInfo = new User();
            userInfo.userId = 0;
            userInfo.photoUrl = "";
            userInfo.age = 30;
            userInfo.sex = 1;
            userInfo.distance = 0.0f;
            userInfo.latitude = 0.0f;
            userInfo.longitude = 0.0f;
            userInfo.nickname = "管理人员";

            String msg = message;
            // For support replies the stored text comes from the answer key in extra. If extra is
            // not valid JSON or lacks that key, the push message text is kept.
            if (type.equals("support_answer")) { //admin replied support, need to parse text.
                try {
                    JSONObject data = new JSONObject(extra);
                    msg = data.getString("answer");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            app.getDbManager().saveUser(userInfo);
            // The status is saved as the ordinal of MessageStatus_Unread, so reordering that enum
            // would change the stored value.
            app.getDbManager().insertMessage(userInfo, false, msg, false, Message2.MessageStatus.MessageStatus_Unread.ordinal(), 0);

            // Notifies in-process listeners that the message box contents changed.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_box_update"));

            // A profile review result also updates the cached photo URL: accepted takes photo_url
            // from extra, and rejected clears it to an empty string. If photo_url is missing, the
            // old URL stays, but the PrimaryTag event is still posted on the default EventBus.
            if (type.equals("profile_accepted") || type.equals("profile_rejected")) {
                if (type.equals("profile_accepted")) {
                    try {
                        JSONObject data = new JSONObject(extra);
                        app.getSettings().photoUrl = data.getString("photo_url");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    app.getSettings().photoUrl = "";
                }
                EventBus.getDefault().post(new Tags.PrimaryTag());
            }
        } else if (type.equals("force_quit")) {
            // Posting to the main looper lets the toast show whatever thread this runs on. The
            // inner Handler is created on that looper, and the process kills itself 3000 ms later,
            // which leaves the toast time to appear.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }, 3000);
                }
            });
        }

        // This runs for every type, unknown ones included. A null endpoint skips the service
        // start.
        if (app.getXmppEndPoint() != null && !app.getXmppEndPoint().isConnected()) {
            Intent intent = new Intent(app, XmppEndPointService.class);
            app.startService(intent);
        }
    }
}
