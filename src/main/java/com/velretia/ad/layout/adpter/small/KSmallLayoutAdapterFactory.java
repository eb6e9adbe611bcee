/*
 * Creates a new KNetworkAdapter on every call and gives it the app token before returning it.
 */
package com.velretia.ad.layout.adpter.small;

import com.velretia.ad.layout.adpter.KLayoutAdapter;

public class KSmallLayoutAdapterFactory {
    private static final String TAG = "KSmallLayoutAdapterFactory";

    public static KLayoutAdapter getAdapter(String appToken) {
        KNetworkAdapter adapter = new KNetworkAdapter();
        adapter.setAppToken(appToken);
        return adapter;
    }
}
