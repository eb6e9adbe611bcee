/*
 * Lays out a staggered grid as the platform class does, but an IndexOutOfBoundsException thrown
 * while laying out children is logged instead of crashing the app.
 */
package com.galvevel.strangemoment.ui.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.util.Log;

public class WrapContentStaggeredGridLayoutManager extends StaggeredGridLayoutManager {
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // If the parent throws part way through, the exception is caught below and this layout
            // pass ends without finishing, so some children may be left out of place until the
            // next layout.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("probe", "meet a IOOBE in RecyclerView");
        }

    }

    public WrapContentStaggeredGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public WrapContentStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }
}
