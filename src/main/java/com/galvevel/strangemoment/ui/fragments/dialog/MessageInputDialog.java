/*
 * Collects a private message for the profile given to display(), pre-filling the field with the
 * last message sent and showing that profile's name in its sex color. The yes button passes
 * non-empty text to the listener, stores it under the "LastMessage" preference and closes the
 * dialog. The no button only clears the field and closes. onCancel and onDismiss share the
 * cancelled flag so that one closing reports onDismissed once. mProfile must be set through
 * display() before the view is built; if it is null, the name line keeps its layout text.
 */
package com.galvevel.strangemoment.ui.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.model.Thresholds;
import com.galvevel.strangemoment.model.User;

public class MessageInputDialog extends android.support.v4.app.DialogFragment {

	// Listener
	private MessageInputListener listener = null;

	// Controls
	private TextView txtOther = null;
	private TextView txtPoint = null;

	// User Information
	private User mProfile = null;

	// Set by onCancel, which the dismiss callback always follows, so one closing tells the listener once
	private boolean cancelled = false;

	public static MessageInputDialog newInstance(MessageInputListener listener) {
		MessageInputDialog fragment = new MessageInputDialog();
		fragment.listener = listener;

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Keep the Dialog from being cancelable by touching outside the Dialog Window
		getDialog().setCanceledOnTouchOutside(false);
		// The no-title feature must be requested before the dialog's content is set, and
		// DialogFragment sets it only after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		View view = View.inflate(getActivity(), R.layout.alert_message, null);
		txtOther = (TextView) view.findViewById(R.id.other);
		if(mProfile != null) {
			txtOther.setText(mProfile.getDisplayText());
			// Sex 0 picks the male color; any other value, not only 1, picks the female color.
			int colorCode = mProfile.sex == 0 ? R.color.male_color : R.color.female_color;
			txtOther.setTextColor(getResources().getColor(colorCode));
		}

		txtPoint = (TextView) view.findViewById(R.id.point);
		// The format's single %d is filled with the current value of Thresholds.messageCost.
		txtPoint.setText(String.format("\u53d1\u9001\u79c1\u4fe1\u987b\u6d88\u8017%d\u91d1\u5e01", Thresholds.messageCost));

		final EditText etMessage = (EditText) view.findViewById(R.id.message);
		SharedPreferences sp = getActivity().getSharedPreferences("LastMessage", Context.MODE_PRIVATE);
		// Pre-fills the field with the last message sent from this dialog, or an empty string if
		// none is saved. The no button clears the field but not this preference, so the next
		// opening shows the message again.
		etMessage.setText(sp.getString("LastMessage", ""));

		// Yes button click listener
		view.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String message = etMessage.getText().toString();
				if (!message.isEmpty()) {

					// With no listener the click does nothing else: the text is not saved or
					// cleared and dismiss() is not called.
					if(listener!=null) {
						// Reads the field again instead of using message; both hold the same text
						// at this point.
						listener.onMessageEntered(etMessage.getText().toString());
					}
					else
					{
						return;
					}

					// Save the message
					SharedPreferences sp = getActivity().getSharedPreferences("LastMessage", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("LastMessage", message);
					// apply() updates the in-memory preferences at once and writes to disk in the
					// background, so the next opening sees the text even before the write ends.
					editor.apply();

					// dismiss() leads to onDismiss with cancelled still false, so after
					// onMessageEntered the listener also gets onDismissed.
					etMessage.setText("");
					dismiss();

				} else {
					// Empty input leaves the dialog open and only shows this short toast.
					Toast.makeText(getActivity(), R.string.msg_input_message, Toast.LENGTH_SHORT).show();
				}

			}
		});

		// No button click listener
		view.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				etMessage.setText("");
				dismiss();
			}
		});

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void display(User profile, FragmentManager fragmentManager) {
		// Must be assigned before super.show(...) so the view built afterwards sees this profile.
		mProfile = profile;
		super.show(fragmentManager, "MessageInputDialogFragment");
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

		// MATCH_PARENT spans the window across the screen; WRAP_CONTENT lets the height follow the
		// inflated layout.
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;

		// Make dialog background transparent
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		cancelled = true;
		if(listener != null)
			listener.onDismissed();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Closing through the buttons' dismiss() arrives here with cancelled false, so the
		// listener hears onDismissed now; after a cancel, onCancel has already told it.
		if(listener != null && !cancelled)
			listener.onDismissed();
		// Reset so that a later showing of the same instance starts uncancelled.
		cancelled = false;
	}

	/**
	 * onMessageEntered gets the non-empty text from the yes button; onDismissed comes once per
	 * closing, whether the dialog was cancelled or dismissed.
	 */
	public interface MessageInputListener {
		void onMessageEntered(String msg);
		void onDismissed();
	}
}
