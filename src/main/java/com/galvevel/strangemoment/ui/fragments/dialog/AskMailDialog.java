/*
 * Collects a support message and sends it to the server: a category picked from a list dialog,
 * free text, and an optional image from the camera or gallery. submit checks the inputs and, if an
 * image was picked, uploads it first. It then passes the returned file URL, or an empty string, to
 * sendMail, which posts the message, reports onSent or onFailed to the listener and dismisses. The
 * ImagePicker is created in onCreateView, receives the activity-result and permission callbacks
 * this fragment forwards, and returns the local path through onImageReady. notifyOnDismiss and
 * notified together decide whether closing without sending counts as a failure.
 */
package com.galvevel.strangemoment.ui.fragments.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.d.ApiClient;
import com.galvevel.strangemoment.util.ImagePicker;

import java.util.ArrayList;

public class AskMailDialog extends DialogFragment implements ImagePicker.ImageCallback {
    /**
     * When true, closing the dialog before the server answers reports onFailed; it is false unless
     * setNotifyOnDismiss changes it.
     */
    boolean notifyOnDismiss = false;
    /** Set once the listener has heard how this showing ended, so onDismiss does not tell it again. */
    private boolean notified = false;
    /**
     * Local image path from the picker; an empty string means no attachment.
     */
    private String attachmentUrl = "";
    private EditText contentInput;
    private CheckBox attachedCheck;
    private TextView categoryText;
    /**
     * Stays -1 until the user picks a category, then holds an index 0 to 3 into the four
     * categories built in bindViews.
     */
    private int selectedCategory = -1;
    private ListDialogFragment categoryDialog;

    public interface AskMailListener {
        public void onSent();
        public void onFailed();
    }
    private AskMailListener listener;

    private ImagePicker picker;

    public static AskMailDialog newInstance(AskMailListener listener) {
        AskMailDialog f = new AskMailDialog();
        f.listener = listener;
        return f;
    }


    private void submit() {
        // The checks run in order (category, then text), and only the first that fails shows a
        // toast.
        if (selectedCategory == -1) {
            Toast.makeText(getActivity(), R.string.msg_ask_select_category, Toast.LENGTH_SHORT).show();
        } else if (contentInput.getText() == null || contentInput.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.msg_ask_input_content, Toast.LENGTH_SHORT).show();
        } else {
            MateApplication app = ((MateApplication) getActivity().getApplicationContext());
            // The upload comes first so that sendMail can pass the server's file URL instead of
            // the local path.
            if (!this.attachmentUrl.isEmpty()) {
                app.getNet().uploadFile(getActivity(), app.getSettings().userId, this.attachmentUrl, new ApiClient.ApiCallback() {
                    @Override
                    public void onResult(ApiClient.ApiResult r) {
                        ApiClient.UploadFileResult res = (ApiClient.UploadFileResult) r;
                        sendMail(res.fileUrl);
                    }
                    @Override
                    public void onError(String text) {
                        // On an upload error only a toast appears; the dialog stays open and the
                        // listener is not told.
                        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                sendMail("");
            }
        }
    }

    private void bindViews(View v) {
        attachedCheck = ((CheckBox)v.findViewById(R.id.chk_attached));
        // The checkbox only displays state: it is disabled so the user cannot tick it, and
        // onImageReady checks it.
        attachedCheck.setChecked(false);
        attachedCheck.setEnabled(false);

        v.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A detached fragment has no activity, so the picker is not started.
                if (getActivity() == null) return;
                picker.checkCameraPermissions();
            }
        });
        v.findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) return;
                picker.checkGalleryPermissions();
            }
        });

        categoryText = (TextView) v.findViewById(R.id.txt_category);
        final ArrayList<String> categories = new ArrayList<String>();
        categories.add(getString(R.string.ask_category_1));
        categories.add(getString(R.string.ask_category_2));
        categories.add(getString(R.string.ask_category_3));
        categories.add(getString(R.string.ask_category_4));
        // The initial index 0 only positions the list; selectedCategory stays -1 until an item is
        // actually clicked.
        categoryDialog = ListDialogFragment.newInstance(getString(R.string.msg_ask_select), categories, 0, new ListDialogFragment.ListItemListener() {
            @Override
            public void onItemSelected(int selectedIndex) {
                // The list position indexes the same categories list, so the text and the stored
                // index always agree.
                categoryText.setText(categories.get(selectedIndex));
                selectedCategory = selectedIndex;
            }
        });

        contentInput = ((EditText) v.findViewById(R.id.txt_content));

        v.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        v.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        v.findViewById(R.id.ll_select_category).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categoryDialog.show(getFragmentManager(), null);
            }
        });
    }

    private void sendMail(String attachmentUrl) {
        // Submit mail to the server
        MateApplication app = ((MateApplication) getActivity().getApplicationContext());
        // The server receives the category as its index, not its label.
        app.getNet().ask(getActivity(), app.getSettings().userId, selectedCategory, contentInput.getText().toString(), attachmentUrl, new ApiClient.ApiCallback() {
            @Override
            public void onResult(ApiClient.ApiResult r) {
                // notified is set before dismiss, so the onDismiss that dismiss triggers does not
                // report onFailed a second time.
                notified = true;
                if (listener != null) {
                    listener.onSent();
                }
                dismiss();
            }
            @Override
            public void onError(String text) {
                notified = true;
                if (listener != null) {
                    listener.onFailed();
                }
                dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Outside touches do not close the dialog, so it closes only through cancel, the back key
        // or a server reply.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View rootView = inflater.inflate(R.layout.fragment_ask_mail, container, false);
        bindViews(rootView);

        // Created after bindViews; the camera and gallery buttons reach it only when tapped, by
        // which time it exists.
        picker = new ImagePicker(getActivity(), this, this);
        picker.setFixedAspectRatio(false);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The back key cancels instead of dismissing, so onCancel runs; returning true
                // consumes the key.
                if( keyCode == KeyEvent.KEYCODE_BACK )
                {
                    getDialog().cancel();
                    return true;
                }
                return false;
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        picker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        picker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        }
        catch (IllegalStateException e) {
        }
    }

    @Override
    public void onImageReady(String imgPath) {
        // Only the path is kept here; submit uploads the file when the user sends.
        this.attachmentUrl = imgPath;
        this.attachedCheck.setChecked(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog == null)
        {
            return;
        }

        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.horizontalMargin = 10;
        params.width = width;
        params.height = height;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setNotifyOnDismiss(boolean notifyOnDismiss) {
        this.notifyOnDismiss = notifyOnDismiss;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (notifyOnDismiss && listener != null) {
            listener.onFailed();
        }
        notified = true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (notifyOnDismiss && listener != null && !notified) {
            listener.onFailed();
        }
        notified = false;
    }
}
