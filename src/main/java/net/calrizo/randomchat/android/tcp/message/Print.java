/*
 * Reads id and text for a received print message by parsing msg.toJson() as a Print, not from the
 * encrypted payload; absent keys leave them null.
 */
package net.calrizo.randomchat.android.tcp.message;

import com.google.gson.Gson;

public class Print extends Message {
	private String id;
	private String text;
	
	public Print(Message msg) {
		super(msg);
		Print print = new Gson().fromJson(msg.toJson(), Print.class);
		id = print.id;
		text = print.text;
	}
	
	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}
}
