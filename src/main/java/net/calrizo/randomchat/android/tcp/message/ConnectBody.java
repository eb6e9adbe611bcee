/*
 * Holds the connect request payload. Connect fills every field through the constructor, and
 * MessageBody.toJson then serializes the fields by name, together with the inherited pf and ts.
 * Each field name becomes a JSON key, so renaming a field changes what is sent. The class has no
 * logic; every getter returns its stored value unchanged.
 */
package net.calrizo.randomchat.android.tcp.message;

public class ConnectBody extends MessageBody {

	/**
	 * Connect always passes 200 here.
	 */
	private int pclass;
	private int osv;
	private String iid;
	private String sid;
	private String aid;
	private String manufacturer;
	private String model;
	private String network;
	private String phone_number;
	/**
	 * 1 when the SIM is ready, 0 otherwise.
	 */
	private int call;
	private String version;
	private String versionCode;
	private String country;
	/**
	 * Connect passes the same blank string for langOrigin and for server.
	 */
	private String langOrigin;
	private String lang;
	private String server;
	private String email;
	private int user_id;
	/**
	 * The constructor never sets this field, so it serializes as 0 unless Gson fills it while
	 * parsing JSON.
	 */
	private int age;
	private int gender;
	/**
	 * intervalItem and genderItem hold the user's stored choice, or -1 when the item has expired.
	 */
	private int intervalItem;
	private int genderItem;
	/**
	 * Either 1 or -1, as chosen in Connect.
	 */
	private int showDistItem;
	/**
	 * Coordinates arrive already narrowed from double to float.
	 */
	private float longitude;
	private float latitude;
	/**
	 * firstConnect and forceConnect are booleans encoded as 1 or 0.
	 */
	private int firstConnect;
	private int forceConnect;
	private int blockCount;

	/**
	 * The parameters are positional and long, so a caller that swaps two Strings or two ints still
	 * compiles; Connect must keep the same order.
	 */
	public ConnectBody(
			int pclass,
			int osv,
			String iid,
			String sid,
			String aid,
			String manufacturer,
			String model,
			String network,
			String phone_number,
			int call,
			String version,
			String versionCode,
			String country,
			String langOrigin,
			String lang,
			String server,
			
			int pf, 
			Long ts,
			String email,
			int user_id,
			int gender,
			int intervalItem,
			int genderItem,
			int showDistItem,
			float longitude,
			float latitude,
			int firstConnect,
			int forceConnect,
			int blockCount) {
		
		// pf and ts go to MessageBody so they appear in the JSON next to these fields.
		super(pf, ts);

		this.pclass = pclass;
		this.osv = osv;
		this.iid = iid;
		this.sid = sid;
		this.aid = aid;
		this.manufacturer = manufacturer;
		this.model = model;
		this.network = network;
		this.phone_number = phone_number;
		this.call = call;
		this.version = version;
		this.versionCode = versionCode;
		this.country = country;
		this.langOrigin = langOrigin;
		this.lang = lang;
		this.server = server;

		this.email = email;
		this.user_id = user_id;
		this.gender = gender;
		this.intervalItem = intervalItem;
		this.genderItem = genderItem;
		this.showDistItem = showDistItem;
		this.longitude = longitude;
		this.latitude = latitude;
		this.firstConnect = firstConnect;
		this.forceConnect = forceConnect;	
		this.blockCount = blockCount;
	}

	public int getAge() {
		return age;
	}

	public String getAid() {
		return aid;
	}

	public int getBlockCount() {
		return blockCount;
	}

	public int getCall() {
		return call;
	}

	public String getCountry() {
		return country;
	}

	public String getEmail() {
		return email;
	}

	public int getFirstConnect() {
		return firstConnect;
	}

	public int getForceConnect() {
		return forceConnect;
	}

	public int getGender() {
		return gender;
	}

	public int getGenderItem() {
		return genderItem;
	}

	public String getIid() {
		return iid;
	}

	public int getIntervalItem() {
		return intervalItem;
	}

	public String getLang() {
		return lang;
	}

	public String getLangOrigin() {
		return langOrigin;
	}

	public float getLatitude() {
		return latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	public String getNetwork() {
		return network;
	}

	public int getOsv() {
		return osv;
	}

	public int getPclass() {
		return pclass;
	}

	public String getPhone_number() {
		return phone_number;
	}

	public String getServer() {
		return server;
	}

	public int getShowDistItem() {
		return showDistItem;
	}

	public String getSid() {
		return sid;
	}

	public int getUser_id() {
		return user_id;
	}

	public String getVersion() {
		return version;
	}

	public String getVersionCode() {
		return versionCode;
	}

}
