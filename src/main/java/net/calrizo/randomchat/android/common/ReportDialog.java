/*
 * Dialog that tracks a like or unlike choice made with two buttons. It highlights the chosen
 * button and shows a spinner only for unlike.
 */
package net.calrizo.randomchat.android.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import net.calrizo.randomchat.android.R;

@SuppressWarnings("unused")
public class ReportDialog extends AlertDialog implements DialogInterface.OnClickListener,
    View.OnClickListener {
    private Context context;

    private Spinner spinner;
    private LinearLayout layout;

    /**
     * Set to 1 after like and -1 after unlike. A like also resets selection to 0.
     */
    private int likeState;
    private int selection;

    private ThemeManager theme;

    private ThemeManager getTheme() {
        if (theme == null) {
            theme = ThemeManager.getInstance(context);
        }

        return theme;
    }

    /**
     * Colors the clicked view with the theme text color and, matching by view id, turns every
     * other child of ll_report_like dark gray. An unlike stops once likeState is set. A like also
     * moves the spinner to its first entry when the spinner has child views.
     */
    private void updateLikeState(View v, boolean islikeOrUnlike) {
        /*
         * islikeOrUnlike, true: like, false: unlike
         */
        int visibility = (islikeOrUnlike) ? View.GONE : View.VISIBLE;
        spinner.setVisibility(visibility);

        v.setBackgroundColor(getTheme().getTextColor());

        LinearLayout ll = (LinearLayout)layout.findViewById(R.id.ll_report_like);

        for (int i = 0; i < ll.getChildCount(); ++i) {
            View child = ll.getChildAt(i);

            if (v.getId() != child.getId()) {
                child.setBackgroundColor(context.getResources().getColor(R.color.dark_gray));
            }
        }

        if (!islikeOrUnlike) {
            likeState = -1;
            return;
        }

        selection = 0;
        likeState = 1;

        if (islikeOrUnlike && spinner != null && spinner.getChildCount() != 0) {
            spinner.setSelection(0);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the negative button cancels the dialog; other buttons do nothing here.
        if (which != BUTTON_NEGATIVE) {
            return;
        }

        dialog.cancel();
    }

    @Override
    public void onClick(View v) {

        boolean islikeOrUnlike;
        if (v.getId() == R.id.report_like) {
            islikeOrUnlike = true;
        }
        else if (v.getId() == R.id.report_unlike) {
            islikeOrUnlike = false;
        }
        else {
            return;
        }

        updateLikeState(v, islikeOrUnlike);
    }

    protected ReportDialog(Context context) {
        super(context);
        this.context = context;
    }

}
