package com.galvevel.strangemoment;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Loads a picture from its URL into a view: ImageLoader.with(context).load(url).into(imageView).
 */
public class ImageLoader {
    public static RequestManager with(Context context) {
        return Glide.with(context);
    }
}
