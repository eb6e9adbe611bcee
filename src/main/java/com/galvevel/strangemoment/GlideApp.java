/*
 * Static entry points that pass an Activity, Context or FragmentActivity to Glide.with and cast
 * the returned RequestManager to GlideRequests. The cast throws ClassCastException if Glide hands
 * back any other RequestManager type.
 */
package com.galvevel.strangemoment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class GlideApp {

    public static GlideRequests with(Activity activity) {
        return (GlideRequests) Glide.with(activity);
    }

    public static GlideRequests with(Context context) {
        return (GlideRequests) Glide.with(context);
    }

    public static GlideRequests with(FragmentActivity activity) {
        return (GlideRequests) Glide.with(activity);
    }
}
