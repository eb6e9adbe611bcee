/*
 * Shows a one-to-one chat with the peer taken from the launching intent, and handles sending text,
 * images and gifts, deleting the chat, and blocking or befriending that peer. The in-memory list
 * `messages` is loaded from `app.dbManager` and rebuilt into `timedMessages`, which interleaves
 * date headers and is what `ChatAdapter` displays. Every change follows the same steps: change
 * `messages`, call `rebuildTimedMessages`, then notify the adapter. Messages arrive through the
 * shared XMPP endpoint's listeners and through a local broadcast that reloads from the database.
 * `onCreate` must run `initData`, then `initViews`, then `registerListeners`, and `onDestroy`
 * undoes the registrations.
 */
package com.galvevel.strangemoment.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.d.ApiClient;
import com.galvevel.strangemoment.model.Message2;
import com.galvevel.strangemoment.model.Record;
import com.galvevel.strangemoment.model.TimedMessage;
import com.galvevel.strangemoment.model.User;
import com.galvevel.strangemoment.ui.adapter.ChatAdapter;
import com.galvevel.strangemoment.ui.fragments.GiftDialogFragment;
import com.galvevel.strangemoment.ui.fragments.dialog.AlertDialogFragment2;
import com.galvevel.strangemoment.ui.fragments.dialog.MatchingDialog;
import com.galvevel.strangemoment.ui.fragments.dialog.MessageInputDialog;
import com.galvevel.strangemoment.util.ImagePicker;
import com.galvevel.strangemoment.xmpp.ControlListener;
import com.galvevel.strangemoment.xmpp.MessageListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MessageActivity extends FragmentActivity
        implements ChatAdapter.OnImageClickListener, ChatAdapter.OnAvatarClickListener, MessageInputDialog.MessageInputListener, ImagePicker.ImageCallback, ControlListener, MessageListener {
    private LinearLayout blackScreen;
    private TextView blackScreenText;
    private ImageView blackScreenIcon;
    private MateApplication app;
    /**
     * Chat record passed in the intent; its `message.sender` is the peer for all loading, sending
     * and deleting.
     */
    private Record recentMessage;
    private User peer;
    /**
     * Raw messages in display order; the source that `rebuildTimedMessages` expands into
     * `timedMessages`.
     */
    private ArrayList<Message2> messages;
    /**
     * The adapter holds this same list, so it must be cleared and refilled in place rather than
     * replaced.
     */
    private ArrayList<TimedMessage> timedMessages;
    private ChatAdapter chatAdapter;
    private ImagePicker imagePicker;
    private String timestamp;
    private EditText inputText;
    private ListView listView;
    /**
     * Index in `timedMessages` to show on open, or -1 when the chat is empty, which skips
     * scrolling.
     */
    private int scrollPosition;

    private FloatingActionMenu moreMenu = null;
    private FloatingActionButton blockButton = null;
    private FloatingActionButton friendButton = null;
    private View grayView;
    private LinearLayout friendTag, blockTag;

    /**
     * Reloads the whole conversation from the database when `action_message_content_changed` is
     * broadcast locally, replacing `messages` with the stored state.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            messages = app.dbManager.getMessagesWith(recentMessage.message.sender);
            rebuildTimedMessages();

            chatAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Starts an upload of the picked file; only when the server returns its URL is an image
     * message added to the list, sent over XMPP and saved, in that order.
     */
    private void uploadImage(String _path) {
        boolean success = app.getNet().uploadFile(this, app.getSettings().userId, _path, new ApiClient.ApiCallback() {
            @Override
            public void onResult(ApiClient.ApiResult _r) {
                ApiClient.UploadFileResult result = (ApiClient.UploadFileResult) _r;

                // Outgoing (true) image message (true) whose content is the uploaded file URL
                // rather than the local path.
                Message2 message = new Message2(recentMessage.message.sender, true, result.fileUrl, true, new Date(), Message2.MessageStatus.MessageStatus_Read);

                // Add this message to UI
                messages.add(message);
                rebuildTimedMessages();
                chatAdapter.notifyDataSetChanged();

                // And send the message to peer
                app.getXmppEndPoint().sendImage(recentMessage.message.sender, result.fileUrl);
                app.dbManager.saveMessage(message);
            }

            @Override
            public void onError(String _message) {
                Toast.makeText(getBaseContext(), _message, Toast.LENGTH_LONG).show();
            }
        });

        // A false return means the upload request was not started, so no callback will follow.
        if (!success) {
            Toast.makeText(this, R.string.msg_file_upload_failed, Toast.LENGTH_LONG).show();
        }
    }

    private void showMenu() {

    }

    private void sendMessage() {
        // A peer with user id 0 cannot receive chat text, so the input is refused with a notice.
        if (peer.userId == 0) {
            Toast.makeText(this, R.string.msg_input_chat_admin, Toast.LENGTH_SHORT).show();
            return;
        }
        if (inputText.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.msg_input_chat_message, Toast.LENGTH_SHORT).show();
            return;
        }

        Message2 message = new Message2(
                recentMessage.message.sender,
                true,
                inputText.getText().toString(),
                false,
                new Date(),
                Message2.MessageStatus.MessageStatus_Read);

        // Update UI
        messages.add(message);
        rebuildTimedMessages();
        chatAdapter.notifyDataSetChanged();

        // And send the message to peer
        app.getXmppEndPoint().sendText(recentMessage.message.sender, inputText.getText().toString());
        // Persisted after the UI update and the send, so a broadcast-triggered reload shows the
        // same message.
        app.dbManager.saveMessage(message);

        // Cleared only after the text has been read for both the message object and the send call.
        inputText.setText("");
    }

    private void initViews() {
        LinearLayout backBtn = (LinearLayout) findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView textView = (TextView) findViewById(R.id.txt_peer_info);
        // Sex 0 selects the first label and any other value the second; age is inserted as an
        // integer.
        textView.setText(String.format("%s(%s%d岁)", peer.nickname, peer.sex == 0 ? "男" : "女", peer.age));

        String distance = "???km";
        // Only distances strictly between 0 and 50000 are shown, with one decimal (12.34 gives
        // "12.3km"); anything else keeps the placeholder.
        if (peer.distance < 50000 && peer.distance > 0) {
            distance = String.format("%.1fkm", peer.distance);
        }

        textView = (TextView) findViewById(R.id.txt_distance);
        textView.setText(String.format(" %s", distance));

        ImageButton menuBtn = (ImageButton) findViewById(R.id.btn_menu);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu();
            }
        });

        friendTag = (LinearLayout) findViewById(R.id.ll_friend_tag);
        blockTag = (LinearLayout) findViewById(R.id.ll_block_tag);
        // Tags reflect the stored friend and block state when the screen opens; the click handlers
        // update them later.
        friendTag.setVisibility(app.dbManager.isFriend(peer) ? View.VISIBLE : View.GONE);
        blockTag.setVisibility(app.dbManager.isBlocked(peer) ? View.VISIBLE : View.GONE);

        Button deleteBtn = (Button) findViewById(R.id.btn_delete_msg);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDeleteMessages();
            }
        });

        Button giftBtn = (Button) findViewById(R.id.btn_send_gift);

        Button sendBtn = (Button) findViewById(R.id.btn_send);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        giftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendGift();
            }
        });

        inputText = (EditText) findViewById(R.id.txt_message);

        listView = (ListView) findViewById(R.id.lv_messages);
        listView.setAdapter(chatAdapter);
        // Uses the position computed in `initData`, which must have run first.
        if (scrollPosition > -1) {
            listView.smoothScrollToPosition(scrollPosition);
            listView.setSelection(scrollPosition);
        }

        blackScreen = (LinearLayout) findViewById(R.id.ll_black_screen);
        blackScreenText = (TextView) findViewById(R.id.txt_black_screen_message);
        blackScreenIcon = (ImageView) findViewById(R.id.img_black_screen_icon);

        moreMenu = (FloatingActionMenu) findViewById(R.id.btn_more_action);
        blockButton = (FloatingActionButton) findViewById(R.id.btn_block);
        friendButton = (FloatingActionButton) findViewById(R.id.btn_friend);

        grayView = findViewById(R.id.vw_gray);
        grayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moreMenu.close(true);
            }
        });

        moreMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                grayView.setVisibility(opened ? View.VISIBLE : View.GONE);
                // Swaps the menu icon between close and plus to match the open state.
                moreMenu.getMenuIconView().setImageResource(moreMenu.isOpened() ? R.drawable.chat_close_btn : R.drawable.chat_plus_btn);
            }
        });

        updateFriendBlockLabels();
    }

    /**
     * Button labels offer the opposite of the current state, such as "remove friend" when the peer
     * is already a friend.
     */
    private void updateFriendBlockLabels() {
        friendButton.setLabelText(getString(app.dbManager.isFriend(peer) ? R.string.message_remove_friend : R.string.message_add_friend));
        blockButton.setLabelText(getString(app.dbManager.isBlocked(peer) ? R.string.message_remove_block : R.string.message_add_block));
    }

    /**
     * Loads the peer, conversation and scroll target; it must run before `initViews`, which reads
     * `peer`, `chatAdapter` and `scrollPosition`.
     */
    private void initData() {
        app = (MateApplication) getApplicationContext();
        // Assumes the launching intent carries a serialized `Record` under this key.
        recentMessage = (Record) getIntent().getSerializableExtra("RecentMessageInfo");
        peer = recentMessage.message.sender;

        messages = app.dbManager.getMessagesWith(recentMessage.message.sender);
        timedMessages = new ArrayList<>();

        rebuildTimedMessages();
        chatAdapter = new ChatAdapter(this, timedMessages, this, this);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        timestamp = formatter.format(new Date());

        // Scroll to the first unread message, or to the end if everything has been read
        scrollPosition = timedMessages.size() - 1;
        // Starts at the last entry, then moves to the first entry with id 0 (a message, not a date
        // header) whose status is unread.
        for (int i = 0; i < timedMessages.size(); i++) {
            if (timedMessages.get(i).id == 0 && timedMessages.get(i).message.status == Message2.MessageStatus.MessageStatus_Unread) {
                scrollPosition = i;
                break;
            }
        }

        // Runs after the scroll target is found, because the in-memory messages still carry their
        // unread status.
        app.dbManager.markMessagesRead(peer);

        // Registered here and unregistered in `onDestroy`.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("action_message_content_changed"));
        imagePicker = new ImagePicker(this, this);
        imagePicker.setCropEnabled(false);
    }

    /**
     * Passes true and the peer to the endpoint's `setSession` and subscribes this activity to
     * incoming text, image and control events.
     */
    private void registerListeners() {
        app.getXmppEndPoint().setSession(true, peer);
        app.getXmppEndPoint().addMessageListener(this);
        app.getXmppEndPoint().addControlListener(this);
    }

    private void unregisterListeners() {
        app.getXmppEndPoint().setSession(false, null);
        app.getXmppEndPoint().removeMessageListener(this);
        app.getXmppEndPoint().removeControlListener(this);
    }

    /**
     * Produces a list of date entries (id 1, no message) and message entries (id 0). For example,
     * messages sent on the 5th, 5th and 6th give: date, msg, msg, date, msg.
     */
    private void rebuildTimedMessages() {
        timedMessages.clear();

        // Insert a date entry before the first message and whenever the day changes
        Calendar calendar = Calendar.getInstance();
        // -1 means no message has been seen yet, so the first message always gets a header.
        int day = -1;
        for (int i = 0; i < messages.size(); i++) {
            Message2 message = messages.get(i);
            calendar.setTime(message.sentAt);
            if (day == -1) {
                day = calendar.get(Calendar.DAY_OF_MONTH);
                timedMessages.add(new TimedMessage(1, null, message.sentAt));
            }
            // Compares only the day of the month against the previous message's day.
            if (day != calendar.get(Calendar.DAY_OF_MONTH)) {
                timedMessages.add(new TimedMessage(1, null, message.sentAt));
            }
            timedMessages.add(new TimedMessage(0, message, null));
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }
    }

    /**
     * Asks for confirmation; on confirm it deletes the stored chat, empties both lists, and tells
     * the peer through `sendDeleteMessage`.
     */
    private void confirmDeleteMessages() {
        AlertDialogFragment2.AlertButtonListener listener = new AlertDialogFragment2.AlertButtonListener() {
            @Override
            public void onPositive(AlertDialogFragment2 dialog) {
                app.dbManager.deleteChatWith(recentMessage.message.sender);

                messages.clear();
                timedMessages.clear();
                chatAdapter.notifyDataSetChanged();

                app.getXmppEndPoint().sendDeleteMessage(peer);
            }

            @Override
            public void onNegative(AlertDialogFragment2 dialog) {

            }
        };

        AlertDialogFragment2.newInstance(listener)
                .showAlertCustom(getString(R.string.msg_delete_message_title),
                        getString(R.string.msg_delete_message_confirm),
                        R.drawable.popup_icon_delete, getSupportFragmentManager());
    }

    @Override
    public void onImageClick(String _imageUrl) {
        Intent intent = new Intent(this, ImageViewActivity.class);
        intent.putExtra("ImageUrl", _imageUrl);
        startActivity(intent);
    }

    @Override
    public void onAvatarClick(final User _user) {
        // Fetches matching values for the tapped user from the server and shows them in a dialog
        // only when the request succeeds.
        app.getNet().getMatchingValues(this, app.getSettings().userId, _user.userId, new ApiClient.ApiCallback() {
            @Override
            public void onResult(ApiClient.ApiResult _r) {
                ApiClient.MatchingValuesResult result = (ApiClient.MatchingValuesResult) _r;
                MatchingDialog.newInstance(app.getSettings(), null).showMatch(
                        _user,
                        result.matchingValueList,
                        getSupportFragmentManager());
            }

            @Override
            public void onError(String _message) {
                Toast.makeText(MessageActivity.this, _message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onTextMessage(User _from, String _message) {
        // The endpoint is shared, so messages from anyone other than this chat's peer are ignored.
        if (_from.userId != peer.userId) return;

        // This control text clears the conversation instead of being shown; both lists are emptied
        // directly because rebuilding from an empty list would give the same result.
        if (_message.equals("###REMOVE_MESSAGE_CONTENT###")) {
            messages.clear();
            timedMessages.clear();
        } else {
            messages.add(new Message2(_from, false, _message, false, new Date(), Message2.MessageStatus.MessageStatus_Read));
            rebuildTimedMessages();
        }

        chatAdapter.notifyDataSetChanged();
    }

    @Override
    public void onMessageEntered(final String _message) {
        if (_message == null || _message.isEmpty()) {
            Toast.makeText(this, R.string.msg_input_message, Toast.LENGTH_LONG).show();
            return;
        }

        // When this check is true, the message goes through the points request first and the local
        // points value is refreshed from `senderPoint`. Otherwise it is sent over XMPP directly.
        // Neither path adds the message to `messages` here.
        if (app.dbManager.canSendFreeToday(peer.userId)) {
            app.getNet().sendMessageWithPoints(MessageActivity.this, app.getSettings().userId, peer.userId, new ApiClient.ApiCallback() {
                @Override
                public void onResult(ApiClient.ApiResult _r) {
                    ApiClient.SentMessageResult result = (ApiClient.SentMessageResult) _r;

                    // Stores the new point total in settings and broadcasts `point_update` so
                    // other screens can refresh.
                    app.getSettings().status = result.senderPoint;
                    LocalBroadcastManager.getInstance(MessageActivity.this).sendBroadcast(new Intent("point_update"));

                    app.getXmppEndPoint().sendText(peer, _message);
                    app.dbManager.saveUser(peer);
                    // Same insert as the direct path except that the last argument is 1 instead of
                    // 0.
                    app.dbManager.insertMessage(peer, true, _message, false, 0, 1);

                    Toast.makeText(MessageActivity.this, R.string.msg_sent_message, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(String _message) {
                    Toast.makeText(MessageActivity.this, _message, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            app.getXmppEndPoint().sendText(peer, _message);
            app.dbManager.saveUser(peer);
            app.dbManager.insertMessage(peer, true, _message, false, 0, 0);

            Toast.makeText(MessageActivity.this, R.string.msg_sent_message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDismissed() {
    }

    @Override
    public void onImageReady(String _path) {
        uploadImage(_path);
    }

    @Override
    public void onImageMessage(User _from, String _message) {
        if (_from.userId != peer.userId) return;

        // Incoming image message: the content is the image reference as received, and it is stored
        // in memory only here.
        messages.add(new Message2(_from, false, _message, true, new Date(), Message2.MessageStatus.MessageStatus_Read));
        rebuildTimedMessages();

        chatAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDeleteMessage(User _from, String _message) {
        if (_from.userId != peer.userId) return;

        // Clears and rebuilds, which empties `timedMessages` too, then tells the user the peer
        // deleted the chat.
        messages.clear();
        rebuildTimedMessages();
        chatAdapter.notifyDataSetChanged();

        Toast.makeText(this, peer.nickname + "删除了私信内容！", Toast.LENGTH_SHORT).show();
    }

    public void sendGift() {
        GiftDialogFragment.newInstance(peer, new GiftDialogFragment.GiftListener() {
            @Override
            public void onGiftSent(int _index) {
                // Gift content is a fixed prefix, "###", and the gift index, so index 3 ends in
                // "###3"; it is sent as plain text.
                Message2 message = new Message2(
                        recentMessage.message.sender,
                        true,
                        "赠送礼物###" + _index,
                        false,
                        new Date(),
                        Message2.MessageStatus.MessageStatus_Read);

                // Add this message to UI
                messages.add(message);
                rebuildTimedMessages();
                chatAdapter.notifyDataSetChanged();

                // And send the message to peer
                app.getXmppEndPoint().sendText(recentMessage.message.sender, message.content);
                app.dbManager.saveMessage(message);
            }
        }).show(getSupportFragmentManager(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwarded so the image picker receives camera or gallery results, which reach
        // `onImageReady`.
        imagePicker.onActivityResult(requestCode, resultCode, intent);
    }

    public void onBlockBtn_Click(View view) {
        ((FloatingActionMenu) findViewById(R.id.btn_more_action)).close(true);

        // Toggles the stored block state; blocking also shows a full-screen notice.
        if (app.dbManager.isBlocked(peer)) {
            app.dbManager.unblockUser(peer);

            blockTag.setVisibility(View.GONE);
        } else {
            app.dbManager.blockUser(peer);

            blackScreenText.setText(R.string.msg_blocked);
            blackScreenIcon.setImageResource(R.drawable.popup_icon_block);
            blackScreen.setVisibility(View.VISIBLE);

            // The notice hides itself after 10000 ms (10 s), or sooner when tapped.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    blackScreen.setVisibility(View.INVISIBLE);
                }
            }, 10000);

            blackScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    blackScreen.setVisibility(View.INVISIBLE);
                }
            });

            blockTag.setVisibility(View.VISIBLE);
        }

        updateFriendBlockLabels();
    }

    public void onCameraBtn_Click(View view) {
        ((FloatingActionMenu) findViewById(R.id.btn_more_action)).close(true);
        imagePicker.checkCameraPermissions();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        // Marks the window secure, so its content is kept out of screenshots and non-secure
        // displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // Order matters: data first, then views that read it, then listeners that may change the
        // lists.
        initData();
        initViews();
        registerListeners();
    }

    @Override
    public void onDestroy() {
        // Marks messages read again, so ones that arrived while the chat was open are covered;
        // then releases the receiver and the endpoint registrations.
        app.dbManager.markMessagesRead(peer);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        unregisterListeners();
        super.onDestroy();
    }

    public void onFriendBtn_Click(View view) {
        ((FloatingActionMenu) findViewById(R.id.btn_more_action)).close(true);

        // Toggles the stored friend state; only the menu labels are refreshed here, not the friend
        // tag.
        if (!app.dbManager.isFriend(peer)) {
            app.dbManager.addFriend(peer);
        } else {
            app.dbManager.removeFriend(peer);
        }

        updateFriendBlockLabels();
    }

    public void onGalleryBtn_Click(View view) {
        ((FloatingActionMenu) findViewById(R.id.btn_more_action)).close(true);
        imagePicker.checkGalleryPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded so the image picker can continue a camera or gallery request once permission
        // is answered.
        imagePicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
