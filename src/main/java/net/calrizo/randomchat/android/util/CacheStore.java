/*
 * Stores cache entries as files named cache.<name> in the app's files directory, with slashes
 * replaced by underscores. Reads parse the content into a JSONObject or JSONArray, except the
 * message cache, which comes back as the raw string because it holds comma-joined objects without
 * enclosing brackets. Writes either replace a file or, for messages, append to it. Every method
 * reports failure as null or false instead of throwing.
 */
package net.calrizo.randomchat.android.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

import net.calrizo.randomchat.android.tcp.message.Message;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CacheStore {

	public static Object readCache(Context context, String cacheName) {
		// Only the exact name message is read raw; every other name is parsed as JSON.
		boolean isMessage = (cacheName.equals("message")) ? true : false;
		return readCacheFile(context, cacheName, isMessage);
	}

	public static Object readCacheFile(Context context, String cacheName,
			boolean isMessage) {
		try {
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new FileReader(context
					.getFilesDir() + "/" + cacheFileName(cacheName)));
			String line;
			// readLine drops line breaks, so multi-line content is joined without them.
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			reader.close();

			String json = builder.toString();
			if (isMessage) return json;
			// The tokenizer only peeks at the first value to choose the type; the whole text is
			// then parsed again, and a bare string or number yields null.
			Object obj = new JSONTokener(json).nextValue();
			if (obj instanceof JSONObject) {
				return new JSONObject(json);
			} else if (obj instanceof JSONArray) {
				return new JSONArray(json);
			} else {
				return null;
			}

		} catch (Exception e) {
			return null;
		}
	}

	private static String cacheFileName(String cacheName) {
		return "cache." + cacheName.replaceAll("/", "_");
	}

	public static boolean writeCache(Context context, String cacheName,
			Object jsonObject) {
		return writeCacheAppendable(context, cacheName, jsonObject, false);
	}

	/**
	 * Writes a JSON object, a JSON array or a message to the device cache.
	 * Messages are appended, separated by commas, when append is set.
	 * 
	 * @param -
	 *            context: Application context.
	 * @param -
	 *            cacheName: Key of the cache, could be 'message'
	 * @param -
	 *            jsonObject: Object of the cache.
	 * @param -
	 *            append: Appendable or not.
	 * @return Result.
	 */
	public static boolean writeCacheAppendable(Context context,
			String cacheName, Object jsonObject, boolean append) {
		try {
			String json = "";
			JSONObject tmpJo = null;

			/* Save contents to the JSON string */
			if (jsonObject instanceof JSONObject) {
				JSONObject object = (JSONObject) jsonObject;
				json = object.toString();
			} else if (jsonObject instanceof JSONArray) {
				JSONArray array = (JSONArray) jsonObject;
				json = array.toString();
			} else if (jsonObject instanceof Message) {
				Message msg = (Message) jsonObject;

				tmpJo = new JSONObject();
				// A message is stored as its display text from AppUtil.getMessageText under the
				// key message, not as its raw fields.
				tmpJo.put("message", AppUtil.getMessageText(msg, context));

				json = tmpJo.toString();
			}

			// Any other object type leaves json empty, so nothing is written.
			if (json.length() == 0) {
				return false;
			}

			if (jsonObject instanceof Message && append) {
				// Load cached string and append
				Object cachedObj = readCacheFile(context, cacheName, true);
				String cachedStr = (cachedObj != null) ? (String) cachedObj : "";
				// A comma goes before every message except the first, so two appends give
				// {"message":"a"},{"message":"b"}; other types are written without a separator.
				json = ((cachedStr.length() == 0) ? "" : ",") + json;
			}

			FileOutputStream tout = new FileOutputStream(context.getFilesDir()
					+ "/" + cacheFileName(cacheName), append);
			try {
				tout.write(json.getBytes());
				tout.flush();
			} finally {
				tout.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean hasCache(Context context, String cacheName) {
		File file = new File(context.getFilesDir() + "/"
				+ cacheFileName(cacheName));
		return file.exists();
	}

	public static boolean deleteCache(Context context, String cacheName) {
		File file = new File(context.getFilesDir() + "/"
				+ cacheFileName(cacheName));

		if (!file.exists())
			return false;

		return file.delete();
	}
}
