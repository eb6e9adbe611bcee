/*
 * Base for ad sources that run one request under a main-thread timeout and report the result once
 * to a listener. execute and getNextAds record the context and start time, arm the timeout, and
 * then call the subclass's request or nextAds. The subclass ends by calling invokeLoadSuccess or
 * invokeLoadFail, and both of these cancel the timeout and clear the listener. If the timeout
 * fires first, onTimeout reports LOAD_FAILED, so a later success finds no listener.
 */
package com.velretia.ad.layout.adpter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velretia.ad.a.AdError;

public abstract class KLayoutAdapter {
    private static final String TAG = "KLayoutAdapter";

    public interface LoadListener {
        public void onAdapterLoadFinished(KLayoutAdapter adapter);
        public void onAdapterLoadFail(KLayoutAdapter adapter, Exception e);
    }

    /**
     * One instance is kept and reused across requests, so removeCallbacks in cancelTimeout can
     * find the same runnable that was posted.
     */
    protected class AdapterRunnable implements Runnable {
        private final String TAG = getClass().getSimpleName();
        @Override
        public void run() {
            onTimeout();
        }
    }

    protected String appToken;
    protected long mRequestStartTimeStamp;
    protected AdapterRunnable mTimeoutRunnable;
    protected Handler mHandler;
    protected LoadListener mLoadListener;
    protected Context mContext;

    protected void onTimeout() {
        invokeLoadFail(AdError.LOAD_FAILED);
    }

    /**
     * A timeout of zero or less turns the timeout off. Each call cancels the timeout still pending
     * from an earlier request, then makes a new main-looper handler for its own.
     */
    protected void startTimeout(int timeoutms) {
        cancelTimeout();
        if (timeoutms > 0) {
            if (mTimeoutRunnable == null) {
                mTimeoutRunnable = new AdapterRunnable();
            }
            mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(mTimeoutRunnable, timeoutms);
        }
    }

    protected void cancelTimeout() {
        // The handler is set to null so repeated cancels do nothing; startTimeout creates a new
        // handler for the next timeout.
        if (mHandler != null && mTimeoutRunnable != null) {
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler = null;
        }
    }

    public void setAppToken(String token) {
        appToken = token;
    }

    protected abstract void nextAds(Context context, String appToken);

    protected abstract void request(Context context, String appToken);

    protected void invokeLoadFail(Exception e) {
        Log.e(TAG, "invokeLoadFail: ", e);
        cancelTimeout();
        // Clearing before the call means a result arriving after a timeout, or a second result,
        // reaches no listener.
        LoadListener listener = mLoadListener;
        mLoadListener = null;
        if (listener != null) {
            listener.onAdapterLoadFail(this, e);
        }
    }

    protected void invokeLoadSuccess() {
        cancelTimeout();
        LoadListener listener = mLoadListener;
        mLoadListener = null;
        if (listener != null) {
            listener.onAdapterLoadFinished(this);
        }
    }

    public void setLoadListener(LoadListener listener) {
        mLoadListener = listener;
    }

    /**
     * Counts from the start of the latest execute or getNextAds call.
     */
    public long getElapsedTime() {
        return System.currentTimeMillis() - mRequestStartTimeStamp;
    }

    public void getNextAds(Context context, int timeoutms) {
        mContext = context;
        mRequestStartTimeStamp = System.currentTimeMillis();
        // The timeout is armed before the subclass call, so a request that fails at once still has
        // its timeout cancelled by invokeLoadFail.
        startTimeout(timeoutms);

        nextAds(mContext, appToken);
    }

    public void execute(Context context, int timeoutms) {
        mContext = context;
        mRequestStartTimeStamp = System.currentTimeMillis();
        startTimeout(timeoutms);

        request(mContext, appToken);
    }
}
