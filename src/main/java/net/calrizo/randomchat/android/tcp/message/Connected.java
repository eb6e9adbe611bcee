/*
 * Wraps a received connected message and decrypts its payload with the primary key into a
 * ConnectedBody, done once in the constructor.
 */
package net.calrizo.randomchat.android.tcp.message;

import android.content.Context;

import com.google.gson.Gson;

import net.calrizo.randomchat.android.util.ConfigKeyBuilder;

public class Connected extends Message {

	private ConnectedBody body;

	public Connected(Context ctx, Message msg) {
		super(msg);
		String json = getJsonFromData(ConfigKeyBuilder.getPrimaryKey(ctx));
		// Gson returns null for a null JSON string, so body is null when decryption yields
		// nothing.
		body = new Gson().fromJson(json, ConnectedBody.class);
	}

	public ConnectedBody getBody() {
		return body;
	}

}
