/*
 * Loads a remote ad configuration for an app token and passes the outcome to subclasses through
 * two abstract hooks. initialize checks its inputs and connectivity first, then creates a fresh
 * AdNetwork for each call and asks it for the config. On success the refresh interval is converted
 * from minutes to seconds before onConfigLoadFinish runs; every failure path reports
 * CONFIG_LOAD_FAILED through onConfigLoadFail.
 */
package com.velretia.ad.layout;

import android.content.Context;
import android.text.TextUtils;

import com.velretia.ad.a.AdError;
import com.velretia.ad.a.AdNetwork;
import com.velretia.ad.a.NetworkUtils;

public abstract class KLayer {
    protected AdNetwork mNet;
    protected Context mContext;
    protected String mAppToken;
    protected int mIntervalSec;

    /**
     * Loads no config and reports CONFIG_LOAD_FAILED through onConfigLoadFail when the context is
     * null, the token is empty or no network is available.
     */
    protected synchronized void initialize(Context context, String appToken) {
        if (context == null || TextUtils.isEmpty(appToken) ||
                !NetworkUtils.isNetworkAvailable(context)) {
            onConfigLoadFail(AdError.CONFIG_LOAD_FAILED);
            return;
        }

        // Context and token are stored only after the checks pass, so a rejected call leaves the
        // values from an earlier call in place.
        mContext = context;
        mAppToken = appToken;
        mNet = new AdNetwork();
        mNet.loadConfig(context, appToken, new AdNetwork.Callback() {
            @Override
            public void onFailure(int status) {
                onConfigLoadFail(AdError.CONFIG_LOAD_FAILED);
            }

            @Override
            public void onSuccess(AdNetwork.Result result) {
                AdNetwork.ConfigResult config = (AdNetwork.ConfigResult)result;
                // For example, 5 minutes becomes 300 seconds; 0 stays 0, which KSmallLayout treats
                // as no periodic refresh.
                mIntervalSec = config.intervalMinutes * 60;
                onConfigLoadFinish(config.isEnabled, config.isValid);
            }
        });
    }

    protected abstract void onConfigLoadFinish(boolean isEnabled, boolean isValid);

    protected abstract void onConfigLoadFail(Exception e);
}
