/*
 * An image message whose raw JPEG bytes are the data payload, set without the primary-key
 * encryption the other types use. path and uip are not transient, so they travel in the header
 * JSON. A received Image recovers them by re-parsing that JSON.
 */
package net.calrizo.randomchat.android.tcp.message;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;

import net.calrizo.randomchat.android.util.AppPrefs;
import net.calrizo.randomchat.android.util.BitmapUtil;

public class Image extends Message {
	private String path;
	private int uip;
	/**
	 * uip is expected to hold one of these two values.
	 */
	public static final transient int UIP_OFF = 0;
	public static final transient int UIP_ON = 1;
	/**
	 * Transient, so this flag stays local and is never serialized.
	 */
	private transient boolean isDirectView;
	
	/**
	 * Public and not transient, so Gson includes it in the header JSON.
	 */
	public boolean isFinish = false;
	
	public Image(Context ctx, Bitmap image, String path, int uip) {
		super(Message.IMAGE, AppPrefs.getUserId(ctx), AppPrefs.getGender(ctx));
		this.path = path;
		this.uip = uip;
		setDataFromBitmap(image);
	}
	
	/**
	 * Copies the header and data through super, then parses msg.toJson() as an Image to read path
	 * and uip; missing keys leave path null and uip 0.
	 */
	public Image(Message msg) {
		super(msg);
		Image img = new Gson().fromJson(msg.toJson(), Image.class);
		path = img.path;
		uip = img.uip;
	}

	public String getFilename() {
		// "/a/b/c.jpg" gives "c.jpg"; a path without "/" gives lastIndexOf -1, plus 1 is 0, so the
		// whole path comes back.
		return path.substring(path.lastIndexOf("/") + 1);
	}
	public String getPath() {
		return path;
	}

	public int getUip() {
		return uip;
	}

	public boolean isDirectView() {
		return isDirectView;
	}
	
	/**
	 * Replaces any earlier data with the JPEG bytes produced by BitmapUtil.
	 */
	public void setDataFromBitmap(Bitmap image) {
		setData(BitmapUtil.toJpegBytes(image));
	}

	public void setDirectView(boolean isDirectView) {
		this.isDirectView = isDirectView;
	}
}
