package net.calrizo.randomchat.android.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.blankj.utilcode.util.SPUtils;

import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.calrizo.randomchat.android.AppResources;
import net.calrizo.randomchat.android.AppResources.IdRes;
import net.calrizo.randomchat.android.AppResources.LayoutId;
import net.calrizo.randomchat.android.AppState;
import net.calrizo.randomchat.android.alipay.PayResult;
import net.calrizo.randomchat.android.common.TypeChecker;
import net.calrizo.randomchat.android.common.Xconf;
import net.calrizo.randomchat.android.http.ExtNet;
import net.calrizo.randomchat.android.http.ExtNet.GetAliPayOrderInfoResponse;
import net.calrizo.randomchat.android.http.ExtNet.GetWeChatPayOrderInfoResponse;
import net.calrizo.randomchat.android.http.ExtNet.OnResponseListener;
import net.calrizo.randomchat.android.http.ExtNet.ResponseResult;
import net.calrizo.randomchat.android.ui.dialog.PayMethodDialog;
import net.calrizo.randomchat.android.ui.dialog.PayMethodDialog.PayMethodListener;
import net.calrizo.randomchat.android.util.AppPrefs;

/**
 * Bottom-anchored shop dialog that shows three item countdowns and lets the user buy point
 * packages or spend points on items. onCreateView binds the buttons to onClick, sets up the WeChat
 * API, starts a once-per-second countdown and registers a receiver for "payment_success". Point
 * buttons open PayMethodDialog; the chosen method fetches a server order through ExtNet, then
 * either runs the Alipay PayTask on a worker thread, whose result returns through payHandler, or
 * sends a WeChat PayReq. Item buttons spend FreePoint through buyUserItem and write the reply into
 * the shared user info.
 */
