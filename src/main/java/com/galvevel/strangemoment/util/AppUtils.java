/*
 * Static helpers used across the app: distance between two users' coordinates, dp-to-pixel
 * conversion, bitmap decoding that downsamples and then rotates by the EXIF orientation, duration
 * and date text, device and package queries, a double-press back handler, and a Bluetooth check
 * that can end the process. decodeBitmapWithOrientation drives the bitmap path:
 * calculateInSampleSize picks a power-of-two scale from a bounds-only pass, then rotateBitmap
 * turns the decoded result. formatTimeSpan feeds formatDuration. The only shared state is the last
 * hint toast and its time, which handleBackPress reads and updates across calls.
 */
package com.galvevel.strangemoment.util;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.model.User;
import com.galvevel.strangemoment.ui.activity.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AppUtils {
    private static long lastToastTime;
    private static Toast toast;

    /**
     * Spherical law of cosines on coordinates in degrees; the result is R times the central angle
     * in radians, so two identical points give 0 meters.
     */
    private static double greatCircleMeters(float lat1, float lon1,
                                            float lat2, float lon2) {
        final double R = 6366000;

        // Dividing by about 57.29 turns degrees into radians before the trig calls.
        double lat1r = lat1 / 57.294003f;
        double lat2r = lat2 / 57.294003f;
        double lon1r = lon1 / 57.294003f;
        double lon2r = lon2 / 57.294003f;

        // Rounding can put the cosine a little above 1 for the same point, where acos gives NaN.
        return R * Math.acos(Math.min(1, Math.cos(lat1r) * Math.cos(lon1r)
                * Math.cos(lat2r) * Math.cos(lon2r) + Math.cos(lat1r)
                * Math.sin(lon1r) * Math.cos(lat2r) * Math.sin(lon2r)
                + Math.sin(lat1r) * Math.sin(lat2r)));
    }

    public static float dpToPx(float dp, Context context){
        // Scales by densityDpi over the 160 dpi baseline, e.g. 10 dp at 480 dpi gives 10 * 3 = 30
        // px.
        float px = dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
        return px;
    }

    /**
     * Kilometers between the two users' latitude and longitude; a great-circle result of 1500
     * meters returns 1.5.
     */
    public static float getDistance(User location1, User location2) {
        return (float) greatCircleMeters(location1.latitude, location1.longitude,
                location2.latitude, location2.longitude) / 1000;
    }

    /**
     * Reads outWidth and outHeight filled by a bounds-only decode and returns 1 when the image
     * already fits. Example: 4000x3000 with 1000x1000 requested gives halves 2000x1500; at 1 both
     * exceed 1000, so it doubles to 2, then 1500/2 = 750 is not above 1000 and the loop stops at
     * 2.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {

            final int halfHeight = options.outHeight / 2;
            final int halfWidth = options.outWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Pads rather than crops: the canvas side is the larger dimension and the source is drawn
     * centered, leaving the rest transparent, so a 200x100 bitmap lands at (0,50) on a 200x200
     * canvas.
     */
    public static Bitmap toSquareBitmap(Bitmap scaleBitmapImage) {
        int width = scaleBitmapImage.getWidth();
        int height = scaleBitmapImage.getHeight();
        int newWidth = Math.max(width, height);
        int newHeight = Math.max(width, height);

        Bitmap squareBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(squareBitmap);
        canvas.drawBitmap(scaleBitmapImage, newWidth/2 - width/2, newHeight/2 - height/2, new Paint());

        return squareBitmap;
    }

    /**
     * Rotates around the bitmap's center; an angle of 0 or a null source returns the argument
     * unchanged. When a new bitmap is made the source is recycled, so callers must stop using the
     * bitmap they passed in; on OutOfMemoryError the unrotated source comes back.
     */
    public static Bitmap rotateBitmap(Bitmap source, int rotate) {
        // Half of bitmap width or height to set bitmap's center
        if (rotate == 0 || source == null) return source;
        Matrix matrix = new Matrix();
        matrix.setRotate(rotate, source.getWidth() / 2.0f, source.getHeight() / 2.0f);

        Bitmap rotatedBitmap;
        try {
            rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            // createBitmap can hand back the same object, and that one must not be recycled.
            if (source != rotatedBitmap) {
                source.recycle();
                return rotatedBitmap;
            } else {
                return source;
            }
        } catch (OutOfMemoryError ome) {
            Log.e("Util.getRotatedBitmap()", ome.getLocalizedMessage());
            return source;
        }
    }

    public static Bitmap decodeBitmapWithOrientation(String path, int w, int h) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight, without loading pixels, so
        // calculateInSampleSize has the real dimensions.
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, w, h);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The second pass decodes pixels at 1/inSampleSize of each side; a file that can't be
        // decoded yields null, which rotateBitmap passes straight through.
        bitmap = BitmapFactory.decodeFile(path, options);

        int rotate = 0;
        ExifInterface exif;
        try {
            // If the EXIF data can't be read, the decoded bitmap is returned unrotated.
            exif = new ExifInterface(path);
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }
        
        int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

        // Only the three plain rotations are handled; mirrored, undefined and other orientations
        // leave rotate at 0, so no turn is applied.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
        }

        return rotateBitmap(bitmap, rotate);
    }


    /**
     * Returns only the largest nonzero unit, truncated, with its suffix: 90061 seconds (1 day, 1
     * hour, 1 minute, 1 second) gives the day form with 1, and 3599 gives 59 in the minute form.
     * Zero gives 0 in the seconds form; a negative input makes every part negative and returns an
     * empty string.
     */
    public static String formatDuration(long seconds) {
        // Working in milliseconds multiplies the input by 1000, so a very large input overflows
        // the long.
        long msec = seconds * 1000;

        long days = msec / (24 * 60 * 60 * 1000);
        msec -= days * (24 * 60 * 60 * 1000);

        long hours = msec / (60 * 60 * 1000);
        msec -=  hours * (60 * 60 * 1000);

        long minutes = msec / (60 * 1000);
        msec -=  minutes * (60 * 1000);

        long sec = msec/1000;

        if (days > 0) {
            String text = "%d日";
            return String.format(text, days);
        } else if (hours > 0) {
            String text = "%d小时";
            return String.format(text, hours);
        } else if (minutes > 0) {
            String text = "%d分钟";
            return String.format(text, minutes);
        } else if (sec >= 0) {
            String text = "%d秒";
            return String.format(text, sec);
        } else {
            return  "";
        }
    }

    /**
     * Returns an empty string without READ_PHONE_STATE; a null ID or the all-zeros string from the
     * telephony service is replaced by a fixed fallback ID, otherwise the device ID is returned.
     */
    public static String getDeviceId(Context context) {
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The permission check must come before getDeviceId, which requires that permission.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return "";

        String imei = telephonyManager.getDeviceId();
        if (imei == null || imei.equals("000000000000000")) {
            return "100000000000001";
        } else {
            return telephonyManager.getDeviceId();
        }
    }

    public static String formatClock(Date date) {
        // The pattern gives the AM/PM marker and then the 12-hour time with minutes, in the
        // default locale.
        SimpleDateFormat simpleDate =  new SimpleDateFormat("aa hh:mm");
        return simpleDate.format(date);
    }

    /**
     * Elapsed time from date1 to date2 as formatDuration text, with milliseconds truncated to
     * whole seconds; a date2 before date1 is clamped to zero and so gives 0 in the seconds form.
     */
    public static String formatTimeSpan(Date date1, Date date2) {

        long timeSpan = date2.getTime() - date1.getTime();
        if (timeSpan < 0) timeSpan = 0;

        return formatDuration(timeSpan / 1000);
    }

    /**
     * With isFromBack false, a first press, or one more than 2 seconds after the last hint, shows
     * the exit hint and returns, while a second press within 2 seconds falls through; with
     * isFromBack true the hint is skipped. Falling through cancels any hint and calls
     * exitAndLogout(false) only when the context's class is exactly MainActivity, not a subclass.
     */
    public static void handleBackPress(Context context, boolean isFromBack) {
        if (!isFromBack) {
            long currentTime = System.currentTimeMillis();

            // first press shows the hint; a second press within 2 seconds exits
            if (currentTime - lastToastTime > 2000) {
                toast = Toast.makeText(context, context.getResources().getString(R.string.msg_exit_app_comment),
                        Toast.LENGTH_LONG);
                lastToastTime = currentTime;
                toast.show();
                return;
            }
            lastToastTime = currentTime;
        }

        if (toast != null)
            toast.cancel();
        if (context.getClass() == MainActivity.class) {
            ((MainActivity)context).exitAndLogout(false);
        }
    }

    /**
     * Case-insensitive check of the last three characters; a string of three characters or fewer
     * is never a GIF, so "gif" alone returns false while "a.GIF" returns true, and a null url
     * throws.
     */
    public static boolean isGifFile(String url) {
        if (url.length()  <= 3 || !url.substring(url.length() - 3).equalsIgnoreCase("gif"))
            return false;

        return true;
    }

    /**
     * Returns the line number only when both the device ID and the line number are non-null;
     * otherwise, or for an empty number, the result is "none".
     */
    public static String getPhoneNumber(Context context){
        TelephonyManager mgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = "none";

        if(mgr.getDeviceId() != null && mgr.getLine1Number() != null) {
            phoneNumber = mgr.getLine1Number();
        }

        if (phoneNumber.length() == 0) {
            phoneNumber = "none";
        }

        // Each "+82" in the number is replaced by "0", so a number that starts with that prefix
        // gets a leading 0 instead.
        return phoneNumber.replace("+82", "0");
    }


    /**
     * Formats year, month and day with their unit suffixes, then appends the weekday name; each
     * DAY_OF_WEEK value has a case, and both parts use the default time zone.
     */
    public static String formatWeekdayDate(Date date) {
        Calendar cal= Calendar.getInstance();
        cal.setTime(date);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        String weekDay = "";

        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                weekDay = "星期日";
                break;
            case Calendar.MONDAY:
                weekDay = "星期一";
                break;
            case Calendar.TUESDAY:
                weekDay = "星期二";
                break;
            case Calendar.WEDNESDAY:
                weekDay = "星期三";
                break;
            case Calendar.THURSDAY:
                weekDay = "星期四";
                break;
            case Calendar.FRIDAY:
                weekDay = "星期五";
                break;
            case Calendar.SATURDAY:
                weekDay = "星期六";
                break;
        }

        SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy年 M月 d日 ");
        return simpleDate.format(date) + weekDay;
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // True only while this app's own process is in the foreground; no process list counts as
        // background. (The task list only holds this app's own tasks, foreground or not.)
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only a process whose name equals the package name counts, so differently named
            // processes of the app are ignored.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(context.getPackageName()))
                return true;
        }
        return false;
    }

    /**
     * Looks up the app's own package; NameNotFoundException is rethrown as an unchecked
     * RuntimeException.
     */
    public static int getVersionCode(Context context) {
        PackageInfo pinfo;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Same lookup as getVersionCode, returning versionName instead.
     */
    public static String getVersionName(Context context) {
        PackageInfo pinfo;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Shows a fixed message and kills the app's own process 2.5 seconds later in two cases: the
     * default adapter reports a null or empty address, or DeviceChecker passes true to its
     * listener. A null context returns at once; a missing adapter throws inside the first try, is
     * printed, and the second check still runs. new Handler() binds the delayed kill to the
     * calling thread's Looper.
     */
    public static void exitIfBluetoothUnavailable(final Context context) {
        if (context == null)
            return;
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            String address = bluetoothAdapter.getAddress();
            // no Bluetooth address: show a message and kill the process
            if (address == null || address.equals("")) {
                if (context != null) {
                    Toast toast = Toast.makeText(context, "不可利用！", Toast.LENGTH_LONG);
                    toast.show();
                }

                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }, 2500);
                // Returning here skips the DeviceChecker check once the kill is scheduled.
                return;
            }

        } catch(Exception ex) {
            ex.printStackTrace();
        }

        try {
            DeviceChecker.with(context).setEnabled(true).check(new DeviceChecker.OnCheckListener() {
                @Override
                public void onResult(boolean isBluetoothOpen) {
                    // A true result triggers the same message and delayed kill as the missing
                    // address.
                    if (isBluetoothOpen) {
                        if (context != null) {
                            Toast toast = Toast.makeText(context, "不可利用！", Toast.LENGTH_LONG);
                            toast.show();
                        }

                        (new Handler()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }, 2500);

                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
