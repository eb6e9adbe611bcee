/*
 * Shows a paged list of talks under five tabs (all, area, town, near, my), where each tab clears
 * the shared talks list and asks the server for a page with its own talkType code. Pulling down
 * reloads from offset 0 and pulling up appends from the current list size. Row actions come back
 * through the listener interfaces the fragment implements: creating a talk (optional upload, then
 * createTalk), deleting one, sending a paid message, and matching with a user. Replies that change
 * points store the new count in the settings status and broadcast "point_update". onCreate must
 * run initFields before onCreateView runs bindViews, because bindViews uses the adapter and app
 * that initFields creates.
 */
package com.galvevel.strangemoment.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.model.Notice;
import com.galvevel.strangemoment.model.Thresholds;
import com.galvevel.strangemoment.model.User;
import com.galvevel.strangemoment.d.ApiClient;
import com.galvevel.strangemoment.ui.ImageViewActivity;
import com.galvevel.strangemoment.ui.activity.MainActivity;
import com.galvevel.strangemoment.ui.adapter.TopicAdapter;
import com.galvevel.strangemoment.ui.fragments.dialog.AlertDialogFragment2;
import com.galvevel.strangemoment.ui.fragments.dialog.MatchingDialog;
import com.galvevel.strangemoment.ui.fragments.dialog.MessageInputDialog;
import com.galvevel.strangemoment.ui.fragments.dialog.StatusCheckDialog;
import com.galvevel.strangemoment.ui.fragments.dialog.TalkCreateDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One fragment serves as the callback target for TopicAdapter and four dialog types, so state
 * picked on a row click (selectedUser, selectedTalk) is kept in fields until the matching dialog
 * callback reads it.
 */
public class TalkFragment extends Fragment implements TopicAdapter.TopicActionListener, TalkCreateDialogFragment.TalkSubmitListener, AlertDialogFragment2.AlertButtonListener, MatchingDialog.MatchingListener, MessageInputDialog.MessageInputListener {

    /**
     * Set in initFields from the activity's application context; network, settings, database and
     * toasts all go through it, and replies use it because the fragment may have left its activity
     * by then.
     */
    MateApplication app = null;
    /**
     * Written by onMessageClick and read by onMessageEntered after the user types a message.
     */
    private User selectedUser = null;
    /**
     * Written by onDeleteClick and read by onPositive once the delete is confirmed.
     */
    private Notice selectedTalk = null;

    private Button allTalkButton;
    private Button areaTalkButton;
    private Button townTalkButton;
    private Button nearTalkButton;
    private Button myTalkButton;
    private PullToRefreshListView talkList;
    private TextView locationHintView;
    /**
     * Overlay shown for three seconds before matching values are requested; while it is VISIBLE,
     * further match taps are ignored.
     */
    private LinearLayout matchingLayout;

    /**
     * Replaced with a new instance each time the create dialog is opened.
     */
    private TalkCreateDialogFragment talkCreateDialog;
    private AlertDialogFragment2 deleteDialog;
    private MatchingDialog matchingDialog;

    /**
     * The same list instance is given to TopicAdapter, so clear() and addAll() here change what
     * the list shows after notifyDataSetChanged(); its size is also the offset for the next page.
     */
    private ArrayList<Notice> talks;
    private TopicAdapter talkAdapter;
    /**
     * Code of the current tab: -1 all, 60 area, 20 town, 5 near, 0 my. Pull refresh, reloads after
     * create or delete, and onActivityResult all reuse it.
     */
    private int talkType;

    /** Counts getTalks requests, so the reply to an earlier one is dropped once a later one is sent. */
    private int talkRequests = 0;

    /**
     * Drives the two-minute redraw cycle; messages are posted in onResume and removed in onPause.
     */
    private Handler refreshHandler;

    /**
     * Marks the area tab selected and bold, then loads code 60 only when the settings hold a
     * location. Without one, the list is hidden, the hint is shown, and talkType keeps the
     * previous tab's value.
     */
    private void selectAreaTab() {
        allTalkButton.setSelected(false);
        areaTalkButton.setSelected(true);
        townTalkButton.setSelected(false);
        nearTalkButton.setSelected(false);
        myTalkButton.setSelected(false);

        allTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        areaTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        townTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        nearTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        myTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

        // Cleared before the location check, so the previous tab's rows are dropped even when no
        // request follows.
        talks.clear();
        talkList.setVisibility(app.getSettings().hasLocation() ? View.VISIBLE : View.INVISIBLE);
        locationHintView.setVisibility(app.getSettings().hasLocation() ? View.INVISIBLE : View.VISIBLE);

        if (!app.getSettings().hasLocation())
            return;

        talkType = 60;
        loadTalks(talkType);
    }

