/*
 * Fetches ads from AdNetwork and shows them in a KSmallLayoutRequestView that is built lazily.
 * request handles the first load and reports the result through the listener. nextAds is used for
 * refreshes: it only updates mResult and pushes the new image and click URLs into the cached view,
 * and it never calls the listener on success or failure.
 */
package com.velretia.ad.layout.adpter.small;

import android.content.Context;

import com.velretia.ad.a.AdError;
import com.velretia.ad.a.AdNetwork;
import com.velretia.ad.layout.KSmallLayoutView;
import com.velretia.ad.layout.adpter.KLayoutFeedAdapter;

public class KNetworkAdapter extends KLayoutFeedAdapter {
    protected KSmallLayoutRequestView mCachedView;
    protected AdNetwork net = null;
    protected AdNetwork.AdResult mResult;


    @Override
    public KSmallLayoutView getView(Context context) {
        // The view is built once, and only after a result exists, using the stored mContext from
        // execute rather than the argument; before any result this returns null.
        if (mCachedView == null && mResult != null) {
            mCachedView = new KSmallLayoutRequestView(mContext);
            mCachedView.loadWithAd(mContext, mResult.imageUrl, mResult.clickUrl);
        }
        return mCachedView;
    }

    @Override
    protected void request(Context context, String appToken) {
        if (context == null || appToken == null) {
            invokeLoadFail(AdError.INVALID_REQUEST);
            return;
        }
        // One AdNetwork instance is reused for the first request and for every refresh.
        if (net == null) {
            net = new AdNetwork();
        }
        net.loadAd(context, appToken, new AdNetwork.Callback() {

            @Override
            public void onFailure(int status) {
                // Status -2 maps to NO_AD, and every other failure status becomes LOAD_FAILED.
                if (status == -2) {
                    invokeLoadFail(AdError.NO_AD);
                } else {
                    invokeLoadFail(AdError.LOAD_FAILED);
                }
            }

            @Override
            public void onSuccess(AdNetwork.Result result) {
                mResult = (AdNetwork.AdResult)result;
                cancelTimeout();
                invokeLoadSuccess();
            }
        });
    }

    @Override
    protected void nextAds(Context context, String appToken) {
        if (context == null || appToken == null) {
            invokeLoadFail(AdError.INVALID_REQUEST);
            return;
        }
        if (net == null) {
            net = new AdNetwork();
        }
        net.loadAd(context, appToken, new AdNetwork.Callback() {

            @Override
            public void onFailure(int status) {
                // A failed refresh only stops the timeout, so the view keeps showing the current
                // ad.
                cancelTimeout();
            }

            @Override
            public void onSuccess(AdNetwork.Result result) {
                mResult = (AdNetwork.AdResult)result;
                cancelTimeout();
                // If getView has not built the view yet, the new result is only stored and is used
                // when the view is first built.
                if (mCachedView != null) {
                    mCachedView.loadNewData(mResult.imageUrl,mResult.clickUrl);
                }
            }
        });
    }
}
