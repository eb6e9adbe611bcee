/*
 * Holds the peer details parsed from a connected payload, together with the inherited pf and ts.
 * Its fields are package-private and Gson fills them by name.
 */
package net.calrizo.randomchat.android.tcp.message;

public class ConnectedBody extends MessageBody {

	String uid;
	int uip;
	float distance;
	int gender;
	int user_id;
	
	/**
	 * The parameter order puts user_id before gender, unlike the field order, so callers must
	 * follow the parameters.
	 */
	public ConnectedBody(
			String uid,
			int uip,
			float distance,
			int user_id,
			int gender,
			int pf,
			Long ts) {
		
		super(pf, ts);
		this.uid = uid;
		this.uip = uip;
		this.distance = distance;
		this.gender = gender;
		this.user_id = user_id;
	}

	public float getDistance() {
		return distance;
	}

	public int getGender() {
		return gender;
	}

	public String getUid() {
		return uid;
	}

	public int getUip() {
		return uip;
	}
	
	public int getUser_id() {
		return user_id;
	}	
}
