/*
 * Shows one content item passed in the launching intent, together with its comments, and lets the
 * user comment, reply, recommend, send gifts and paid messages, and delete the item or a comment.
 * onCreate builds the views first; loadContent then fetches the item and builds a threaded comment
 * list that the adapter reads directly. Each later action calls the ApiClient from the application
 * object and, on success, edits that same list or contentInfo and calls notifyDataSetChanged. The
 * adapter reports taps through the ContentActionListener callbacks. One shared confirm dialog
 * serves both deletes, and one send button is rebound for either comments or replies.
 */
package com.galvevel.strangemoment.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.d.ApiClient;
import com.galvevel.strangemoment.model.AppSettings;
import com.galvevel.strangemoment.model.ChatRecord;
import com.galvevel.strangemoment.model.ContentItem;
import com.galvevel.strangemoment.model.User;
import com.galvevel.strangemoment.ui.adapter.ContentCommentAdapter;
import com.galvevel.strangemoment.ui.fragments.GiftDialogFragment;
import com.galvevel.strangemoment.ui.fragments.dialog.AlertDialogFragment2;
import com.galvevel.strangemoment.ui.fragments.dialog.MessageInputDialog;

import java.util.ArrayList;
import java.util.Date;

/**
 * 文章详情页
 */

public class ContentDetailActivity extends FragmentActivity implements
    ContentCommentAdapter.ContentActionListener, AlertDialogFragment2.AlertButtonListener, MessageInputDialog.MessageInputListener {

  String TAG = "ContentDetailActivity";

  private MateApplication app;
  /**
   * Taken from the "ContentInfo" intent extra; its comments and recommends counters are kept in
   * step with local edits.
   */
  private ContentItem contentInfo;
  /**
   * Message recipient, set in onMessageClick and read when onMessageEntered sends.
   */
  private User userInfo;
  /**
   * Display order for the adapter, which holds this same list: top-level comments, each followed
   * by its replies, linked by each record's unreadCount, which replies reference through position.
   */
  private ArrayList<ChatRecord> comments;
  /**
   * Set by onDeleteComment before the confirm dialog opens, and read in onPositive when the user
   * confirms.
   */
  private ChatRecord selectedComment;

  // UI Objects
  private ListView commentList;
  private ContentCommentAdapter commentAdapter;
  private RelativeLayout newCommentLayout;
  private TextView commentInput;
  private Button sendButton;

  /**
   * One confirm dialog for both delete actions; onPositive tells them apart by title, and it is
   * not cancelable, so a button must be chosen.
   */
  private AlertDialogFragment2 dialog = null;
  /**
   * Guards against opening a second message dialog; cleared in onMessageClick and restored by
   * onMessageEntered or onDismissed.
   */
  private boolean enabled = true;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_content_detail);
    // FLAG_SECURE blocks screenshots and treats the window as secure content on non-secure
    // displays.
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

    // initViews must run first, because the loadContent callback sets the adapter on commentList,
    // which initViews assigns.
    initViews();
    loadContent();

  }

  /**
   * Sends the input text as a reply to the comment whose unreadCount equals position; empty input
   * only shows a toast, and newlines are stripped before sending.
   */
  private void replyComment(final int position) {
    if (commentInput.getText() == null || commentInput.getText().toString().isEmpty()) {
      Toast.makeText(this, R.string.msg_input_comment, Toast.LENGTH_SHORT).show();
      return;
    }
    final String message = commentInput.getText().toString().replace("\n", "");
    app.getNet().replyToComment(this, app.getSettings().userId, contentInfo.contentId, position, message, new ApiClient.ApiCallback() {
      @Override
      public void onResult(ApiClient.ApiResult result) {
        // Add my comment to UI
        ChatRecord comment = new ChatRecord();
        comment.position = position;
        comment.user = app.getSettings();
        comment.lastMessage = message;
        comment.lastTime = new Date();
        contentInfo.comments++;
        // Inserts the reply right after the first record whose unreadCount matches, so the newest
        // reply sits directly under its parent: with [A(7), r1, B], a reply to 7 gives [A(7), r2,
        // r1, B]. If no record matches, the list is left unchanged.
        for (int i=0; i<comments.size(); i++) {
          if (comments.get(i).unreadCount == position) {
            comments.add(i+1, comment);
            break;
          }
        }
        commentAdapter.notifyDataSetChanged();

        newCommentLayout.setVisibility(View.GONE);
        commentInput.setText("");
      }

      @Override
      public void onError(String error) {
        Toast.makeText(ContentDetailActivity.this, error, Toast.LENGTH_LONG).show();
        newCommentLayout.setVisibility(View.GONE);
        commentInput.setText("");
      }
    });
  }

  private void initViews() {
    // close button
    ImageView close = findViewById(R.id.close);
    close.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

    LinearLayout backButton = findViewById(R.id.back);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

    // Comment creation area
    commentList = findViewById(R.id.lv_comments);
    newCommentLayout = findViewById(R.id.rl_new_comment);
    commentInput = findViewById(R.id.txt_new_comment);
    RelativeLayout closeCommentInputButton = findViewById(R.id.rl_comment_close);
    closeCommentInputButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        commentInput.setText("");
        newCommentLayout.setVisibility(View.GONE);
      }
    });
    sendButton = findViewById(R.id.btn_comment_create);

    commentInput.setText("");
    newCommentLayout.setVisibility(View.GONE);

    dialog = AlertDialogFragment2.newInstance(this);
    dialog.setCancelable(false);
  }

  /**
   * Reads the application and the item, then fetches the item's full content and comments. A
   * missing item finishes the activity at once, so the other methods may assume contentInfo is
   * set.
   */
  private void loadContent() {
    app = (MateApplication)getApplicationContext();
    contentInfo = (ContentItem) getIntent().getSerializableExtra("ContentInfo");
    if(contentInfo == null){
      finish();
      return;
    }
    comments = new ArrayList<>();
    AppSettings.count++;
    app.getNet().getContentData(this, app.getSettings().userId, contentInfo.contentId, new ApiClient.ApiCallback() {
      @Override
      public void onResult(ApiClient.ApiResult result) {
        ApiClient.ContentDataResult data = (ApiClient.ContentDataResult)result;
        contentInfo.content = data.content;

        // The adapter is given the comments list itself, so the filling below is shown once
        // notifyDataSetChanged runs.
        commentAdapter = new ContentCommentAdapter(ContentDetailActivity.this, contentInfo, data.recommendStatus, comments, ContentDetailActivity.this);
        commentList.setAdapter(commentAdapter);
        comments.clear();
        // First pass keeps the top-level comments (position -1) in server order.
        for (int i=0; i<data.comments.size(); i++) {
          if (data.comments.get(i).position == -1) {
            comments.add(data.comments.get(i));
          }
        }

        // Second pass puts each reply after the record whose unreadCount equals its position, so
        // replies to one parent end up in reverse server order. For example, from [T(5), R1→5,
        // R2→5] the first pass gives [T], then R1 gives [T, R1] and R2 gives [T, R2, R1]. Replies
        // whose parent is not found, and positions below -1, are dropped.
        for (int i=0; i<data.comments.size(); i++) {
          if (data.comments.get(i).position >= 0) {
            for (int j=0; j<comments.size(); j++) {
              if (comments.get(j).unreadCount == data.comments.get(i).position) {
                comments.add(j+1, data.comments.get(i));
                break;
              }
            }
          }
        }

        if(commentAdapter != null){
          commentAdapter.notifyDataSetChanged();
        }
      }

      @Override
      public void onError(String error) {
        Toast.makeText(ContentDetailActivity.this, error, Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Replaces the list with the server's comments as returned, without the reply threading done in
   * loadContent; it also sends the user's stored latitude and longitude.
   */
  private void loadComments() {
    app.getNet().getContentComments(this, app.getSettings().userId, contentInfo.contentId, app.getSettings().latitude, app.getSettings().longitude, new ApiClient.ApiCallback() {
      @Override
      public void onResult(ApiClient.ApiResult result) {
        ApiClient.ContentCommentsResult data = (ApiClient.ContentCommentsResult)result;
        comments.clear();
        comments.addAll(data.comments);
        if(commentAdapter != null){
          commentAdapter.notifyDataSetChanged();
        }
      }

      @Override
      public void onError(String error) {
        Toast.makeText(ContentDetailActivity.this, error, Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Posts a top-level comment from the input; on success it is inserted at index 0, so it shows
   * above all others, and the item's comment count goes up by one.
   */
  private void postComment() {
    if (commentInput.getText() == null || commentInput.getText().toString().isEmpty()) {
      Toast.makeText(this, R.string.msg_input_comment, Toast.LENGTH_SHORT).show();
      return;
    }
    final String message = commentInput.getText().toString().replace("\n", "");
    app.getNet().createComment(this, app.getSettings().userId, contentInfo.contentId, message, new ApiClient.ApiCallback() {
      @Override
      public void onResult(ApiClient.ApiResult result) {
        // Add my comment to UI
        ChatRecord comment = new ChatRecord();
        comment.user = app.getSettings();
        comment.lastMessage = message;
        comment.lastTime = new Date();
        contentInfo.comments++;
        comments.add(0, comment);
        commentAdapter.notifyDataSetChanged();

        newCommentLayout.setVisibility(View.GONE);
        commentInput.setText("");
      }

      @Override
      public void onError(String error) {
        Toast.makeText(ContentDetailActivity.this, error, Toast.LENGTH_LONG).show();
        newCommentLayout.setVisibility(View.GONE);
        commentInput.setText("");
      }
    });
  }

  /**
   * Interface implementation
   */
  @Override
  public void onReplyClick(ChatRecord comment) {

    // The parent's unreadCount is captured now. The send button is rebound each time, so it
    // replies to the comment last chosen until onCommentClick rebinds it.
    final int position = comment.unreadCount;
    newCommentLayout.setVisibility(View.VISIBLE);
    commentInput.setText("");
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        replyComment(position);
      }
    });
  }

  @Override
  public void onRecommendClick(ContentItem content) {
    app.getNet().recommendContent(this, app.getSettings().userId, contentInfo.user.userId, contentInfo.contentId, new ApiClient.ApiCallback() {
      @Override
      public void onResult(ApiClient.ApiResult result) {
        ApiClient.RecommendContentResult data = (ApiClient.RecommendContentResult)result;
        contentInfo.recommends = data.recommends;
        commentAdapter.setRecommendState(1);

        // Send a comment
        app.getNet().createComment(ContentDetailActivity.this, app.getSettings().userId, contentInfo.contentId, getString(R.string.msg_photo_like_comment), new ApiClient.ApiCallback() {
          @Override
          public void onResult(ApiClient.ApiResult result) {
            // Add my comment to UI
            ChatRecord comment = new ChatRecord();
            comment.user = app.getSettings();
            comment.lastMessage = getString(R.string.msg_photo_like_comment);
            comment.lastTime = new Date();
            contentInfo.comments++;
            comments.add(0, comment);
            commentAdapter.notifyDataSetChanged();
          }

          @Override
          public void onError(String error) {
            Toast.makeText(ContentDetailActivity.this, error, Toast.LENGTH_LONG).show();
          }
        });
      }

      @Override
      public void onError(String error) {
        Toast.makeText(ContentDetailActivity.this, error, Toast.LENGTH_LONG).show();
      }
    });
  }

  @Override
  public void onUserClick(User user) {
        Intent intent = new Intent(this, UserDetailActivity.class);
        intent.putExtra("UserInfo", user);
    // Starts the profile screen with request code 2, passing the user under "UserInfo".
    startActivityForResult(intent, 2);
  }

  @Override
  public void onPositive(AlertDialogFragment2 dialogFragment) {
    // The branch is chosen by comparing the dialog title with the two delete titles, so these
    // strings must stay distinct and match what was passed to showAlert.
    if(dialogFragment.getTitle().equals(getString(R.string.msg_photo_delete_title))){

      app.getNet().deleteContent(this, app.getSettings().userId, contentInfo.contentId, new ApiClient.ApiCallback() {
        @Override
        public void onResult(ApiClient.ApiResult result) {
          Toast.makeText(ContentDetailActivity.this, R.string.msg_content_deleted, Toast.LENGTH_LONG).show();

          Intent intent = new Intent();
          intent.putExtra("Deleted", true);
          // Returns RESULT_OK with "Deleted" set to true before finishing, so the caller can react
          // to the removal.
          setResult(RESULT_OK, intent);

          finish();
        }

        @Override
        public void onError(String error) {
          Toast.makeText(ContentDetailActivity.this, error, Toast.LENGTH_LONG).show();
        }
      });

    } else if(dialogFragment.getTitle().equals(getString(R.string.msg_comment_delete_title))){

      // selectedComment was set by onDeleteComment; its unreadCount identifies the comment to the
      // server.
      app.getNet().deleteContentComment(this, app.getSettings().userId, contentInfo.contentId, selectedComment.unreadCount, new ApiClient.ApiCallback() {
        @Override
        public void onResult(ApiClient.ApiResult result) {
          Toast.makeText(ContentDetailActivity.this, R.string.msg_content_comment_deleted, Toast.LENGTH_LONG).show();

          contentInfo.comments--;
          // Removes only this record, by equality; its replies stay in the local list.
          comments.remove(selectedComment);
          commentAdapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String error) {
          Toast.makeText(ContentDetailActivity.this, error, Toast.LENGTH_LONG).show();
        }
      });
    }
  }

  @Override
  public void onNegative(AlertDialogFragment2 dialogFragment) {

  }

  @Override
  public void onMessageEntered(final String message) {
    // Re-enabled first, so even empty input lets the message dialog open again.
    enabled = true;
    if (message == null || message.isEmpty()) {
      Toast.makeText(ContentDetailActivity.this, R.string.msg_input_message, Toast.LENGTH_LONG).show();
      return;
    }
    // On success the sender's points are stored in settings status and a local "point_update"
    // broadcast notifies other listeners; only then is the text sent over XMPP and the user and
    // message saved to the database.
    app.getNet().sendMessageWithPoints(ContentDetailActivity.this, app.getSettings().userId, userInfo.userId, new ApiClient.ApiCallback() {
      @Override
      public void onResult(ApiClient.ApiResult result) {
        // Update point
        ApiClient.SentMessageResult data = (ApiClient.SentMessageResult)result;
        app.getSettings().status = data.senderPoint;
        LocalBroadcastManager.getInstance(ContentDetailActivity.this).sendBroadcast(new Intent("point_update"));

        app.getXmppEndPoint().sendText(userInfo, message);
        app.dbManager.saveUser(userInfo);
        app.dbManager.insertMessage(userInfo, true, message, false, 0, 1);
        Toast.makeText(ContentDetailActivity.this, R.string.msg_sent_message, Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onError(String error) {
        Toast.makeText(ContentDetailActivity.this, error, Toast.LENGTH_LONG).show();
      }
    });
  }

  @Override
  public void onDeleteComment(ChatRecord comment) {

    this.selectedComment = comment;
    dialog.showAlert(getString(R.string.msg_comment_delete_title), getString(R.string.msg_comment_delete_desc), getSupportFragmentManager());
  }

  @Override
  public void onCommentClick(ContentItem content) {
    newCommentLayout.setVisibility(View.VISIBLE);
    commentInput.setText("");
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        postComment();
      }
    });
  }

  @Override
  public void onMessageClick(ContentItem content) {
    // Ignores taps while a message dialog is open.
    if (!enabled) {
      return;
    }
    enabled = false;
    userInfo = content.user;
    MessageInputDialog messageInput = MessageInputDialog.newInstance(this);
    messageInput.display(userInfo, getSupportFragmentManager());
  }

  @Override
  public void onDeleteContent(final ContentItem content) {
    // Uses the shared dialog with the photo delete title, which routes a confirmation to the
    // deleteContent branch of onPositive.
    dialog.showAlert(getString(R.string.msg_photo_delete_title), getString(R.string.msg_photo_delete_desc), getSupportFragmentManager());
  }

  @Override
  public void onGiftClick(final ContentItem content) {

    GiftDialogFragment
        .newInstance(content.contentId, content.user, new GiftDialogFragment.GiftListener() {
          @Override
          public void onGiftSent(int giftId) {
            // After a gift is sent, comments are reloaded from the server in flat order.
            loadComments();
          }
        })
        .show(getSupportFragmentManager(), null);

  }

  @Override
  public void onDismissed() {
    // Restores enabled so that onMessageClick can open the message dialog again.
    enabled = true;
  }
}
