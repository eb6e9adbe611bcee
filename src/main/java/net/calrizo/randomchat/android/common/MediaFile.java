/*
 * Serializable snapshot of a file's path, size, name, extension and image dimensions, taken at
 * construction, plus a type code supplied by the caller.
 */
package net.calrizo.randomchat.android.common;

import android.util.Pair;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.Serializable;

import net.calrizo.randomchat.android.util.BitmapUtil;

public class MediaFile implements Serializable {
    private String path;
    private long size;
    private String name;
    private String extension;
    private int width;
    private int height;
    private int type;

    public MediaFile(File file, int type) {
        this.path = file.getAbsolutePath();
        this.size = file.length();
        this.name = file.getName();
        this.extension = MimeTypeMap.getFileExtensionFromUrl(this.path);

        // Expects a Pair of Integer width and height. The casts unbox both elements, so a null or
        // non-Integer element throws here.
        Pair pair = BitmapUtil.getImageSize(this.path);
        this.width = (Integer) pair.first;
        this.height = (Integer) pair.second;

        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }
}
