/*
 * Shows a bottom-anchored dialog with two payment buttons and a cancel button, reports the choice
 * to a PayMethodListener and then closes.
 */
package com.galvevel.strangemoment.ui.fragments.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.galvevel.strangemoment.R;

public class PayMethodDialog extends BaseDialog implements View.OnClickListener{

	/**
	 * May be null; every call on it is guarded.
	 */
	private PayMethodListener listener;

	public PayMethodDialog(Context context, PayMethodListener listener) {
		super(context);
		setContentView(R.layout.dialog_pay_method);

		this.listener = listener;

		findViewById(R.id.btn_alipay).setOnClickListener(this);
		findViewById(R.id.btn_wechat_pay).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	public static PayMethodDialog showPayMethod(Context context, PayMethodListener listener) {
		PayMethodDialog dialog = new PayMethodDialog(context, listener);

		WindowManager.LayoutParams wl = dialog.getWindow().getAttributes();
		wl.gravity = Gravity.BOTTOM;
		dialog.getWindow().setAttributes(wl);
		// A touch outside closes the dialog without any listener call.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		return dialog;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_alipay:
				if(listener != null)
					listener.onAlipayClicked();
				break;
			case R.id.btn_wechat_pay:
				if(listener != null)
					listener.onWechatPayClicked();
			// The WeChat case runs on into this one, so both it and cancel reach the break and
			// then dismiss(); ids not listed return without closing.
			case R.id.btn_cancel:
				break;
			default:
				return;
		}

		dismiss();
	}

	public interface PayMethodListener {
		void onAlipayClicked();
		void onWechatPayClicked();
	}
}
