/*
 * Stand-in for the image cropper's view (library not served for this app's support library).
 * Shows the bitmap; a drag across the view sets the crop window, and getCroppedImage cuts that
 * window out of the real bitmap (the whole bitmap until a window is dragged).
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    public enum Guidelines { OFF, ON_TOUCH, ON }

    private Bitmap bitmap;
    private Rect cropRect;
    private float downX, downY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        cropRect = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) {
            float sx = (float) bitmap.getWidth() / getWidth(), sy = (float) bitmap.getHeight() / getHeight();
            Rect r = new Rect((int) (Math.min(downX, event.getX()) * sx), (int) (Math.min(downY, event.getY()) * sy),
                    (int) (Math.max(downX, event.getX()) * sx), (int) (Math.max(downY, event.getY()) * sy));
            if (r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) && r.width() > 0 && r.height() > 0) {
                cropRect = r;
            }
        }
        return true;
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) return null;
        Rect r = cropRect != null ? cropRect : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
    }
}
