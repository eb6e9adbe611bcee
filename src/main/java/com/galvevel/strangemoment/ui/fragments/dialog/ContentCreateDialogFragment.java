/*
 * Lets the user write a post, attach up to five photos from the camera or gallery, and hand the
 * text and photo paths to a ContentSubmitListener. onCreate reads the user's profile from the
 * application and builds an ImagePicker. onCreateView binds the views with ButterKnife and shows a
 * header with the profile and a horizontal photo list. Activity and permission results go to the
 * picker, which reports each finished image to onImageReady; there the path joins photoPaths and
 * the list is refreshed. The yes button checks the text and photos, finds a listener, submits and
 * dismisses.
 */
package com.galvevel.strangemoment.ui.fragments.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.model.User;
import com.galvevel.strangemoment.ui.adapter.PhotoListAdapter;
import com.galvevel.strangemoment.util.DividerItemDecoration;
import com.galvevel.strangemoment.util.ImagePicker;

import java.util.ArrayList;

public class ContentCreateDialogFragment extends DialogFragment implements
        PhotoListAdapter.PhotoPickedListener, ImagePicker.ImageCallback {
    private ContentSubmitListener listener;
    private User profile;

    public interface ContentSubmitListener {
        void onSubmit(String content, ArrayList<String> paths);
    }

    private String lastPhotoPath = "";
    /**
     * Paths of the attached photos in the order they were picked; the adapter is built on this
     * list and the five-photo limit is checked against its size.
     */
    private ArrayList<String> photoPaths = new ArrayList<>();

    private ImagePicker picker;

    @BindView(R.id.txt_content)
    EditText m_txtContent;

    @BindView(R.id.btn_gallery)
    Button m_btnGallery;

    @BindView(R.id.list)
    RecyclerView mRecyclerView;

    @BindView(R.id.txt_warning)
    TextView m_alertWarning;

    private PhotoListAdapter adapter;

    /**
     * The listener is kept only in this field. Once a rotation has lost it, onCreateBtn_Click hands
     * the post to the feed shown, and just closes the dialog when there is none.
     */
    public static ContentCreateDialogFragment newInstance(ContentSubmitListener listener) {
        ContentCreateDialogFragment f = new ContentCreateDialogFragment();
        f.listener = listener;
        return f;
    }

    /**
     * Shows the list when at least one photo is attached and the warning text when there are none,
     * then redraws the adapter so a new path appears.
     */
    private void updatePhotoVisibility() {
        if(!photoPaths.isEmpty()) {
            m_alertWarning.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {
            m_alertWarning.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A tap outside the dialog does not close it, so typed text and attached photos are not
        // lost by accident.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.popup_content_create, container, false);
        ButterKnife.bind(this, view);

        // 게시할 내용의 표제를 표시한다.
        TextView txtName = (TextView) view.findViewById(R.id.txt_name);
        // Example: nickname Sky, sex 0 and age 25 give "Sky (男25岁)"; any sex value other than 0
        // shows 女.
        txtName.setText(String.format("%s (%s%d岁)",
                profile.nickname, profile.sex == 0 ? "男" : "女", profile.age));

        // Recyclerview 구성하기 (LayoutManager)
        mRecyclerView.setHasFixedSize(true);
        // Photos scroll sideways in one row, in the order they were added.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        // 개별 Item 구성하기
        DividerItemDecoration divider = new DividerItemDecoration(
                mRecyclerView.getContext(), 0);
        divider.setDivider(getResources().getDrawable(R.drawable.recycle_divider));
        mRecyclerView.addItemDecoration(divider);

        // 자료화면 Adapter 구성하기 (Listener 구성도 포함해야 함.)
        adapter = new PhotoListAdapter(getContext(), photoPaths, this);
        mRecyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Forwarded so the picker can finish a camera or gallery request it started; the picker is
        // built in onCreate, which runs before any result can arrive.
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
        lastPhotoPath = imagePath;
        // Each finished image is appended, so the photos keep the order in which they were picked.
        photoPaths.add(imagePath);
        updatePhotoVisibility();
    }

    @Override
    public void onPhotosEmpty() {
        // Hides the list and shows the gallery button; unlike updatePhotoVisibility, it leaves the
        // warning text as it is.
        m_btnGallery.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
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
        // A transparent window background lets the layout draw its own frame.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @OnClick(R.id.btn_camera)
    void onCameraBtn_Click() {
        // Skips the click once the fragment is detached, because the toast and the picker need a
        // context.
        if(getContext() == null) return;

        // The limit is checked before the picker starts. With four photos a fifth may still be
        // taken; with five, the toast is shown and nothing starts.
        if(photoPaths.size() == 5) {
            // Notify user that photo count cannot exceed 5 photos.
            Toast.makeText(getActivity(), R.string.msg_attach_photo_count_limit, Toast.LENGTH_LONG).show();
            return;
        }

        picker.checkCameraPermissions();
    }

    @OnClick(R.id.btn_gallery)
    void onGalleryBtn_Click() {
        if(photoPaths.size() == 5) {
            // Notify user that photo count cannot exceed 5 photos.
            Toast.makeText(getActivity(), R.string.msg_attach_photo_count_limit, Toast.LENGTH_LONG).show();
            return;
        }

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
            // An empty title hides the alert's header, and the null listener means the alert only
            // closes itself.
            AlertDialogFragment.newInstance(null).show("", getString(R.string.msg_input_content_data), true, 0, getFragmentManager());
            return;
        }

        // A post needs at least one photo; this check runs only after the text has passed.
        if(photoPaths.isEmpty()) {
            AlertDialogFragment.newInstance(null).show("", getString(R.string.msg_no_photo), true, 0, getFragmentManager());
            return;
        }

        // Rebuilt with its activity (a rotation), the dialog has lost its listener: the feed shown
        // now takes the post.
        for (Fragment shown : getFragmentManager().getFragments()) {
            // Only the first matching fragment is taken, and only while listener is still null, so
            // a listener set by newInstance is kept.
            if (listener == null && shown instanceof ContentSubmitListener) listener = (ContentSubmitListener) shown;
        }

        if(listener == null) {
            // 기다리는 부분이 없으므로 그대로 닫아버린다.
            dismiss();
            return;
        }

        String content = m_txtContent.getText().toString();

        // Eliminate unnecessary newline from the string.
        content = content.replace("\n", "");

        // The listener gets a shallow copy of photoPaths, so later changes to this list do not
        // alter what was submitted. Every newline has been removed from the text, so "a\nb"
        // arrives as "ab".
        listener.onSubmit(content, (ArrayList<String>)photoPaths.clone());

        // The dialog closes after a submit or when there is no listener; a failed check leaves it
        // open so the user can fix the input.
        dismiss();
    }
}
