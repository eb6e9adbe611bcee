/*
 * Stand-in for the Baidu push SDK (a push service, not rebuilt). startWork binds this install:
 * it makes a channel id once, keeps it, and hands it to the app's receiver as a bind broadcast.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    public static void startWork(Context context, int loginType, String apiKey) {
        SharedPreferences prefs = context.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
        String channelId = prefs.getString("channel_id", null);
        if (channelId == null) {
            channelId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("channel_id", channelId).apply();
        }
        Intent bind = new Intent(PushMessageReceiver.ACTION_RECEIVE).setPackage(context.getPackageName());
        bind.putExtra("error_msg", 0);
        bind.putExtra("app_id", apiKey);
        bind.putExtra("user_id", "");
        bind.putExtra("channel_id", channelId);
        bind.putExtra("request_id", "");
        context.sendBroadcast(bind);
    }
}
