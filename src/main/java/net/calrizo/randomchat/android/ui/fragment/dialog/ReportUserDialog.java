package net.calrizo.randomchat.android.ui.fragment.dialog;

import android.support.v4.app.DialogFragment;

/**
 * Minimal: the class ChatActivity needs to compile. Reporting the partner is left to random chat
 * part 2.
 */
public class ReportUserDialog extends DialogFragment {
}
