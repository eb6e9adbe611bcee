/*
 * Base for the encrypted message payloads. It carries pf and ts, and toJson serializes the runtime
 * subclass's fields along with them.
 */
package net.calrizo.randomchat.android.tcp.message;

import com.google.gson.Gson;

public class MessageBody {

	private int pf;
	private Long ts;
	
	/**
	 * Leaves pf at 0 and ts null.
	 */
	public MessageBody() {
		
	}
	public MessageBody(int pf, Long ts) {
		this.pf = pf;
		this.ts = ts;
	}

	public int getPf() {
		return pf;
	}

	public Long getTs() {
		return ts;
	}

	public void setPf(int pf) {
		this.pf = pf;
	}

	public void setTs(Long ts) {
		this.ts = ts;
	}
	
	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
