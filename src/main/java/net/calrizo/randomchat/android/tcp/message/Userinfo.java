/*
 * Wraps a received userinfo message and decrypts its payload with the primary key into a
 * UserinfoBody, done once in the constructor.
 */
package net.calrizo.randomchat.android.tcp.message;

import android.content.Context;

import com.google.gson.Gson;

import net.calrizo.randomchat.android.util.ConfigKeyBuilder;

public class Userinfo extends Message {

	private transient UserinfoBody body;

	public Userinfo(Context ctx, Message msg) {
		super(msg);
		String json = getJsonFromData(ConfigKeyBuilder.getPrimaryKey(ctx));
		// Gson returns null for null JSON, so body is null when decryption fails.
		body = new Gson().fromJson(json, UserinfoBody.class);

	}

	public UserinfoBody getBody() {
		return body;
	}

}
