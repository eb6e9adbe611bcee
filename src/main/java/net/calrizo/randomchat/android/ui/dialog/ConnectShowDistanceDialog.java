/*
 * Shows a popup with a single start button for a match with the show-distance item; pressing it
 * calls ShowDistanceListener.onConnectClicked. The button is enabled only while the location
 * consent box is checked, and that consent is read from and written to AppPrefs. onCreateView
 * reads AppState's user info for the point count and the item's remaining seconds, runs a
 * half-second Timer that redraws that countdown, and registers a local broadcast receiver.
 * onDismiss cancels the timer and unregisters the receiver. A "FreePurchaseSuccessNotify"
 * broadcast adds its freePoint extra to the stored free points and refreshes the text.
 */
package net.calrizo.randomchat.android.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.calrizo.randomchat.android.AppResources;
import net.calrizo.randomchat.android.AppState;
import net.calrizo.randomchat.android.util.AppPrefs;
import net.calrizo.randomchat.android.util.AppUtil;
import net.calrizo.randomchat.android.common.UserInfo;
import net.calrizo.randomchat.android.common.Xconf;

public class ConnectShowDistanceDialog extends DialogFragment {
     private AppState dataManager;
     private CheckBox cbAgreeLocPolicy;
     private Xconf xconf;

     private TextView txtPoint;
     /**
      * Created at most once by startCountdown, only when time remains, and cleared in onDismiss.
      */
     private Timer timer = null;

     /**
      * Set only in newInstance. When it is null, pressing start just closes the dialog.
      */
     private ShowDistanceListener listener = null;

     private TextView txtShowDistItemTime;
     /**
      * Item length in seconds, counted down from updatedTime.
      */
     public long showDistanceItemTime;
     public long updatedTime;
     private Button btnStartConnectShowDist;
     private Handler handler;

     public static ConnectShowDistanceDialog newInstance(ShowDistanceListener listener) {
          ConnectShowDistanceDialog dlg = new ConnectShowDistanceDialog();
          dlg.listener = listener;
          return dlg;
     }

     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

          getDialog().setCanceledOnTouchOutside(true);
          getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

          View root = inflater.inflate(AppResources.LayoutId.popup_connect_show_distance, container, false);

          // Must be set before initViews and loadItemTimes, which both read the user info through
          // it.
          dataManager = AppState.getInstance();
          handler = new Handler();
          xconf = Xconf.getInstance(getActivity());

          initViews(root);
          loadItemTimes();

