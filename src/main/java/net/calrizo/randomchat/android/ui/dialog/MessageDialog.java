package net.calrizo.randomchat.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import net.calrizo.randomchat.android.common.Xconf;
import net.calrizo.randomchat.android.tcp.message.Message;
import net.calrizo.randomchat.android.util.AppUtil;

/**
 * Shows a chat message that arrives while another screen (photo view, photo edit) covers the chat.
 */
public class MessageDialog extends AlertDialog {

	public MessageDialog(Activity activity, Message message) {
		super(activity);
		setMessage(AppUtil.getMessageText(message, activity));
		setButton(BUTTON_POSITIVE, Xconf.getInstance(activity).getLanguage("btn_ok"), (OnClickListener) null);
	}
}
