/*
 * Builds or reads a text-typed message whose payload is a TextBody encrypted with the primary key.
 * The sending constructors chain down to the four-argument one. It puts the value from
 * AppPrefs.getGender into the header's pf slot, and TextBody copies that value through getPf.
 */
package net.calrizo.randomchat.android.tcp.message;

import android.content.Context;

import com.google.gson.Gson;

import net.calrizo.randomchat.android.util.AppPrefs;
import net.calrizo.randomchat.android.util.ConfigKeyBuilder;

public class ConnectInfo extends Message {

	private transient TextBody body;
	
	public ConnectInfo(Context ctx, String text) {		
		this(ctx, AppPrefs.getUserId(ctx), text);
	}
	
	public ConnectInfo(Context ctx, String uid, String text) {
		this(ctx, uid, text, true);
	}

	/**
	 * useDuplicatedCheck is not read.
	 */
	public ConnectInfo(Context ctx, String uid, String text, boolean useDuplicatedCheck) {
		super(Message.TEXT, uid, AppPrefs.getGender(ctx));
		body = new TextBody(text, getPf(), getTs());
		setDataFromJson(body.toJson(), ConfigKeyBuilder.getPrimaryKey(ctx));
	}
	
	/**
	 * Decoding constructor; body stays null when the payload is absent, empty or fails to decrypt.
	 */
	public ConnectInfo(Context ctx, Message msg) {
		super(msg);
		String json = getJsonFromData(ConfigKeyBuilder.getPrimaryKey(ctx));
		if(json != null) {
			body = new Gson().fromJson(json, TextBody.class);
		}
	}

	public TextBody getBody() {
		return body;
	}
}
