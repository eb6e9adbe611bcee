package net.calrizo.randomchat.android.ui.dialog;

import android.app.DialogFragment;

/**
 * Minimal: the members ChatActivity needs to compile. The radar screen shown while a distance
 * match is searched is left to random chat part 2.
 */
public class RadarDialog extends DialogFragment {

	public interface RadarListener {
		void onRadarCancelled();

		void onRadarDismissed();
	}

	private RadarListener listener;

	public static RadarDialog newInstance(RadarListener listener) {
		RadarDialog dlg = new RadarDialog();
		dlg.listener = listener;
		return dlg;
	}
}
