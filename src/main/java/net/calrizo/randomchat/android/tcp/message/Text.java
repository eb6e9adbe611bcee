/*
 * Sends or reads a chat text as a TextBody encrypted with the primary key. All sending
 * constructors end in the four-argument one, and the shorter forms take the uid from AppPrefs.
 */
package net.calrizo.randomchat.android.tcp.message;

import android.content.Context;

import com.google.gson.Gson;

import net.calrizo.randomchat.android.util.AppPrefs;
import net.calrizo.randomchat.android.util.ConfigKeyBuilder;

public class Text extends Message {

	private transient TextBody body;
	
	public Text(Context ctx, String text) {		
		this(ctx, AppPrefs.getUserId(ctx), text);
	}
	
	public Text(Context ctx, String uid, String text) {
		this(ctx, uid, text, true);
	}

	/**
	 * removeSafe is not read; the body's pf and ts are copied from the header.
	 */
	public Text(Context ctx, String uid, String text, boolean removeSafe) {
		super(Message.TEXT, uid);
		body = new TextBody(text, getPf(), getTs());
		setDataFromJson(body.toJson(), ConfigKeyBuilder.getPrimaryKey(ctx));
	}
	
	/**
	 * body stays null when the payload is absent or fails to decrypt.
	 */
	public Text(Context ctx, Message msg) {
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