    /**
     * Same flow as the area tab, but loads code 20.
     */
    private void selectTownTab() {
        allTalkButton.setSelected(false);
        areaTalkButton.setSelected(false);
        townTalkButton.setSelected(true);
        nearTalkButton.setSelected(false);
        myTalkButton.setSelected(false);

        allTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        areaTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        townTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        nearTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        myTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

        talks.clear();
        talkList.setVisibility(app.getSettings().hasLocation() ? View.VISIBLE : View.INVISIBLE);
        locationHintView.setVisibility(app.getSettings().hasLocation() ? View.INVISIBLE : View.VISIBLE);

        if (!app.getSettings().hasLocation())
            return;

        talkType = 20;
        loadTalks(talkType);
    }

    /**
     * Unlike the area and town tabs, talks is cleared only after the location check, so without a
     * location the earlier rows stay in the (hidden) list.
     */
    private void selectNearTab() {
        allTalkButton.setSelected(false);
        areaTalkButton.setSelected(false);
        townTalkButton.setSelected(false);
        nearTalkButton.setSelected(true);
        myTalkButton.setSelected(false);

        allTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        areaTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        townTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        nearTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        myTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

        talkList.setVisibility(app.getSettings().hasLocation() ? View.VISIBLE : View.INVISIBLE);
        locationHintView.setVisibility(app.getSettings().hasLocation() ? View.INVISIBLE : View.VISIBLE);

        if (!app.getSettings().hasLocation())
            return;

        talks.clear();

        talkType = 5;
        loadTalks(talkType);
    }

    /**
     * Needs no location: the list is always shown and code 0 is loaded from offset 0.
     */
    private void selectMyTab() {
        talkList.setVisibility(View.VISIBLE);
        locationHintView.setVisibility(View.INVISIBLE);

        talkType = 0;
        allTalkButton.setSelected(false);
        areaTalkButton.setSelected(false);
        townTalkButton.setSelected(false);
        nearTalkButton.setSelected(false);
        myTalkButton.setSelected(true);

        allTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        areaTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        townTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        nearTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        myTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        talks.clear();
        loadTalks(talkType);
    }

    /**
     * Called from onCreate before the view exists. getActivity() is already set at that point, and
     * the adapter built here is attached to the list later in bindViews.
     */
    private void initFields() {
        app = (MateApplication) getActivity().getApplicationContext();
        talks = new ArrayList<>();
        talkAdapter = new TopicAdapter(app, talks, this);
        // -1 matches the code selectAllTab uses, the tab shown first.
        talkType = -1;

        // Redraws the list every two minutes while the fragment is resumed
        refreshHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Re-arming before the redraw keeps the 120000 ms (two minute) cycle going. The
                // loop ends only when onPause() removes message 0.
                refreshHandler.sendEmptyMessageDelayed(0, 120000L);
                talkAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Stores in "day_after" the earliest time the prompt may appear again. The default 0 means the
     * first call always shows it. For example, shown at time t, it is next offered only once the
     * clock passes t + 86,400,000 ms.
     */
    private void showFirstTalkDialog() {
        SharedPreferences fragmentPreference = getContext().getSharedPreferences("talk_fragment", Context.MODE_PRIVATE);
        long lastChecked = fragmentPreference.getLong("day_after", 0);
        long current = Calendar.getInstance().getTimeInMillis();

        // Offered at most once a day
        if (lastChecked < current) {
            // Accepting opens a new create dialog; declining does nothing, but the next allowed
            // time is still written below.
            AlertDialogFragment2 dialog = AlertDialogFragment2.newInstance(new AlertDialogFragment2.AlertButtonListener() {
                @Override
                public void onPositive(AlertDialogFragment2 dialog) {
                    talkCreateDialog = TalkCreateDialogFragment.newInstance(TalkFragment.this);
                    talkCreateDialog.show(getFragmentManager(), "");
                }

                @Override
                public void onNegative(AlertDialogFragment2 dialog) {
                }
            });
            // The description is formatted with Thresholds.firstTalkPoint; the two literal strings
            // are the positive and negative button labels.
            dialog.showAlertButtons(getString(R.string.msg_first_talk_title), String.format(getString(R.string.msg_first_talk_desc), Thresholds.firstTalkPoint), "수락", "거절", getFragmentManager());

            SharedPreferences.Editor editor = fragmentPreference.edit();
            // 24*60*60*1000 = 86,400,000 fits in an int before it is added to the long current
            // time, so no overflow occurs.
            editor.putLong("day_after", current + 24 * 60 * 60 * 1000);
            editor.apply();
        }
    }

    /**
     * Looks up the views, wires the tab buttons and pull refresh, and creates the dialogs. It then
     * selects the all tab, which starts the first load, and may offer the first-talk prompt. It
     * relies on talkAdapter and app already being set by initFields.
     */
    private void bindViews(View v) {
        allTalkButton = (Button) v.findViewById(R.id.btn_all_talk);
        areaTalkButton = (Button) v.findViewById(R.id.btn_area_talk);
        townTalkButton = (Button) v.findViewById(R.id.btn_town_talk);
        nearTalkButton = (Button) v.findViewById(R.id.btn_near_talk);
        myTalkButton = (Button) v.findViewById(R.id.btn_my_talk);
        matchingLayout = (LinearLayout) v.findViewById(R.id.ll_matching);

        v.findViewById(R.id.btn_create_talk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateTalkDialog();
            }
        });

        allTalkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAllTab();
            }
        });

        areaTalkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAreaTab();
            }
        });

        townTalkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTownTab();
            }
        });

        nearTalkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectNearTab();
            }
        });

        myTalkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMyTab();
            }
        });

        talkList = (PullToRefreshListView) v.findViewById(R.id.lv_talks);
        // BOTH enables the pull-down and pull-up gestures that the two callbacks below handle.
        talkList.setMode(PullToRefreshBase.Mode.BOTH);
        talkList.setAdapter(talkAdapter);
        talkList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clearing first makes loadTalks send offset 0; pull-up keeps the rows, so with 50
                // rows loaded it asks for offset 50, limit 50, and appends.
                talks.clear();
                loadTalks(talkType);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadTalks(talkType);
            }
        });

        locationHintView = (TextView) v.findViewById(R.id.txt_location_hint);

        deleteDialog = AlertDialogFragment2.newInstance(this);
        talkCreateDialog = TalkCreateDialogFragment.newInstance(this);
        matchingDialog = MatchingDialog.newInstance(app.getSettings(), this);
        // revealed is set on the matching dialog once here, before it is ever shown.
        matchingDialog.revealed = true;

        // This is the same view as locationHintView; selectAllTab, called next, sets it INVISIBLE
        // again.
        v.findViewById(R.id.txt_location_hint).setVisibility(app.getSettings().hasLocation() ? View.INVISIBLE : View.VISIBLE);

        selectAllTab();
        showFirstTalkDialog();
    }

    /**
     * A new instance each time, so a single dialog fragment object is never shown twice.
     */
    private void showCreateTalkDialog() {
        talkCreateDialog = TalkCreateDialogFragment.newInstance(this);
        talkCreateDialog.show(getFragmentManager(), "");
    }

    /**
     * Needs no location: the list is shown and code -1 is loaded from offset 0.
     */
    private void selectAllTab() {
        talkList.setVisibility(View.VISIBLE);
        locationHintView.setVisibility(View.INVISIBLE);

        allTalkButton.setSelected(true);
        areaTalkButton.setSelected(false);
        townTalkButton.setSelected(false);
        nearTalkButton.setSelected(false);
        myTalkButton.setSelected(false);

        allTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        areaTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        townTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        nearTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        myTalkButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

        talks.clear();
        talkType = -1;
        loadTalks(talkType);
    }

    /**
     * Sends user id, coordinates, type, offset = talks.size() and page size 50, so callers clear
     * talks first when they want a fresh first page. Example: All sends request 3, then Town sends
     * request 4; when reply 3 arrives, 3 != 4 and it is dropped.
     */
    private void loadTalks(int talkType) {
        final int request = ++talkRequests;
        app.getNet().getTalks(getActivity(), app.getSettings().userId, app.getSettings().latitude, app.getSettings().longitude, talkType, talks.size(), 50, new ApiClient.ApiCallback() {
            @Override
            public void onResult(ApiClient.ApiResult result) {
                // A reply asked for before a tab switch or refresh would mix into the new list.
                if (request != talkRequests) return;
                // The cast relies on getTalks answering with a TalksResult.
                ApiClient.TalksResult talksResult = (ApiClient.TalksResult) result;
                talks.addAll(talksResult.talks);
                talkAdapter.notifyDataSetChanged();
                // Ends the pull spinner. The error path below also ends it, whatever the request
                // number.
                talkList.onRefreshComplete();
            }

            @Override
            public void onError(String error) {
                Toast.makeText(app, error, Toast.LENGTH_LONG).show();
                // Errors are not checked against the request counter, so an older request's error
                // still shows its toast.
                talkList.onRefreshComplete();
            }
        });
    }

    /**
     * Posts the talk content and file URL (" " when nothing is attached). On success it stores the
     * returned point total, toasts any paidPoints above 0, broadcasts "point_update", reloads the
     * current tab, and saves the content under "LastTalk".
     */
    private void registerTalk(final String content, final String fileUrl) {
        app.getNet().createTalk(getActivity(), app.getSettings().userId, content, fileUrl, new ApiClient.ApiCallback() {
            @Override
            public void onResult(ApiClient.ApiResult result) {
                ApiClient.CreateTalkResult talkResult = (ApiClient.CreateTalkResult) result;
                app.getSettings().status = talkResult.point;
                if (talkResult.paidPoints > 0) {
                    String msg = String.format(app.getString(R.string.msg_received_talk_register_point), talkResult.paidPoints);
                    Toast.makeText(app, msg, Toast.LENGTH_LONG).show();
                }

                LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("point_update"));

                // Reloading from offset 0 makes the new talk appear in the current tab, while the
                // fragment still has its activity.
                talks.clear();
                if (getActivity() != null) loadTalks(talkType);

                SharedPreferences talkPreference = app.getSharedPreferences("LastTalk", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = talkPreference.edit();
                editor.putString("LastTalk", content);
                // commit() writes on the calling thread, whereas the other preference writes in
                // this class use apply().
                editor.commit();
            }

            @Override
            public void onError(String error) {
                Toast.makeText(app, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Inflates the layout and hands it to bindViews; every view field is null until this runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_talk, container, false);
        bindViews(v);
        return v;
    }

    /**
     * Only request code 1 with RESULT_OK triggers a reload of the current tab from offset 0; other
     * results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            talks.clear();
            loadTalks(talkType);
        }
    }

    /**
     * Required by one of the listener interfaces; nothing happens here.
     */
    @Override
    public void onGoClick() {
    }

    /**
     * initFields runs before super.onCreate, so app, talks, the adapter and the handler exist
     * before any view or lifecycle callback uses them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        initFields();
        super.onCreate(savedInstanceState);
    }

    /**
     * Opens ImageViewActivity, passing the talk's content as the "ImageUrl" extra.
     */
    @Override
    public void onTopicClick(Notice notice) {
        Intent intent = new Intent(getActivity(), ImageViewActivity.class);
        intent.putExtra("ImageUrl", notice.content);
        startActivity(intent);
    }

    /**
     * Casts the host activity to MainActivity, so this fragment only works inside it; the user
     * argument is not used.
     */
    @Override
    public void onWriteMessage(User user) {
        ((MainActivity) getActivity()).showMessageFragment();
    }

    /**
     * Confirmation from deleteDialog: deletes selectedTalk on the server, then toasts and reloads
     * the current tab from offset 0 while an activity is attached.
     */
    @Override
    public void onPositive(AlertDialogFragment2 dialog) {
        // selectedTalk is set by onDeleteClick. If no delete was clicked, it is still null here.
        app.getNet().deleteTalk(getActivity(), app.getSettings().userId, selectedTalk.id, new ApiClient.ApiCallback() {
            @Override
            public void onResult(ApiClient.ApiResult result) {
                Toast.makeText(app, R.string.msg_topic_deleted, Toast.LENGTH_LONG).show();
                talks.clear();
                if (getActivity() != null) loadTalks(talkType);
            }

            @Override
            public void onError(String error) {
                Toast.makeText(app, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Cancelling a delete leaves selectedTalk as it was.
     */
    @Override
    public void onNegative(AlertDialogFragment2 dialog) {
    }

    /**
     * A null or empty message only shows a prompt. Otherwise it charges the send on the server
     * and, on success, stores senderPoint and broadcasts "point_update". It then sends the text
     * over XMPP, saves the user and message locally, and sets "message_point" to true.
     */
    @Override
    public void onMessageEntered(final String message) {
        if (message == null || message.isEmpty()) {
            Toast.makeText(getActivity(), R.string.msg_input_message, Toast.LENGTH_LONG).show();
            return;
        }

        // The local store is asked about this peer before the network call; the talk board sends
        // through the server either way.
        app.dbManager.canSendFreeToday(selectedUser.userId);

        // selectedUser comes from onMessageClick. The text itself is not part of this request. The
        // callback keeps the user it was sent to, and uses the application as the fragment may
        // have left its activity by then.
        final User receiver = selectedUser;
        app.getNet().sendMessageWithPoints(getActivity(), app.getSettings().userId, receiver.userId, new ApiClient.ApiCallback() {
            @Override
            public void onResult(ApiClient.ApiResult result) {
                ApiClient.SentMessageResult sentResult = (ApiClient.SentMessageResult) result;
                app.getSettings().status = sentResult.senderPoint;
                LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("point_update"));

                app.getXmppEndPoint().sendText(receiver, message);
                app.dbManager.saveUser(receiver);
                app.dbManager.insertMessage(receiver, true, message, false, 0, 1);

                PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("message_point", true).apply();

                Toast.makeText(app, R.string.msg_sent_message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String error) {
                Toast.makeText(app, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * attachedPath must not be null, since isEmpty() is called on it. A non-empty path is uploaded
     * first and the returned fileUrl is passed to registerTalk; an empty one goes straight to
     * registerTalk with " ".
     */
    @Override
    public void onSubmit(final String title, String attachedPath) {
        if (!attachedPath.isEmpty()) {
            app.getNet().uploadFile(getActivity(), app.getSettings().userId, attachedPath, new ApiClient.ApiCallback() {
                @Override
                public void onResult(ApiClient.ApiResult result) {
                    // The talk's own request needs the activity to show its progress dialog.
                    if (getActivity() == null) return;
                    ApiClient.UploadFileResult fileResult = (ApiClient.UploadFileResult) result;
                    registerTalk(title, fileResult.fileUrl);
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(app, error, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            registerTalk(title, " ");
        }
    }

    /**
     * Asks the server to lift the matching block for this user. On success it stores the returned
     * points, unlocks the dialog, broadcasts "point_update", then sends and stores a text message
     * to that user.
     */
    @Override
    public void onShowMatching(final User user) {
        app.getNet().removeBlackOfMatching(getActivity(), app.getSettings().userId, user.userId, new ApiClient.ApiCallback() {
            @Override
            public void onResult(ApiClient.ApiResult result) {
                ApiClient.RemoveBlackResult removeResult = (ApiClient.RemoveBlackResult) result;
                app.getSettings().status = removeResult.point;
                // Points are updated and the dialog unlocked (while the activity is there) before
                // the message is sent.
                if (getActivity() != null) matchingDialog.unlock();
                LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("point_update"));

                // A fixed prefix followed by the dialog's first score; if getFirstScore() gives
                // 87, the prefix has "87" appended.
                String message = "!!\u7231\u60c5!!###" + matchingDialog.getFirstScore();
                app.getXmppEndPoint().sendText(user, message);
                app.dbManager.saveUser(user);
                app.dbManager.insertMessage(user, true, message, false, 0, 1);
            }

            @Override
            public void onError(String error) {
                Toast.makeText(app, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Dismissing the matching dialog needs no action here.
     */
    @Override
    public void onDismissed() {

    }

    /**
     * Both branches run the same timed flow: show the overlay, wait 3000 ms, hide it, fetch
     * matching values, and show matchingDialog. The first branch only adds StatusCheckDialog in
     * front when the "after" time in "LastSaveMyStatus" has passed; its default 0 means it is
     * always passed if nothing was stored.
     */
    @Override
    public void onMatchClick(final Notice notice) {
        SharedPreferences preferences = getActivity().getSharedPreferences("LastSaveMyStatus", Context.MODE_PRIVATE);
        // The status dialog comes first once the saved status has expired
        if (preferences.getLong("after", 0L) < Calendar.getInstance().getTimeInMillis()) {
            // The status dialog is shown for the talk's author, and the user it confirms is the
            // one used for the matching request.
            StatusCheckDialog.newInstance(app.getSettings(), new StatusCheckDialog.StatusCheckListener() {
                @Override
                public void onStatusConfirmed(final User user) {
                    // An overlay that is already visible means a match is counting down, so this
                    // tap does nothing.
                    if (matchingLayout.getVisibility() == View.VISIBLE)
                        return;

                    matchingLayout.setVisibility(View.VISIBLE);

                    // A Handler created here posts to the UI thread after 3000 ms, so the overlay
                    // is shown for three seconds.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            matchingLayout.setVisibility(View.INVISIBLE);

                            // If getActivity() returns null once the delay ends, the request is skipped. The
                            // layout has already been hidden at that point.
                            if (getActivity() == null)
                                return;

                            app.getNet().getMatchingValues(getActivity(), app.getSettings().userId, user.userId, new ApiClient.ApiCallback() {
                                @Override
                                public void onResult(ApiClient.ApiResult result) {
                                    ApiClient.MatchingValuesResult matchingValuesResult = (ApiClient.MatchingValuesResult) result;
                                    // Checked again because the reply can arrive after the
                                    // fragment has left its activity, and getFragmentManager() is
                                    // needed to show the dialog.
                                    if (getActivity() == null) return;
                                    // matchingDialog is one instance created in bindViews, so it
                                    // is shown only when it is not already added.
                                    if (!matchingDialog.isAdded()) {
                                        // blackRemoved is an int; only the value 1 counts as
                                        // removed.
                                        matchingDialog.showMatchUnlocked(user, matchingValuesResult.matchingValueList, matchingValuesResult.blackRemoved == 1, getFragmentManager());
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                    Toast.makeText(app, error, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }, 3000);
                }
            }).display(notice.user, getFragmentManager());
        } else {
            // The status is still current, so the flow starts at once with the talk's author as
            // the match target.
            if (matchingLayout.getVisibility() == View.VISIBLE)
                return;

            matchingLayout.setVisibility(View.VISIBLE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    matchingLayout.setVisibility(View.INVISIBLE);

                    if (getActivity() == null)
                        return;

                    app.getNet().getMatchingValues(getActivity(), app.getSettings().userId, notice.user.userId, new ApiClient.ApiCallback() {
                        @Override
                        public void onResult(ApiClient.ApiResult result) {
                            ApiClient.MatchingValuesResult matchingValuesResult = (ApiClient.MatchingValuesResult) result;
                            if (getActivity() == null) return;
                            if (!matchingDialog.isAdded()) {
                                matchingDialog.showMatchUnlocked(notice.user, matchingValuesResult.matchingValueList, matchingValuesResult.blackRemoved == 1, getFragmentManager());
                            }
                        }

                        @Override
                        public void onError(String error) {
                            Toast.makeText(app, error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }, 3000);
        }
    }

    /**
     * Keeps the author for onMessageEntered, then opens a new input dialog addressed to that user.
     */
    @Override
    public void onMessageClick(Notice notice) {
        selectedUser = notice.user;
        MessageInputDialog.newInstance(this).display(notice.user, getFragmentManager());
    }

    /**
     * Keeps the talk for onPositive and reuses the single deleteDialog created in bindViews.
     */
    @Override
    public void onDeleteClick(Notice talk) {
        selectedTalk = talk;
        deleteDialog.showAlert(getString(R.string.msg_talk_delete_title), getString(R.string.msg_talk_delete_desc), getFragmentManager());
    }

    /**
     * The first redraw comes two minutes after resuming; handleMessage then re-arms itself until
     * onPause.
     */
    @Override
    public void onResume() {
        refreshHandler.sendEmptyMessageDelayed(0, 120000L);

        super.onResume();
    }

    @Override
    public void onPause() {
        // Removing message 0 cancels the pending refresh and stops the cycle until onResume() posts it
        // again.
        refreshHandler.removeMessages(0);

        super.onPause();
    }
}
