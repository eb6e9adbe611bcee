/*
 * Shop screen that shows three item countdowns, sells points through Alipay or WeChat Pay, and
 * spends points on items. `onCreateView` caches the application, wires the buttons, creates the
 * WeChat API, loads the stored item times and starts a one-second Timer, then registers a receiver
 * for "payment_success". A point button opens PayMethodDialog; the chosen method requests a server
 * order through ApiClient and passes it to `payWithAlipay`, which runs on a worker thread and
 * reports to `payHandler`, or to `submitWechatPay`. An item button checks the point balance and
 * calls `buyRChatItem`, whose success writes new times into the shared settings that every timer
 * tick rereads. The Timer stops on the close button or in `onDetach`.
 */
package com.galvevel.strangemoment.ui.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.d.ApiClient;
import com.galvevel.strangemoment.ui.activity.MainActivity;
import com.galvevel.strangemoment.ui.fragments.dialog.PayMethodDialog;
import com.galvevel.strangemoment.util.AppUtils;
import net.calrizo.randomchat.android.common.TypeChecker;
import net.calrizo.randomchat.android.alipay.PayResult;

import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ChargeFragment
  extends android.support.v4.app.Fragment
  implements View.OnClickListener {
  /**
   * Set by `initApplication`; `loadTimes`, the countdown and every purchase read settings through
   * it, so it must be set first.
   */
  MateApplication application;
  private TextView genderItemTimeView;
  private TextView intervalItemTimeView;
  private TextView showDistItemTimeView;
  private com.tencent.mm.opensdk.openapi.IWXAPI wechatApi;
  /**
   * Null whenever no countdown runs; `startCountdown` only creates a Timer when this is null,
   * which keeps repeated calls from stacking timers.
   */
  private Timer countdownTimer = null;
  /**
   * The three remaining values are seconds as of `startTimeSeconds`, copied from settings fields
   * `lastSeenTime`, `createdTime` and `updatedTime` respectively.
   */
  public long genderItemRemaining;

  public long intervalItemRemaining;

  public long showDistItemRemaining;

  /**
   * Epoch seconds taken from settings `lastChatTime`, which `buyItem` sets to the purchase moment.
   */
  public long startTimeSeconds;

  private void submitWechatPay(String mch, String nonceStr, String paySign, String sign, String timeStamp, String outTradeNo) {
    // Saved before `sendReq`, so the order number is stored even when the request is not sent.
    com.blankj.utilcode.util.SPUtils.getInstance("wechatpay").put("last_out_trade_no", outTradeNo);
    String wechatAppId = getString(R.string.wechat_app_id);
    com.tencent.mm.opensdk.modelpay.PayReq req = new com.tencent.mm.opensdk.modelpay.PayReq();
    req.appId = wechatAppId;
    req.partnerId = mch;
    // The `paySign` argument carries the order's prepayId, as `requestWechatOrder` passes it.
    req.prepayId = paySign;
    req.packageValue = "Sign=WXPay";
    req.nonceStr = nonceStr;
    req.timeStamp = timeStamp;
    req.sign = sign;
    boolean result = this.wechatApi.sendReq(req);
    // When `sendReq` returns false, a toast asks the user to install WeChat and nothing else
    // happens.
    if (!result) {
      Toast.makeText(getContext(), "请安装微信！", Toast.LENGTH_SHORT).show();
    }
  }

  private void initApplication() {
    // The cast assumes the application context is a MateApplication and throws ClassCastException
    // otherwise.
    this.application = (MateApplication)getActivity().getApplicationContext();
  }

  private void loadTimes() {
    long _wait = this.application.getSettings().lastSeenTime;
    long _charge = this.application.getSettings().createdTime;
    long _view = this.application.getSettings().updatedTime;
    long _time = this.application.getSettings().lastChatTime;
    this.genderItemRemaining = _wait;
    this.intervalItemRemaining = _charge;
    this.showDistItemRemaining = _view;
    this.startTimeSeconds = _time;
    startCountdown();
  }

  private void bindViews(View v) {
    // Every id must exist in `fragment_charge`, or `findViewById` returns null and
    // `setOnClickListener` throws. `ll_container` and `btn_buy_regular_item` get the listener, but
    // `onClick` has no branch for them, so their clicks do nothing.
    int[] children = { R.id.ll_container, R.id.btn_shop_close, R.id.btn_buy_gender_item, R.id.btn_buy_show_dist_item, R.id.btn_buy_interval_item, R.id.btn_buy_point1, R.id.btn_buy_point2, R.id.btn_buy_point3, R.id.btn_buy_point4, R.id.btn_buy_regular_item };
    for (int childId : children) {
      v.findViewById(childId).setOnClickListener(this);
    }
    this.genderItemTimeView = ((TextView)v.findViewById(R.id.txt_gender_item_time));
    this.showDistItemTimeView = ((TextView)v.findViewById(R.id.txt_show_dist_item_time));
    this.intervalItemTimeView = ((TextView)v.findViewById(R.id.txt_interval_item_time));
  }

  // Remaining item times are counted from startTimeSeconds.
  private void startCountdown() {
    // Example: start 1000, now 1030 gives offset 30, and 100 remaining shows 70. Math.abs makes a
    // start time 30 seconds in the future count the same as 30 in the past.
    long offset = Math.abs(new Date().getTime() / 1000L - this.startTimeSeconds);
    long r = this.genderItemRemaining - offset;
    if (r > 0L) {
      setGenderItemTime(r);
    }
    else {
      setGenderItemTime(0L);
    }
    r = this.showDistItemRemaining - offset;
    if (r > 0L) {
      setShowDistItemTime(r);
    }
    else {
      setShowDistItemTime(0L);
    }
    r = this.intervalItemRemaining - offset;
    if (r > 0L) {
      setIntervalItemTime(r);
    }
    else {
      setIntervalItemTime(0L);
    }
    // The first tick runs immediately and then once per second, repainting the views this method
    // just set.
    if (this.countdownTimer == null) {
      this.countdownTimer = new Timer();
      this.countdownTimer.schedule(new CountdownTask(), 0L, 1000L);
    }
  }

  /**
   * Created while the fragment is constructed, so `handleMessage` runs on that thread's looper.
   * Status "9000" shows a success toast, then refreshes. "6001" shows nothing but still refreshes.
   * Any other status shows a failure toast and returns before `scheduleRefresh`.
   */
  @SuppressLint({"HandlerLeak"})
  private Handler payHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      int what = msg.what;
      if (what == 1) {
        PayResult payResult = new PayResult((Map<String, String>)msg.obj);
        // The return value of `getResult` is discarded; only the status is checked.
        payResult.getResult();
        String resultStatus = payResult.getResultStatus();
        if (TextUtils.equals(resultStatus, "9000")) {
          Toast.makeText(ChargeFragment.this.getActivity(), "充值成功!", 0).show();
        }
        else if (!TextUtils.equals(resultStatus, "6001")) {
          Toast.makeText(ChargeFragment.this.getActivity(), "支付失败", 0).show();
          return;
        }
        ChargeFragment.this.application.scheduleRefresh();
      }
    }
  };

  /**
   * Runs on the Timer's own thread and posts the work to the UI thread, since views may only be
   * changed there. Each tick rereads settings, so a purchase made in `buyItem` shows up on the
   * next tick without restarting the timer.
   */
  class CountdownTask
    extends TimerTask {
    CountdownTask() {}
    @Override
    public void run() {
      ChargeFragment.this.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ChargeFragment.this.genderItemRemaining = ChargeFragment.this.application.getSettings().lastSeenTime;
          ChargeFragment.this.intervalItemRemaining = ChargeFragment.this.application.getSettings().createdTime;
          ChargeFragment.this.showDistItemRemaining = ChargeFragment.this.application.getSettings().updatedTime;
          ChargeFragment.this.startTimeSeconds = ChargeFragment.this.application.getSettings().lastChatTime;
          // Same arithmetic as `startCountdown`. Example: start 500, now 620 and gender value 90
          // gives 90 - 120 = -30, so 0 is shown.
          long offset = new Date().getTime() / 1000L - ChargeFragment.this.startTimeSeconds;
          long r = ChargeFragment.this.genderItemRemaining - Math.abs(offset);
          if (r >= 0L) {
            ChargeFragment.this.setGenderItemTime(r);
          }
          else {
            ChargeFragment.this.setGenderItemTime(0L);
          }
          r = ChargeFragment.this.showDistItemRemaining - Math.abs(offset);
          if (r >= 0L) {
            ChargeFragment.this.setShowDistItemTime(r);
          }
          else {
            ChargeFragment.this.setShowDistItemTime(0L);
          }
          r = ChargeFragment.this.intervalItemRemaining - Math.abs(offset);
          if (r >= 0L) {
            ChargeFragment.this.setIntervalItemTime(r);
          }
          else {
            ChargeFragment.this.setIntervalItemTime(0L);
          }
        }
      });
    }
  }

  private void payWithAlipay(final String orderInfo) {
    Runnable payRunnable = new Runnable() {
      @Override
      public void run() {
        // `payV2` blocks until the Alipay flow finishes, which is why this runs on a new Thread
        // rather than the UI thread.
        PayTask alipay = new PayTask(ChargeFragment.this.getActivity());
        Map<String, String> result = alipay.payV2(orderInfo, true);
        // Logs the whole result map under the tag "msp".
        Log.i("msp", result.toString());
        // `what = 1` is the only code `payHandler` acts on; the map becomes the PayResult there.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = result;
        ChargeFragment.this.payHandler.sendMessage(msg);
      }
    };
    Thread payThread = new Thread(payRunnable);
    payThread.start();
  }

  private void initWechat() {
    // Must run before any `submitWechatPay`, which uses `wechatApi` and the same app id.
    String wechatAppId = getString(R.string.wechat_app_id);
    this.wechatApi = com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(getContext(), wechatAppId);
    this.wechatApi.registerApp(wechatAppId);
  }

  private BroadcastReceiver paymentReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only reacts to "payment_success". A missing `purchased_point` defaults to 0, which
      // suppresses the toast, and a missing `payment_type` defaults to 1. It changes no times or
      // balances.
      if (intent.getAction().equals("payment_success")) {
        int type = intent.getIntExtra("payment_type", 1);
        int point = intent.getIntExtra("purchased_point", 0);
        if ((point > 0) && (TypeChecker.isSupportedType(type))) {
          Toast.makeText(ChargeFragment.this.getActivity(), "支付成功!", 0).show();
        }
      }
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_charge, container, false);
    initApplication();
    bindViews(v);
    initWechat();
    loadTimes();
    // Registered on the activity through a global receiver and removed in `onDetach`. The item
    // purchase path instead uses LocalBroadcastManager for "point_update".
    getActivity().registerReceiver(this.paymentReceiver, new IntentFilter("payment_success"));
    return v;
  }

  /**
   * `purchaseIndex` is 0 to 3 from the four point buttons and reaches the server unchanged by
   * either payment method.
   */
  private void showPurchaseDialog(int purchaseIndex) {
    PayMethodDialog.showPayMethod(getActivity(), new PayMethodDialog.PayMethodListener() {
      @Override
      public void onAlipayClicked() {
        ChargeFragment.this.requestAlipayOrder(purchaseIndex);
      }

      @Override
      public void onWechatPayClicked() {
        ChargeFragment.this.requestWechatOrder(purchaseIndex);
      }
    });
  }

  private void requestAlipayOrder(int purchaseIndex) {
    // Orders are tied to the settings `userId`, whereas `buyItem` sends the device id.
    this.application.getNet().getAliPayOrderInfo(getActivity(), this.application.getSettings().userId, purchaseIndex, new ApiClient.ApiCallback()
            {
              @Override
              public void onResult(ApiClient.ApiResult result) {
                // The result is cast to AliPayOrderResult; its `signedOrderInfo` goes straight to
                // PayTask.
                ApiClient.AliPayOrderResult orderInfo = (ApiClient.AliPayOrderResult)result;
                ChargeFragment.this.payWithAlipay(orderInfo.signedOrderInfo);
              }

              @Override
              public void onError(String message) {
                Toast.makeText(ChargeFragment.this.getActivity(), message, Toast.LENGTH_SHORT).show();
              }
            });
  }

  private void requestWechatOrder(int purchaseIndex) {
    this.application.getNet().getWeChatPayOrderInfo(getActivity(), this.application.getSettings().userId, purchaseIndex, new ApiClient.ApiCallback()
            {
              @Override
              public void onResult(ApiClient.ApiResult result) {
                ApiClient.WeChatPayOrderResult orderInfo = (ApiClient.WeChatPayOrderResult)result;
                ChargeFragment.this.submitWechatPay(orderInfo.mchId, orderInfo.nonceStr, orderInfo.prepayId, orderInfo.sign, orderInfo.timestamp, orderInfo.outTradeNo);
              }

              @Override
              public void onError(String message) {
                Toast.makeText(ChargeFragment.this.getActivity(), message, Toast.LENGTH_SHORT).show();
              }
            });
  }

  public void setGenderItemTime(long seconds) {
    // `%04d` left-pads with zeros: 75 becomes "0075", while values above 9999 print in full, e.g.
    // "12345". Callers clamp to 0, so no minus sign appears.
    this.genderItemTimeView.setText(String.format("%04d", new Object[] { Long.valueOf(seconds) }));
  }

  public void setShowDistItemTime(long seconds) {
    this.showDistItemTimeView.setText(String.format("%04d", new Object[] { Long.valueOf(seconds) }));
  }

  public void setIntervalItemTime(long seconds) {
    this.intervalItemTimeView.setText(String.format("%04d", new Object[] { Long.valueOf(seconds) }));
  }

  public void buyItem(int itemType) {
    // Price table: type 0 costs 1000, 2 costs 2000, 1 costs 3000, and any other type keeps the
    // default 1000.
    int requiredPoint = 1000;
    if (itemType == 0) {
      requiredPoint = 1000;
    }
    else if (itemType == 2) {
      requiredPoint = 2000;
    }
    else if (itemType == 1) {
      requiredPoint = 3000;
    }
    // Settings `status` holds the point balance; the check runs on the client before any request,
    // so a short balance never reaches the server.
    if (this.application.getSettings().status >= requiredPoint) {
      this.application.getNet().buyRChatItem(getActivity(), AppUtils.getDeviceId(getActivity()), itemType, new ApiClient.ApiCallback()
              {
                @Override
                public void onResult(ApiClient.ApiResult result) {
                  ApiClient.BuyChatItemResult r = (ApiClient.BuyChatItemResult)result;
                  Date now = new Date();
                  // The server's new item seconds become the countdown base, and `lastChatTime` is
                  // reset to now so the offset starts again from zero.
                  ChargeFragment.this.application.getSettings().lastSeenTime = r.genderItem;
                  ChargeFragment.this.application.getSettings().createdTime = r.intervalItem;
                  ChargeFragment.this.application.getSettings().updatedTime = r.showDistItem;
                  ChargeFragment.this.application.getSettings().lastChatTime = now.getTime() / 1000L;
                  // The balance is replaced by the server's figure, not reduced locally, and
                  // "point_update" lets other screens reread it.
                  ChargeFragment.this.application.getSettings().status = r.point;
                  android.support.v4.content.LocalBroadcastManager.getInstance(ChargeFragment.this.getActivity()).sendBroadcast(new Intent("point_update"));
                  Toast.makeText(ChargeFragment.this.getActivity(), R.string.msg_item_purchased, 0).show();
                }

                @Override
                public void onError(String message) {
                  Toast.makeText(ChargeFragment.this.getActivity(), message, 0).show();
                }
              });
    }
    else if (getActivity() != null) {
      Toast.makeText(getActivity(), R.string.msg_must_buy_point, 0).show();
    }
  }

  @Override
