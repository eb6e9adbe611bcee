/*
 * Builds a POST request to the report endpoint with language settings, call availability, app and
 * OS version, user and target ids from preferences, and the conversation with its rate and report
 * type. When the reply arrives, any status other than HTTP 200 is passed on with a null object, so
 * listeners see a body only for successful calls.
 */
package net.calrizo.randomchat.android.http;

import android.content.Context;
import android.os.Build;

import java.net.HttpURLConnection;

import net.calrizo.randomchat.android.util.AppPrefs;
import net.calrizo.randomchat.android.util.AppUtil;

public class Report extends HttpRequest {
    public Report(Context context, String server, int port, String conversation, int rate, int rtype) {
        super(context, server, port, "report", POST);

        putHttpPlainParams("lang", 		AppPrefs.getLanguage(context));
        putHttpPlainParams("langOrigin", 		AppUtil.getOriginLanguage());
        // Call availability is sent as 1 or 0.
        putHttpPlainParams("call",		AppUtil.isCallAvailable(context)? 1: 0);
        putHttpPlainParams("v", 		AppUtil.getVersionCode(context));
        putHttpPlainParams("osv", 		Build.VERSION.SDK_INT);
        putHttpPlainParams("uid", 		AppPrefs.getUserId(context));
        putHttpPlainParams("targetId",	AppPrefs.getTargetId(context));
        putHttpPlainParams("conversation", conversation);
        putHttpPlainParams("rate", 		rate);
        putHttpPlainParams("rtype", 	rtype);
    }

    @Override
    protected void onResponse(Object obj, int statusCode)
    {
        if(HttpURLConnection.HTTP_OK != statusCode)
        {
            getHttpResponseListener().finished(null, statusCode);
            return;
        }

        getHttpResponseListener().finished(obj, HttpURLConnection.HTTP_OK);
    }
}
