/*
 * Exposes a version constant of 1, readable statically or through the single SharedHolder
 * instance, next to a mutable static counter.
 */
package com.galvevel.strangemoment.model;

public final class AppSettings {

    // A runtime singleton shared instance
    public static final SharedHolder INSTANCE = new SharedHolder();
    private static final int VERSION = 1;
    /**
     * Public and mutable with no synchronization; it starts at 0.
     */
    public static int count;

    public static final int getVersion() {
        return VERSION;
    }

    public static final class SharedHolder {
        private SharedHolder() {
        }

        public final int getVersion() {
            return AppSettings.getVersion();
        }
    }
}
