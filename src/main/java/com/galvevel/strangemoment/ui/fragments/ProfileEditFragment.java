/*
 * Edits the user profile held in the application's settings; profile is that same object, so field
 * writes go straight into it. The views are refilled from it on every resume, age and motto are
 * picked from list dialogs, and the sex boxes only display the stored value. Saving validates the
 * form, copies the choices into the profile, uploads a newly picked photo first if there is one,
 * and then sends the profile with setUserInfo. A successful save stores the new point balance,
 * sends a point_update broadcast and a SecondaryTag event, and clears the back stack. EventBus
 * registration happens on attach and is undone on destroy.
 */
package com.galvevel.strangemoment.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevel.strangemoment.GlideApp;
import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.d.ApiClient;
import com.galvevel.strangemoment.model.Tags;
import com.galvevel.strangemoment.model.User;
import com.galvevel.strangemoment.ui.activity.MainActivity;
import com.galvevel.strangemoment.ui.fragments.dialog.ListDialogFragment;
import com.galvevel.strangemoment.ui.fragments.dialog.PhotoSourceDialog;
import com.galvevel.strangemoment.ui.views.RoundedImageView;
import com.galvevel.strangemoment.ui.views.RoundedNetworkImageView;
import com.galvevel.strangemoment.util.ImagePicker;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileEditFragment extends Fragment implements ImagePicker.ImageCallback {
    RoundedNetworkImageView avatarView;
    RoundedImageView pendingAvatarView;
    TextView nicknameText, mottoText;
    EditText nicknameInput;
    TextView ageText, mottoSelectedText;
    CheckBox maleCheck, femaleCheck;
    CheckBox soundCheck, vibrateCheck;
    TextView pointsText;
    TextView regularText;

    ListDialogFragment mottoDialog;
    ListDialogFragment ageDialog;

    private MateApplication app;
    private User profile;
    /**
     * Read once on attach, and onProfileImageReviewed reloads the avatar from this value rather
     * than from a later profile.photoUrl.
     */
    private String avatarUrl;
    /**
     * Written back into profile.characterId on every save.
     */
    private int avatarVersion;
    private ImagePicker imagePicker;

    /**
     * Local path of a photo that has been picked but not uploaded yet; an empty string means there
     * is no new photo.
     */
    private String pendingImagePath = "";
    /**
     * 0 means no age is chosen and blocks saving. Otherwise it holds 20 to 60 from the dialog, or
     * the stored profile age.
     */
    private int age = 0;
    /**
     * Index into the motto list from dbManager; bindProfile replaces a -1 with 0.
     */
    private int mottoIndex = 0;

    /**
     * Fills every view from the profile and resets age and mottoIndex from it, so choices made in
     * the dialogs but not saved are replaced whenever the fragment resumes.
     */
    private void bindProfile() {
        // Sex 0 picks the first marker and colour, and any other value picks the second.
        nicknameText.setText(String.format("%s (%s%d岁)", profile.nickname, profile.sex == 0 ? "男" : "女", profile.age));
        nicknameText.setTextColor(app.getResources().getColor(profile.sex == 0 ? R.color.male_color : R.color.female_color));

        mottoText.setText(profile.motto);

        nicknameInput.setText(profile.nickname);

        maleCheck.setChecked(profile.sex == 0);
        femaleCheck.setChecked(profile.sex == 1);

        pointsText.setText(String.format("%d", profile.status));

        soundCheck.setChecked(profile.notifySound);
        vibrateCheck.setChecked(profile.notifyVibrate);

        age = profile.age;
        ageText.setText(String.format("%d岁", age));

        ArrayList<String> mottos = app.dbManager.getMottos();
        // A stored motto that is not in the list falls back to the first entry.
        mottoIndex = mottos.indexOf(profile.motto);
        if (mottoIndex == -1) mottoIndex = 0;
        mottoSelectedText.setText(mottos.get(mottoIndex));
    }

    private void showAvatarSourceDialog() {
        PhotoSourceDialog
                .newInstance(new PhotoSourceDialog.PhotoSourceListener() {
                    @Override
                    public void onCameraClicked() {
                        // The dialog can outlive the fragment's attachment, so the picker is not
                        // started without an activity.
                        if (getActivity() == null)
                            return;
                        imagePicker.checkCameraPermissions();
                    }

                    @Override
                    public void onGalleryClicked() {
                        if (getActivity() == null)
                            return;
                        imagePicker.checkGalleryPermissions();
                    }
                })
                .show(getFragmentManager(), null);
    }

    private void initViews(View view) {
        // The toast shows only when lastMessageId is 1; uploadProfile sets it to 0 when the
        // nickname changes.
        if (profile.lastMessageId == 1) {
            Toast.makeText(getContext(), R.string.msg_status_nickname, Toast.LENGTH_LONG).show();
        }

        avatarView = (RoundedNetworkImageView)view.findViewById(R.id.img_profile);
        pendingAvatarView = (RoundedImageView)view.findViewById(R.id.img_profile_camera);
        // The stored avatar is shown until onImageReady swaps in a local preview.
        avatarView.setVisibility(View.VISIBLE);
        pendingAvatarView.setVisibility(View.INVISIBLE);
        avatarView.setImage(avatarUrl, profile.sex, app);

        nicknameText = (TextView)view.findViewById(R.id.txt_nickname);
        mottoText = (TextView)view.findViewById(R.id.txt_motto);

        nicknameInput = (EditText)view.findViewById(R.id.txt_nickname_input);

        ageText = (TextView)view.findViewById(R.id.txt_age);
        mottoSelectedText = (TextView)view.findViewById(R.id.txt_motto_selected);

        maleCheck = (CheckBox)view.findViewById(R.id.chk_male);
        femaleCheck = (CheckBox)view.findViewById(R.id.chk_female);
        // Sex is displayed but cannot be edited, so saving reads back whatever bindProfile
        // checked.
        maleCheck.setEnabled(false);
        femaleCheck.setEnabled(false);

        // These boxes carry profile.notifySound and profile.notifyVibrate.
        soundCheck = (CheckBox)view.findViewById(R.id.sw_sound);
        vibrateCheck = (CheckBox)view.findViewById(R.id.sw_vibrate);

        pointsText = (TextView)view.findViewById(R.id.txt_points);
        regularText = (TextView)view.findViewById(R.id.txt_regular);

        view.findViewById(R.id.img_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarSourceDialog();
            }
        });
        view.findViewById(R.id.img_profile_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarSourceDialog();
            }
        });
        // The cast expects the host activity to be a MainActivity.
        view.findViewById(R.id.btn_charge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).openPointPage();
            }
        });
        view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        view.findViewById(R.id.cbo_age).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ageDialog.show(getFragmentManager(), null);
            }
        });
        view.findViewById(R.id.cbo_motto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mottoDialog.show(getFragmentManager(), null);
            }
        });

        // Builds 41 labels for ages 20 through 60. The dialog's index maps back as age = index +
        // 20, so item 5 gives 25.
        ArrayList<String> years = new ArrayList<>();
        for (int a = 20; a <= 60; a++) {
            years.add(String.format("%d岁", a));
        }
        ageDialog = ListDialogFragment.newInstance(getString(R.string.myinfo_select_age), years, 0, new ListDialogFragment.ListItemListener() {
            @Override
            public void onItemSelected(int item) {
                age = item + 20;
                ageText.setText(String.format("%d岁", age));
            }
        });

        // The list is read once here and captured by the listener; saveProfile reads it again and
        // looks up the same index.
        final ArrayList<String> mottos = app.dbManager.getMottos();
        mottoDialog = ListDialogFragment.newInstance(getString(R.string.myinfo_select_motto), mottos, 0, new ListDialogFragment.ListItemListener() {
            @Override
            public void onItemSelected(int item) {
                mottoIndex = item;
                mottoSelectedText.setText(mottos.get(mottoIndex));
            }
        });
    }

    /**
     * Checks in order that a nickname is present, that it has at least two characters, that an age
     * is chosen, that a sex box is checked and that a motto index is set. It shows the first
     * failing message and stops.
     */
    private void saveProfile() {
        if (nicknameInput.getText() == null || nicknameInput.getText().length() == 0) {
            Toast.makeText(getActivity(), R.string.msg_input_nickname, Toast.LENGTH_LONG).show();
            return;
        }
        if (nicknameInput.getText().toString().length() < 2) {
            Toast.makeText(getActivity(), R.string.msg_nickname_too_short, Toast.LENGTH_LONG).show();
            return;
        }
        if (age == 0) {
            Toast.makeText(getActivity(), R.string.msg_select_age, Toast.LENGTH_LONG).show();
            return;
        }
        if (!maleCheck.isChecked() && !femaleCheck.isChecked()) {
            Toast.makeText(getActivity(), R.string.msg_select_sex, Toast.LENGTH_LONG).show();
            return;
        }
        if (mottoIndex == -1) {
            Toast.makeText(getActivity(), R.string.msg_select_motto, Toast.LENGTH_LONG).show();
            return;
        }
        // The chosen values go into the shared profile before any request, so they stay there even
        // if the request then fails.
        profile.characterId = avatarVersion;
        profile.sex = maleCheck.isChecked() ? 0 : 1;
        profile.age = age;
        profile.motto = app.dbManager.getMottos().get(mottoIndex);
        profile.notifySound = soundCheck.isChecked();
        profile.notifyVibrate = vibrateCheck.isChecked();

        // a newly picked photo is uploaded first, then the profile is saved with its URL
        if (pendingImagePath != null && !pendingImagePath.isEmpty()) {
            // The method starts the upload and returns, and uploadProfile runs only from the
            // upload's success callback, so a failed upload saves nothing.
            app.getNet().uploadFile(getActivity(), app.getSettings().userId, pendingImagePath, new ApiClient.ApiCallback() {
                @Override
                public void onResult(ApiClient.ApiResult result) {
                    // The profile's own request needs the activity to show its progress dialog.
                    if (getActivity() == null) return;
                    // The cast assumes uploadFile answers with an UploadFileResult.
                    ApiClient.UploadFileResult uploadResult = (ApiClient.UploadFileResult)result;
                    profile.photoUrl = uploadResult.fileUrl;
                    uploadProfile(uploadResult.fileUrl);
                    EventBus.getDefault().post(new Tags.SecondaryTag());
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(app, error, Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        uploadProfile("");
    }

    /**
     * Sends the whole profile together with imageUrl, which is empty when no photo was uploaded.
     */
    private void uploadProfile(final String imageUrl) {
        // A changed nickname resets lastMessageId to 0 before sending, which also stops the
        // nickname toast in initViews.
        if (!profile.nickname.equals(nicknameInput.getText().toString())) {
            profile.lastMessageId = 0;
        }
        profile.nickname = nicknameInput.getText().toString();
        app.getNet().setUserInfo(getActivity(), profile, imageUrl, new ApiClient.ApiCallback() {
            @Override
            public void onResult(ApiClient.ApiResult result) {
                ApiClient.SetUserInfoResult myResult = (ApiClient.SetUserInfoResult)result;
                // The server's point total becomes profile.status, and point_update tells local
                // listeners to refresh it.
                profile.status = myResult.points;
                // An empty URL means no new photo; the server keeps the stored one, and so does this.
                if (!imageUrl.isEmpty()) {
                    profile.photoUrl = imageUrl;
                }

                LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("point_update"));

                // When the fragment is detached the back stack is left as it is, but the event is
                // still posted.
                if (getActivity() != null) ((MainActivity)getActivity()).clearBackStack();
                EventBus.getDefault().post(new Tags.SecondaryTag());
            }

            @Override
            public void onError(String error) {
                Toast.makeText(app, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs from onAttach, so app, profile and the picker exist before onCreateView and onResume
     * use them.
     */
    private void initFromApplication() {
        app = (MateApplication)getActivity().getApplicationContext();
        profile = app.getSettings();
        avatarUrl = profile.photoUrl;
        avatarVersion = profile.characterId;
        imagePicker = new ImagePicker(getActivity(), this, this);
        imagePicker.setFixedAspectRatio(true);

        // Paired with unregister in onDestroy, so PrimaryTag events reach onProfileImageReviewed
        // while the fragment exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_info, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera and gallery results arrive at the fragment and are passed on so the picker can
        // finish and call onImageReady.
        imagePicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission answers are passed on the same way, letting the picker continue after the
        // user grants access.
        imagePicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initFromApplication();
    }

    @Override
    public void onImageReady(String path) {
        // The path is only stored and previewed here; the upload happens on the next save.
        pendingImagePath = path;
        GlideApp.with(getContext())
                .load(pendingImagePath)
                .into(pendingAvatarView);

        avatarView.setVisibility(View.INVISIBLE);
        pendingAvatarView.setVisibility(View.VISIBLE);
    }

    /**
     * On a PrimaryTag event the local preview is dropped and the avatar reloads from avatarUrl as
     * it was read on attach.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) public void onProfileImageReviewed(Tags.PrimaryTag message) {
        avatarView.setVisibility(View.VISIBLE);
        pendingAvatarView.setVisibility(View.INVISIBLE);
        avatarView.setImage(avatarUrl, profile.sex, app);
    }

    @Override
    public void onResume() {
        // Rebinding on every resume picks up values changed elsewhere in the settings object.
        bindProfile();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
