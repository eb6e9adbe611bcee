package net.calrizo.randomchat.android.tcp.message;

/**
 * Only filled by Gson from a received USERINFO message: uid is this client's session id, or
 * "BLOKED_DEVICE" for a blocked device.
 */
public class UserinfoBody extends MessageBody {

	private String uid;

	public String getUid() {
		return uid;
	}
}
