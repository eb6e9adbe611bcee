/*
 * Shows a popup where the user picks the partner gender for a match (male, female or random) and
 * passes UserInfo.MALE, UserInfo.FEMALE or -1 to a GenderListener when start is pressed.
 * onCreateView reads AppState's user info and preselects the saved gender only while the gender
 * item has 0 to 86399 seconds left. It then starts a half-second Timer that redraws the item's
 * remaining seconds. The fragment is registered on the default EventBus from onCreateView until
 * onDismiss, which also cancels the timer, and purchase events refresh the point text in between.
 * The start button is never disabled here; no location consent gates it.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.calrizo.randomchat.android.AppResources;
import net.calrizo.randomchat.android.AppState;
import net.calrizo.randomchat.android.model.StateFlags;
import net.calrizo.randomchat.android.util.AppUtil;
import net.calrizo.randomchat.android.common.UserInfo;
import net.calrizo.randomchat.android.common.Xconf;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectGenderDialog extends DialogFragment {
     private AppState dataManager;

     private CheckBox btnGenderMale;
     private CheckBox btnGenderFemale;
     private CheckBox btnRandom;
     private Xconf xconf;

     private TextView txtPoint;
     /**
      * Created at most once, by startCountdown, when time remains. It is cleared in onDismiss.
      */
     private Timer timer = null;

     /**
      * Set only by newInstance and may be null, in which case start just closes the dialog.
      */
     private GenderListener listener = null;

     private TextView txtGenderItemTime;
     /**
      * Gender item length in seconds, counted down from updatedTime.
      */
     public long genderItemTime;
     /**
      * Reference time in whole seconds, compared with the current time divided down from
      * milliseconds.
      */
     public long updatedTime;
     private Button btnStartConnect;
     private Handler handler;

     public static ConnectGenderDialog newInstance(GenderListener listener) {
          ConnectGenderDialog dlg = new ConnectGenderDialog();
          dlg.listener = listener;
          return dlg;
     }

     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

          getDialog().setCanceledOnTouchOutside(true);
          getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

          View root = inflater.inflate(AppResources.LayoutId.popup_connect_gender, container, false);

          // Must be set before initViews and loadItemTimes, which both read the user info through
          // it.
          dataManager = AppState.getInstance();
          handler = new Handler();
          xconf = Xconf.getInstance(getActivity());

          initViews(root);
          loadItemTimes();

          // Registered after the views are bound, so purchase events can update txtPoint.
          // onDismiss unregisters it.
          EventBus.getDefault().register(this);
          return root;
     }

     /**
      * The choice lives only in the check states of the three boxes; there is no field for it. The
      * start button reads those states when pressed.
      */
     private void initViews(View root) {
          btnGenderFemale = (CheckBox) root.findViewById(AppResources.IdRes.btn_gender_female);
          btnGenderMale= (CheckBox)root.findViewById(AppResources.IdRes.btn_gender_male);
          btnRandom = (CheckBox) root.findViewById(AppResources.IdRes.btn_random);
          btnStartConnect = (Button) root.findViewById(AppResources.IdRes.btn_start_connect_gender);

          txtGenderItemTime = (TextView) root.findViewById(AppResources.IdRes.txt_gender_item_time);
          txtPoint = (TextView) root.findViewById(AppResources.IdRes.txt_point);

          UserInfo userInfo = dataManager.getUserInfo();
          txtPoint.setText(AppUtil.formatNumber(userInfo.getFreePoint()) + " P");

          // Male is tested before female. Any other saved value, or an item whose time has run
          // out, falls through to random.
          if(userInfo.getGenderItem() == UserInfo.MALE && isGenderItemActive()) {
               btnStartConnect.setText(xconf.getLanguage("btn_start_connect_gender"));
               btnGenderMale.setChecked(true);
          }
          else if(userInfo.getGenderItem() == UserInfo.FEMALE && isGenderItemActive()) {
               btnStartConnect.setText(xconf.getLanguage("btn_start_connect_gender"));
               btnGenderFemale.setChecked(true);
          } else {
               btnStartConnect.setText(xconf.getLanguage("btn_start_connect_gender"));
               btnRandom.setChecked(true);
          }

          // The click has already toggled the box, so it is checked again explicitly and the other
          // two are cleared. This keeps exactly one of the three checked.
          btnGenderMale.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    btnGenderMale.setChecked(true);
                    btnRandom.setChecked(false);
                    btnGenderFemale.setChecked(false);
                    btnStartConnect.setText(xconf.getLanguage("btn_start_connect_gender"));

               }
          });

          btnGenderFemale.setOnClickListener(new View.OnClickListener() {

               @Override
               public void onClick(View v) {
                    btnGenderMale.setChecked(false);
                    btnRandom.setChecked(false);
                    btnGenderFemale.setChecked(true);
                    btnStartConnect.setText(xconf.getLanguage("btn_start_connect_gender"));
               }

          });

          btnRandom.setOnClickListener(new View.OnClickListener() {

               @Override
               public void onClick(View v) {
                    btnGenderMale.setChecked(false);
                    btnRandom.setChecked(true);
                    btnGenderFemale.setChecked(false);
                    btnStartConnect.setText(xconf.getLanguage("btn_start_connect_gender"));
               }

          });

          // Random takes precedence when checked; otherwise male checked gives MALE and anything
          // else gives FEMALE. The dialog is dismissed before the listener is told.
          btnStartConnect.setOnClickListener(new View.OnClickListener() {

               @Override
               public void onClick(View v) {
                    int gender = -1;
                    if (btnRandom.isChecked()) {
                         gender = -1;
                    } else  {
                         gender = btnGenderMale.isChecked() ? UserInfo.MALE : UserInfo.FEMALE;
                    }

                    dismiss();
                    if (listener != null) {
                         listener.onGenderSelected(gender);
                    }
               }

          });
     }

     /**
      * Caches the gender item length and reference time that startCountdown uses for its first
      * display.
      */
     private void loadItemTimes() {
          long genderItemTime = dataManager.getUserInfo().getGenderItemTime();
          long updatedTime = dataManager.getUserInfo().getUpdatedTime();
          this.genderItemTime = genderItemTime;
          this.updatedTime = updatedTime;

          startCountdown();
     }

     /**
      * Example: genderItemTime 600 and updatedTime 100 seconds ago give 500, which is shown and
      * starts the timer. If the result is 0 or below, 0 is shown and no timer starts.
      */
     private void startCountdown() {
          long currentTime = new Date().getTime() / 1000; // mills to seconds
          long elapsedTime = Math.abs(currentTime - updatedTime);
          long remainTime = genderItemTime - elapsedTime;

          if (remainTime > 0) {
               showRemainingTime((int) remainTime);
               if (timer == null) {
                    timer = new Timer();
                    timer.schedule(new GenderCountdownTask(), 0, 500);
               }
          } else {
               showRemainingTime(0);
          }
     }

     /**
      * Runs on the Timer's thread and posts its view update to the UI thread. It skips the update
      * once the fragment has no activity.
      */
     class GenderCountdownTask extends TimerTask {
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
                         // The values are re-read from the user info each tick, so updates made
                         // elsewhere show without reopening the dialog.
                         genderItemTime = dataManager.getUserInfo().getGenderItemTime();
                         updatedTime = dataManager.getUserInfo().getUpdatedTime();
                         long currentTime = new Date().getTime() / 1000;
                         long elapsedTime = Math.abs(currentTime - updatedTime);
                         long remainTime = genderItemTime - elapsedTime;

                         // Once time has run out the display is held at 0 while the timer keeps
                         // ticking.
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
      * Shows the plain number of seconds; for example, 500 appears as "500".
      */
     public void showRemainingTime(int seconds) {
          String text = String.valueOf(seconds);
          txtGenderItemTime.setText(text);
     }

     /**
      * True only for 0 to 86399 remaining seconds. For example, 86400 gives one whole day and
      * returns false, and -1 divides to 0 days but fails the sign test.
      */
     public boolean isGenderItemActive() {
          long updatedTime = dataManager.getUserInfo().getUpdatedTime();
          long currentTime = new Date().getTime() / 1000;
          long remainTime = dataManager.getUserInfo().getGenderItemTime() - Math.abs(currentTime - updatedTime);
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
      * Cancels the countdown and ends the EventBus registration made in onCreateView.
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
      * Receives UserInfo.MALE, UserInfo.FEMALE or -1 for random.
      */
     public interface GenderListener {
          void onGenderSelected(int gender);
     }

     /**
      * Delivered on the main thread. When enabled is set, level is shown as the point count
      * followed by " P", the same format used in initViews.
      */
     @Subscribe(threadMode = ThreadMode.MAIN)
     public void onPurchaseSuccess(StateFlags flags) {
          if (flags.enabled) {
               int point = flags.level;
               txtPoint.setText(AppUtil.formatNumber(point) + " P");
          }
     }

     /**
      * Runs after the dialog window exists. It returns early when there is no dialog, then sets
      * the window to full width and content height on a transparent background.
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
}
