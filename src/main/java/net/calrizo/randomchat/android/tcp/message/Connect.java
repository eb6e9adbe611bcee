/*
 * Builds the connect request sent when opening a chat session. The constructor collects device
 * details from DeviceInfo, network, SIM, version, country and language values from AppUtil and
 * AppPrefs, and profile values from the AppState singleton. It packs them into a ConnectBody and
 * encrypts that body's JSON with the primary key as the message payload. The AppState user info
 * must already be loaded before construction, since every profile value and item check reads it.
 */
package net.calrizo.randomchat.android.tcp.message;

import android.content.Context;

import java.util.Date;

import net.calrizo.randomchat.android.AppState;
import net.calrizo.randomchat.android.common.DeviceInfo;
import net.calrizo.randomchat.android.util.AppPrefs;
import net.calrizo.randomchat.android.util.AppUtil;
import net.calrizo.randomchat.android.util.ConfigKeyBuilder;

public class Connect extends Message {

	/**
	 * Transient, so Gson leaves it out of the header JSON; its content travels only as the
	 * encrypted data.
	 */
	private transient ConnectBody body;
	
	public Connect(Context ctx, boolean isFirstConnect, boolean forceConnect) {
		super(CONNECT);
		
		DeviceInfo di = DeviceInfo.getInstance(ctx);
		AppState appState = AppState.getInstance();
		
		String net = AppUtil.getNetworkType(ctx);
		// Sent as 1 when the SIM is ready, otherwise 0.
		int call = 0;
		if(AppUtil.isSimReady(ctx)) {
			call = 1;
		}
		
		String version = AppUtil.getVersionName(ctx); 
		String versionCode = AppUtil.getVersionCode(ctx);
		String country = AppUtil.getCountry(ctx);
		// the same blank value is sent as langOrigin and as server
		String blank = AppUtil.getBlankString();
		String lang = AppPrefs.getLanguage(ctx);
		
		// Each item value is sent as -1 once its remaining time has run out.
		int genderItem = -1;
		if(isVaildGenderItem(ctx)) {
			genderItem = appState.getUserInfo().getGenderItem();
		}		

		int intervalItem = -1;
		if(isVaildIntervalItem(ctx)) {
			intervalItem = appState.getUserInfo().getIntervalItem();
		}
		
		int distItem = -1;
		if(isVaildShowDistItem(ctx)) {
			// The distance item sends a fixed 1 rather than a stored value.
			distItem = 1;
		}		
		
		String email = AppUtil.getGoogleEmail(ctx);
		int user_id = appState.getUserInfo().getUserId();
		int gender = appState.getUserInfo().getGender();
		// Location is stored as double and narrowed to float for the body.
		float longitude = (float) appState.getUserInfo().getLongitude();
		float latitude = (float) appState.getUserInfo().getLatitude();
		int blockCount = appState.getUserInfo().getBlockCount();
		
		// Arguments are positional and must follow ConnectBody's parameter order; 200 fills
		// pclass, and the blank string fills both langOrigin and server.
		body = new ConnectBody(
				200,
				di.getSdkVersion(),
				di.getDeviceId(), 
				di.getSerial(), 
				di.getAndroidId(), 
				di.getManufacturer(), 
				di.getModel(), 
				net, 
				di.getPhoneNumber(ctx),
				call,
				version,
				versionCode,
				country,
				blank,
				lang,
				blank,				
				getPf(), 
				getTs(),
				email,
				user_id,
				gender,
				intervalItem,
				genderItem,
				distItem,
				longitude,
				latitude,
				isFirstConnect ? 1:0,
				forceConnect ? 1:0,
				blockCount);
		 
		// Encryption happens once here, so later changes to body do not reach the sent data.
		setDataFromJson(body.toJson(), ConfigKeyBuilder.getPrimaryKey(ctx));
	}

	public ConnectBody getBody() {
		return body;
	}
	
	/**
	 * Subtracts the seconds elapsed since the saved update time from the item's remaining time and
	 * stays valid while the result is zero or more. For example, item time 600, saved 1000, now
	 * 1500 leaves 100 (true), and now 1700 leaves -100 (false). Math.abs also counts a clock that
	 * moved backward as elapsed time.
	 */
	public boolean isVaildGenderItem(Context mContext) {
		
		AppState appState = AppState.getInstance();
		
		long savedTime = appState.getUserInfo().getUpdatedTime();
		long currentTime = new Date().getTime()/1000;					
	
		long leftTime = appState.getUserInfo().getGenderItemTime() - Math.abs(currentTime-savedTime);
	
		if(leftTime < 0)
			return false;
		
		return true;
	}
	
	/**
	 * Same rule as isVaildGenderItem, applied to the interval item's remaining time.
	 */
	public boolean isVaildIntervalItem(Context mContext) {
		
		AppState appState = AppState.getInstance();
		
		long savedTime = appState.getUserInfo().getUpdatedTime();
		long currentTime = new Date().getTime()/1000;					
	
		long leftTime = appState.getUserInfo().getIntervalItemTime() - Math.abs(currentTime-savedTime);
	
		if(leftTime < 0)
			return false;
		
		return true;
	}
	
	/**
	 * Same rule, applied to the show-distance item's remaining time.
	 */
	public boolean isVaildShowDistItem(Context mContext) {
		
		AppState appState = AppState.getInstance();
		
		long savedTime = appState.getUserInfo().getUpdatedTime();
		long currentTime = new Date().getTime()/1000;					
	
		long leftTime = appState.getUserInfo().getShowDistanceItemTime() - Math.abs(currentTime-savedTime);

		if(leftTime < 0)
			return false;
		
		return true;
	}
}
