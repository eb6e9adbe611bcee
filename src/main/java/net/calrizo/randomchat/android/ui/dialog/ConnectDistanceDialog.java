/*
 * Shows a popup where the user picks a match distance of 25, 50 or random (-1), and hands that
 * choice to a DistanceListener when the start button is pressed. onCreateView reads the user info
 * held by AppState. It preselects the saved distance only while its item time has not run out, and
 * starts a half-second Timer that keeps the item's remaining seconds on screen. Picking 25 or 50
 * enables the start button only while the location consent box is checked, and that consent is
 * stored in AppPrefs. The fragment is registered on the default EventBus from onCreateView until
 * onDismiss, where the timer is also cancelled, and purchase events refresh the point text in
 * between.
 */
package net.calrizo.randomchat.android.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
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
import net.calrizo.randomchat.android.model.StateFlags;
import net.calrizo.randomchat.android.util.AppPrefs;
import net.calrizo.randomchat.android.util.AppUtil;
import net.calrizo.randomchat.android.common.UserInfo;
import net.calrizo.randomchat.android.common.Xconf;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectDistanceDialog extends DialogFragment {
     /**
      * Shared AppState singleton, set in onCreateView. Its UserInfo supplies the point count, the
      * saved distance and the item times that are read throughout.
      */
     private AppState dataManager;

     private CheckBox btnBelow25;
     private CheckBox btnBelow50;
     private CheckBox btnRandom;
     private CheckBox cbAgreeLocPolicy;
     private Xconf xconf;

     private TextView txtPoint;
     /**
      * Created at most once, by startCountdown, and only when time remains. onDismiss cancels it
      * and sets it back to null.
      */
     private Timer timer = null;

     private DistanceListener listener = null;
     /**
      * Value handed to the listener: 25 or 50, or -1 for random. It starts from the saved interval
      * item and then follows whichever box is clicked.
      */
     public int selectedDistance = -1;

     private TextView txtIntervalItemTime;
     /**
      * Item length in seconds. The countdown subtracts the seconds elapsed since updatedTime from
      * it.
      */
     public long intervalItemTime;
     /**
      * Reference time, compared against the current time in whole seconds (milliseconds divided by
      * 1000).
      */
     public long updatedTime;
     private Button btnStartConnect;
     private Handler handler;


     /**
      * The listener is a plain field set only here, so an instance built any other way reports
      * nothing when start is pressed.
      */
     public static ConnectDistanceDialog newInstance(DistanceListener listener) {
          ConnectDistanceDialog dlg = new ConnectDistanceDialog();
          dlg.listener = listener;
          return dlg;
     }

     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

          // A touch outside the dialog cancels and dismisses it, which runs the cleanup in
          // onDismiss.
          getDialog().setCanceledOnTouchOutside(true);
          // The no-title feature has to be requested before the dialog's content is installed, so
          // it comes before inflating.
          getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

          View root = inflater.inflate(AppResources.LayoutId.popup_connect_distance, container, false);

          // Must be set before initViews and loadItemTimes, because both read the user info
          // through it.
          dataManager = AppState.getInstance();
          handler = new Handler();
          xconf = Xconf.getInstance(getActivity());

          initViews(root);
          loadItemTimes();

          // Registered only after the views exist, so a delivered purchase event finds txtPoint
          // already bound.
          EventBus.getDefault().register(this);
          return root;
     }

     /**
      * Binds the widgets, shows the point count, restores the saved choice, and wires the three
      * checkboxes to act as one single-choice group together with the consent box.
      */
     private void initViews(View root) {
          btnBelow25 = (CheckBox) root.findViewById(AppResources.IdRes.btn_below_25);
          btnBelow50 = (CheckBox) root.findViewById(AppResources.IdRes.btn_below_50);
          btnRandom = (CheckBox) root.findViewById(AppResources.IdRes.btn_random);
          cbAgreeLocPolicy = (CheckBox) root.findViewById(AppResources.IdRes.cb_agree_loc_policy);
          btnStartConnect = (Button) root.findViewById(AppResources.IdRes.btn_start_connect_distance);

          // Row holding the consent checkbox. It is hidden when consent is already stored, so
          // consent cannot be withdrawn from this dialog.
          final RelativeLayout layoutCb = (RelativeLayout) root.findViewById(AppResources.IdRes.rl_cb);
          txtIntervalItemTime = (TextView) root.findViewById(AppResources.IdRes.txt_interval_item_time);

          txtPoint = (TextView) root.findViewById(AppResources.IdRes.txt_point);

          UserInfo userInfo = dataManager.getUserInfo();
          selectedDistance = userInfo.getIntervalItem();
          txtPoint.setText(AppUtil.formatNumber(userInfo.getFreePoint()));

          // All three boxes are cleared first, so the branch below leaves exactly one of them
          // checked whatever the layout defaults are.
          btnRandom.setChecked(false);
          btnBelow25.setChecked(false);
          btnBelow50.setChecked(false);

          cbAgreeLocPolicy.setChecked(AppPrefs.isAgreeLocation(getActivity()));

          if (cbAgreeLocPolicy.isChecked()) {
               layoutCb.setVisibility(View.GONE);
          }

          // A saved 25 or 50 is preselected only while the item still has 0 to 86399 seconds left
          // (see isDistanceItemActive). Otherwise the random box is shown checked and chosen.
          if (selectedDistance == 25 && isDistanceItemActive()) {
               btnBelow25.setChecked(true);
          } else if (selectedDistance == 50 && isDistanceItemActive()) {
               btnBelow50.setChecked(true);
          } else {
               selectedDistance = -1;
               btnRandom.setChecked(true);
          }
          // As on a click: a distance choice needs the location consent, random does not.
          btnStartConnect.setEnabled(cbAgreeLocPolicy.isChecked() || selectedDistance == -1);
          btnStartConnect.setText(xconf.getLanguage("btn_start_connect_distance"));

          // Re-evaluates the start button whenever consent changes and stores the new value for
          // later dialogs. Example: with 50 selected, unchecking consent disables the button; with
          // random (-1) the button stays enabled.
          cbAgreeLocPolicy.setOnCheckedChangeListener(new OnCheckedChangeListener() {
               @Override
               public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked || (selectedDistance == -1)) {
                         btnStartConnect.setEnabled(true);
                    } else {
                         btnStartConnect.setEnabled(false);
                    }
                    AppPrefs.setAgreeLocation(getActivity(), isChecked);
               }
          });

          // A click has already toggled the box, so it is set checked again explicitly. This keeps
          // an already-checked box from turning off, and clearing the other two boxes keeps a
          // single choice.
          btnBelow25.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    selectedDistance = 25;

                    btnRandom.setChecked(false);
                    btnBelow25.setChecked(true);
                    btnBelow50.setChecked(false);
                    // The label is reset to the same language key on every choice.
                    btnStartConnect.setText(xconf.getLanguage("btn_start_connect_distance"));

                    if (cbAgreeLocPolicy.isChecked())
                         btnStartConnect.setEnabled(true);
                    else
                         btnStartConnect.setEnabled(false);
               }
          });

          btnBelow50.setOnClickListener(new View.OnClickListener() {

               @Override
               public void onClick(View v) {
                    selectedDistance = 50;

                    btnRandom.setChecked(false);
                    btnBelow25.setChecked(false);
                    btnBelow50.setChecked(true);
                    btnStartConnect.setText(xconf.getLanguage("btn_start_connect_distance"));

                    if (cbAgreeLocPolicy.isChecked()) {
                         btnStartConnect.setEnabled(true);
                    } else {
                         btnStartConnect.setEnabled(false);
                    }
               }

          });

          // Random needs no location, so the button is enabled here regardless of consent.
          btnRandom.setOnClickListener(new View.OnClickListener() {

               @Override
               public void onClick(View v) {
                    selectedDistance = -1;

                    btnRandom.setChecked(true);
                    btnBelow25.setChecked(false);
                    btnBelow50.setChecked(false);
                    btnStartConnect.setText(xconf.getLanguage("btn_start_connect_distance"));

                    btnStartConnect.setEnabled(true);
               }

          });

          // Dismisses first, which stops the timer and unregisters from EventBus, and only then
          // reports selectedDistance. With a null listener the tap just closes the dialog.
          btnStartConnect.setOnClickListener(new View.OnClickListener() {

               @Override
               public void onClick(View v) {
                    dismiss();

                    if (listener != null) {
                         listener.onDistanceSelected(selectedDistance);
                    }
               }

          });
     }

     /**
      * Caches the item length and reference time that startCountdown uses for the first display.
      */
     private void loadItemTimes() {
          long intervalItemTime = dataManager.getUserInfo().getIntervalItemTime();
          long updatedTime = dataManager.getUserInfo().getUpdatedTime();
          this.intervalItemTime = intervalItemTime;
          this.updatedTime = updatedTime;

          startCountdown();
     }

     /**
      * Example: intervalItemTime 3600 and updatedTime 1000 seconds ago give 2600, which is shown
      * at once and starts the timer. A remainder of 0 or less shows 0 and starts no timer, so the
      * display stays still. Math.abs keeps the elapsed time positive even if updatedTime lies
      * ahead of the clock.
      */
     private void startCountdown() {
          long currentTime = new Date().getTime() / 1000; // mills to seconds
          long elapsedTime = Math.abs(currentTime - updatedTime);
          long remainTime = intervalItemTime - elapsedTime;

          if (remainTime > 0) {
               showRemainingTime((int) remainTime);
               if (timer == null) {
                    timer = new Timer();
                    // The first run comes at delay 0, then one run every 500 ms until onDismiss
                    // cancels the timer.
                    timer.schedule(new CountdownTask(), 0, 500);
               }
          } else {
               showRemainingTime(0);
          }
     }

     /**
      * Runs on the Timer's own thread, so all view work is posted to the UI thread.
      */
     class CountdownTask extends TimerTask {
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
                         // Both values are re-read on each tick, so changes to the user info while
                         // the dialog is open show up on the next tick instead of relying on the
                         // cached start values.
                         intervalItemTime = dataManager.getUserInfo().getIntervalItemTime();
                         updatedTime = dataManager.getUserInfo().getUpdatedTime();
                         long currentTime = new Date().getTime() / 1000;
                         long elapsedTime = Math.abs(currentTime - updatedTime);
                         long remainTime = intervalItemTime - elapsedTime;

                         // Negative remainders are shown as 0. The timer keeps running after that
                         // until the dialog is dismissed.
                         if (remainTime >= 0) {
                              showRemainingTime((int) remainTime);
                         } else {
                              showRemainingTime(0);
                         }
                    }
               });
          }
     }

     public void showRemainingTime(int seconds) {
          // Example: 75 becomes "0075s". The spans below style the four digit characters [0,4) and
          // the suffix character [4,5).
          String format = String.format("%04ds", seconds);
          SpannableString ss = new SpannableString(format);
          ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set bold style
          ss.setSpan(new AbsoluteSizeSpan(60), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          ss.setSpan(new AbsoluteSizeSpan(40), 4, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          txtIntervalItemTime.setText(ss, TextView.BufferType.SPANNABLE);
          String text = String.valueOf(seconds);
          txtIntervalItemTime.setText(text);
     }

     /**
      * True only when 0 to 86399 seconds remain. Integer division gives whole days, so 90000
      * seconds gives 1 and returns false, while -5 gives 0 but fails the sign test. It reads the
      * user info afresh rather than the cached fields.
      */
     public boolean isDistanceItemActive() {
          long updatedTime = dataManager.getUserInfo().getUpdatedTime();
          long currentTime = new Date().getTime() / 1000;
          long remainTime = dataManager.getUserInfo().getIntervalItemTime() - Math.abs(currentTime - updatedTime);
          long days = remainTime / (60 * 60 * 24);
          if (days == 0 && remainTime >= 0) {
               return true;
          } else {
               return false;
          }
     }

     @Override
     public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
     }

     /**
      * Undoes what onCreateView set up, the countdown timer and the EventBus registration, before
      * the framework's own dismiss handling.
      */
     @Override
     public void onDismiss(DialogInterface dialog) {
          if (timer != null) {
               timer.purge();
               timer.cancel();
               timer = null;
          }

          EventBus.getDefault().unregister(this);

          super.onDismiss(dialog);
     }

     /**
      * Called once per start press with 25, 50 or -1 (random).
      */
     public interface DistanceListener {
          void onDistanceSelected(int distanceIntervalItem);
     }

     /**
      * Delivered on the main thread, so it can set txtPoint directly. Only events with enabled set
      * update the text, and level is shown as the new point count.
      */
     @Subscribe(threadMode = ThreadMode.MAIN)
     public void onPurchaseSuccess(StateFlags flags) {
          if (flags.enabled) {
               int point = flags.level;
               txtPoint.setText(AppUtil.formatNumber(point));
          }
     }

     /**
      * Runs once the dialog window exists. Returns early when the fragment has no dialog.
      */
     @Override
     public void onStart() {
          super.onStart();
          Dialog d = getDialog();
          if (d == null) {
               return;
          }
          LayoutParams lp = getDialog().getWindow().getAttributes();
          // Widens the window to the full width and sizes its height to the content.
          lp.horizontalMargin = 10.0f;
          lp.width = WindowManager.LayoutParams.MATCH_PARENT;
          lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
          // The dialog is already shown, so the changed attributes go back to its window.
          d.getWindow().setAttributes(lp);

          // A transparent window background lets the layout's own background show without the
          // default dialog frame.
          d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
     }
}