public void onDetach() {
    super.onDetach();
    getActivity().unregisterReceiver(this.paymentReceiver);
    // purge drops cancelled tasks and cancel stops the thread. Nulling the field, as the close
    // button does, lets startCountdown create a new timer if the fragment is attached again.
    if (this.countdownTimer != null) {
      this.countdownTimer.purge();
      this.countdownTimer.cancel();
      this.countdownTimer = null;
    }
  }

  @Override
public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.btn_shop_close) {
      // The Timer is stopped before leaving the screen so no tick runs after the back stack pops.
      if (this.countdownTimer != null) {
        this.countdownTimer.purge();
        this.countdownTimer.cancel();
        this.countdownTimer = null;
      }
      ((MainActivity)getActivity()).popBackStackIfNeeded();
    }
    else if (id == R.id.btn_buy_point1) {
      // The four point buttons map to order indexes 0 to 3 in order.
      showPurchaseDialog(0);
    }
    else if (id == R.id.btn_buy_point2) {
      showPurchaseDialog(1);
    }
    else if (id == R.id.btn_buy_point3) {
      showPurchaseDialog(2);
    }
    else if (id == R.id.btn_buy_point4) {
      showPurchaseDialog(3);
    }
    else if (id == R.id.btn_buy_gender_item) {
      // Item types match the price table in `buyItem`: gender 0 costs 1000, interval 1 costs 3000
      // and show distance 2 costs 2000.
      buyItem(0);
    }
    else if (id == R.id.btn_buy_interval_item) {
      buyItem(1);
    }
    else if (id == R.id.btn_buy_show_dist_item) {
      buyItem(2);
    }
  }
}
