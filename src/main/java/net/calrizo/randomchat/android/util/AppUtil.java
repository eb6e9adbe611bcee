/*
 * Static helpers that render chat messages as display text for the message cache, open an e-mail
 * chooser, copy and delete files, query connectivity, SIM, account and package information, and
 * clear the on-device caches. getMessageText reads localized strings from Xconf and the user's
 * gender setting from AppState. clearCache relies on CacheStore file names and on getImageDir, the
 * same directory BitmapUtil saves images into.
 */
package net.calrizo.randomchat.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Patterns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import net.calrizo.randomchat.android.AppState;
import net.calrizo.randomchat.android.common.UserInfo;
import net.calrizo.randomchat.android.common.Xconf;
import net.calrizo.randomchat.android.tcp.message.Message;
import net.calrizo.randomchat.android.tcp.message.Print;
import net.calrizo.randomchat.android.tcp.message.Text;

public class AppUtil {

	public static String getBlankString() {
		return "";
	}

	public static String formatNumber(int number) {
		return NumberFormat.getNumberInstance().format(number);
	}

	public static String getMessageText(Message message, Context context) {
		/*
		 * Builds the display text of a message, used for the on-device
		 * message cache.
		 */
		String text = "";
		String uid = AppPrefs.getUserId(context);
		Xconf xconf = Xconf.getInstance(context);
		if (xconf == null)
			return "";

		// The wait, wait_first and connected notices each pick a male, female or neutral string
		// key from the gender filter the user has in use.
		if (message.getType().equals("wait")) {
			int userItem = AppState.getInstance().getUserInfo()
					.getUsedGenderItem();
			if (userItem == UserInfo.MALE)
				text = xconf.getLanguage("msg_wait_male");
			else if (userItem == UserInfo.FEMALE)
				text = xconf.getLanguage("msg_wait_female");
			else
				text = xconf.getLanguage("msg_wait");
		}
		if (message.getType().equals("wait_first")) {
			int userItem = AppState.getInstance().getUserInfo()
					.getUsedGenderItem();
			if (userItem == UserInfo.MALE)
				text = xconf.getLanguage("msg_wait_male_first");
			else if (userItem == UserInfo.FEMALE)
				text = xconf.getLanguage("msg_wait_female_first");
			else
				text = xconf.getLanguage("msg_wait_first");
		}
		if (message.getType().equals("connected")) {
			int userItem = AppState.getInstance().getUserInfo()
					.getUsedGenderItem();
			if (userItem == UserInfo.MALE)
				text = xconf.getLanguage("msg_connected_male");
			else if (userItem == UserInfo.FEMALE)
				text = xconf.getLanguage("msg_connected_female");
			else
				text = xconf.getLanguage("msg_connected");
		}

		if (message.getType().equals("disconnected")) {
			text = xconf.getLanguage("msg_disconnected");
		}

		// Chat content starts as the sender label plus the photo label, which image messages keep;
		// the following lines overwrite it for the other types, e.g. a text message "hi" from
		// someone else becomes the lbl_stranger string followed by ": hi".
		if (message.getType().equals("text") || message.getType().equals("image") || message.getType().equals("safenumber") || message.getType().equals("print")) {
			Print print = new Print(message);
			// The label is chosen by comparing the message uid with the stored user id; messages
			// from others get lbl_stranger.
			String lboTitle = xconf.getLanguage((uid.equals(message.getUid())) ? "" : "lbl_stranger");
			text = lboTitle + ": [" + xconf.getLanguage("menu_photo") + "]";
			if (message.getType().equals("safenumber")) text = lboTitle + ": [" + xconf.getLanguage("menu_safenumber") + "]";
			if (message.getType().equals("text")) text = lboTitle + ": " + new Text(context, message).getBody().getText();
			// A print without a uid is looked up by its id as a language key; one with a uid is
			// shown like a chat line with its text.
			if (message.getType().equals("print") && print.getUid().length() == 0) text = xconf.getLanguage(print.getId());
			if (message.getType().equals("print") && print.getUid().length() != 0) text = lboTitle + ": " + print.getText();
		}

		// Any type not matched above yields an empty string.
		return text;
	}

