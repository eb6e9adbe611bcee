/*
 * Shows a list of Detail notices in a frameless, translucent dialog, one per page with a title, a
 * subtitle and an optional image. newInstance stores the list; onCreateView sets app and calls
 * bindViews, which wires the three buttons, writes the page count and shows page 0. Each
 * showNotice call sets currentIndex and refills the views, and onClick moves that index one step
 * within the list's bounds. The list is put into the instance state and read back in onCreate, so
 * a recreated dialog keeps it.
 */
package com.galvevel.strangemoment.ui.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevel.strangemoment.ImageLoader;
import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.model.Detail;

import java.util.ArrayList;
import java.util.Calendar;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Pages through Detail notices one at a time. If the checkbox is ticked, onDestroyView() stores a
 * time one day ahead.
 */
public class NoticeDialog extends android.support.v4.app.DialogFragment implements View.OnClickListener {

	TextView titleText;
	TextView descText;
	ImageView imageView;
	TextView pageNoText;
	TextView pageCountText;
	CheckBox dontShowAgainBox;

	ArrayList<Detail> notices = null;
	/**
	 * Zero-based index of the notice on screen; only showNotice changes it.
	 */
	int currentIndex = 0;

	MateApplication app;

	public static NoticeDialog newInstance(ArrayList<Detail> notices) {
		NoticeDialog fragment = new NoticeDialog();
		fragment.setNotices(notices);
		return fragment;
	}

	private void bindViews(View v) {
		v.findViewById(R.id.btBack).setOnClickListener(this);
		v.findViewById(R.id.tvPrev).setOnClickListener(this);
		v.findViewById(R.id.tvNext).setOnClickListener(this);

		titleText = (TextView) v.findViewById(R.id.tvTitle);
		descText = (TextView) v.findViewById(R.id.tvDesc);
		imageView = (ImageView) v.findViewById(R.id.ivImage);
		pageNoText = (TextView) v.findViewById(R.id.tvPageNo);
		pageCountText = (TextView) v.findViewById(R.id.tvPageCount);
		// Written once here; showNotice updates only the current page number.
		pageCountText.setText(String.valueOf(notices.size()));
		dontShowAgainBox = (CheckBox) v.findViewById(R.id.cbDay);

		// Needs at least one notice, since notices.get(0) throws on an empty list.
		showNotice(0);
	}

	private void showNotice(int index) {
		currentIndex = index;
		Detail notice = notices.get(index);
		titleText.setText(notice.title);
		descText.setText(notice.subtitle);
		// A non-empty description is loaded as the image source; otherwise the view is GONE and
		// takes no space.
		if(!StringUtils.isEmpty(notice.description)) {
			imageView.setVisibility(View.VISIBLE);
			ImageLoader.with(app)
				.load(notice.description)
				.into(imageView);
		} else {
			imageView.setVisibility(View.GONE);
		}
		// Pages show one-based, so index 0 displays 1.
		pageNoText.setText(String.valueOf(index + 1));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.fragment_notice, container, false);
		// Must be set before bindViews, because showNotice passes app to ImageLoader.
		app = (MateApplication) getActivity().getApplicationContext();
		bindViews(view);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_FRAME with a translucent theme drops the dialog frame and background, leaving
		// only the layout.
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
		// Rebuilt with its activity (a rotation), the dialog takes back the notices newInstance set.
		if (savedInstanceState != null) {
			notices = (ArrayList<Detail>) savedInstanceState.getSerializable("notices");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("notices", notices);
	}

	public void setNotices(ArrayList<Detail> notices) {
		this.notices = notices;
	}


	@Override
	public void onStart() {
		super.onStart();
		Dialog dlg = getDialog();

		if (dlg == null) {
			return;
		}
	}

	@Override
	public void onDestroyView() {

		if (dontShowAgainBox.isChecked()) {
			SharedPreferences sp = getActivity().getSharedPreferences("notice",
				Context.MODE_PRIVATE);
			// 24 * 3600 * 1000 is 86,400,000 ms, well below the int limit of about 2.1 billion, so
			// the product does not overflow before it is added to the long time.
			long dayAfter = Calendar.getInstance().getTimeInMillis()
				+ 24 * 3600 * 1000;
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong("day_after", dayAfter);
			// commit() writes synchronously, so the value is stored before super.onDestroyView() runs.
			editor.commit();
		}
		super.onDestroyView();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.tvNext: {
				// With 3 notices the last index is 2, and at index 2 next does nothing.
				if (currentIndex >= notices.size() - 1) {
					return;
				}
				showNotice(currentIndex + 1);
				break;
			}
			case R.id.tvPrev: {
				// On the first page, prev does nothing.
				if (currentIndex <= 0) {
					return;
				}
				showNotice(currentIndex - 1);
				break;
			}
			case R.id.btBack: {
				// Works like next, except that on the last page it calls dismiss() instead of advancing.
				if (currentIndex >= notices.size() - 1) {
					dismiss();
					return;
				}
				showNotice(currentIndex + 1);
				break;
			}

		}
	}
}
