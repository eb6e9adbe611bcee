package com.velretia.ad.layout;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The view a small layout hands out for its loaded ad.
 */
public class KSmallLayoutView extends RelativeLayout {
    public enum Direction {
        LEFT
    }

    public KSmallLayoutView(Context context) {
        super(context);
    }
}
