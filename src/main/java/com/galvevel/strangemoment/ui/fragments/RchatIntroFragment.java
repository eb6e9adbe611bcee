/*
 * Shows an intro screen whose start button copies the user's settings into the random chat
 * library's shared UserInfo and then opens that library's IntroActivity.
 */
package com.galvevel.strangemoment.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;

import net.calrizo.randomchat.android.AppState;
import net.calrizo.randomchat.android.common.UserInfo;
import net.calrizo.randomchat.android.ui.activity.IntroActivity;

public class RchatIntroFragment extends Fragment {
    MateApplication app;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application is taken when the view is created, which is before the button can be
        // clicked.
        app = (MateApplication)getContext().getApplicationContext();

        View view = inflater.inflate(R.layout.fragment_rchat_intro, container, false);
        bindStartButton(view);

        return view;
    }

    void bindStartButton(View view) {
        view.findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The UserInfo from AppState is filled in place before the activity starts, so
                // IntroActivity sees these values. The settings timestamps go to the setters in
                // the pairs written here, and the free points come from status.
                UserInfo userInfo = AppState.getInstance().getUserInfo();
                userInfo.setExtUserId(app.getSettings().userId);
                userInfo.setDeviceToken(app.getToken());
                userInfo.setFreePoint(app.getSettings().status);
                userInfo.setGenderItemTime(app.getSettings().lastSeenTime);
                userInfo.setIntervalItemTime(app.getSettings().createdTime);
                userInfo.setShowDistanceItemTime(app.getSettings().updatedTime);
                userInfo.setUpdatedTime(app.getSettings().lastChatTime);
                userInfo.setGender(app.getSettings().sex);
                userInfo.setLongitude(app.getSettings().longitude);
                userInfo.setLatitude(app.getSettings().latitude);
                userInfo.setFreePoint(app.getSettings().status);
                startActivity(new Intent(getActivity(), IntroActivity.class));
            }
        });
    }
}
