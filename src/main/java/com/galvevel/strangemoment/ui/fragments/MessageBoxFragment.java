/*
 * Lists stored chat summaries under two tabs, all conversations or the friend tab, and keeps that
 * list current. The friendTab flag picks the getChatSummaries query. The tab buttons, a 3-second
 * handler loop, the XMPP message and control callbacks, confirmed dialogs and a result with
 * request code 1 all end in reloadMessages, which refills the list the adapter already holds.
 * onAttach must run before onCreateView, because initData sets app there and the view setup reads
 * app.dbManager.
 */
package com.galvevel.strangemoment.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.model.Record;
import com.galvevel.strangemoment.model.User;
import com.galvevel.strangemoment.ui.activity.MainActivity;
import com.galvevel.strangemoment.ui.adapter.ConversationAdapter;
import com.galvevel.strangemoment.ui.fragments.dialog.AlertDialogFragment;
import com.galvevel.strangemoment.xmpp.ControlListener;
import com.galvevel.strangemoment.xmpp.MessageListener;

import java.util.ArrayList;

public class MessageBoxFragment extends android.support.v4.app.Fragment
        implements AlertDialogFragment.Listener, ControlListener, MessageListener {
    private MateApplication app;
    /**
     * The one list handed to the adapter. reloadMessages clears and refills it in place instead of
     * replacing it, so the adapter and the item click handler keep reading the same object.
     */
    private ArrayList<Record> messages;
    private ListView messageList;
    private ConversationAdapter adapter;
    private Button allMessagesButton;
    private Button friendMessagesButton;

    /**
     * All three dialogs report to this fragment, and onOk tells them apart by reference, so each
     * field must keep the very instance that was shown.
     */
    private AlertDialogFragment deleteAllDialog;
    private AlertDialogFragment deleteFriendDialog;
    private AlertDialogFragment readAllDialog;
    /**
     * false shows all conversations and true the friend tab. The value goes straight to
     * getChatSummaries, and initData resets it to false on each attach.
     */
    private boolean friendTab;
    private Handler refreshHandler = null;
    private void initViews(View inflate) {
        messageList = (ListView) inflate.findViewById(R.id.lv_recent_messages);

        allMessagesButton = (Button) inflate.findViewById(R.id.btn_all_message);
        allMessagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                friendTab = false;
                updateTabButtons();
                reloadMessages();
            }
        });
        friendMessagesButton = (Button) inflate.findViewById(R.id.btn_friend_message);
        friendMessagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                friendTab = true;
                updateTabButtons();
                reloadMessages();
            }
        });


        // The first load uses friendTab as it stands. If the view is created again without a new
        // attach, the tab last chosen is kept.
        messages = app.dbManager.getChatSummaries(friendTab);
        adapter = new ConversationAdapter(getActivity(), messages);
        messageList.setAdapter(adapter);

        // The row position indexes messages directly, which stays in step with the adapter because
        // both share this list.
        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ((MainActivity)getActivity()).openMessage(messages.get(i));
            }
        });

        // Reloads the list every 3 seconds until the fragment is detached. A loop started for an
        // earlier view of this fragment is stopped first, so only one runs.
        if (refreshHandler != null) {
            refreshHandler.removeMessages(0);
        }
        refreshHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Re-posts itself before reloading, so each tick schedules the next. The chain
                // ends only when removeMessages(0) drops the pending message; 0 is the only what
                // code used.
                refreshHandler.sendEmptyMessageDelayed(0, 3000);
                reloadMessages();
            }
        };
        refreshHandler.sendEmptyMessageDelayed(0, 3000);

        inflate.findViewById(R.id.btn_remove_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The friend tab shows deleteFriendDialog, which onOk maps to deleteNonFriendData.
                // The all tab shows deleteAllDialog, which maps to clearAllData.
                if (friendTab) {
                    deleteFriendDialog.show(getString(R.string.delete_all_title),
                            getString(R.string.msg_delete_all_desc), getFragmentManager());
                } else {
                    deleteAllDialog.show(getString(R.string.delete_all_title),
                            getString(R.string.msg_delete_all_desc_friend), getFragmentManager());
                }
            }
        });

        inflate.findViewById(R.id.btn_read_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                readAllDialog.show(getString(R.string.read_all_title),
                        getString(R.string.msg_read_all_desc), getFragmentManager());
            }
        });
        readAllDialog = AlertDialogFragment.newInstance(this);
        deleteAllDialog = AlertDialogFragment.newInstance(this);
        deleteFriendDialog = AlertDialogFragment.newInstance(this);

        updateTabButtons();
        reloadMessages();
    }

    private void initData() {
        app = (MateApplication)getActivity().getApplicationContext();

        friendTab = false;
    }

    private void updateTabButtons() {
        // Exactly one tab is selected and bold. friendTab true makes the friend button selected
        // and bold and the all button plain; false does the reverse.
        allMessagesButton.setSelected(!friendTab);
        friendMessagesButton.setSelected(friendTab);
        allMessagesButton.setTypeface(Typeface.defaultFromStyle(friendTab ? Typeface.NORMAL : Typeface.BOLD));
        friendMessagesButton.setTypeface(Typeface.defaultFromStyle(friendTab ? Typeface.BOLD : Typeface.NORMAL));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_message_box, container, false);
        initViews(inflate);
        return inflate;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 updates the activity's message count and the list. Other results are
        // ignored.
        if (requestCode == 1) {
            ((MainActivity)getActivity()).refreshMessageCount();
            reloadMessages();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        initData();
        app.getXmppEndPoint().addMessageListener(this);
        app.getXmppEndPoint().addControlListener(this);
    }

    @Override
    public void onDeleteMessage(User user, String date) {
        // All three XMPP callbacks ignore user and date and rebuild the whole list from the
        // database.
        reloadMessages();
    }

    @Override
    public void onTextMessage(User user, String date) {
        reloadMessages();
    }

    @Override
    public void onImageMessage(User user, String date) {
        reloadMessages();
    }

    @Override
    public void onOk(AlertDialogFragment dialog) {
        // A dialog that matches none of the three returns early, skipping the reload and the count
        // refresh that follow each handled action.
        if (dialog == readAllDialog) {
            app.dbManager.markAllMessagesRead();
        } else if (dialog == deleteAllDialog) {
            app.dbManager.clearAllData();
        } else if (dialog == deleteFriendDialog) {
            app.dbManager.deleteNonFriendData();
        } else {
            return;
        }
        reloadMessages();
        ((MainActivity)getActivity()).refreshMessageCount();
    }

    @Override
    public void onCancel(AlertDialogFragment dialog) {

    }

    /**
     * Needs app, messages and adapter set, so it works only after initViews has run. It replaces
     * all rows at once.
     */
    public void reloadMessages() {
        messages.clear();
        messages.addAll(app.dbManager.getChatSummaries(friendTab));
        adapter.notifyDataSetChanged();
    }

    // Unregisters the XMPP listeners and stops the refresh loop
    @Override
    public void onDetach() {
        super.onDetach();

        app.getXmppEndPoint().removeMessageListener(this);
        refreshHandler.removeMessages(0);
        app.getXmppEndPoint().removeControlListener(this);
    }
}
