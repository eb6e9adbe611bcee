/*
 * Opens a size-limited DiskLruCache in a named subfolder of the app's cache directory, holding one
 * value per entry.
 */
package com.galvevel.strangemoment.util.gifcacheview;

import android.content.Context;

import com.bumptech.glide.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

public class GifDiskCache {
    private static GifDiskCache instance;
    private DiskLruCache diskCache = null;

    /**
     * diskCacheSize is the cache's byte limit; if opening fails the exception is printed and
     * diskCache stays null.
     */
    public GifDiskCache(final Context context, final String cacheDirName, final int diskCacheSize)
    {
        final File diskCacheDir = new File(context.getCacheDir(),cacheDirName);
        try {
            this.diskCache = DiskLruCache.open(diskCacheDir, 1, 1, diskCacheSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
