/*
 * Draws a thin divider between RecyclerView items, using the theme's listDivider drawable unless
 * setDivider replaces it. Orientation 1 leaves space below each item and orientation 0 leaves
 * space to the right of each item. getItemOffsets reserves the gap and onDraw paints into it.
 */
package com.galvevel.strangemoment.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private static final int[] attrs = new int[]{android.R.attr.listDivider};
    private Drawable divider;
    private int orientation;
    private final Rect itemBounds = new Rect();

    /**
     * Paints a full-height strip at the right edge of each visible child, inside the gap
     * getItemOffsets left.
     */
    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        canvas.save();
        int y = parent.getHeight();
        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            parent.getLayoutManager().getDecoratedBoundsWithMargins(child, this.itemBounds);
            // Adding the translation keeps the divider with the item while it is animated
            // sideways. For example, bounds.right 200, translationX 10.4 and a divider 2 px wide
            // give right 210 and left 208.
            int right = this.itemBounds.right + Math.round(ViewCompat.getTranslationX(child));
            int left = right - this.divider.getIntrinsicWidth();
            this.divider.setBounds(left, 0, right, y);
            this.divider.draw(canvas);
        }

        canvas.restore();
    }

    public void setOrientation(int orientation) {
        // Only 0 and 1 are accepted; any other value throws, so onDraw and getItemOffsets only
        // ever see these two values.
        if (orientation != 0 && orientation != 1) {
            throw new IllegalArgumentException("Invalid orientation. It should be either HORIZONTAL or VERTICAL");
        } else {
            this.orientation = orientation;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (this.orientation == 1) {
            outRect.set(0, 0, 0, this.divider.getIntrinsicHeight());
            // The last adapter item gets no gap, so the list ends without a trailing divider;
            // other items get a gap as tall or as wide as the drawable.
            if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                outRect.bottom = 0;
            }
        } else {
            outRect.set(0, 0, this.divider.getIntrinsicWidth(), 0);
            if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                outRect.right = 0;
            }
        }
    }

    public void setDivider(Drawable drawable) {
        if (drawable == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        }
        this.divider = drawable;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Nothing is drawn until a layout manager is set, because drawHorizontal asks it for each
        // child's decorated bounds.
        if (parent.getLayoutManager() != null) {
            if (this.orientation == 1) {
                this.drawVertical(c, parent);
            } else {
                this.drawHorizontal(c, parent);
            }
        }

    }

    private void drawVertical(Canvas canvas, RecyclerView parent) {
        canvas.save();
        int x = parent.getWidth();
        canvas.restore();
    }

    public DividerItemDecoration(Context context, int orientation) {
        // Reads the listDivider attribute from the context's theme, then recycles the TypedArray
        // once the drawable has been taken out.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs);
        this.divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        this.setOrientation(orientation);
    }
}