          // Registered after the views are bound, so txtPoint exists when a broadcast arrives.
          // Local broadcasts are delivered within this app's process.
          LocalBroadcastManager.getInstance(getActivity()).registerReceiver(freePurchaseReceiver,
                  new IntentFilter("FreePurchaseSuccessNotify"));
          return root;
     }

     /**
      * Binds the widgets, shows the point count, and ties the start button's enabled state to the
      * consent checkbox.
      */
     private void initViews(View root) {
          cbAgreeLocPolicy = (CheckBox) root.findViewById(AppResources.IdRes.cb_agree_loc_policy);
          btnStartConnectShowDist = (Button) root.findViewById(AppResources.IdRes.btn_start_connect_show_dist);
          txtShowDistItemTime = (TextView) root.findViewById(AppResources.IdRes.txt_show_dist_item_time);

          txtPoint = (TextView) root.findViewById(AppResources.IdRes.txt_point);

          btnStartConnectShowDist.setText(xconf.getLanguage("btn_start_connect_show_dist"));

          UserInfo userInfo = dataManager.getUserInfo();
          txtPoint.setText(AppUtil.formatNumber(userInfo.getFreePoint()) + " P");

          final RelativeLayout cbLayout = (RelativeLayout) root.findViewById(AppResources.IdRes.rl_cb);

          // Stored consent sets the button's initial state and, when already given, hides the
          // checkbox row so it cannot be withdrawn here.
          cbAgreeLocPolicy.setChecked(AppPrefs.isAgreeLocation(getActivity()));
          if (cbAgreeLocPolicy.isChecked()) {
               cbLayout.setVisibility(View.GONE);
               btnStartConnectShowDist.setEnabled(true);
          } else {
               btnStartConnectShowDist.setEnabled(false);
          }

          // Keeps the button enabled exactly while consent is checked and saves each change for
          // later dialogs.
          cbAgreeLocPolicy.setOnCheckedChangeListener(new OnCheckedChangeListener() {
               @Override
               public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                         btnStartConnectShowDist.setEnabled(true);
                    } else {
                         btnStartConnectShowDist.setEnabled(false);
                    }
                    AppPrefs.setAgreeLocation(getActivity(), isChecked);
               }
          });

          // Dismisses first, so the timer and receiver are released before the listener runs.
          btnStartConnectShowDist.setOnClickListener(new View.OnClickListener() {

               @Override
               public void onClick(View v) {
                    dismiss();
                    if (listener != null) {
                         listener.onConnectClicked();
                    }
               }

          });
     }

     /**
      * Caches the item length and reference time that startCountdown uses for its first display.
      */
     private void loadItemTimes() {
          long showDistanceItemTime = dataManager.getUserInfo().getShowDistanceItemTime();
          long updatedTime = dataManager.getUserInfo().getUpdatedTime();
          this.showDistanceItemTime = showDistanceItemTime;
          this.updatedTime = updatedTime;

          startCountdown();
     }

     /**
      * Example: showDistanceItemTime 1800 and updatedTime 300 seconds ago give 1500, which is
      * shown and starts the timer. A result of 0 or less shows 0 and starts no timer.
      */
     private void startCountdown() {
          long currentTime = new Date().getTime() / 1000; // mills to seconds
          long elapsedTime = Math.abs(currentTime - updatedTime);
          long remainTime = showDistanceItemTime - elapsedTime;

          if (remainTime > 0) {
               showRemainingTime((int) remainTime);
               if (timer == null) {
                    timer = new Timer();
                    timer.schedule(new ShowDistanceCountdownTask(), 0, 500);
               }
          } else {
               showRemainingTime(0);
          }
     }

     /**
      * Runs on the Timer's thread, skips the update once detached, and otherwise posts it to the
      * UI thread.
      */
     class ShowDistanceCountdownTask extends TimerTask {
          @Override
          public void run() {
               Activity activity = getActivity();
               // Detached before onDismiss cancelled the timer: there is no screen to update.
               if (activity == null) {
                    return;
               }
               activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                         // Re-reads both values each tick so changes to the shared user info
                         // appear on the next tick.
                         showDistanceItemTime = dataManager.getUserInfo().getShowDistanceItemTime();
                         updatedTime = dataManager.getUserInfo().getUpdatedTime();
                         long currentTime = new Date().getTime() / 1000;
                         long elapsedTime = Math.abs(currentTime - updatedTime);
                         long remainTime = showDistanceItemTime - elapsedTime;

                         // A negative remainder is shown as 0 while the timer keeps running.
                         if (remainTime >= 0) {
                              showRemainingTime((int) remainTime);
                         } else {
                              showRemainingTime(0);
                         }
                    }
               });
          }
     }

     /**
      * Shows the plain number of seconds, for example "1500".
      */
     public void showRemainingTime(int seconds) {
          String text = String.valueOf(seconds);
          txtShowDistItemTime.setText(text);
     }

     @Override
     public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
     }

     /**
      * Releases the timer and the receiver registered in onCreateView before the framework's
      * dismiss handling.
      */
     @Override
     public void onDismiss(DialogInterface dialog) {
          if (timer != null) {
               timer.purge();
               timer.cancel();
               timer = null;
          }

          if (freePurchaseReceiver != null) {
               LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(freePurchaseReceiver);
          }
          super.onDismiss(dialog);
     }

     /**
      * Takes no value because this dialog offers no choice, only the start press.
      */
     public interface ShowDistanceListener {
          void onConnectClicked();
     }

     /**
      * Runs after the dialog window exists. It returns early without a dialog, then sets full
      * width, content height and a transparent background.
      */
     @Override
     public void onStart() {
          super.onStart();
          Dialog d = getDialog();
          if (d == null) {
               return;
          }
          LayoutParams lp = getDialog().getWindow().getAttributes();
          lp.horizontalMargin = 10.0f;
          lp.width = WindowManager.LayoutParams.MATCH_PARENT;
          lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
          // The dialog is already shown, so the changed attributes go back to its window.
          d.getWindow().setAttributes(lp);

          d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
     }

     /**
      * Adds to the stored total rather than replacing it. For example, 1200 stored and a freePoint
      * of 300 give 1500, which is written back to the shared user info and shown with " P". A
      * missing extra adds 0. The action is checked again even though the filter already limits it.
      */
     BroadcastReceiver freePurchaseReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
               if (intent != null && intent.getAction().equals("FreePurchaseSuccessNotify")) {
                    int point = intent.getIntExtra("freePoint", 0);
                    dataManager.getUserInfo().setFreePoint(dataManager.getUserInfo().getFreePoint()+point);
                    txtPoint.setText(AppUtil.formatNumber(dataManager.getUserInfo().getFreePoint()) + " P");
               }
          }
     };
}
