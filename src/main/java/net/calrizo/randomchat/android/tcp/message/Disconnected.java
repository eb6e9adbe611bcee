/*
 * Wraps a received disconnected message and decrypts its payload with the primary key into a
 * DisconnectedBody in the constructor.
 */
package net.calrizo.randomchat.android.tcp.message;

import android.content.Context;

import com.google.gson.Gson;

import net.calrizo.randomchat.android.util.ConfigKeyBuilder;

public class Disconnected extends Message {

	private DisconnectedBody body;

	public Disconnected(Context ctx, Message msg) {
		super(msg);
		String json = getJsonFromData(ConfigKeyBuilder.getPrimaryKey(ctx));
		// Gson yields null for null JSON, so body is null when decryption returns nothing.
		body = new Gson().fromJson(json, DisconnectedBody.class);
	}

	public DisconnectedBody getBody() {
		return body;
	}

}