public class ChargeFragment extends DialogFragment implements OnClickListener {
	AppState session;
	private TextView genderItemText;
	private TextView showDistItemText;
	private TextView intervalItemText;
	/**
	 * Item durations are in seconds, counted from updatedTime, which is in Unix seconds; each
	 * countdown shows the duration minus the seconds elapsed since then.
	 */
	public long genderItemTime;
	public long intervalItemTime;
	public long showDistItemTime;
	public long updatedTime;
	/**
	 * Non-null while a countdown runs; startCountdown creates a timer only when this is null.
	 */
	private Timer countdownTimer = null;
	private com.tencent.mm.opensdk.openapi.IWXAPI wxApi;
	/**
	 * Registered on the activity in onCreateView and removed in onDetach. It shows a toast only
	 * when the extras carry a positive point count and a type TypeChecker accepts, with type 1
	 * assumed when that extra is absent.
	 */
	private BroadcastReceiver paymentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("payment_success")) {
				int paymentType = intent.getIntExtra("payment_type", 1);
				int purchasedPoint = intent.getIntExtra("purchased_point", 0);
				if (purchasedPoint > 0 && TypeChecker.isSupportedType(paymentType)) {
					Toast.makeText(getActivity(), "支付成功!", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	/**
	 * Built on the thread that creates the fragment, so Alipay results posted from the worker
	 * thread in startAliPay are handled there; what 1 is the only case acted on.
	 */
	@SuppressLint("HandlerLeak")
	private Handler payHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();	// payment status code
				
				Intent intent;
				// "9000" shows a success toast and sends a local broadcast; "6001" sends the same
				// broadcast without a toast; any other status shows a failure toast and sends
				// nothing.
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(getActivity(), "充值成功!", Toast.LENGTH_SHORT).show();
					intent = new Intent("rchat_alipay_success");
				}
				else if (TextUtils.equals(resultStatus, "6001")) {
					intent = new Intent("rchat_alipay_success");
				}
				else {
					Toast.makeText(getActivity(), "支付失败", Toast.LENGTH_SHORT).show();
					break;
				}
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
				break;
			}
			}
		}
	};
	
	/**
	 * Builds a PayReq from the server order fields plus the app id from resources and hands it to
	 * wxApi, which initWeChatApi must have set.
	 */
	private void sendWeChatPay(String mch_id, 
			String nonce_str, String prepay_id, String sign, 
			String timestamp, String out_trade_no) {
		// The trade number is saved to the "wechatpay" preferences before the request goes out, so
		// it outlives this fragment.
		SPUtils.getInstance("wechatpay").put("last_out_trade_no", out_trade_no);
		
		String appId = getString(AppResources.StringId.wechat_app_id);
		com.tencent.mm.opensdk.modelpay.PayReq request = new com.tencent.mm.opensdk.modelpay.PayReq();
		request.appId = appId;
		request.partnerId = mch_id;
		request.prepayId =prepay_id;
		request.packageValue = "Sign=WXPay";
		request.nonceStr = nonce_str;
		request.timeStamp = timestamp;
		request.sign = sign;
		
		// When sendReq returns false the request did not reach WeChat, and a toast asks the user
		// to install it.
		if (!wxApi.sendReq(request)) {
			Toast.makeText(getContext(), "请安装微信！", Toast.LENGTH_SHORT).show();
		}
	}
	
    /**
     * Copies the times from the session's user info into the fields and starts the countdown, so
     * the texts show values as soon as the view is built.
     */
    private void loadItemTimes() {
    	long gtime = session.getUserInfo().GenderItemTime;
    	long itime = session.getUserInfo().IntervalItemTime;
    	long stime = session.getUserInfo().ShowDistanceItemTime;
    	long utime = session.getUserInfo().UpdatedTime;
    	
    	genderItemTime = gtime;
    	intervalItemTime = itime;
    	showDistItemTime = stime;
    	updatedTime = utime;

    	startCountdown();
    }

    private void startCountdown() {
    	Date now = new Date();    
    	// Elapsed seconds, taken as absolute. Example: updatedTime 1000 and now 1060 give
    	// passedSec 60; a genderItemTime of 300 shows 0240, while a time of 30 shows 0000.
    	long passedSec = now.getTime() / 1000 - updatedTime;
    	passedSec = Math.abs(passedSec);
    	if (genderItemTime - passedSec > 0) {
    		setGenderItemText(genderItemTime - passedSec);
    	} else {
    		setGenderItemText(0);
    	}
    	if (intervalItemTime - passedSec > 0) {
    		setIntervalItemText(intervalItemTime - passedSec);
    	} else {
    		setIntervalItemText(0);
    	}
    	if (showDistItemTime - passedSec > 0) {
    		setShowDistItemText(showDistItemTime - passedSec);
    	} else {
    		setShowDistItemText(0);
    	}
    	// The first tick runs at once, then every 1000 ms; the null check keeps repeat calls from
    	// starting a second timer.
    	if (countdownTimer == null) {
    		countdownTimer = new Timer();
    		countdownTimer.schedule(new CountdownTask(), 0, 1000);
    	}
    }
    
	private void initWeChatApi() {
		// 通过appId得到IWXAPI这个对象
		String appId = getString(AppResources.StringId.wechat_app_id);
		wxApi = com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(getContext(), appId);
	
		// 将该app注册到微信
		wxApi.registerApp(appId);
	}
	private void initSession() {
		session = AppState.getInstance();
	}
	/**
	 * Sends the item times, update time and free points from the session as a local broadcast
	 * named "rchat_user_info_updated".
	 */
	private void broadcastUserInfo() {
		Intent intent = new Intent("rchat_user_info_updated");
		intent.putExtra("gender_item_time", session.getUserInfo().getGenderItemTime());
		intent.putExtra("interval_item_time", session.getUserInfo().getIntervalItemTime());
		intent.putExtra("show_dist_item_time", session.getUserInfo().getShowDistanceItemTime());
		intent.putExtra("update_time", session.getUserInfo().getUpdatedTime());
		intent.putExtra("free_point", session.getUserInfo().getFreePoint());
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}
	
	private void bindViews(View view) {
		int[] ids = new int[] {
				IdRes.ll_container2,
				IdRes.btn_shop_close2,
				IdRes.btn_buy_gender_item2,
				IdRes.btn_buy_show_dist_item2,
				IdRes.btn_buy_interval_item2,
				IdRes.btn_buy_point12,
				IdRes.btn_buy_point22,
				IdRes.btn_buy_point32,
				IdRes.btn_buy_point42
		};
		
		// Every id gets this fragment as listener and onClick tells them apart; ll_container2 has
		// no branch there, so a tap on it is consumed and does nothing.
		for (int id : ids) {
			view.findViewById(id).setOnClickListener(this);
		}
		
    	genderItemText = (TextView) view.findViewById(IdRes.txt_gender_item_time2);
    	showDistItemText = (TextView) view.findViewById(IdRes.txt_show_dist_item_time2);
    	intervalItemText = (TextView) view.findViewById(IdRes.txt_interval_item_time2);
	}
		
	/**
	 * payV2 blocks until the Alipay flow ends, so it runs on its own thread and the result map
	 * reaches payHandler as message what 1.
	 */
	private void startAliPay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(getActivity());
                // 调用支付接口，获取支付结果
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
		
	}
	/**
	 * packageIndex 0 to 3 comes from the four point buttons and is passed unchanged to whichever
	 * order request the user picks.
	 */
	private void showPayChoice(final int packageIndex) {
		PayMethodDialog dlg = PayMethodDialog.newInstance(new PayMethodListener() {
			@Override
			public void onAlipayClicked() {
				requestAliPayOrder(packageIndex);
			}
			@Override
			public void onWechatPayClicked() {
				requestWeChatOrder(packageIndex);
			}
		});
		dlg.show(getFragmentManager(), null);
	}
	/**
	 * The server-signed order string goes straight to startAliPay; failures from either order
	 * request show errorDetail as a toast.
	 */
	private void requestAliPayOrder(int packageIndex) {
		session.getExtNet().getAliPayOrderInfo(getActivity(), session.getUserInfo().ExtUserId, packageIndex, new OnResponseListener() {
			@Override
			public void onFailure(int errorCode, String errorDetail) {
				Toast.makeText(getActivity(), errorDetail, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onSuccess(ResponseResult result) {
				GetAliPayOrderInfoResponse response = (GetAliPayOrderInfoResponse) result;
				String orderInfo = response.signed_order_info;
				startAliPay(orderInfo);
			}
		});
	}
	private void requestWeChatOrder(int packageIndex) {
		session.getExtNet().getWeChatPayOrderInfo(getActivity(), session.getUserInfo().ExtUserId, packageIndex, new OnResponseListener() {
			@Override
			public void onFailure(int errorCode, String errorDetail) {
				Toast.makeText(getActivity(), errorDetail, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onSuccess(ResponseResult result) {
				GetWeChatPayOrderInfoResponse response = (GetWeChatPayOrderInfoResponse) result;
				sendWeChatPay(response.mch_id, 
						response.nonce_str, response.prepay_id, response.sign, 
						response.timestamp, response.out_trade_no);
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutId.fragment_charge2, container, false);
		initSession();
		bindViews(view);
		
		initWeChatApi();
		
    	loadItemTimes();
		
    	getActivity().registerReceiver(paymentReceiver, new IntentFilter("payment_success"));
    	
		return view;
	}
	
	public void setGenderItemText(long diffsecs) {
		// Pads to at least four digits, e.g. 75 becomes "0075" and 12345 stays "12345".
		String strSec = String.format("%04d", diffsecs);
		genderItemText.setText(strSec);
	}
	public void setShowDistItemText(long diffsecs) {
		String strSec = String.format("%04d", diffsecs);
		showDistItemText.setText(strSec);
	}
	public void setIntervalItemText(long diffsecs) {
		String strSec = String.format("%04d", diffsecs);
		intervalItemText.setText(strSec);
	}
	
	/**
	 * Cost by item type: 0 needs 1000 points, 2 needs 2000, 1 needs 3000, and any other value
	 * keeps 1000. Example: with FreePoint 2500, type 1 is refused with msg_must_buy_point and no
	 * request is made, while type 2 goes to the server.
	 */
	public void buyItem(int itemType) {
		int requiredPoint = 1000;
		if (itemType == 0) requiredPoint = 1000;
		else if (itemType == 2) requiredPoint = 2000;
		else if (itemType == 1) requiredPoint = 3000;
		
		if (session.getUserInfo().FreePoint >= requiredPoint) {
			session.getExtNet().buyUserItem(getActivity(), session.getUserInfo().ExtUserId, itemType, new OnResponseListener() {
				@Override
				public void onFailure(int errorCode, String errorDetail) {
					// errorDetail is passed through Xconf.getLanguage before it is shown.
					Toast.makeText(getActivity(), 
							Xconf.getInstance(getActivity()).getLanguage(errorDetail),
							Toast.LENGTH_LONG).show();
				}

				@Override
				public void onSuccess(ResponseResult result) {
					ExtNet.ExtBuyItemResponse body = (ExtNet.ExtBuyItemResponse) result;
					
					Date now = new Date();
					// The reply replaces the local points and item times, and UpdatedTime becomes
					// the local time in seconds, so the next countdown tick measures from the
					// purchase.
					session.getUserInfo().setFreePoint(body.Point);
					session.getUserInfo().setUpdatedTime(now.getTime() / 1000);
					session.getUserInfo().setIntervalItemTime(body.IntervalItem);
					session.getUserInfo().setGenderItemTime(body.GenderItem);
					session.getUserInfo().setShowDistanceItemTime(body.ShowDistItem);
					broadcastUserInfo();
					AppPrefs.setItemBought(getActivity(), true);
				}
			});
		} else {
			if (getActivity() != null)
				Toast.makeText(getActivity(), AppResources.StringId.msg_must_buy_point, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Undoes the registration made in onCreateView and stops the countdown so its ticks stop
	 * posting to the activity.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		getActivity().unregisterReceiver(paymentReceiver);
		
		if (countdownTimer != null) {
			countdownTimer.purge();
			countdownTimer.cancel();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog, and then the window setup
        // is skipped.
        if (dialog == null) 
            return;
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Fills the window and pins it to the bottom; the transparent background lets the layout's
        // own background show.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == IdRes.btn_shop_close2) {
			if (countdownTimer != null) {
				countdownTimer.purge();
				countdownTimer.cancel();
				// Nulled so a later startCountdown creates a new timer instead of keeping the
				// cancelled one.
				countdownTimer = null;
			}
			dismiss();
			return;
		} 
		if (id == IdRes.btn_buy_point12) {
			showPayChoice(0);
			return;
		}
		if (id == IdRes.btn_buy_point22) {
			showPayChoice(1);
			return;
		}
		if (id == IdRes.btn_buy_point32) {
			showPayChoice(2);
			return;
		}
		if (id == IdRes.btn_buy_point42) {
			showPayChoice(3);
			return;
		}
		if (id == IdRes.btn_buy_gender_item2) {
			buyItem(0);
			return;
		}
		if (id == IdRes.btn_buy_interval_item2) {
			buyItem(1);
			return;
		}
		if (id == IdRes.btn_buy_show_dist_item2) {
			buyItem(2);
			return;
		}
	}
	
	/**
	 * Runs on the Timer thread and posts each tick to the UI thread, since the TextViews may only
	 * be changed there.
	 */
	class CountdownTask extends TimerTask {

		@Override
		public void run() {
	    	getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
			    	long passedSec, restTime;
			    	// Re-reads the session each tick, so times written by a purchase in buyItem
			    	// show up without restarting the timer.
			    	genderItemTime = session.getUserInfo().GenderItemTime;
			    	intervalItemTime = session.getUserInfo().IntervalItemTime;
			    	showDistItemTime = session.getUserInfo().ShowDistanceItemTime;
			    	updatedTime = session.getUserInfo().UpdatedTime;
			    			    	
			    	Date now = new Date();    
			    	passedSec = now.getTime() / 1000 - updatedTime;
			    	
			    	restTime = genderItemTime - Math.abs(passedSec);
			    	// Negative remainders show as 0000, so an expired item stays at zero.
			    	if (restTime >=0) {
			    		setGenderItemText(restTime);
			    	} else {
			    		setGenderItemText(0);
			    	}
			    	
			    	restTime = intervalItemTime - passedSec;
			    	if (restTime >= 0) {
			    		setIntervalItemText(restTime);
			    	} else {
			    		setIntervalItemText(0);
			    	}

			    	restTime = showDistItemTime - passedSec;
			    	if (restTime >= 0) {
			    		setShowDistItemText(restTime);
			    	} else {
			    		setShowDistItemText(0);
			    	}
				}
	    	});
		}
	}
}
