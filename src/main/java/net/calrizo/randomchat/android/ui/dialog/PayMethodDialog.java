package net.calrizo.randomchat.android.ui.dialog;

import android.support.v4.app.DialogFragment;

/**
 * Minimal: the members ChargeFragment needs to compile. Choosing Alipay or WeChat Pay is left to
 * random chat part 2.
 */
public class PayMethodDialog extends DialogFragment {

	public interface PayMethodListener {
		void onAlipayClicked();

		void onWechatPayClicked();
	}

	private PayMethodListener listener;

	public static PayMethodDialog newInstance(PayMethodListener listener) {
		PayMethodDialog dlg = new PayMethodDialog();
		dlg.listener = listener;
		return dlg;
	}
}
