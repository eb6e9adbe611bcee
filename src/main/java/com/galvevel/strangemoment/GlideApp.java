package com.galvevel.strangemoment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.j;

/**
 * Static entry points that return the app's typed GlideRequests.
 */
public final class GlideApp {

    public static GlideRequests with(Activity activity) {
        // The cast throws ClassCastException if the returned object is not a GlideRequests.
        return (GlideRequests) com.bumptech.glide.e_2.a(activity);
    }

    public static GlideRequests with(Context context) {
        return (GlideRequests) com.bumptech.glide.e_2.b(context);
    }

    public static GlideRequests with(j fragment) {
        return (GlideRequests) com.bumptech.glide.e_2.a(fragment);
    }
}
