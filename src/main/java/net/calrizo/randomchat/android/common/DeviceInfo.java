/*
 * Collects device identifiers and the model once, at the first getInstance, and serves them from a
 * process-wide singleton; only the phone number and screen size are read fresh on each call. The
 * telephony and secure-settings lookups run in the constructor, so the first call needs a context
 * that can reach those services.
 */
package net.calrizo.randomchat.android.common;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;

public class DeviceInfo {
    private Context context;

    private static DeviceInfo instance;

    private int sdkVersion;

    private String deviceId;
    private String androidId;
    private String manufacturer;
    private String model;
    private String serial;

    private DeviceInfo(Context context_) {
        context = context_;

        sdkVersion = android.os.Build.VERSION.SDK_INT;

        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Falls back to the Android ID when the telephony service reports no device ID, so
        // deviceId can equal androidId.
        deviceId = (tm.getDeviceId() != null) ? tm.getDeviceId()
            : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        manufacturer = android.os.Build.MANUFACTURER;

        model = android.os.Build.MODEL;

        try {
            // Read by reflection. If the lookup fails, the exception is swallowed and serial stays
            // null.
            Field serialNumber = Build.class.getField("SERIAL");
            serial = (String)serialNumber.get(null);
        }
        catch (Exception e) {
        }
    }

    public static DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context);
        }

        return instance;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    /**
     * Uses the given context, not the stored one. Returns "test" when there is no device ID or
     * line number. Otherwise every "+82" in the number becomes "0", so "+821012345678" turns into
     * "01012345678".
     */
    public String getPhoneNumber(Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = "";

        if (tm.getDeviceId() != null && tm.getLine1Number() != null) {
            phoneNumber = tm.getLine1Number();
        }

        phoneNumber = (phoneNumber.length() == 0) ? "test" : phoneNumber;
        phoneNumber = phoneNumber.replace("+82", "0");

        return phoneNumber;
    }

    /**
     * Pixel size from the stored context's display metrics, read on each call.
     */
    public Point getScreenSize() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        return new Point(dm.widthPixels, dm.heightPixels);
    }

    public String getSerial() {
        return serial;
    }

    public int getSdkVersion() {
        return sdkVersion;
    }

}
