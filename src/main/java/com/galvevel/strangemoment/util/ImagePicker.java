/*
 * Gets an image from the camera or the gallery on behalf of an activity, or of a fragment inside
 * it, and passes a file path to ImageCallback. It checks runtime permissions with EasyPermissions
 * first, then starts the camera or the picker for a result. The host must forward its
 * onActivityResult and onRequestPermissionsResult calls here. With cropping on, the image goes to
 * the crop screen and the cropped file is reported; with cropping off, it is copied to a file and
 * opened in PhotoEditActivity, whose returned path is reported.
 */
package com.galvevel.strangemoment.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.ui.photoedit.PhotoEditActivity;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class ImagePicker {
	/**
	 * The two permission request codes are kept apart from the activity request codes (100
	 * gallery, 101 camera, 104 editor) so that results do not mix.
	 */
	private final int galleryRequestCode = 102;
	private final int cameraRequestCode = 103;
	private static final String[] cameraPermissions =
			new String[]{Manifest.permission.CAMERA};
	private static final String[] galleryPermissions =
			new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

	public ImagePicker(Activity activity, ImageCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * When a fragment is given, activities are started through it so the results reach the
	 * fragment's onActivityResult. The activity is still used for context, strings and file paths.
	 */
	public ImagePicker(Activity activity, Fragment fragment, ImageCallback callback) {
		this.activity = activity;
		this.fragment = fragment;
		this.callback = callback;
	}

	/**
	 * Set by createImageFile, because the camera result intent carries no path and case 101
	 * rebuilds the URI from this field.
	 */
	private String cameraImagePath = null;
	private String croppedPath = null;

	private Activity activity = null;
	private Fragment fragment = null;
	/**
	 * Values of 0 or less mean requestPermissions gets a null rationale string.
	 */
	private int cameraRationaleRes = -1;
	private int galleryRationaleRes = -1;
	private boolean fixedAspectRatio = true;
	private boolean cropEnabled = true;

	private ImageCallback callback = null;

	public interface ImageCallback {
		void onImageReady(String path);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results that succeeded are handled, and unknown request codes are ignored.
		if (resultCode == Activity.RESULT_OK) {
			Uri uri = null;
			switch (requestCode) {
				case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
					handleCropResult(resultCode, data);
					return;
				case 104:
					// the photo editor hands back the edited file
					if (callback != null)
						callback.onImageReady(data.getStringExtra("path"));
					return;
				case 100:
					// For a gallery pick, the chosen image's URI comes in the result data.
					uri = data.getData();
					break;
				case 101:
					uri = Uri.fromFile(new File(cameraImagePath));
					break;
				default:
					return;
			}
			if (cropEnabled)
				startCrop(uri);
			else
				startPhotoEdit(copyToFile(uri));
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Passing this lets EasyPermissions run the @AfterPermissionGranted method here whose code
		// matches, so the camera or the gallery starts once the permission is granted.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@AfterPermissionGranted(cameraRequestCode)
	public void checkCameraPermissions() {
		// When access is refused, the request goes through the fragment if there is one, so the
		// permission result is delivered to it.
		if (EasyPermissions.hasPermissions(activity, cameraPermissions)) {
			launchCamera();
		} else {
			if (fragment == null)
				EasyPermissions.requestPermissions(activity,
						cameraRationaleRes > 0?
								activity.getString(cameraRationaleRes):null,
						cameraRequestCode, cameraPermissions);
			else
				EasyPermissions.requestPermissions(fragment,
						cameraRationaleRes > 0?
								activity.getString(cameraRationaleRes):null,
						cameraRequestCode, cameraPermissions);
		}
	}

	@AfterPermissionGranted(galleryRequestCode)
	public void checkGalleryPermissions() {
		if (EasyPermissions.hasPermissions(activity, galleryPermissions)) {
			launchGalleryPicker();
		} else {
			if (fragment == null)
				EasyPermissions.requestPermissions(activity,
						galleryRationaleRes > 0?
								activity.getString(galleryRationaleRes):null,
						galleryRequestCode, galleryPermissions);
			else
				EasyPermissions.requestPermissions(fragment,
						galleryRationaleRes > 0?
								activity.getString(galleryRationaleRes):null,
						galleryRequestCode, galleryPermissions);
		}
	}

	private void launchCamera() {
		File file = createImageFile();
		if (file != null) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Uri fileUri = Uri.fromFile(file);

			int currentapiVersion = Build.VERSION.SDK_INT;
			if (currentapiVersion >= Build.VERSION_CODES.N) {
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				fileUri = FileProvider.getUriForFile(activity,
						"com.galvevel.strangemoment.provider", file);
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			if (fragment != null)
				fragment.startActivityForResult(intent, 101);
			else
				activity.startActivityForResult(intent, 101);
		} else {
			Toast.makeText(activity, R.string.image_picker_image_file_create_failed,
					Toast.LENGTH_LONG).show();
		}
	}

	private void launchGalleryPicker() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		// Picks from the image collection; the selected URI comes back with request code 100.
		intent.setType("vnd.android.cursor.dir/image");
		if (fragment != null)
			fragment.startActivityForResult(intent, 100);
		else
			activity.startActivityForResult(intent, 100);
	}

	private File createImageFile() {
		// Create an image file name

		cameraImagePath = this.activity.getExternalFilesDir(null).getPath()
				+ "/camera_" + System.currentTimeMillis() + ".jpg";

		try {
			return new File(cameraImagePath);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public void setFixedAspectRatio(boolean fixedAspectRatio) {
		this.fixedAspectRatio = fixedAspectRatio;
	}

	public void setCropEnabled(boolean cropEnabled) {
		this.cropEnabled = cropEnabled;
	}

	// Without the crop screen, the picked image is copied to a file of its own, as the crop would.
	private String copyToFile(Uri uri) {
		// Uses the same naming scheme as the other files: a "picked_" prefix, a millisecond
		// timestamp and the app's external files directory.
		String path = this.activity.getExternalFilesDir(null).getPath()
				+ "/picked_" + System.currentTimeMillis() + ".jpg";
		try (InputStream in = activity.getContentResolver().openInputStream(uri);
			 OutputStream out = new FileOutputStream(path)) {
			byte[] buf = new byte[8192];
			// Copies in 8 KB chunks until read returns -1 at end of stream; both streams are
			// closed by try-with-resources.
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		} catch (IOException e) {
			return null;
		}
		return path;
	}

	// Without the crop screen, the picked image goes through the photo editor (rotate, free crop).
	private void startPhotoEdit(String path) {
		Intent intent = new Intent(activity, PhotoEditActivity.class);
		// The editor receives the copied file's path under "photoPath" and sends back its result
		// under "path" with request code 104.
		intent.putExtra("photoPath", path);
		if (fragment != null)
			fragment.startActivityForResult(intent, 104);
		else
			activity.startActivityForResult(intent, 104);
	}

	private void startCrop(Uri uri) {
		String croppedImagePath =  this.activity.getExternalFilesDir(null).getPath()
				+ "/croped_" + System.currentTimeMillis() + ".jpg";

		Uri croppedUri = Uri.fromFile(new File(croppedImagePath));
		CropImage.ActivityBuilder cropControler;
		// A fixed ratio locks the crop box to a square (1:1); otherwise the user can drag any
		// shape. Both ways write to the same croped_ file and show guidelines.
		if(fixedAspectRatio) {

			cropControler = CropImage.activity(uri)
					.setOutputUri(croppedUri)
					.setAspectRatio(1,1)
					.setGuidelines(CropImageView.Guidelines.ON);
			if(fragment == null)
			 	cropControler.start(this.activity);
			else
				cropControler.start(this.activity, fragment);
		}else {
			cropControler = CropImage.activity(uri)
					.setOutputUri(croppedUri)
					.setGuidelines(CropImageView.Guidelines.ON);
			if(fragment == null)
				cropControler.start(this.activity);
			else
				cropControler.start(this.activity, fragment);
		}
	}

	private void handleCropResult(int resultCode, Intent data) {
		CropImage.ActivityResult result = CropImage.getActivityResult(data);
		if (resultCode == Activity.RESULT_OK) {
			// The crop library writes to the file URI given to setOutputUri, so the URI's path is
			// the cropped file's path on disk.
			croppedPath = result.getUri().getPath();

			if (callback != null)
				callback.onImageReady(croppedPath);
		} else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
			Exception error = result.getError();
			Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
