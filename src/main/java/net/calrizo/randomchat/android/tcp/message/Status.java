/*
 * Sends or reads a single int status code inside a StatusBody encrypted with the primary key. The
 * constants 0 to 5 are the codes, and transient has no effect on static fields.
 */
package net.calrizo.randomchat.android.tcp.message;

import android.content.Context;

import com.google.gson.Gson;

import net.calrizo.randomchat.android.util.AppPrefs;
import net.calrizo.randomchat.android.util.ConfigKeyBuilder;

public class Status extends Message {

	private transient StatusBody body;

	public static final transient int NOTHING = 0;
	public static final transient int PREPARATION_FOR_TEXT = 1;
	public static final transient int PREPARATION_FOR_IMAGE = 2;
	public static final transient int PREPARATION_FOR_IMAGE_SENDING = 3;
	public static final transient int PREPARATION_FOR_IMAGE_RECEIVING = 4;
	public static final transient int PREPARATION_FOR_IMAGE_RECEIVED =  5;

	/**
	 * Uses Message(type, uid), so pf is the Android platform and ts is the current time.
	 */
	public Status(Context ctx, int status) {
		super(Message.STATUS, AppPrefs.getUserId(ctx));
		body = new StatusBody(status, getPf(), getTs());
		setDataFromJson(body.toJson(), ConfigKeyBuilder.getPrimaryKey(ctx));
	}
	
	public Status(Context ctx, Message msg) {
		super(msg);
		String json = getJsonFromData(ConfigKeyBuilder.getPrimaryKey(ctx));
		// No null check, so body becomes null when decryption returns nothing.
		body = new Gson().fromJson(json, StatusBody.class);
	}

	public StatusBody getBody() {
		return body;
	}

	
}
