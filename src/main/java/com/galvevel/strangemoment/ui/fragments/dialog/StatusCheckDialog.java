/*
 * Shows a peer's avatar and a nickname line with sex and age, plus a save button. Tapping save
 * stores a time one day ahead under "after" in the "LastSaveMyStatus" preferences, passes
 * pendingProfile to the listener and closes the dialog. newInstance sets the listener and peer,
 * and display() sets pendingProfile before showing. peer and pendingProfile go into the instance
 * state and come back in onCreate.
 */
package com.galvevel.strangemoment.ui.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.model.User;
import com.galvevel.strangemoment.ui.views.RoundedNetworkImageView;

import java.util.Calendar;

public class StatusCheckDialog extends android.support.v4.app.DialogFragment {
	private StatusCheckListener listener = null;

	/**
	 * Null until display() sets it; that value, null or not, is what the save button hands to the
	 * listener.
	 */
	private User pendingProfile;
	private User peer;

	public static StatusCheckDialog newInstance(User peer, StatusCheckListener listener) {
		StatusCheckDialog fragment = new StatusCheckDialog();
		fragment.listener = listener;
		fragment.peer=peer;
		fragment.pendingProfile = null;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		View view = View.inflate(getActivity(), R.layout.popup_check_my_status, null);
		view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 24 * 3600 * 1000 is 86,400,000 ms, so after falls one day past the moment of the
				// tap.
				long after = Calendar.getInstance().getTimeInMillis() + 24 * 3600 * 1000;

				SharedPreferences sp = getActivity().getSharedPreferences("LastSaveMyStatus", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = sp.edit();
				ed.putLong("after", after);
				// apply() updates the in-memory value at once and writes to disk in the
				// background.
				ed.apply();

				if(listener != null)
					listener.onStatusConfirmed(pendingProfile);
				dismiss();
			}
		});

		RoundedNetworkImageView avatarView = (RoundedNetworkImageView) view.findViewById(R.id.img_peer_profile);
		TextView nicknameView = (TextView) view.findViewById(R.id.txt_peer_nickname);

		// peer must be non-null here, because its sex, nickname and age are read below.
		avatarView.setProfile(peer, (MateApplication) getActivity().getApplicationContext());
		// Sex 0 selects the male color; any other value selects the female color.
		int colorCode = peer.sex == 0 ? R.color.male_color : R.color.female_color;
		nicknameView.setTextColor(getResources().getColor(colorCode));
		// The nickname is followed by a bracketed part whose %s is one of two labels chosen by sex
		// == 0 and whose %d is peer.age.
		String nicknameText = peer.nickname + String.format(
			" (%s %d\u5c81)",
			peer.sex == 0 ? "\u7537" : "\u5973",
			peer.age);
		nicknameView.setText(nicknameText);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rebuilt with its activity (a rotation), the dialog takes back what newInstance and display set.
		if (savedInstanceState != null) {
			peer = (User) savedInstanceState.getSerializable("peer");
			pendingProfile = (User) savedInstanceState.getSerializable("pendingProfile");
		}
	}

	public void display(User pendingProfile, FragmentManager fragmentManager){
		// Assigned before super.show(...) so the save click passes this profile.
		this.pendingProfile = pendingProfile;
		super.show(fragmentManager, "");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Put a placeholder entry into the saved state
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		// User goes in through putSerializable, so it is Serializable; onCreate reads both keys
		// back.
		outState.putSerializable("peer", peer);
		outState.putSerializable("pendingProfile", pendingProfile);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		// Set its width and height
		super.onStart();
		Dialog dlg = getDialog();
		if(dlg == null)
			return;

		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		params.horizontalMargin = 10;

		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;

		// Make dialog background transparent
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public interface StatusCheckListener {
		/**
		 * Receives the profile passed to display(), or null if the dialog was shown without it.
		 */
		void onStatusConfirmed(User profile);
	}
}
