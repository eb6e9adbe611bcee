/*
 * Stand-in for utilcode's Utils (library not served for this app's support library): keeps the
 * application, as the library's own helpers need it.
 */
package com.blankj.utilcode.util;

import android.app.Application;

public final class Utils {
    private static Application app;

    public static void init(Application application) {
        app = application;
    }

    public static Application getApp() {
        return app;
    }
}
