package net.calrizo.randomchat.android.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Minimal: the members ChatActivity needs to compile. Picking and cropping a photo (the photo
 * job) is left to random chat part 2.
 */
public class ImagePicker {

	public interface Callback {
		void onImageSelected(String path);
	}

	private Activity activity;
	private Callback callback;
	private boolean squareCrop = true;

	public ImagePicker(Activity activity, Callback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void setSquareCrop(boolean squareCrop) {
		this.squareCrop = squareCrop;
	}

	public void checkCameraPermissions() {
	}

	public void checkGalleryPermissions() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
}
