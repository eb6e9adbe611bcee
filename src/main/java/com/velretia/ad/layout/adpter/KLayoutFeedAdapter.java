/*
 * Adds a view accessor to adapters whose loaded ad is shown as a view.
 */
package com.velretia.ad.layout.adpter;

import android.content.Context;
import android.view.View;

public abstract class KLayoutFeedAdapter extends KLayoutAdapter{
    public abstract View getView(Context context);
}
