/*
 * Shows a user's profile, either another user's or the signed-in user's own, from a User passed as
 * the "UserInfo" intent extra, with a grid of that user's posted content below it. onCreate sets
 * the layout, calls initViews to fill the header and wire the button, then calls loadPhotos(0) to
 * fetch the first page into ContentGridAdapter. The activity is the adapter's
 * ContentActionListener, so item clicks open content details, and on one's own profile delete
 * requests come back through onContentDelete, which reloads from offset zero. For other users the
 * button opens a MessageInputDialog, and the sendEnabled flag, reset by onMessageEntered or
 * onDismissed, stops a second dialog from opening while one is shown.
 */
package com.galvevel.strangemoment.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevel.strangemoment.GlideApp;
import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.model.ContentItem;
import com.galvevel.strangemoment.model.User;
import com.galvevel.strangemoment.d.ApiClient;
import com.galvevel.strangemoment.ui.adapter.ContentGridAdapter;
import com.galvevel.strangemoment.ui.fragments.dialog.AlertDialogFragment2;
import com.galvevel.strangemoment.ui.fragments.dialog.MessageInputDialog;
import com.galvevel.strangemoment.ui.views.RoundedNetworkImageView;

public class UserDetailActivity extends FragmentActivity implements
        ContentGridAdapter.ContentActionListener, MessageInputDialog.MessageInputListener {
    Button messageButton;
    GridView contentGrid;
    TextView commentsText;
    User userInfo;
    MateApplication app;
    /**
     * Stays null until the first page arrives; initViews resets it so that offset zero builds a
     * fresh adapter.
     */
    ContentGridAdapter photoAdapter;
    /**
     * Cleared when the message dialog opens and set again when it returns text or is dismissed, so
     * repeated taps open only one dialog.
     */
    boolean sendEnabled = true;

    //  Load Posted Photos
    private void loadPhotos(final int offset) {
        // A non-cancellable wait dialog covers the screen until one of the two callbacks dismisses
        // it.
        ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.msg_please_wait));
        if (progress != null)
            progress.setCancelable(false);

        // Requests up to 50 items for this user, starting at offset; the other fixed arguments are
        // passed as they stand.
        app.getNet().getContents(this, -6, userInfo.userId,
                0.0f, 0.0f, offset, 50, new ApiClient.ApiCallback() {
            @Override
            public void onResult(ApiClient.ApiResult result) {
                ApiClient.ContentsResult ret = (ApiClient.ContentsResult) result;

                // Offset zero means a fresh list: the first load builds the adapter and binds it
                // to the grid, while a later reload (after a delete) replaces its contents in
                // place; any other offset appends the page.
                if (offset==0) {
                    if (photoAdapter==null) {
                        photoAdapter = new ContentGridAdapter(
                                UserDetailActivity.this, ret.contents, UserDetailActivity.this);
                        contentGrid.setAdapter(photoAdapter);
                    } else {
                        photoAdapter.clearContents();
                        photoAdapter.addContents(ret.contents);
                        photoAdapter.notifyDataSetChanged();
                    }
                } else {
                    photoAdapter.addContents(ret.contents);
                    photoAdapter.notifyDataSetChanged();
                }


                // The label counts every item the adapter holds, so a first page of 50 plus a
                // second page of 12 reads "照片 62".
                commentsText.setText(String.format("照片 %d", photoAdapter.getCount()));

                progress.dismiss();
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(app, msg, Toast.LENGTH_LONG).show();

                // The dialog must be dismissed on failure too, or it would keep blocking the
                // screen.
                progress.dismiss();
            }
        });
    }

    private void initViews() {
        // The caller must supply a User under "UserInfo", because every later step reads its
        // fields without a null check.
        userInfo = (User) getIntent().getSerializableExtra("UserInfo");
        app = (MateApplication) getApplicationContext();

        contentGrid = findViewById(R.id.list_content);

        LinearLayout back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RoundedNetworkImageView imgProfile =  findViewById(R.id.img_profile);

        TextView txtDistance = (TextView)findViewById(R.id.distance);
        commentsText = (TextView)findViewById(R.id.txt_comments);
        TextView txtName = (TextView) findViewById(R.id.name);
        TextView txtWriter = (TextView) findViewById(R.id.writer);

        imgProfile.setUserInfo(userInfo, (MateApplication) getApplicationContext());
        // A photo URL that is not empty is loaded with Glide and made tappable, opening it in
        // ImageViewActivity with an empty video URL; in every other case the click listener is
        // removed.
        if (userInfo.photoUrl!=null && !userInfo.photoUrl.equals("") && !userInfo.photoUrl.isEmpty()) {
            GlideApp.with(this).load(userInfo.photoUrl).into(imgProfile);

            imgProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userInfo.photoUrl!=null) {
                        if (!userInfo.photoUrl.isEmpty()) {
                            Intent intent = new Intent(app, ImageViewActivity.class);
                            intent.putExtra("ImageUrl", userInfo.photoUrl);
                            intent.putExtra("VideoUrl", "");
                            startActivity(intent);
                        }
                    }
                }
            });
        } else {
            imgProfile.setOnClickListener(null);
        }

        String dist = "???km";
        // Distance is shown only for values strictly between 0 and 5000, to one decimal place:
        // 12.34 becomes "12.3km", while 0 or 7000 stay "???km". A user's own profile always shows
        // "0.0km".
        if (userInfo.distance<5000.0f && userInfo.distance>0.0f) {
            dist = String.format("%.1fkm", userInfo.distance);
        }
        txtDistance.setText(userInfo.userId == app.getSettings().userId? "0.0km" : dist);
        txtWriter.setText(String.format("  (%d岁)", userInfo.age));
        txtName.setText(userInfo.nickname);

        // Name and age share one colour: sex 0 uses male_color and any other value uses
        // female_color.
        txtName.setTextColor(app.getResources().getColor(
                userInfo.sex==0?R.color.male_color : R.color.female_color));
        txtWriter.setTextColor(app.getResources().getColor(
                userInfo.sex==0?R.color.male_color : R.color.female_color));

        messageButton = (Button) findViewById(R.id.btn_message);
        // On one's own profile the button toggles the grid's delete mode and keys its state off
        // its current label; for anyone else it opens the private-message dialog.
        if (userInfo.userId==app.getSettings().userId) {
            messageButton.setText("修改");
            messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Until the photos have loaded there is no grid to put into delete mode.
                    if (photoAdapter == null) return;
                    if (messageButton.getText() == "修改") {
                        messageButton.setText("完成");
                        messageButton.setTextColor(Color.WHITE);
                        messageButton.setBackgroundResource(R.drawable.ripple_solid_rect3);
                        photoAdapter.enableDeleteMode();
                    } else {
                        messageButton.setText("修改");
                        messageButton.setTextColor(getResources().getColor(R.color.SubButtonTextColor));
                        messageButton.setBackgroundResource(R.drawable.ripple_solid_rect1);
                        photoAdapter.disableDeleteMode();
                    }
                }
            });

        } else {
            messageButton.setText("发送\n私信");
            messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!sendEnabled)
                        return;
                    // Cleared before the dialog is shown so that a quick second tap returns early.
                    sendEnabled = false;
                    MessageInputDialog messageInputDialog =
                            MessageInputDialog.newInstance(UserDetailActivity.this);
                    messageInputDialog.display(userInfo, getSupportFragmentManager());
                }
            });
        }
        // Reset so that the first loadPhotos(0) after initViews creates and binds a new adapter
        // instead of reusing an old one.
        photoAdapter = null;
    }

    private void loadInitialPhotos() {
        loadPhotos(0);
    }

    @Override
    public void onContentClick(ContentItem contentInfo) {
        Intent intent = new Intent(this, ContentDetailActivity.class);
        intent.putExtra("ContentInfo", contentInfo);
        // Opens the item's detail screen with request code 1.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onMessageEntered(final String message) {
        // Re-arms the message button first, so an empty message or a failed send still lets the
        // user try again.
        sendEnabled = true;
        if (message==null || message.isEmpty()) {
            Toast.makeText(this, R.string.msg_input_message, Toast.LENGTH_LONG).show();
            return;
        }

        // The server call comes first; the chat message goes out over XMPP and into the local
        // database only after it succeeds, so a rejected send leaves no local record.
        app.getNet().sendMessageWithPoints(this, app.getSettings().userId, userInfo.userId,
                new ApiClient.ApiCallback() {
            @Override
            public void onResult(ApiClient.ApiResult result) {
                ApiClient.SentMessageResult ret = (ApiClient.SentMessageResult) result;
                // The sender's remaining points from the server are stored as the settings status,
                // and the "point_update" local broadcast lets any receivers registered for it
                // refresh.
                app.getSettings().status = ret.senderPoint;

                LocalBroadcastManager.getInstance(UserDetailActivity.this)
                        .sendBroadcast(new Intent("point_update"));

                app.getXmppEndPoint().sendText(userInfo, message);
                app.dbManager.saveUser(userInfo);
                app.dbManager.insertMessage(
                        userInfo, true, message, false, 0, 1);
                Toast.makeText(UserDetailActivity.this, R.string.msg_sent_message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(UserDetailActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onDismissed() {
        // Closing the dialog without sending also re-enables the button.
        sendEnabled = true;
    }

    @Override
    public void onContentDelete(final ContentItem contentInfo) {
        // Asks for confirmation first: only the positive button deletes, and the negative one does
        // nothing.
        AlertDialogFragment2 messageBox = AlertDialogFragment2.newInstance(
                new AlertDialogFragment2.AlertButtonListener() {
                    @Override
                    public void onPositive(AlertDialogFragment2 alert) {
                        app.getNet().deleteContent(UserDetailActivity.this,
                                app.getSettings().userId, contentInfo.contentId, new ApiClient.ApiCallback() {
                                    @Override
                                    public void onResult(ApiClient.ApiResult result) {
                                        Toast.makeText(UserDetailActivity.this, R.string.msg_content_deleted, Toast.LENGTH_LONG).show();
                                        // After a successful delete the whole list is fetched
                                        // again from offset zero, which replaces the adapter's
                                        // contents and updates the count label.
                                        loadPhotos(0);
                                    }

                                    @Override
                                    public void onError(String msg) {
                                        Toast.makeText(UserDetailActivity.this, msg, Toast.LENGTH_LONG).show();
                                    }
                                });
                    }

                    @Override
                    public void onNegative(AlertDialogFragment2 alert) {
                    }
                });
        messageBox.showAlertButtons(
                getString(R.string.msg_photo_delete_title),
                getString(R.string.msg_photo_delete_desc),
                getString(R.string.msg_btn_accept),
                getString(R.string.msg_btn_reject),
                getSupportFragmentManager());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);
        // FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // initViews must run first, because loadPhotos reads the userInfo, app, contentGrid and
        // commentsText values it sets.
        initViews();
        loadInitialPhotos();
    }
}
