/*
 * Shows a message with OK and Cancel buttons as a dialog fragment, reports the pressed button to
 * an optional Listener, and then dismisses itself. A caller creates it with newInstance and then
 * calls one of the show overloads. Each overload stores the title, message and cancelable in
 * fields before adding the fragment, so onCreateView can read them when it builds the view.
 * onSaveInstanceState and onCreate carry those three fields across a rebuild of the activity. The
 * listener is not saved, so after a rebuild the buttons only dismiss the dialog.
 */
package com.galvevel.strangemoment.ui.fragments.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvevel.strangemoment.R;

public class AlertDialogFragment extends DialogFragment {
    /**
     * Called from the button handlers before the dialog dismisses itself. Both methods receive
     * this fragment, so one listener can tell several dialogs apart.
     */
    public interface Listener {
        void onOk(AlertDialogFragment dlg);
        void onCancel(AlertDialogFragment dlg);
    }

    /**
     * Set only by newInstance and held only in memory; null means the buttons just close the
     * dialog.
     */
    private Listener listener = null;
    private String title;
    private String message;

    private boolean cancelable = false;

    private int style = 0;

    public static AlertDialogFragment newInstance(Listener listener) {
        AlertDialogFragment f = new AlertDialogFragment();
        f.listener = listener;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Turn off title.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final View view = View.inflate(getActivity(), R.layout.alert_popup, null);

        // Configure view according to arguments that have been set.
        final TextView titleCtrl = (TextView) view.findViewById(R.id.popup_title);
        final TextView contentCtrl = (TextView) view.findViewById(R.id.popup_content);

        LinearLayout ll_header = (LinearLayout)view.findViewById(R.id.ll_header);

        // If no Title is set
        if(title.equals("")) {
            // An empty title hides the whole header row instead of showing a blank bar; the
            // content dialog passes "" to get a popup with only a message.
            ll_header.setVisibility(View.GONE);
        } else {
            ll_header.setVisibility(View.VISIBLE);
        }
        titleCtrl.setText(title);
        contentCtrl.setText(message);

        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);

        btnCancel.setVisibility(cancelable ? View.GONE : View.VISIBLE);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so it still sees the dialog attached.
                if(listener != null) listener.onOk(AlertDialogFragment.this);
                AlertDialogFragment.this.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) listener.onCancel(AlertDialogFragment.this);
                AlertDialogFragment.this.dismiss();
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt with its activity (a rotation), the dialog takes back what its show call set.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
            cancelable = savedInstanceState.getBoolean("cancelable");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("message", message);
        outState.putBoolean("cancelable", cancelable);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Adds the fragment in its own transaction committed with commitAllowingStateLoss, so
        // showing it after the activity has saved its state does not throw; such a dialog may be
        // lost if the activity is later restored.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    public void show(String title, String message, FragmentManager manager) {
        this.title = title;
        this.message = message;
        // This overload always resets cancelable to false, which clears a value left from an
        // earlier show on the same instance.
        this.cancelable = false;

        // Every overload adds the fragment under this same tag.
        show(manager, "AlertDialogFragment");
    }

    public void show(String title, String message, boolean cancelable, FragmentManager manager) {
        this.title = title;
        this.message = message;
        this.cancelable = cancelable;

        show(manager, "AlertDialogFragment");
    }

    public void show(String title, String message, boolean cancelable, int style, FragmentManager manager) {
        this.title = title;
        this.message = message;
        this.cancelable = cancelable;
        this.style = style;

        show(manager, "AlertDialogFragment");
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog is null when the fragment runs without a dialog, so the window setup is
        // skipped.
        Dialog d = getDialog();
        if (d == null)
            return;

        WindowManager.LayoutParams lParam = getDialog().getWindow().getAttributes();
        lParam.horizontalMargin = (float)10.0;
        lParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // A transparent window background lets the popup layout draw its own background and edges
        // instead of the default dialog frame.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
