/*
 * Drives a small ad that refreshes itself. After the config loads, it gets an adapter from the
 * factory, keeps it once the first ad arrives, and from then on reloads ads on a timer. Config
 * errors and adapter failures go to invokeFail, while success goes to invokeFinish. Message 0 on
 * the handler reschedules itself every mIntervalSec seconds until onDestroy removes it. getView
 * returns null until an adapter has loaded.
 */
package com.velretia.ad.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velretia.ad.a.AdError;
import com.velretia.ad.layout.adpter.KLayoutAdapter;
import com.velretia.ad.layout.adpter.KLayoutFeedAdapter;
import com.velretia.ad.layout.adpter.small.KSmallLayoutAdapterFactory;

public class KSmallLayout extends KLayout implements KLayoutAdapter.LoadListener {
    private static final String TAG = "KSmallLayout";

    protected KLayoutFeedAdapter mAdapter;

    // periodically refreshes the ad content
    @SuppressLint("HandlerLeak")
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                getNextAds();
                // Removing any pending message 0 before sending keeps a single refresh queued; an
                // exception from getNextAds skips both lines and ends the cycle.
                mHandler.removeMessages(0);
                // For example, an interval of 300 seconds gives a delay of 300000 ms.
                mHandler.sendEmptyMessageDelayed(0, mIntervalSec * 1000);
            } catch (Exception ignored) {
            }
        }
    };

    // get content from adapter
    void getNext() {
        KLayoutAdapter adapter = KSmallLayoutAdapterFactory.getAdapter(mAppToken);
        if (adapter == null) {
            return;
        }

        adapter.setLoadListener(this);
        // The first request gets a 10000 ms timeout; the adapter reports back through
        // onAdapterLoadFinished or onAdapterLoadFail.
        adapter.execute(mContext, 10000);
    }

    // get content from adapter
    void getNextAds() {
        if (mAdapter != null)
            mAdapter.getNextAds(mContext, 10000);
    }

    // Interface KLayoutAdapter.LoadListener
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onAdapterLoadFinished(KLayoutAdapter adapter) {
        mAdapter = (KLayoutFeedAdapter)adapter;
        invokeFinish();
        // The refresh timer starts only when the configured interval is positive.
        if (mIntervalSec > 0)
            mHandler.sendEmptyMessageDelayed(0, mIntervalSec * 1000);
    }

    @Override
    public void onAdapterLoadFail(KLayoutAdapter adapter, Exception e) {
        invokeFail(e);
    }


    // retrieve the native view
    public KSmallLayoutView getView(Context context) {
        if (mAdapter == null) {
            Log.w(TAG, "Error: Ad not loaded, or failed during load, please reload it again");
            return null;
        }
        return (KSmallLayoutView)mAdapter.getView(context);
    }


    // Override Method of KLayer
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void onConfigLoadFinish(boolean isEnabled, boolean isValid) {
        if (!isEnabled || !isValid) {
            invokeFail(AdError.CONFIG_INVALID);
            return;
        }

        // A later load after a success reuses the kept adapter and reports finish without making a
        // new ad request.
        if (mAdapter != null) {
            invokeFinish();
        } else {
            getNext();
        }
    }

    @Override
    protected void onConfigLoadFail(Exception e) {
        invokeFail(e);
    }

    void onDestroy() {
        mHandler.removeMessages(0);
    }
}
