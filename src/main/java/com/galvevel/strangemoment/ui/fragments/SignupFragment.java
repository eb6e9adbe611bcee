/*
 * Collects a nickname, age, sex and sound and vibrate choices from a sign-up form, checks them,
 * and sends them with device, phone, location and referrer data through the application's network
 * client. setupViews wires the click listeners and builds the age picker, whose choice is kept in
 * the age field. submitSignup reads the rest of the form back from the fragment's view. On success
 * it updates the saved settings user from the returned profile, sends a "point_update" local
 * broadcast, starts the XMPP service when needed and switches the main activity to the chat tab.
 */
package com.galvevel.strangemoment.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.model.User;
import com.galvevel.strangemoment.d.ApiClient;
import com.galvevel.strangemoment.ui.activity.MainActivity;
import com.galvevel.strangemoment.ui.fragments.dialog.ListDialogFragment;
import com.galvevel.strangemoment.util.AppUtils;
import com.galvevel.strangemoment.xmpp.XmppEndPointService;

import java.util.ArrayList;

public class SignupFragment extends android.support.v4.app.Fragment {

    /**
     * Built at the end of setupViews, which onCreateView runs before any click can reach the age
     * combo.
     */
    private ListDialogFragment ageDialog;
    /**
     * 0 means no age picked yet, and submitSignup refuses to submit while it is 0. Picked ages run
     * from 20 to 60, so 0 never clashes with a real choice.
     */
    private int age = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_signup, container, false);
        setupViews(view);
        return view;

    }

    void setupViews(final View root) {

        root.findViewById(R.id.cbo_age).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ageDialog.show(getFragmentManager(), null);
            }
        });

        // Female and male work as a pair: clicking one toggles it and sets the other to the
        // opposite, so after any click exactly one is checked.
        root.findViewById(R.id.chk_female).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckedTextView checkedTextView = (CheckedTextView)v;
                checkedTextView.toggle();
                ((CheckedTextView)root.findViewById(R.id.chk_male)).setChecked(!checkedTextView.isChecked());
            }
        });

        root.findViewById(R.id.chk_male).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckedTextView checkedTextView = (CheckedTextView)v;
                checkedTextView.toggle();
                ((CheckedTextView)root.findViewById(R.id.chk_female)).setChecked(!checkedTextView.isChecked());
            }
        });

        // Sound and vibrate only flip their own state, and submitSignup sends each as 1 or 0.
        root.findViewById(R.id.sw_sound).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckedTextView checkedTextView = (CheckedTextView)v;
                checkedTextView.toggle();
            }
        });

        root.findViewById(R.id.sw_vibrate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckedTextView checkedTextView = (CheckedTextView)v;
                checkedTextView.toggle();
            }
        });

        root.findViewById(R.id.btn_signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSignup();
            }
        });

        // Builds 41 labels, ages 20 through 60 inclusive, each with the 岁 suffix.
        ArrayList<String> items = new ArrayList<>();
        for(int i = 20; i <= 60; i++) {
            items.add(String.format("%d岁", i));
        }

        ageDialog = ListDialogFragment.newInstance(getString(R.string.msg_select_age), items,
                0, new ListDialogFragment.ListItemListener() {
            @Override
            public void onItemSelected(int position) {
                // A negative position leaves age and the label unchanged. Otherwise the position
                // maps back by adding 20, so position 0 gives 20 and position 40 gives 60.
                if(position >= 0) {
                    age = position + 20;
                    ((TextView)(root.findViewById(R.id.txt_age))).setText(String.format("%d岁", age));
                }
            }
        });
    }

    /**
     * Stops at the first failed check with a long toast, in this order: empty nickname, nickname
     * under 2 characters, no age, no sex.
     */
    private void submitSignup() {

        TextView txt_nickname = (TextView)getView().findViewById(R.id.txt_nickname);
        if(txt_nickname.getText() == null || txt_nickname.getText().length() == 0) {
            Toast.makeText(getActivity(), R.string.msg_input_nickname, Toast.LENGTH_LONG).show();
            return;
        }
        // A one-character nickname such as "A" has length 1 and is rejected here.
        if(txt_nickname.getText().toString().length() < 2) {
            Toast.makeText(getActivity(), R.string.msg_nickname_too_short, Toast.LENGTH_LONG).show();
            return;
        }

        if(age == 0) {
            Toast.makeText(getActivity(), R.string.msg_select_age, Toast.LENGTH_LONG).show();
            return;
        }

        // Both can be unchecked only before either box has been clicked, since any click leaves
        // exactly one checked.
        if(!((CheckedTextView)getView().findViewById(R.id.chk_male)).isChecked() &&
                !((CheckedTextView)getView().findViewById(R.id.chk_female)).isChecked()) {
            Toast.makeText(getActivity(), R.string.msg_select_sex, Toast.LENGTH_LONG).show();
            return;
        }

        final MateApplication app_ctx = (MateApplication) getActivity().getApplicationContext();
        // The callback updates this settings object in place.
        final User savedUser = app_ctx.getSettings();
        
        // 0 for male, 1 for female
        int sex = !((CheckedTextView)getView().findViewById(R.id.chk_male)).isChecked() ? 1 : 0;
        // The index is in [0, size - 1]. The motto list must not be empty, or get fails.
        String motto = app_ctx.dbManager.getMottos().get((int)(Math.random() * app_ctx.dbManager.getMottos().size()));
        String nickname = txt_nickname.getText().toString();

        // Location comes from the saved settings, and the two switches are sent as 1 or 0 ints.
        app_ctx.getNet().signup(getActivity(), AppUtils.getDeviceId(getActivity()), "", AppUtils.getPhoneNumber(getActivity()),
                nickname, sex, age, motto,
                savedUser.latitude, savedUser.longitude,
                app_ctx.getReferrerId(), app_ctx.getReferrerPath(),
                ((CheckedTextView)getView().findViewById(R.id.sw_sound)).isChecked() ? 1 : 0,
                ((CheckedTextView)getView().findViewById(R.id.sw_vibrate)).isChecked() ? 1 : 0,
                new ApiClient.ApiCallback() {
            @Override
            public void onResult(ApiClient.ApiResult result) {
                // The cast expects signup to hand back a SignupResult.
                ApiClient.SignupResult signupResult = (ApiClient.SignupResult)result;

                savedUser.copyFrom(signupResult.profile);
                // The check-in points are stored in visitCount and the referrer points in
                // likeCount.
                savedUser.visitCount = signupResult.checkinPoint;
                savedUser.likeCount = signupResult.referrerPoint;

                // Local receivers listening for "point_update" can refresh the points just stored.
                LocalBroadcastManager.getInstance(app_ctx).sendBroadcast(new Intent("point_update"));

                // Starts the service only when the endpoint reports no connection.
                if(!app_ctx.getXmppEndPoint().isConnected()) {
                    app_ctx.startService(new Intent(app_ctx, XmppEndPointService.class));
                }
                // The fragment may be detached by the time the reply arrives. The settings update
                // and broadcast above still apply, and only the tab switch is skipped.
                if (getActivity() == null) return;
                ((MainActivity)getActivity()).resetToChatTab();
            }

            @Override
            public void onError(String message) {
                // Uses the application context, so the toast can show even when the fragment has
                // no activity.
                Toast.makeText(app_ctx, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
