/*
 * Offers camera or gallery as a photo source in a title-less dialog; tapping either row calls the
 * matching PhotoSourceListener method and then closes the dialog.
 */
package com.galvevel.strangemoment.ui.fragments.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.galvevel.strangemoment.R;

public class PhotoSourceDialog extends android.support.v4.app.DialogFragment {

	/**
	 * Set only by newInstance; when it is null, taps just close the dialog.
	 */
	private PhotoSourceListener listener = null;

	public static PhotoSourceDialog newInstance(PhotoSourceListener listener) {
		PhotoSourceDialog fragment = new PhotoSourceDialog();
		fragment.listener = listener;

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must run before the dialog's content is set, which DialogFragment does after
		// onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		View view = inflater.inflate(R.layout.popup_photo_src_sel, container, false);

		view.findViewById(R.id.ll_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener is told first; dismiss() runs even when no listener is set.
				if(listener != null)
					listener.onCameraClicked();
				dismiss();
			}
		});

		view.findViewById(R.id.ll_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same order as the camera row: tell the listener, then dismiss().
				if(listener != null)
					listener.onGalleryClicked();
				dismiss();
			}
		});

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public interface PhotoSourceListener {
		void onCameraClicked();
		void onGalleryClicked();
	}
}
