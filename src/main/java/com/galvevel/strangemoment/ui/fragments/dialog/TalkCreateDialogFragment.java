/*
 * Lets the user write a short talk, attach one optional image, and hand both to a
 * TalkSubmitListener. The editor starts with any text kept under LastTalk in shared preferences,
 * and the header shows the user's profile read in onCreate. The camera and gallery buttons start
 * the ImagePicker, whose results arrive through onImageReady; a disabled checkbox only signals
 * that an image is attached. On submit the dialog records a time one day ahead in preferences,
 * removes newlines, calls the listener and dismisses.
 */
package com.galvevel.strangemoment.ui.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.model.User;
import com.galvevel.strangemoment.util.ImagePicker;

import java.util.Calendar;

public class TalkCreateDialogFragment extends DialogFragment implements ImagePicker.ImageCallback {
    private TalkSubmitListener listener;
    private User profile;

    public interface TalkSubmitListener {
        void onSubmit(String content, String path);
    }

    /**
     * Empty until an image is ready; each new image replaces the previous one, so at most one path
     * is submitted.
     */
    private String attachedPath = "";

    private ImagePicker picker;

    @BindView(R.id.txt_content)
    EditText m_txtContent;

    @BindView(R.id.chk_attached)
    CheckBox m_chkAttached;

    @BindView(R.id.txt_name)
    TextView m_txtName;

    public static TalkCreateDialogFragment newInstance(TalkSubmitListener listener) {
        TalkCreateDialogFragment f = new TalkCreateDialogFragment();
        f.listener = listener;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.popup_talk_create, container, false);
        ButterKnife.bind(this, view);

        // 기발화된 자료가 보관되여있다면 복구한다.
        SharedPreferences prefs = getActivity().getSharedPreferences("LastTalk", Context.MODE_PRIVATE);
        // Restores a kept draft; when nothing is stored, the editor starts empty.
        String talk = prefs.getString("LastTalk", "");
        m_txtContent.setText(talk);

        m_txtName.setText(String.format("%s (%s%d岁)",
                profile.nickname, profile.sex == 0 ? "男" : "女", profile.age));

        // The checkbox is disabled so the user cannot tick it; only onImageReady checks it.
        m_chkAttached.setChecked(false);
        m_chkAttached.setEnabled(false);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Results go to the picker, which is built in onCreate before any result can arrive.
        picker.onActivityResult(requestCode,resultCode,data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        picker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 현재 설정중인 자기의 프로파일을 얻어온다.
        profile = ((MateApplication)getActivity().getApplicationContext()).getSettings();

        picker = new ImagePicker(getActivity(), this, this);
        picker.setFixedAspectRatio(false);
    }

    @Override
    public void onImageReady(String imagePath) {
        attachedPath = imagePath;
        // The ticked box is the only sign in the view that an image is attached.
        m_chkAttached.setChecked(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog d = getDialog();
        if (d == null)
            return;

        WindowManager.LayoutParams lParam = getDialog().getWindow().getAttributes();
        lParam.horizontalMargin = (float)10.0;
        lParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The dialog is already shown, so the changed attributes go back to its window.
        d.getWindow().setAttributes(lParam);
        // A transparent background lets the layout draw its own frame.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @OnClick(R.id.btn_camera)
    void onCameraBtn_Click() {
        // There is no count limit here, unlike for posts; a second image just replaces the first.
        picker.checkCameraPermissions();
    }

    @OnClick(R.id.btn_gallery)
    void onGalleryBtn_Click() {
        picker.checkGalleryPermissions();
    }

    @OnClick(R.id.btn_no)
    void onNoBtn_Click() {
        dismiss();
    }

    @OnClick(R.id.btn_yes)
    void onCreateBtn_Click() {
        // 내용이 비였다면 내용을 제대로 입력해야 한다는데 대한 경고를 현시해준다.
        if(m_txtContent.getText() == null || m_txtContent.getText().toString().isEmpty()) {
            // Empty text shows a short toast and keeps the dialog open.
            Toast.makeText(getActivity(), R.string.msg_input_talk_content, Toast.LENGTH_SHORT).show();
            return;
        }

        // Rebuilt with its activity (a rotation), the dialog has lost its listener: the talk screen
        // shown now takes the talk.
        for (Fragment shown : getFragmentManager().getFragments()) {
            // Only the first matching fragment is taken, and only while listener is null, so a
            // listener from newInstance is kept.
            if (listener == null && shown instanceof TalkSubmitListener) listener = (TalkSubmitListener) shown;
        }

        if(listener != null) {
            // 하루 뒤의 시각을 보존한다.
            SharedPreferences prefs = getContext().getSharedPreferences("talk_event", Context.MODE_PRIVATE);
            // One day is 1000 × 60 × 60 × 24 = 86,400,000 ms, which still fits in an int before it
            // is added to the current time as a long.
            long msec = Calendar.getInstance().getTimeInMillis() + 1000 * 60 * 60 * 24;

            SharedPreferences.Editor edit = prefs.edit();
            // The time is saved only when a listener will receive the talk, so a talk that goes
            // nowhere records no time.
            edit.putLong("day_after", msec);
            edit.apply();

            String content = m_txtContent.getText().toString();

            // Eliminate unnecessary newline from the string.
            content = content.replace("\n", "");

            // Example: "see\nyou" is sent as "seeyou"; attachedPath is still empty when no image
            // was picked.
            listener.onSubmit(content, attachedPath);
        }

        // The dialog dismisses even when there is no listener, and the typed text is dropped.
        dismiss();
    }
}
