/*
 * Holds the one app-wide menu background setting (a type code, a value string and a font color)
 * and stores it as JSON in app preferences through Gson. getInstance builds it once from the
 * stored JSON. Callers change it with the setters and then call saveToPreference to write it back.
 */
package net.calrizo.randomchat.android.common;

import android.content.Context;

import net.calrizo.randomchat.android.R;
import net.calrizo.randomchat.android.util.AppPrefs;

public class BackgroundInfo {

    /**
     * Type codes kept in the type field. Gson leaves static fields out of the JSON, and it also
     * skips the transient context.
     */
    public static transient int NONE = 0;
    public static transient int IMAGE = 1;
    public static transient int COLOR = 2;

    private int type = NONE;
    private String value = "";
    private String fontColor = "";

    private transient Context context;

    private BackgroundInfo(Context context) {
        this.context = context;

        String json = AppPrefs.getMenuBackground(context);
        // Default font color. Integer.toHexString drops leading zeros, so an opaque 0xFF000000
        // gives "#ff000000", but a color with zero alpha gives fewer digits.
        fontColor = "#"+Integer.toHexString(context.getResources().getColor(R.color.black));

        BackgroundInfo bkInfo = null;
        if (json.length() != 0) {
            try {
                bkInfo = new com.google.gson.Gson().fromJson(json, BackgroundInfo.class);
            }
            catch (Exception e) {
                // Stored JSON that can't be parsed is overwritten with the defaults set so far, so
                // the next start reads valid data.
                AppPrefs.setMenuBackground(context, toJson());
                bkInfo = null;
            }

            if (bkInfo != null) {
                type = bkInfo.getType();
                value = (bkInfo.getValue() == null) ? "" : bkInfo.getValue();
                fontColor = (bkInfo.getFontColor() == null) ? "#"+Integer.toHexString(context.getResources().getColor(R.color.black)) : bkInfo.getFontColor();
            }
        }
    }

    private static BackgroundInfo instance;
    /**
     * The first caller's context is kept and later used for saving; contexts passed on later calls
     * are ignored.
     */
    public static BackgroundInfo getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundInfo(context);
        }

        return instance;
    }

    private String toJson() {
        String json = "";

        try{
            json = new com.google.gson.Gson().toJson(this);
        }
        catch(Exception e) {}

        return json;
    }

    public String getFontColor() {
        return fontColor;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return this.value;
    }

    public void saveToPreference() {
        AppPrefs.setMenuBackground(this.context, toJson());
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
