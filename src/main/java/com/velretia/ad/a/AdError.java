package com.velretia.ad.a;

/**
 * The reasons a layout or adapter load fails, handed to the load listeners.
 */
public class AdError extends Exception {
    public static final AdError CONFIG_INVALID = new AdError("Ad config invalid or ads disabled");
    public static final AdError CONFIG_LOAD_FAILED = new AdError("Ad config could not be loaded");
    public static final AdError LOAD_FAILED = new AdError("Ad could not be loaded");
    public static final AdError NO_AD = new AdError("No ad available");
    public static final AdError INVALID_REQUEST = new AdError("Invalid ad request");

    private AdError(String message) {
        super(message);
    }
}
