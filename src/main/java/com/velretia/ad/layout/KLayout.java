/*
 * Lets only one load run at a time and delivers each result once, on the main thread, to the
 * listener given for that load. load sets a running flag and records the listener before calling
 * initialize. invokeFinish and invokeFail take the listener, clear the field and post the
 * callback; the flag is reset inside that posted callback.
 */
package com.velretia.ad.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public abstract class KLayout extends KLayer {
    private static final String TAG = "KLayout";

    protected AdLoadListener mLoadListener;

    private boolean mIsRunning = false;

    private Handler mHandler = null;

    // load ad listener
    public interface AdLoadListener {
        public void onAdsLayoutLoadFinish(KLayout ads);
        public void onAdsLayoutLoadFail(KLayout ads, Exception e);
    }

    protected Handler getMainHandler() {
        if (mHandler == null) {
            // Created lazily and bound to the main looper, so listener callbacks run on the UI
            // thread whatever thread calls invokeFinish or invokeFail.
            mHandler = new Handler(Looper.getMainLooper());
        }

        return mHandler;
    }

    protected void invokeFail(final Exception e) {
        // The listener is taken and cleared before posting, so a second invoke before the next
        // load posts a run with a null listener that does nothing.
        final AdLoadListener listener = mLoadListener;
        mLoadListener = null;
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // The flag is reset on the main thread just before the callback, so a new load
                    // started from inside the callback is accepted.
                    mIsRunning = false;
                    listener.onAdsLayoutLoadFail(KLayout.this, e);
                }
            }
        });
    }

    protected void invokeFinish() {
        final AdLoadListener listener = mLoadListener;
        mLoadListener = null;
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    mIsRunning = false;
                    listener.onAdsLayoutLoadFinish(KLayout.this);
                }
            }
        });
    }

    // load with default listener
    public void load(Context context, String appToken) {
        // Because each finished or failed load clears mLoadListener, this overload drops the call
        // unless setLoadListener has run since the last result.
        load(context, appToken, mLoadListener);
    }

    // load with specified listener
    public void load(Context context, String appToken, AdLoadListener listener) {
        if (listener == null) {
            Log.w(TAG, "load - Error: listener not specified, dropping the call");
            return;
        }

        if (mIsRunning) {
            Log.w(TAG, "load - Error: layout already loading, dropping the call");
            return;
        }

        mIsRunning = true;
        mLoadListener = listener;

        initialize(context, appToken);
    }

    public void setLoadListener(AdLoadListener listener) {
        mLoadListener = listener;
    }
}
