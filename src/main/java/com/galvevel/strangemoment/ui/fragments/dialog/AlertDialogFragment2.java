/*
 * Shows a titleless, full-width popup with a title, a message and two buttons, tells an optional
 * listener which button was pressed, and then dismisses itself. A caller creates it with
 * newInstance and then calls one of the show methods. Those methods store text in fields and show
 * the fragment under the tag "AlertDialogFragment". onCreateView reads the fields later to fill
 * the inflated layout. Button labels come from the style field first and are then replaced by any
 * non-empty custom text.
 */
package com.galvevel.strangemoment.ui.fragments.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.galvevel.strangemoment.R;

public class AlertDialogFragment2 extends DialogFragment {
    /**
     * Each callback gets the dialog itself, so one listener can tell several dialogs apart.
     */
    public interface AlertButtonListener {
        public void onPositive(AlertDialogFragment2 dialog);
        public void onNegative(AlertDialogFragment2 dialog);
    }
    private String title;
    private String message;
    /**
     * When this is null, a button press only dismisses the dialog.
     */
    private AlertButtonListener listener = null;

    private int iconResId = 0;
    /**
     * An empty string keeps the default label chosen by style, for this field and for negativeText
     * below.
     */
    private String positiveText = "";
    private String negativeText = "";

    /**
     * 0 picks the confirm/cancel labels and any other value picks yes/no; this class never sets
     * it, so it stays 0.
     */
    private int style = 0;

    public static AlertDialogFragment2 newInstance(AlertButtonListener listener) {
        AlertDialogFragment2 f = new AlertDialogFragment2();
        f.listener = listener;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The no-title feature must be requested before the dialog's content is attached, so it
        // comes first here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View popup = View.inflate(getActivity(), R.layout.alert_popup, null);

        TextView titleLabel = (TextView)popup.findViewById(R.id.popup_title);
        TextView contentLabel = (TextView)popup.findViewById(R.id.popup_content);
        titleLabel.setText(title);
        contentLabel.setText(message);

        Button okButton = (Button)popup.findViewById(R.id.btn_ok);
        Button cancelButton = (Button)popup.findViewById(R.id.btn_cancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so it receives the dialog while it is still
                // showing.
                if (listener != null)
                    listener.onPositive(AlertDialogFragment2.this);
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onNegative(AlertDialogFragment2.this);
                dismiss();
            }
        });

        // Defaults are set first and overrides second; for example, showAlertButtons with "Send"
        // and "" gives "Send" on the OK button and the style-0 cancel label on the other.
        if (style == 0) {
            okButton.setText(R.string.common_confirm);
            cancelButton.setText(R.string.common_cancel);
        } else {
            okButton.setText(R.string.common_yes);
            cancelButton.setText(R.string.common_no);
        }

        if (!positiveText.equals("")) {
            okButton.setText(positiveText);
        }

        if (!negativeText.equals("")) {
            cancelButton.setText(negativeText);
        }

        return popup;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The fields must be set before show, because the view is built from them only later, in
     * onCreateView.
     */
    public void showAlertCustom(String title, String message, int iconResId, FragmentManager manager) {
        this.title = title;
        this.message = message;
        this.iconResId = iconResId;
        this.show(manager, "AlertDialogFragment");
    }

    /**
     * Custom button texts are left as they were, so the labels stay the defaults unless an earlier
     * showAlertButtons call on this instance set them.
     */
    public void showAlert(String title, String message, FragmentManager manager) {
        this.title = title;
        this.message = message;
        this.show(manager, "AlertDialogFragment");
    }

    public void showAlertButtons(String title, String message, String positive, String negative, FragmentManager manager) {
        this.title = title;
        this.message = message;
        this.positiveText = positive;
        this.negativeText = negative;
        this.show(manager, "AlertDialogFragment");
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // No dialog object exists when the fragment is not shown as a dialog, so there is no
        // window to size.
        if (dialog == null)
        {
            return;
        }

        // Asks for full width and content height, with a transparent window background so only the
        // inflated layout is drawn.
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.horizontalMargin = 10;
        params.width = width;
        params.height = height;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
