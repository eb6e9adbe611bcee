/*
 * Image view that, when a Movie is set, draws it centered and animates it by asking for a new draw
 * after every frame. The frame time is uptime since the first draw, wrapped by the movie duration.
 * onMeasure sizes the view from the movie's dimensions unless the parent fixes them, and stores
 * those dimensions for the centering in onDraw.
 */
package com.galvevel.strangemoment.util.gifcacheview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

public class GifImageView extends AppCompatImageView {

    private long startTime;
    private int movieWidth = 0;
    private int movieHeight = 0;
    private byte[] gifData = null;
    /**
     * While null, onDraw only does the image view's normal drawing and no redraw loop runs, and
     * onMeasure keeps the stored size at 0.
     */
    Movie movie;


    public GifImageView(Context context) {
        super(context);
    }

    /**
     * Only this constructor also makes the view focusable.
     */
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        movie = null;
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public byte[] getGifData() {
        return gifData;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long now = SystemClock.uptimeMillis();
        // The first draw fixes the start of the animation clock; later draws measure elapsed time
        // from it.
        if (startTime == 0) {
            startTime = now;
        }
        if (movie != null) {
            int duration = movie.duration();
            // A zero duration is treated as 3000 ms so the modulo below never divides by zero.
            if (duration == 0) {
                duration = 3000;
            }
            // E.g. 7500 ms elapsed with a 3000 ms movie gives frame time 1500.
            int relTime = (int)((now - startTime) % duration);

            movie.setTime(relTime);
            try {
                // Offsets center the movie using the size stored by onMeasure; before a measure
                // with a movie that size is 0, so the movie's corner sits at the view's center.
                movie.draw(canvas, (this.getMeasuredWidth() - movieWidth) / 2, (this.getMeasuredHeight() - movieHeight) / 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Requests another draw at once, which keeps the animation running for as long as the
            // view is drawn.
            invalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            movieWidth = movie.width();
            movieHeight = movie.height();
        }
        // an unspecified width keeps the raw spec value
        int desiredWidth = widthMeasureSpec;
        // AT_MOST uses the movie width as it is, even when that exceeds the given limit.
        if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY) {
            desiredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        } else if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.AT_MOST) {
            desiredWidth = movieWidth;   
        }

        // Any height mode other than EXACTLY uses the movie height, 0 while no movie is set.
        int desiredHeight = 0;
        if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY) {
            desiredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        } else if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.AT_MOST) {
            desiredHeight = movieHeight;   
        } else if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            desiredHeight = movieHeight;
        }

        setMeasuredDimension(desiredWidth, desiredHeight);
    }
}