	/**
	 * Opens a chooser to send an e-mail with the given text.
	 * 
	 * @param -
	 *            context: Activity context
	 * @param -
	 *            chooserTitle: Title of the app chooser
	 * @param -
	 *            message: Message to send with
	 */
	public static void sendEmail(Context context, String chooserTitle,
			String message) {
		Xconf xconf = Xconf.getInstance(context);
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { "" });
		// The subject timestamp is formatted in the app's language setting rather than the device
		// locale, with a 12-hour clock and an AM/PM marker.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd a hh:mm",
				new Locale(AppPrefs.getLanguage(context)));
		String timeStamp = sdf.format(new Date());
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				xconf.getLanguage("lbl_app_title") + " - " + timeStamp);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		intent.setType("text/plain");
		context.startActivity(Intent.createChooser(intent, chooserTitle));
	}

	/**
	 * Children are removed first because File.delete does not remove a non-empty directory;
	 * failures are ignored.
	 */
	private static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			String[] children = fileOrDirectory.list();
			for (int i = 0; i < children.length; i++) {
				deleteRecursive(new File(fileOrDirectory, children[i]));
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * Ready only when both a line number and a SIM serial number can be read.
	 */
	public static boolean isSimReady(Context context) {
		String phoneNumber = getPhoneNumber(context);
		if (phoneNumber == null)
			return false;
		if (hasSimCard(context) == false) {
			return false;
		}
		return true;
	}

	/**
	 * Copies in 1 KB chunks, truncating any existing dst; any exception yields false.
	 */
	public static boolean copyFile(Context context, File src, File dst) {
		try {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Check network type of the device
	 * 
	 * @param -
	 *            context: Application context is enough, this function uses
	 *            ConnectivitySystemService
	 * @return String representing the network type, ("wifi" or "cellular")
	 *         or null if offline
	 */
	public static String getNetworkType(Context context) {
		// The active-network check runs first, so offline devices return null before the Wi-Fi and
		// mobile types are queried; Wi-Fi wins when both report connected.
		if (isNetworkConnected(context) == false)
			return null;

		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.isConnected()) {
			return "wifi";
		} else if (connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
				.isConnected()) {
			return "cellular";
		} else {
			return null;
		}

	}

	public static boolean isMainThread() {
		// True only when called on the thread that owns the main Looper.
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, e.g. in airplane mode, gives null here and so false.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null
				&& activeNetwork.isConnected();
		return isConnected;
	}

	public static boolean isCallAvailable(Context context) {
		return isSimReady(context);
	}

	public static String getOriginLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static boolean hasSimCard(Context context) {
		TelephonyManager telMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr.getSimSerialNumber() != null;
	}

	/**
	 * May return null when the line number is unknown, which isSimReady treats as not ready.
	 */
	public static String getPhoneNumber(Context context) {
		TelephonyManager telMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr.getLine1Number();
	}

	public static String getCountry(Context context) {
		String id = "";
		return id;

	}

	/**
	 * The integer versionCode is returned as a string; null if the package lookup fails.
	 */
	public static String getVersionCode(Context context) {
		try {
			return Integer.toString(context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Shared by BitmapUtil.saveImage and clearCache, which deletes this tree.
	 */
	public static String getImageDir(Context context) {
		return context.getFilesDir() + "/images";
	}

	/**
	 * Returns the name of the first account of type com.google that matches the e-mail pattern, or
	 * an empty string when none does.
	 */
	public static String getGoogleEmail(Context context) {
		AccountManager mgr = AccountManager.get(context);
		Pattern pattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = mgr.getAccounts();
		for (Account account : accounts) {
			if ("com.google".equalsIgnoreCase(account.type)) {
				if (pattern.matcher(account.name).matches()) {
					return account.name;
				}
			}
		}
		return "";
	}

	/**
	 * Always deletes the xconf and message cache files, then deletes the image directory,
	 * including its thumb subfolder, unless the registered chat activity still shows an image
	 * message.
	 */
	public static void clearCache(Context context) {
		// Cache removal
		String[] cacheNames = new String[2];
		cacheNames[0] = "xconf";
		cacheNames[1] = "message";
		for (String cacheName : cacheNames) {
			CacheStore.deleteCache(context, cacheName);
		}

		// Image directories are kept while the chat still shows image messages
		if (AppState.getInstance().getChatActivity() != null && AppState.getInstance().getChatActivity().hasImageMessage())
			return;
		String[] imageDirs = new String[1];
		imageDirs[0] = getImageDir(context);
		for (String imageDirName : imageDirs) {
			File dir = new File(imageDirName);
			deleteRecursive(dir);
		}
	}

	public static String getDefaultServer(Context context) {
		String id = "";

		return id;
	}

	public static int getDefaultPort(Context context) {

		return 42401;
	}

	/**
	 * Returns screen size in pixel.
	 */
	public static Point getScreenSize(Context context) {
		// Width and height in pixels as reported by the resources' display metrics.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}
}
