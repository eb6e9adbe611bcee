package net.calrizo.randomchat.android.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import net.calrizo.randomchat.android.R;

/**
 * The shop's choice between Alipay and WeChat Pay, as a DialogFragment (the app's own
 * PayMethodDialog is a plain Dialog): a choice is reported, then the dialog closes; cancel only
 * closes it.
 */
public class PayMethodDialog extends DialogFragment implements View.OnClickListener {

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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.dialog_pay_method, container, false);
		view.findViewById(R.id.btn_alipay).setOnClickListener(this);
		view.findViewById(R.id.btn_wechat_pay).setOnClickListener(this);
		view.findViewById(R.id.btn_cancel).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_alipay) {
			listener.onAlipayClicked();
		} else if (v.getId() == R.id.btn_wechat_pay) {
			listener.onWechatPayClicked();
		}
		dismiss();
	}
}
