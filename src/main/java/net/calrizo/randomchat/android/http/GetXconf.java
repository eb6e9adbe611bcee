/*
 * Fetches the server configuration and loads it into the shared Xconf. A file cache is used when
 * offline or when the last response is recent. get chooses between the cache and the network;
 * request, from HttpRequest, calls back into onResponse, which loads the JSON, refreshes the cache
 * and its timestamp, and reports to the listener. The listener must be set before get, since each
 * path ends in its finished call.
 */
package net.calrizo.randomchat.android.http;

import android.content.Context;
import android.os.Build;

import net.calrizo.randomchat.android.common.Xconf;
import net.calrizo.randomchat.android.util.AppPrefs;
import net.calrizo.randomchat.android.util.AppUtil;
import net.calrizo.randomchat.android.util.CacheStore;

import org.json.JSONObject;

public class GetXconf extends HttpRequest 
{
	private Xconf xconf;

	public GetXconf (Context context, String server, int port) 
	{
		// Uses the language stored in preferences.
		this (context, server, port, AppPrefs.getLanguage (context));
	}
	
	public GetXconf (Context context, String server, int port, String language) 
	{
		super (context, server, port, "xconf");
		putHttpPlainParams ("lang", language);
		putHttpPlainParams ("langOrigin", AppUtil.getBlankString());
		putHttpPlainParams ("call", AppUtil.isSimReady (context) ? 1 : 0);
		putHttpPlainParams ("", AppUtil.getVersionCode (context));
		putHttpPlainParams ("", Build.VERSION.SDK_INT);
		putHttpPlainParams ("app_class", Net.CLASS);
	}

	@Override
	protected void onResponse (Object result, int status) 
	{
		// Any non-success status reports a null result with that status.
		if (RET_SUCCESS != status) {
			getHttpResponseListener().finished (null, status);
			return;
		}
		
		xconf = Xconf.getInstance (getContext());
		
		if (false == xconf.loadFromJson ((JSONObject) result)) {
			// A JSON object that Xconf rejects is reported as RET_ERROR through this same method.
			onResponse (null, RET_ERROR);
			
			return;
		}
		
		AppPrefs.setResponseTime (getContext(), getUri(), System.currentTimeMillis());
		CacheStore.writeCache (getContext(), getUri(), result);
		
		
		String currentLang = AppPrefs.getLanguage (getContext());
		
		// When the stored language is not offered, the default language code is passed to
		// AppPrefs.touchUnusedString.
		if (xconf.hasLanguage (currentLang) == false) {
			AppPrefs.touchUnusedString (getContext(), xconf.getDefaultLanguageCode());
		}
		
		getHttpResponseListener().finished (result, status);
	}

	public void get()
	{
		get (true);
	}

	public void get (boolean useCache)
	{
		// Offline, a cached reply is replayed through onResponse as a success, which also rewrites
		// the cache and sets its response time to now. Without a cache, RET_ERROR is reported.
		if (false == AppUtil.isNetworkConnected (getContext())) {
			if (false == CacheStore.hasCache (getContext(), getUri())) {
				onResponse (null, RET_ERROR);
			
				return;
			}
			
			onResponse (CacheStore.readCache (getContext(), getUri()), RET_SUCCESS);
			
			return;
		}
		
		long lastResponseTime = AppPrefs.getResponseTime (getContext(), getUri());
		long periodTime = AppPrefs.getXconfPeriodTime (getContext());
		long nowTime = System.currentTimeMillis();
		
		// The cache is used only if it exists, is younger than the period and useCache is true.
		// For example, with a period of 60000 ms and a last response 30000 ms ago, it loads from
		// the cache. This path reports success with a null result.
		if (CacheStore.hasCache (getContext(), getUri())
				&& (nowTime - lastResponseTime) < periodTime
				&& true == useCache) {
			
			xconf = Xconf.getInstance (getContext());
			
			if (false == xconf.loadFromCache()) {
				onResponse (null, RET_ERROR);
			
				return;
			}
			
			getHttpResponseListener().finished (null, RET_SUCCESS);
			
		} else {
			request();
		}
	}
}
