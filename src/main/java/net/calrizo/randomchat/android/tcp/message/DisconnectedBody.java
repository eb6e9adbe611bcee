/*
 * Payload of a disconnected message; force is kept exactly as the String Gson parsed.
 */
package net.calrizo.randomchat.android.tcp.message;

public class DisconnectedBody extends MessageBody {

	String force;

	public DisconnectedBody(String force, int pf, Long ts) {
		super(pf, ts);
		this.force = force;
	}

	public String getForce() {
		return force;
	}
}
