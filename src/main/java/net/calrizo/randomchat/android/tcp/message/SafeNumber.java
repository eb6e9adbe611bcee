/*
 * Builds the safenumber message. The phone number is reduced to digits, encrypted with the
 * secondary key and Base64-encoded into a SafeNumberBody. That body's JSON is then encrypted again
 * with the primary key as the payload. The second constructor reverses only the outer layer, so
 * the body holds the still-encrypted Base64 text.
 */
package net.calrizo.randomchat.android.tcp.message;

import android.content.Context;

import com.google.gson.Gson;

import net.calrizo.randomchat.android.util.AesCrypto;
import net.calrizo.randomchat.android.util.AppPrefs;
import net.calrizo.randomchat.android.util.AppUtil;
import net.calrizo.randomchat.android.util.ConfigKeyBuilder;

public class SafeNumber extends Message {

	private transient SafeNumberBody body;
	
	public SafeNumber(Context ctx) {		
		super(Message.SAFENUMBER, AppPrefs.getUserId(ctx));
		
		String phoneNumber = AppUtil.getPhoneNumber(ctx);
		// Strips every non-digit, then replaces a leading "82" with "0"; "82-12" becomes "8212",
		// then "012".
		phoneNumber = phoneNumber.replaceAll("\\D","").replaceFirst("^82", "0");
		
		byte[] encoded = AesCrypto.encrypt(phoneNumber.getBytes(), ConfigKeyBuilder.getSecondaryKey(ctx));
		
		String phoneNumber64 = "";
		try {
			phoneNumber64 = AesCrypto.base64Encode(encoded);
		} catch (Exception e) {
			// encoding failed: an empty number is sent
			phoneNumber64 = "";
		} finally {
			// Runs inside finally, so body and data are set whether or not the encoding threw.
			body = new SafeNumberBody(phoneNumber64, getPf(), getTs());
			setDataFromJson(body.toJson(), ConfigKeyBuilder.getPrimaryKey(ctx));
		}
	}
	
	public SafeNumber(Context ctx, Message msg) {
		super(msg);
		String json = getJsonFromData(ConfigKeyBuilder.getPrimaryKey(ctx));
		// body stays null when the payload is absent or fails to decrypt.
		if(json != null) {
			body = new Gson().fromJson(json, SafeNumberBody.class);
		}
	}

	public SafeNumberBody getBody() {
		return body;
	}
}
