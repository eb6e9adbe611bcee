package net.calrizo.randomchat.android.tcp.message;

/**
 * number is the base64 of the phone number encrypted with the secondary key.
 */
public class SafeNumberBody extends MessageBody {

	private String number;

	public SafeNumberBody(String number, int pf, Long ts) {
		super(pf, ts);
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
