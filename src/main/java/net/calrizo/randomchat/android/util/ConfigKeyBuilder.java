package net.calrizo.randomchat.android.util;

import android.content.Context;

/**
 * The AES keys of the chat protocol. They come from settings that the chat server shares
 * (randomchat.primaryKey, randomchat.secondaryKey); each must be 16, 24 or 32 bytes.
 */
public class ConfigKeyBuilder {

	public static String getPrimaryKey(Context context) {
		return System.getProperty("randomchat.primaryKey", "");
	}

	public static String getSecondaryKey(Context context) {
		return System.getProperty("randomchat.secondaryKey", "");
	}
}
