package net.calrizo.randomchat.android;

import android.app.Activity;
import android.content.Intent;

import net.calrizo.randomchat.android.common.ChatMessageHandler;
import net.calrizo.randomchat.android.common.UserInfo;
import net.calrizo.randomchat.android.common.Xconf;
import net.calrizo.randomchat.android.http.ExtNet;
import net.calrizo.randomchat.android.http.Net;
import net.calrizo.randomchat.android.tcp.TcpClient;
import net.calrizo.randomchat.android.ui.activity.ChatActivity;
import net.calrizo.randomchat.android.ui.activity.IntroActivity;
import net.calrizo.randomchat.android.ui.activity.PhotoEditActivity;
import net.calrizo.randomchat.android.ui.activity.PhotoViewActivity;

public class AppState {

	public ChatActivity chatActivity;
	public PhotoViewActivity photoViewActivity;
	public PhotoEditActivity photoEditActivity;
	public Net net;
	public ExtNet extNet;
	public UserInfo userInfo;

	private static AppState instance = null;
	public static String token = "";

	public static AppState getInstance() {
		if (instance == null)
			instance = new AppState();
		return instance;
	}

	public AppState() {
		this.net = new Net();
		this.extNet = new ExtNet();
		this.userInfo = new UserInfo();
	}

	public void resetToIntro(Activity activity) {
		TcpClient client = null;
		try {
			client = TcpClient.getInstance(activity,
					ChatMessageHandler.getInstance(activity));
		} catch (Exception e) {
		}
		if (client != null)
			client.destroy();
		Intent intent = new Intent(activity, IntroActivity.class);
		activity.startActivity(Intent.makeRestartActivityTask(intent.getComponent()));
		if (chatActivity != null)
			chatActivity.finish();
		if (photoViewActivity != null)
			photoViewActivity.finish();
		if (photoEditActivity != null)
			photoEditActivity.finish();
	}

	private boolean isConfigValid(Xconf xconf) {
		if (xconf == null)
			return false;
		if (xconf.getAd() == null)
			return false;
		if (xconf.getService() == null)
			return false;
		if (xconf.getTcpServer() == null)
			return false;
		return true;
	}

	public void init(Activity activity, Xconf xconf) {
		// Skip when the TCP client is already active
		TcpClient client = null;
		try {
			client = TcpClient.getInstance(activity,
					ChatMessageHandler.getInstance(activity));
		} catch (Exception e) {
		}
		if (client != null && client.getStatus() != 0)
			return;

		// Fall back to the cached configuration when the given one is incomplete
		if (!isConfigValid(xconf) && xconf != null)
			xconf.loadFromCache();

		// Still incomplete: restart from the intro screen
		if (!isConfigValid(xconf))
			resetToIntro(activity);
	}

	public void setChatActivity(ChatActivity activity) {
		chatActivity = activity;
	}

	public void setPhotoEditActivity(PhotoEditActivity activity) {
		photoEditActivity = activity;
	}

	public void setPhotoViewActivity(PhotoViewActivity activity) {
		photoViewActivity = activity;
	}

	public ChatActivity getChatActivity() {
		return chatActivity;
	}

	public PhotoViewActivity getPhotoViewActivity() {
		return photoViewActivity;
	}

	public PhotoEditActivity getPhotoEditActivity() {
		return photoEditActivity;
	}

	public Net getNet() {
		return net;
	}

	public ExtNet getExtNet() {
		return extNet;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

}
