package com.velretia.ad.layout;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class KBanner extends KSmallLayout {
    protected static final String TAG = "KBanner";

    protected ViewGroup mContainer;
    protected boolean isShown;

    public void destory() {
        onDestroy();
    }

    public View getView() {
        return getView(mContext);
    }

    /**
     * Clears every child of the container, not only the banner, and only when this banner was
     * shown there.
     */
    public void hide() {
        if (isShown) {
            mContainer.removeAllViews();
            isShown = false;
        }
    }

    /**
     * A second show is ignored until hide runs, so the first container is kept. A show before an
     * ad has loaded is ignored too.
     */
    public void show(ViewGroup container) {
        if (isShown) {
            Log.i(TAG, "The banner is already shown, dropping this call");
            return;
        }
        View view = getView(mContext);
        if (view == null) {
            return;
        }
        mContainer= container;
        container.addView(view);
        isShown = true;
    }
}
