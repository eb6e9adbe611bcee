/*
 * Runs the chat screen: it logs the user in, or signs them up, then drives one TCP chat session
 * through the shared TcpClient and ChatMessageHandler instances. Incoming messages reach
 * addMessage, which shows them in the list, saves most of them to the message cache, and trims the
 * oldest ones by count; a handler task also trims them by age every 30 seconds. Outgoing text,
 * typing status and images all leave through sendPacket. A one-second timer copies the paid-item
 * times from UserInfo and turns them into countdown labels, and item purchases go through ExtNet
 * before reconnecting. Before a reconnect an interstitial ad may be shown, and its callbacks
 * resume the connection through reconnect.
 */
package net.calrizo.randomchat.android.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.github.clans.fab.FloatingActionMenu;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.calrizo.randomchat.android.AppState;
import net.calrizo.randomchat.android.R;
import net.calrizo.randomchat.android.ad.InterstitialListener;
import net.calrizo.randomchat.android.ad.MyAd;
import net.calrizo.randomchat.android.ad.StandInAd;
import net.calrizo.randomchat.android.common.BackgroundInfo;
import net.calrizo.randomchat.android.common.ChatMessageHandler;
import net.calrizo.randomchat.android.common.DeviceInfo;
import net.calrizo.randomchat.android.common.MenuDialog;
import net.calrizo.randomchat.android.common.OnItemSelectedListener;
import net.calrizo.randomchat.android.common.ReportDialog;
import net.calrizo.randomchat.android.common.ThemeManager;
import net.calrizo.randomchat.android.common.UserInfo;
import net.calrizo.randomchat.android.common.Xconf;
import net.calrizo.randomchat.android.http.ExtNet;
import net.calrizo.randomchat.android.http.Net;
import net.calrizo.randomchat.android.tcp.Packet;
import net.calrizo.randomchat.android.tcp.TcpClient;
import net.calrizo.randomchat.android.tcp.message.Image;
import net.calrizo.randomchat.android.tcp.message.Message;
import net.calrizo.randomchat.android.tcp.message.SafeNumber;
import net.calrizo.randomchat.android.tcp.message.Status;
import net.calrizo.randomchat.android.tcp.message.Text;
import net.calrizo.randomchat.android.ui.chat.MessageAdapter;
import net.calrizo.randomchat.android.ui.fragment.ChargeFragment;
import net.calrizo.randomchat.android.ui.dialog.ConnectDistanceDialog;
import net.calrizo.randomchat.android.ui.dialog.ConnectGenderDialog;
import net.calrizo.randomchat.android.ui.dialog.ConnectShowDistanceDialog;
import net.calrizo.randomchat.android.ui.dialog.RadarDialog;
import net.calrizo.randomchat.android.ui.fragment.dialog.ReportUserDialog;
import net.calrizo.randomchat.android.util.AppPrefs;
import net.calrizo.randomchat.android.util.AppUtil;
import net.calrizo.randomchat.android.util.BitmapUtil;
import net.calrizo.randomchat.android.util.CacheStore;
import net.calrizo.randomchat.android.util.ImagePicker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works as its own click listener, image-picker callback and interstitial-ad listener, so every
 * button, picker result and ad event ends in one of the methods below. onCreate must set
 * appContext, mainHandler and config before setUpViews, because the trimmer, the label refresh and
 * the timers all use them.
 */
public class ChatActivity extends FragmentActivity implements View.OnClickListener, InterstitialListener, ImagePicker.Callback
{
    private Button favSexButton;
    private Button distanceButton;
    private Button showDistButton;
    private EditText chatInput;
    private ImagePicker mediaPicker;
    private TextView pointText;
    private ReportDialog reportDialog;
    /**
     * Flag that callers set and read through the public accessors; onSaveInstanceState stores it
     * and onRestoreInstanceState reads it back.
     */
    private boolean forceConnect;
    /**
     * Set to true by connectToServer before it disconnects, so code that reads isForceDisconnect
     * can tell a drop requested by this screen from one the network caused.
     */
    private boolean forceDisconnect;
    private ArrayList<Message> messages;
    private MessageAdapter chatAdapter;
    private ListView chatList;
    /**
     * Remembers whether the "preparing text" status has already gone to the peer, so each run of
     * typing sends one status packet rather than one per keystroke.
     */
    private boolean statusSent;
    private Context appContext;
    private Xconf config;
    private AQuery query;
    private AppState appState;
    private ImageView placeholderView;
    private InputMethodManager inputMethodManager;
    private AlertDialog connectDialog;
    /**
     * Self-rescheduling trim task, created once in scheduleTrim and removed from mainHandler in
     * onDestroy.
     */
    private Runnable messageTrimmer;
    private boolean firstConnect;
    private BackgroundInfo backgroundInfo;
    private ThemeManager themeInfo;
    private MyAd bannerAd;
    private MyAd interstitialAd;
    private MyAd exitAd;
    /**
     * Request codes that route onActivityResult and the permission callbacks; results with any
     * code other than the item-guide and colour-picker codes go on to mediaPicker.
     */
    private final int pickRequestCode = 1;
    private final int cameraRequestCode = 2;
    private final int colorPickerRequestCode = 10;
    private final int galleryPermissionCode = 12;
    private final int itemGuideRequestCode = 8;
    private AlertDialog exitDialog;
    private FloatingActionMenu floatingMenu = null;
    private String pendingText = "";
    private MenuDialog attachMenu;
    /**
     * Passed into each Image message as its source flag: the plain camera and gallery buttons set
     * it to 0 and the "safe" variants set it to 1. The attach menu also stores the selected mode
     * here.
     */
    private int pickSource;
    private int activityType = 5;
    /**
     * connectCount, lastAdCheckTime and lastConnectTime are handed to the interstitial ad's timing
     * check, and all three are reset to 0 once an ad is loaded.
     */
    private int connectCount = 0;
    private long lastAdCheckTime = 0;
    private long lastConnectTime = 0;
    private Uri photoUri = null;
    private AlertDialog pendingDialog;
    /**
     * Public flag that this class only writes through setSearching; other code reads it.
     */
    public boolean searching = false;
    private TimerTask matchTimerTask = null;
    private Timer matchTimer = null;
    /**
     * Seconds counted by the match timer. A value above zero also marks a radar search as running,
     * and startMatchTimer refuses to start a second one while it is.
     */
    public int matchElapsed = 0;
    private LottieAnimationView fakeConnectingView;
    private Handler mainHandler;
    /**
     * Number of block notices received; onUserBlocked finishes the screen when this passes 3.
     */
    private int blockCount = 0;
    private Timer pointRefreshTimer = null;
    private View grayOverlay;
    /**
     * Remaining item durations in seconds, each valid as of updatedTime, which is epoch seconds.
     * The refresh task re-reads all four from UserInfo on every tick.
     */
    private long genderItemTime = 0;
    private long intervalItemTime = 0;
    private long showDistanceItemTime = 0;
    private long updatedTime = 0;
    /**
     * Taps on the connect button made while no item is active; every fifth one opens the item
     * purchase guide instead of connecting.
     */
    private int tapCount = 0;

    /**
     * Scheduled every 1000 ms from setUpViews. The timer thread only posts to the UI thread,
     * because it touches views.
     */
    class PointRefreshTask extends java.util.TimerTask {
        @Override
        public void run() {
            runOnUiThread(new java.lang.Runnable() {
                @Override
                public void run() {
                    UserInfo user = appState.getUserInfo();
                    genderItemTime = user.getGenderItemTime();
                    intervalItemTime = user.getIntervalItemTime();
                    showDistanceItemTime = user.getShowDistanceItemTime();
                    updatedTime = user.getUpdatedTime();

                    updatePointText(user.getFreePoint());

                    // Item times are stored as seconds left when the user info was last updated,
                    // so the time elapsed since then is subtracted. Example: genderItemTime 600
                    // with updatedTime 100 s ago gives 500, shown as a 500-second countdown; once
                    // this reaches 0 or less, the plain label comes back.
                    long now = new Date().getTime() / 1000;
                    long duration = now - updatedTime;
                    long genderDeadline = genderItemTime - Math.abs(duration);
                    long intervalDeadline = intervalItemTime - Math.abs(duration);
                    long showDistanceDeadline = showDistanceItemTime - Math.abs(duration);
                    updateFavSexLabel(genderDeadline);
                    updateDistanceLabel(intervalDeadline);
                    updateShowDistLabel(showDistanceDeadline);
                }
            });
        }
    }

    /**
     * Listens on the local broadcast bus for a block notice, which ends the process, and for point
     * updates, which refresh the points label. It is registered in setUpViews and unregistered in
     * finish.
     */
    BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is ignored; an intent with no action would still throw at the equals
            // call below.
            if (intent == null) return;
            if (intent.getAction().equals("rchat_user_blocked")) {
                // Posted to the main looper because the toast and the delayed kill must run on the
                // UI thread.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final Toast msgToast = Toast.makeText(ChatActivity.this, config.getLanguage("toast_you_were_blocked"), Toast.LENGTH_LONG);
                        msgToast.show();
                        // Terminate the app shortly after telling the user they were blocked.
                        Handler delayHandler = new Handler();
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }, 3000);
                    }
                });
            } else if (intent.getAction().equals("point_update")) {
                // Reads the point value from the shared AppState user info, not from the intent
                // extras.
                updatePointText(AppState.getInstance().userInfo.FreePoint);
            }
        }
    };

    /**
     * One-time view wiring, called from onCreate. It registers the receiver, labels the buttons,
     * binds click handlers, creates the message list and adapter, starts the point timer and the
     * trimmer, and sets up the floating menu, picker, background, theme and input.
     */
    private void setUpViews() {

        IntentFilter intentFilter = new IntentFilter("rchat_user_blocked");
        intentFilter.addAction("point_update");

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // arrive here; finish unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, intentFilter);

        // Posts the default language labels. The point timer scheduled below then replaces the
        // item-button labels with countdowns while an item is active.
        refreshButtonLabels();

        int[] buttonIds = new int[]{
                R.id.btn_connect,
                R.id.btn_support,
                R.id.btn_report,
                R.id.btn_more,
                R.id.btn_send,
                R.id.btn_setup,
                R.id.btn_export,
                R.id.btn_bg_color,
                R.id.btn_fav_sex_connect,
                R.id.btn_distance_connect,
                R.id.btn_show_dist_connect
        };

        // Each listed button sends its clicks to onClick, which tells them apart by view id.
        for (int id : buttonIds) {
            findViewById(id).setOnClickListener(this);
        }

        // The adapter is given this list itself, so later changes to messages only need
        // notifyDataSetChanged to show on screen.
        messages = new ArrayList<Message>();
        chatAdapter = new MessageAdapter(this, messages, getResources());
        chatList = (ListView) findViewById(R.id.lst_chat);
        chatList.setAdapter(chatAdapter);

        favSexButton = (Button) findViewById(R.id.btn_fav_sex_connect);
        showDistButton = (Button) findViewById(R.id.btn_show_dist_connect);
        distanceButton = (Button) findViewById(R.id.btn_distance_connect);

        pointText = (TextView) findViewById(R.id.txt_my_point);

        // The first run has zero delay, so the labels and points are filled in right away, then
        // once a second. finish cancels this timer.
        pointRefreshTimer = new Timer();
        pointRefreshTimer.schedule(new PointRefreshTask(), 0, 1000);

        // Starts the 30-second age-based trimming loop on mainHandler.
        scheduleTrim();

        fakeConnectingView = (LottieAnimationView) findViewById(R.id.laFakeConnecting);

        floatingMenu = (FloatingActionMenu) findViewById(R.id.btn_more_action);

        grayOverlay = findViewById(R.id.vw_gray);
        // The gray overlay is visible only while the menu is open (see the toggle listener below),
        // and tapping it closes the menu with animation.
        grayOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingMenu.close(true);
            }
        });

        floatingMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (opened) {
                    grayOverlay.setVisibility(View.VISIBLE);
                } else {
                    grayOverlay.setVisibility(View.GONE);
                }
                // The icon is chosen from isOpened() after the toggle, so it shows the close image
                // while open and the plus image while closed.
                floatingMenu.getMenuIconView().setImageResource(floatingMenu.isOpened() ? R.drawable.chat_close_btn : R.drawable.chat_plus_btn);
            }
        });

        // Until a chat partner is connected, a tap on the menu button only shows a "not connected
        // yet" toast.
        floatingMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isChatReady()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(appContext, config.getLanguage("lbl_not_connected_yet"), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                floatingMenu.close(true);
            }
        });

        // The picker calls back into onImageSelected on this activity. Its activity and permission
        // results reach it through onActivityResult and onRequestPermissionsResult.
        mediaPicker = new ImagePicker(this, this);

        mediaPicker.setSquareCrop(false);
        applyBackground();
        applyThemeColors();
        setupInput();
        setupKeyboardDismiss();
        // Whether Enter sends a message comes from a stored preference.
        setSingleLineInput(AppPrefs.isUseEnterKey(appContext));

        // Starts with no requested disconnect, with the first-connect flag set, and with forced
        // connect turned off.
        forceDisconnect = false;
        firstConnect = true;
        setForceConnect(false);

    }

    /**
     * Called at the end of each label refresh; it has no body.
     */
    private void refreshExtraLabels() {
    }

    /**
     * Asks the user to turn on location services. Yes opens the system location settings page,
     * while Cancel or a tap outside only closes the dialog.
     */
    private void showLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(config.getLanguage("msg_location_service_enable_confirm"))
                .setCancelable(false)
                .setPositiveButton(config.getLanguage("btn_yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ChatActivity.this.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                        dialog.cancel();
                    }
                })
                .setNegativeButton(config.getLanguage("btn_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Sends the user's coordinates to the server and stores them in preferences, but only for a
     * valid user whose latitude and longitude are both above 1.0. A value of 1.0 or less counts as
     * "no location yet".
     */
    private void updateLocation() {
        if (appState.getUserInfo().isValid() &&
                appState.getUserInfo().Latitude > 1.0 &&
                appState.getUserInfo().Longitude > 1.0) {

            DeviceInfo deviceInfo = DeviceInfo.getInstance(this);
            appState.net.setLocation(this, deviceInfo.getDeviceId(),
                    (float) appState.getUserInfo().Latitude,
                    (float) appState.getUserInfo().Longitude, null);
            AppPrefs.setLatitude(this, (float) appState.getUserInfo().Latitude);
            AppPrefs.setLongitude(this, (float) appState.getUserInfo().Longitude);
        }
    }

    /**
     * Builds the attachment menu for the current stored mode. Choices are matched by comparing the
     * tapped label with localized strings, so the language keys must stay in step with what
     * MenuDialog shows.
     */
    private MenuDialog createAttachMenu() {
        return new MenuDialog(appContext, AppPrefs.getUip(appContext), new OnItemSelectedListener() {
            @Override
            public void onItemSelected(String label, int mode) {
                // The chosen menu mode becomes the source flag for the next image sent.
                pickSource = mode;

                // A safe-number entry is sent as a packet right away and needs no picker.
                if (label.equals(ChatActivity.this.config.getLanguage("menu_safenumber"))) {
                    SafeNumber safeNumberMessage = new SafeNumber(appContext);
                    sendPacket(safeNumberMessage.toTCPPacket());
                    return;
                }

                // Before the camera or gallery opens, the peer is told an image is being prepared.
                if (label.equals(ChatActivity.this.config.getLanguage("menu_camera")) || label.equals(ChatActivity.this.config.getLanguage("menu_photo"))) {
                    Status statusMessage = new Status(appContext, Status.PREPARATION_FOR_IMAGE);
                    sendPacket(statusMessage.toTCPPacket());
                }

                if (label.equals(ChatActivity.this.config.getLanguage("menu_camera"))) {
                    // When the cropper library says camera permission must be requested, it is
                    // requested on API 23 and above with code 2011. The picker is not opened in
                    // that case; the result goes through onRequestPermissionsResult to
                    // mediaPicker.
                    if (CropImage.isExplicitCameraPermissionRequired(ChatActivity.this)) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            ChatActivity.this.requestPermissions(new String[]{Manifest.permission.CAMERA}, 2011);
                        }
                    } else {
                        CropImage.startPickImageActivity(ChatActivity.this);
                    }
                    return;
                }

                if (label.equals(ChatActivity.this.config.getLanguage("menu_photo"))) {
                    // The gallery needs both storage permissions. If either is missing, both are
                    // requested and nothing is picked on this tap.
                    if (ContextCompat.checkSelfPermission(ChatActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(ChatActivity.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ChatActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, galleryPermissionCode);
                    } else {
                        // The system picker's result comes back to onActivityResult with
                        // pickRequestCode and is passed on to mediaPicker.
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, pickRequestCode);
                    }
                }
            }
        });
    }

    /**
     * Asks the ad whether an interstitial is due, based on the connect counter and timestamps. If
     * it is, the spinner is shown, the counters are reset and the ad starts loading, and the
     * reconnect happens later in onClosed, onFailedToReceive or onSkipAd. Returns false, doing
     * nothing, when there is no interstitial or it is not due.
     */
    private boolean tryShowInterstitial() {
        if (interstitialAd != null && interstitialAd.isTimeToLoadInterstitialAd(connectCount, lastAdCheckTime, lastConnectTime)) {
            updateConnectingState(true);
            connectCount = 0;
            lastAdCheckTime = 0;
            lastConnectTime = 0;
            interstitialAd.loadAd();
            return true;
        }
        return false;
    }

    /**
     * Builds the export text from the saved message cache when it can be read, and from the
     * in-memory list otherwise. Lines are joined with newlines and there is no trailing newline,
     * so two messages give "a\nb".
     */
    public String buildExportText() {
        ArrayList<String> savedMessages = loadSavedMessages();
        StringBuilder result = new StringBuilder();
        if (savedMessages == null) {
            for (int i = 0; i < messages.size(); i++) {
                result.append(AppUtil.getMessageText(messages.get(i), appContext));
                if (i < messages.size() - 1) result.append("\n");
            }
        } else {
            for (int i = 0; i < savedMessages.size(); i++) {
                result.append(savedMessages.get(i));
                if (i < savedMessages.size() - 1) result.append("\n");
            }
        }
        return result.toString();
    }

    /**
     * Reads the "message" cache as JSON objects and collects each one's "message" string. It
     * returns null when the cache is missing, when it parses to an empty array, or on any JSON
     * error; buildExportText then falls back to the in-memory list.
     */
    private ArrayList<String> loadSavedMessages() {
        Object cache = CacheStore.readCache(appContext, "message");
        if (cache == null) {
            return null;
        }

        // The cache text is wrapped in brackets, so it only parses when it holds JSON objects
        // separated by commas.
        String fullJson = "[" + cache.toString() + "]";

        try {
            JSONArray arr = new JSONArray(fullJson);
            if (arr.length() == 0) return null;

            ArrayList<String> result = new ArrayList<String>();

            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                result.add(obj.getString("message"));
            }

            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    // Drops the current connection and locks the controls until the next connect.
    private void connectToServer() {
        setButtonsEnabled(false);
        setForceDisconnect(true);

        Activity activity = (Activity) appContext;
        ChatMessageHandler handler = ChatMessageHandler.getInstance(activity);
        TcpClient client = TcpClient.getInstance(activity, handler);
        client.disconnect();

        // Recorded so that the interstitial timing check can measure time since the last
        // reconnect.
        lastConnectTime = System.currentTimeMillis();
    }

    /**
     * Finds the input once, then attaches a watcher that swaps the send button for the attach
     * button and menu, and sends typing status packets to the peer.
     */
    private void setupInput() {
        if (chatInput == null) {
            chatInput = (EditText) findViewById(R.id.ed_chat);
        }

        final Button sendButton = (Button) findViewById(R.id.btn_send);
        final ImageButton attachButton = (ImageButton) findViewById(R.id.btn_more);

        chatInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = getInputLength();

                // Send is shown only while there is text; the attach button and floating menu are
                // shown only while the field is empty.
                int visibility = length != 0 ? View.VISIBLE : View.GONE;
                sendButton.setVisibility(visibility);

                visibility = length == 0 ? View.VISIBLE : View.GONE;
                attachButton.setVisibility(visibility);

                visibility = length == 0 ? View.VISIBLE : View.GONE;
                floatingMenu.setVisibility(visibility);

                // No status is sent while there is no chat: the list is empty or the last entry is
                // a wait or disconnected notice.
                if (messages.size() == 0) {
                    return;
                }

                String lastType = messages.get(messages.size() - 1).getType();
                if ("wait".equals(lastType)) {
                    return;
                }

                if ("disconnected".equals(lastType)) {
                    return;
                }

                // The first character typed sends PREPARATION_FOR_TEXT once, and statusSent stops
                // further packets while text remains.
                if (!statusSent && length != 0) {
                    statusSent = true;
                    sendPacket(new Status(appContext, Status.PREPARATION_FOR_TEXT).toTCPPacket());
                    return;
                }

                // Clearing the field by hand sends NOTHING and re-arms the status. After a send,
                // onClick resets statusSent first, so the empty field sends no packet then.
                if (statusSent && length == 0) {
                    statusSent = false;
                    sendPacket(new Status(appContext, Status.NOTHING).toTCPPacket());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
        });
    }

    /**
     * Tapping any row in the chat list hides the soft keyboard. It does nothing if the input was
     * never found.
     */
    private void setupKeyboardDismiss() {
        if (chatInput == null) return;
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        }

        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                inputMethodManager.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);
            }
        });
    }

    /**
     * Count-based trimming used after each new message; age plays no part here.
     */
    private int countTrimmableMessages() {
        return countRemovableMessages(false);
    }

    /**
     * Schedules the trimmer 30 s out. On each run it schedules itself again first, so an early
     * return when nothing needs trimming does not stop the loop; only onDestroy removes it.
     */
    private void scheduleTrim() {

        if (messageTrimmer == null) {
            messageTrimmer = new Runnable() {
                @Override
                public void run() {
                    mainHandler.postDelayed(messageTrimmer, 30000); // 30 seconds.

                    int count = countRemovableMessages(true);
                    if (count == 0) return;

                    // The oldest entries sit at the front, so clearing the sublist from 0 drops
                    // exactly the count that was computed.
                    messages.subList(0, count).clear();

                    chatAdapter.notifyDataSetChanged();
                }
            };
        }

        mainHandler.postDelayed(messageTrimmer, 30000); // 30 seconds.
    }

    /**
     * Only drops the cached dialog references, so each dialog is rebuilt, with current language
     * strings, the next time it is needed.
     */
    private void clearDialogs() {
        if (connectDialog != null) {
            connectDialog = null;
        }

        if (pendingDialog != null) {
            pendingDialog = null;
        }

        if (exitDialog != null) {
            exitDialog = null;
        }

        if (reportDialog != null) {
            reportDialog = null;
        }
    }

    /**
     * The exit confirmation is built once and reused. OK finishes the activity, which tears down
     * the connection.
     */
    private void showExitConfirm() {
        if (exitDialog == null) {
            exitDialog = new AlertDialog.Builder(this)
                    .setMessage(config.getLanguage("confirm_exit"))
                    .setPositiveButton(config.getLanguage("btn_ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(config.getLanguage("btn_cancel"), null)
                    .create();
        }
        exitDialog.show();
    }

    /**
     * Loads config if it is missing and re-initialises the shared AppState with it; called from
     * onCreate and again on each onResume.
     */
    private void refreshConfig() {
        if (config == null) {
            config = Xconf.getInstance(this);
        }

        appState.init(this, config);
    }

    /**
     * Lazily fetched singletons. Other methods also read the backgroundInfo and themeInfo fields
     * directly, which works only after one of these getters has filled them.
     */
    private BackgroundInfo getBackgroundInfo() {
        if (backgroundInfo == null) {
            backgroundInfo = BackgroundInfo.getInstance(appContext);
        }
        return backgroundInfo;
    }

    private ThemeManager getThemeInfo() {
        if (themeInfo == null) {
            themeInfo = ThemeManager.getInstance(appContext);
        }
        return themeInfo;
    }

    /**
     * The chat counts as ready only when the list is not empty and its last entry is none of
     * "wait_first", "wait" or "disconnected". That last entry reflects the current connection
     * state.
     */
    private boolean isChatReady() {

        if (messages == null) {
            return false;
        }
        boolean notChatReady = false;
        if (messages.size() == 0) notChatReady = true;

        if (messages.size() != 0 && !notChatReady) {
            String lastType = messages.get(messages.size() - 1).getType();

            if ("wait_first".equals(lastType) ||
                    "wait".equals(lastType) ||
                    "disconnected".equals(lastType)) {
                notChatReady = true;
            }
        }

        return !notChatReady;
    }

    /**
     * Sizes the image frame to the full screen; it runs on layout setup, background changes and
     * configuration changes.
     */
    private void resizeImageFrame() {
        Point screenSize = AppUtil.getScreenSize(appContext);
        int viewWidth = screenSize.x;
        int viewHeight = screenSize.y;

        FrameLayout frameImageView = (FrameLayout) findViewById(R.id.frame_imageview);
        frameImageView.getLayoutParams().width = viewWidth;
        frameImageView.getLayoutParams().height = viewHeight;
    }

    /**
     * Sends the item times, the update time and the points as a local broadcast, so other screens
     * can refresh after a purchase.
     */
    private void broadcastUserInfo() {
        Intent intent = new Intent("rchat_user_info_updated");
        intent.putExtra("gender_item_time", appState.getUserInfo().getGenderItemTime());
        intent.putExtra("interval_item_time", appState.getUserInfo().getIntervalItemTime());
        intent.putExtra("show_dist_item_time", appState.getUserInfo().getShowDistanceItemTime());
        intent.putExtra("update_time", appState.getUserInfo().getUpdatedTime());
        intent.putExtra("free_point", appState.getUserInfo().getFreePoint());

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Clears the minimum height of a dialog's inner view. With a custom view that is the parent of
     * the custom container; otherwise it is the second child of the content view's first child. If
     * any view along the way is missing, nothing changes.
     */
    private void adjustDialogHeight(AlertDialog dialog, boolean forCustomView) {
        Window window = forCustomView ? dialog.getWindow() : dialog.getWindow();
        int containerId = forCustomView ? android.R.id.custom : android.R.id.content;
        View contentView = window.findViewById(containerId);

        if (contentView != null) {
            View targetView;
            if (forCustomView) {
                targetView = (View) contentView.getParent();
            } else {
                targetView = ((ViewGroup) contentView).getChildAt(0);
                if (targetView != null) {
                    targetView = ((ViewGroup) targetView).getChildAt(1);
                }
            }

            if (targetView != null) {
                targetView.setMinimumHeight(0);
            }
        }
    }

    /**
     * Opens the point charge sheet.
     */
    private void showPurchaseDialog(int focus) {
        ChargeFragment f = new ChargeFragment();
        f.show(getSupportFragmentManager(), null);
    }

    /**
     * Starts a new match. An active distance item with a positive range, or an active
     * show-distance item, needs location services: without them the location dialog is shown, the
     * connection is dropped, the buttons are re-enabled and the method stops. An active distance
     * item also starts the radar timer.
     */
    private void startMatching(boolean forceConnect) {

        UserInfo user = appState.getUserInfo();

        if (isIntervalItemActive() && user.getIntervalItem() > 0) {
            if (!isLocationEnabled()) {
                showLocationDialog();
                connectToServer();
                setButtonsEnabled(true);
                return;
            } else {
                startMatchTimer();
            }
        }

        if (isShowDistanceItemActive()) {
            if (!isLocationEnabled()) {
                showLocationDialog();
                connectToServer();
                setButtonsEnabled(true);
                return;
            }
        }

        ChatMessageHandler handler = ChatMessageHandler.getInstance(this);
        TcpClient tcpClient = TcpClient.getInstance(this, handler);

        // A forced connect reconnects at once, with no disconnect, delay or animation.
        if (forceConnect) {
            tcpClient.connect();
            return;
        }

        // Otherwise the current connection is dropped first, and the connect runs after a pause.
        connectToServer();

        // The client is fetched again after the disconnect and kept in a final local for the
        // delayed runnable.
        final TcpClient nextClient = TcpClient.getInstance(this, handler);
        long delay = config.getService().getConnDelay();

        // The configured delay has a floor of one second: 500 ms becomes 1000 ms, and 2500 ms
        // stays as it is.
        if (1000 >= delay) {
            delay = 1000;
        }

        final long pauseMs = delay;

        // The connecting animation covers the pause; the runnable hides it, connects and
        // re-enables the buttons that connectToServer disabled.
        setFakeConnectingVisible(true);

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setFakeConnectingVisible(false);

                nextClient.connect();

                setButtonsEnabled(true);
            }
        }, pauseMs);
    }

    // Counts how many of the oldest messages may be dropped, by age or by count, always keeping the configured minimum.
    private int countRemovableMessages(boolean respectTimeout) {

        // A value of -1 from the service config selects the default: 60000 ms age limit, 10
        // messages kept by count, and 2 messages that are never removed.
        long timeout = -1 == config.getService().getMsgDelTime() ? 60000 : config.getService().getMsgDelTime();
        long keepCount = -1 == config.getService().getMsgDelCount() ? 10 : config.getService().getMsgDelCount();
        int minCount = -1 == config.getService().getMsgDoNotDelCount() ? 2 : config.getService().getMsgDoNotDelCount();

        int messageCount = messages.size();

        // With minCount or fewer messages, nothing is removed.
        if (messageCount <= minCount) {
            return 0;
        }

        // Timestamps are compared with this cut-off, so a message counts as expired when its
        // timestamp is older than now minus the timeout.
        long threshold = System.currentTimeMillis() - timeout;
        int toRemove = 0;

        for (int i = 0; i < messageCount; i++) {

            Message msg = messages.get(i);

            // The loop walks from the oldest message and stops at the first one to keep. In count
            // mode that is once (messageCount - i) <= keepCount, so 13 messages with keepCount 10
            // remove 3. In timeout mode it is the first message not yet expired, so only the
            // leading run of expired messages is removed.
            boolean shouldRemove = !((messageCount - i) <= keepCount && !respectTimeout || threshold <= msg.getTs() && respectTimeout);

            if (!shouldRemove) {
                break;
            }

            toRemove++;
        }

        int remaining = messageCount - toRemove;

        // Clamps the result so that minCount messages remain. Example: 5 messages, all expired,
        // minCount 2: toRemove is 5 and remaining is 0, so 2 are taken back and 3 are removed.
        if (remaining < minCount) {
            int diff = minCount - remaining;
            toRemove -= diff;
        }

        return toRemove;
    }

    /**
     * Shows the spinner while connecting and hides the connect label by making its text
     * transparent. The button is disabled while connecting and gets black text and enabled state
     * back afterwards.
     */
    private void applyConnectingState(boolean connecting) {
        final Button connectButton = (Button) findViewById(R.id.btn_connect);
        final ProgressBar spinner = (ProgressBar) findViewById(R.id.chat_progress);

        spinner.setVisibility(connecting ? View.VISIBLE : View.GONE);

        if (connecting) {
            connectButton.setTextColor(getResources().getColor(android.R.color.transparent));
            connectButton.setEnabled(false);

            // Off the main thread, postInvalidate asks for a redraw.
            if (!AppUtil.isMainThread()) {
                connectButton.postInvalidate();
            }
            return;
        }

        connectButton.setTextColor(getResources().getColor(R.color.black));
        connectButton.setEnabled(true);
    }

    /**
     * Each call counts one block. The fourth and later calls finish the screen, and the toast is
     * still posted on the UI thread.
     */
    public void onUserBlocked() {
        blockCount++;
        if (blockCount > 3) finish();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ChatActivity.this, config.getLanguage("toast_block_user1"), Toast.LENGTH_LONG).show();
            }
        });
    }

    public int getActivityType() {
        return activityType;
    }

    public int getConnectCount() {
        return connectCount;
    }

    public boolean isForceConnect() {
        return forceConnect;
    }

    public boolean isForceDisconnect() {
        return forceDisconnect;
    }

    /**
     * Shows the item tag and the seconds left on two lines. Example: remain 42 gives
     * "<tag>\n42<second>", with the tag painted white. At zero or below the plain label returns.
     */
    public void updateFavSexLabel(long remain) {
        if (remain > 0) {
            String etcStr = String.valueOf(remain) + config.getLanguage("second");
            String tag = config.getLanguage("btn_fav_sex_connect_tag");
            String btnStr = tag + "\n" + etcStr;

            Spannable WordtoSpan = new SpannableString(btnStr);
            WordtoSpan.setSpan(new ForegroundColorSpan(Color.WHITE), 0, tag.length(), 0);
            try {
                WordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("")), tag.length(), btnStr.length(), 0);
            } catch (StringIndexOutOfBoundsException blankColour) {
                // the seconds' colour is a blank literal: they keep the button's text colour
            }

            favSexButton.setText(WordtoSpan);
        } else {
            favSexButton.setText(config.getLanguage("btn_fav_sex_connect"));
        }
    }

    /**
     * Dims the report icon to alpha 102 of 255, about 40% opacity, when the argument is true, and
     * makes it fully opaque otherwise. It runs on the UI thread, so any thread may call it.
     */
    public void setReportAlpha(final Boolean isVisible) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageButton button = (ImageButton) findViewById(R.id.btn_report);
                if (button == null) return;
                Drawable drawable = button.getDrawable();
                if (drawable != null) {
                    drawable.setAlpha(isVisible ? 102 : 255);
                }
            }
        });
    }

    /**
     * Loads the picked file into an off-screen ImageView at a width scaled to the default size. It
     * then saves the bitmap as a new JPEG and sends an image-sending status followed by the image
     * packet.
     */
    @Override
    public void onImageSelected(String path) {

        if (query == null) {
            query = new AQuery(appContext);
        }

        if (placeholderView == null) {
            placeholderView = new ImageView(appContext);
        }

        // The first element of the fitted size is used as the target width for decoding.
        Pair<Integer, Integer> targetSize = BitmapUtil.fitToDefaultSize(BitmapUtil.getImageSize(path));

        query.id(placeholderView).image(new File(path), false, targetSize.first, new BitmapAjaxCallback() {
            @Override
            protected void callback(String url, ImageView iv, Bitmap bitmap, AjaxStatus status) {
                super.callback(url, iv, bitmap, status);

                if (bitmap == null) {
                    return;
                }

                // The file is named after the current millisecond time, so each send writes a new
                // file.
                String fileName = Long.toString(System.currentTimeMillis()) + ".jpg";
                File savedFile = BitmapUtil.saveImage(appContext, bitmap, fileName, true);

                // If the saved file does not exist, nothing is sent.
                if (!savedFile.exists()) return;

                Image imageMessage = new Image(appContext, bitmap, savedFile.getAbsolutePath(), pickSource);
                // The status packet goes before the image packet, so the peer learns an image is
                // coming before the data arrives.
                Status stopPicking = new Status(appContext, Status.PREPARATION_FOR_IMAGE_SENDING);

                sendPacket(stopPicking.toTCPPacket());
                sendPacket(imageMessage.toTCPPacket());

                ((BitmapDrawable) placeholderView.getDrawable()).getBitmap().recycle();
            }
        });
    }

    /**
     * Every outgoing packet goes through the shared TcpClient instance tied to the shared message
     * handler.
     */
    public void sendPacket(Packet packet) {
        Activity act = (Activity) appContext;
        ChatMessageHandler handler = ChatMessageHandler.getInstance(act);
        TcpClient client = TcpClient.getInstance(act, handler);
        client.send(packet);
    }

    /**
     * Appends on the UI thread, so network threads can call it. Two "disconnected" entries in a
     * row are collapsed into one.
     */
    public void addMessage(final Message msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (messages.size() > 0
                        && msg.getType().equals("disconnected")
                        && messages.get(messages.size() - 1).getType().equals("disconnected")) {
                    return;
                }

                // Wait, wait_first and connected notices still go to the cache call, but with the
                // persist flag false; every other type is passed with true.
                boolean shouldPersist = !msg.getType().equals("wait")
                        && !msg.getType().equals("wait_first")
                        && !msg.getType().equals("connected");

                // The cache is written before the list changes, so the export built from the cache
                // keeps messages that the trimming below removes from the screen.
                CacheStore.writeCacheAppendable(appContext, "message", msg, shouldPersist);

                messages.add(msg);

                // After each add the list is trimmed by count, keeping at least the configured
                // minimum.
                int toRemove = countTrimmableMessages();

                if (toRemove != 0) {
                    messages.subList(0, toRemove).clear();
                }

                chatAdapter.notifyDataSetChanged();
                // Scrolls to the newest row.
                chatList.setSelection(chatList.getCount() - 1);
            }
        });
    }

    /**
     * Same countdown layout as the gender label, for the distance item.
     */
    public void updateDistanceLabel(long remain) {
        if (remain > 0) {
            String etcStr = String.valueOf(remain) + config.getLanguage("second");
            String tag = config.getLanguage("btn_distance_connect_tag");
            String btnStr = tag + "\n" + etcStr;

            Spannable WordtoSpan = new SpannableString(btnStr);
            WordtoSpan.setSpan(new ForegroundColorSpan(Color.WHITE), 0, tag.length(), 0);
            try {
                WordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("")), tag.length() + 1, btnStr.length(), 0);
            } catch (StringIndexOutOfBoundsException blankColour) {
                // the seconds' colour is a blank literal: they keep the button's text colour
            }

            distanceButton.setText(WordtoSpan, TextView.BufferType.SPANNABLE);
        } else {
            distanceButton.setText(config.getLanguage("btn_distance_connect"));
        }
    }

    /**
     * In single-line mode Enter sends the message; in multi-line mode the key listener is removed,
     * so Enter inserts a newline.
     */
    public void setSingleLineInput(boolean isSingleLine) {

        if (chatInput == null) {
            chatInput = (EditText) findViewById(R.id.ed_chat);
        }

        if (!isSingleLine) {
            chatInput.setSingleLine(false);
            chatInput.setOnKeyListener(null);
            return;
        }

        chatInput.setSingleLine(true);
        chatInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-up of Enter is handled; key-down and other keys pass through to the
                // field.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }

                if (keyCode != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }

                // The send button view is passed to onClick, so Enter goes through the same checks
                // as a tap, including network state and chat readiness.
                View sendButton = findViewById(R.id.btn_send);
                onClick(sendButton);
                return true;
            }
        });
    }

    /**
     * Writes the points label as two lines: the label text, then the formatted point count. It
     * does nothing before the view is found.
     */
    public void updatePointText(int freePoint) {
        if (pointText != null) {
            pointText.setText(getString(R.string.my_point) + "\n" + AppUtil.formatNumber(freePoint) + "");
        }
    }

    /**
     * Same countdown layout as the gender label, for the show-distance item.
     */
    public void updateShowDistLabel(long remain) {
        if (remain > 0) {
            String etcStr = String.valueOf(remain) + config.getLanguage("second");
            String tag = config.getLanguage("btn_show_dist_connect_tag");
            String btnStr = tag + "\n" + etcStr;

            Spannable WordtoSpan = new SpannableString(btnStr);
            WordtoSpan.setSpan(new ForegroundColorSpan(Color.WHITE), 0, tag.length(), 0);
            try {
                WordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("")), tag.length() + 1, btnStr.length(), 0);
            } catch (StringIndexOutOfBoundsException blankColour) {
                // the seconds' colour is a blank literal: they keep the button's text colour
            }

            showDistButton.setText(WordtoSpan, TextView.BufferType.SPANNABLE);
        } else {
            showDistButton.setText(config.getLanguage("btn_show_dist_connect"));
        }
    }

    /**
     * A forced start disconnects, offers an interstitial, and otherwise shows the spinner and
     * reconnects right away. A normal start first asks for confirmation, and OK runs the same
     * sequence.
     */
    public void startConnect(boolean forceConnect) {
        if (forceConnect) {
            connectToServer();
            if (tryShowInterstitial()) {
                return;
            }
            updateConnectingState(true);
            reconnect();
            return;
        }

        // The confirmation dialog is cached until clearDialogs drops it.
        if (connectDialog == null) {
            connectDialog = new AlertDialog.Builder(this)
                    .setTitle(config.getLanguage("btn_connect"))
                    .setMessage(config.getLanguage("confirm_new_connection"))
                    .setPositiveButton(config.getLanguage("btn_ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            connectToServer();

                            if (tryShowInterstitial()) return;

                            updateConnectingState(true);
                            reconnect();
                        }
                    }).setNegativeButton(config.getLanguage("btn_cancel"), null)
                    .create();
        }

        connectDialog.show();

        // Called after show, because the dialog's views exist only once it has been shown.
        adjustDialogHeight(connectDialog, false);
    }

    public void setActivityType(int activityType) {
        this.activityType = activityType;
    }

    public void setLastAdCheckTime(long lastAdCheckTime) {
        this.lastAdCheckTime = lastAdCheckTime;
    }

    /**
     * Turns the connect, attach, menu and send controls on or off together.
     */
    public void setButtonsEnabled(boolean isEnabled) {
        ((Button) findViewById(R.id.btn_connect)).setEnabled(isEnabled);
        findViewById(R.id.btn_more).setEnabled(isEnabled);
        this.floatingMenu.setEnabled(isEnabled);
        ((Button) findViewById(R.id.btn_send)).setEnabled(isEnabled);
    }

    public void setConnectCount(int connectCount) {
        this.connectCount = connectCount;
    }

    public void setLastConnectTime(long lastConnectTime) {
        this.lastConnectTime = lastConnectTime;
    }

    /**
     * Applies the connecting state at once on the main thread, or posts it there from any other
     * thread.
     */
    public void updateConnectingState(final boolean connecting) {
        if (AppUtil.isMainThread()) {
            applyConnectingState(connecting);
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyConnectingState(connecting);
            }
        });
    }

    /**
     * Plays the connecting animation while visible and cancels it when hidden, so it does not keep
     * running off screen.
     */
    public void setFakeConnectingVisible(boolean visible) {
        if (visible) {
            fakeConnectingView.setVisibility(View.VISIBLE);
            fakeConnectingView.playAnimation();
        } else {
            fakeConnectingView.cancelAnimation();
            fakeConnectingView.setVisibility(View.GONE);
        }
    }

    /**
     * Tears down the shared TCP client and message handler, the broadcast receiver, the cached
     * dialogs and the point timer before the activity finishes. Blocked-user and failed-login
     * paths end here too.
     */
    @Override
    public void finish() {

        Activity activity = (Activity) appContext;
        ChatMessageHandler handler = ChatMessageHandler.getInstance(activity);
        TcpClient client = TcpClient.getInstance(activity, handler);

        if (client != null) {
            client.destroy();
        }

        if (handler != null) {
            handler.clearInstance();
        }

        if (eventReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
        }

        clearDialogs();

        // Cancelling stops the one-second refresh, so the task no longer posts updates to a
        // finishing activity.
        if (pointRefreshTimer != null) {
            pointRefreshTimer.purge();
            pointRefreshTimer.cancel();
            pointRefreshTimer = null;
        }

        super.finish();
    }

    /**
     * Drops cached dialogs, then posts a reset of the button labels from the current language
     * strings.
     */
    public void refreshButtonLabels() {
        clearDialogs();

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int[] buttonIds = {R.id.btn_connect, R.id.btn_send, R.id.btn_fav_sex_connect, R.id.btn_distance_connect, R.id.btn_show_dist_connect};
                String[] labelKeys = {"btn_connect", "btn_send", "btn_fav_sex_connect", "btn_distance_connect", "btn_show_dist_connect"};

                // The two arrays are matched by index, so each button gets the string for the key
                // at the same position.
                for (int i = 0; i < buttonIds.length; i++) {
                    ((Button) findViewById(buttonIds[i])).setText(config.getLanguage(labelKeys[i]));
                    ((Button) findViewById(buttonIds[i])).invalidate();
                }

                refreshExtraLabels();
            }
        });
    }

    public void setStatusSent(boolean isSent) {
        statusSent = isSent;
    }

    public void setForceConnect(boolean forceConnect) {
        this.forceConnect = forceConnect;
    }

    /**
     * True when either the GPS or the network location provider is enabled.
     */
    public boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gpsEnabled || networkEnabled;
    }

    /**
     * Logs in with the account identifier, the device id and the app token. An unknown user
     * (negative id or gender) goes to signupUser. A user whose status is not normal sees a fixed
     * toast and the screen closes. Otherwise the profile and location are stored, and the screen
     * either starts connecting or shows a dialog first.
     */
    public void loginUser() {

        DeviceInfo deviceInfo = DeviceInfo.getInstance(this);
        String identifier = AppUtil.getGoogleEmail(ChatActivity.this);

        appState.getNet().login(this, identifier, deviceInfo.getDeviceId(), AppState.token, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult result) {

                Net.UserInfoResult info = (Net.UserInfoResult) result;

                // A negative id or gender from the server means there is no account yet.
                if (info.Id < 0 || info.Gender < 0) {
                    signupUser();
                    return;
                }

                Date now = new Date();

                appState.getUserInfo().setProfileInfo(info.Id, info.Gender, AppPrefs.getGenderItem(ChatActivity.this), AppPrefs.getIntervalItem(ChatActivity.this), info.Status, info.BlockCount);

                if (info.Status != UserInfo.STATUS_NORMAL) {

                    Toast toast = Toast.makeText(ChatActivity.this, "限制的用户！", Toast.LENGTH_SHORT);
                    toast.show();

                    finish();
                    return;
                }

                // A stored longitude of 1 or less counts as unset, so the server's coordinates
                // seed the preferences.
                if (AppPrefs.getLongitude(ChatActivity.this) <= 1) {
                    AppPrefs.setLatitude(ChatActivity.this, info.Latitude);
                    AppPrefs.setLongitude(ChatActivity.this, info.Longitude);
                }

                updatePointText(info.FreePoint);

                AppPrefs.setGender(ChatActivity.this, info.Gender);

                float longitude = AppPrefs.getLongitude(ChatActivity.this);
                float latitude = AppPrefs.getLatitude(ChatActivity.this);

                // Only coordinates above 1 are copied into the in-memory user info.
                if (longitude > 1 && latitude > 1) {
                    appState.getUserInfo().setLongitude(longitude);
                    appState.getUserInfo().setLatitude(latitude);
                }

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ChatActivity.this);

                // When an item is still active, a non-cancelable notice names the active items,
                // and OK starts matching with a forced connect.
                if (isGenderItemActive() || isIntervalItemActive()) {
                    if (isGenderItemActive() && isIntervalItemActive()) {
                        alertBuilder.setTitle(config.getLanguage("alert_item_in_use_title"));
                        alertBuilder.setMessage(config.getLanguage("alert_item_in_use_desc"));
                    } else if (isGenderItemActive()) {
                        alertBuilder.setTitle(config.getLanguage("alert_gender_item_in_use_title"));
                        alertBuilder.setMessage(config.getLanguage("alert_gender_item_in_use_desc"));
                    } else if (isIntervalItemActive()) {
                        alertBuilder.setTitle(config.getLanguage("alert_interval_item_in_use_title"));
                        alertBuilder.setMessage(config.getLanguage("alert_interval_item_in_use_desc"));
                    }

                    alertBuilder.setPositiveButton(config.getLanguage("btn_ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startMatching(true);
                        }
                    });

                    alertBuilder.setCancelable(false);

                } else {
                    // With no active item, the app connects at once unless the buy-item popup is
                    // enabled and an item has been bought before; only then does the purchase
                    // guide appear. Cancel there turns the popup off for later and connects.
                    if (!AppPrefs.isItemBuyPopupEnabled(ChatActivity.this) || !AppPrefs.isItemBought(ChatActivity.this)) {
                        startConnect(true);
                        return;
                    }

                    alertBuilder.setTitle(config.getLanguage("alert_item_guide_title"));
                    alertBuilder.setMessage(config.getLanguage("alert_item_guide_desc"));

                    alertBuilder.setPositiveButton(config.getLanguage("btn_ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showPurchaseDialog(-1);
                        }
                    });
                    alertBuilder.setNegativeButton(config.getLanguage("btn_cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            AppPrefs.setItemBuyPopupEnabled(ChatActivity.this, false);
                            startConnect(true);
                        }
                    });
                }

                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }

            @Override
            public void onFailure(int code, String reason) {

                Toast toast = Toast.makeText(ChatActivity.this, config.getLanguage(reason), Toast.LENGTH_LONG);
                toast.show();

                finish();
            }
        });

    }

    public void setForceDisconnect(boolean forceDisconnect) {
        this.forceDisconnect = forceDisconnect;
    }

    /**
     * Registers the user with the current gender, and on success stores the profile, gender,
     * points and location. Matching starts whether or not a valid id came back; a network failure
     * shows the reason and finishes.
     */
    public void signupUser() {
        String identifier = AppUtil.getGoogleEmail(ChatActivity.this);
        DeviceInfo deviceInfo = DeviceInfo.getInstance(this);
        appState.net.signup(this, identifier, deviceInfo.getDeviceId(), AppState.token, appState.getUserInfo().Gender, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult result) {

                Net.UserInfoResult info = (Net.UserInfoResult) result;

                if (info.Id >= 0) {
                    Date now = new Date();

                    appState.getUserInfo().setProfileInfo(info.Id, info.Gender, AppPrefs.getGenderItem(ChatActivity.this), AppPrefs.getIntervalItem(ChatActivity.this), info.Status, info.BlockCount);

                    AppPrefs.setGender(ChatActivity.this, info.Gender);
                    updatePointText(info.FreePoint);
                    updateLocation();
                }

                // Reached for any successful response, including one with a negative id.
                startMatching(true);
            }

            @Override
            public void onFailure(int code, String reason) {

                Toast toast = Toast.makeText(ChatActivity.this, config.getLanguage(reason), Toast.LENGTH_LONG);
                toast.show();

                finish();
            }
        });
    }

    public void setSearching(boolean searching) {
        this.searching = searching;
    }

    /**
     * Lets the user pick a distance range. -1 clears the item. Any other value is stored; if the
     * item has run out, fewer than 3000 free points opens the charge sheet, and otherwise the user
     * confirms a purchase of item type 1.
     */
    public void showIntervalItemDialog() {
        ConnectDistanceDialog distanceDialog = ConnectDistanceDialog.newInstance(new ConnectDistanceDialog.DistanceListener() {
            @Override
            public void onDistanceSelected(int distance) {
                // Both item choices are saved to preferences in either branch, so the stored state
                // matches UserInfo before any connect.
                if (distance == -1) {
                    appState.getUserInfo().setIntervalItem(-1);
                    AppPrefs.setGenderItem(ChatActivity.this, appState.getUserInfo().getGenderItem());
                    AppPrefs.setIntervalItem(ChatActivity.this, appState.getUserInfo().getIntervalItem());
                } else {
                    appState.getUserInfo().setIntervalItem(distance);
                    AppPrefs.setGenderItem(ChatActivity.this, appState.getUserInfo().getGenderItem());
                    AppPrefs.setIntervalItem(ChatActivity.this, appState.getUserInfo().getIntervalItem());
                    if (!isIntervalItemActive()) {
                        if (appState.getUserInfo().getFreePoint() < 3000) {
                            showPurchaseDialog(1);
                            return;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
                        builder.setMessage(config.getLanguage("alert_confirm_buy_item"));
                        builder.setPositiveButton(config.getLanguage("btn_ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                UserInfo user = appState.getUserInfo();

                                // The purchase goes through ExtNet using the external user id. A
                                // failure only shows the server's reason and leaves the connection
                                // as it is.
                                appState.getExtNet().buyUserItem(ChatActivity.this, user.getExtUserId(), 1, new ExtNet.OnResponseListener() {
                                    @Override
                                    public void onFailure(int code, String reason) {

                                        Toast toast = Toast.makeText(ChatActivity.this, config.getLanguage(reason), Toast.LENGTH_LONG);
                                        toast.show();

                                    }

                                    @Override
                                    public void onSuccess(ExtNet.ResponseResult result) {

                                        ExtNet.ExtBuyItemResponse response = (ExtNet.ExtBuyItemResponse) result;
                                        Date now = new Date();

                                        // All item times are replaced from the response and
                                        // updatedTime is set to now in epoch seconds, so the
                                        // countdown arithmetic starts fresh from the purchase.
                                        appState.getUserInfo().setFreePoint(response.Point);
                                        appState.getUserInfo().setUpdatedTime(now.getTime() / 1000);
                                        appState.getUserInfo().setIntervalItemTime(response.IntervalItem);
                                        appState.getUserInfo().setGenderItemTime(response.GenderItem);
                                        appState.getUserInfo().setShowDistanceItemTime(response.ShowDistItem);

                                        broadcastUserInfo();
                                        // Recording the purchase makes the guide popup in
                                        // loginUser available from then on.
                                        AppPrefs.setItemBought(ChatActivity.this, true);

                                        startConnect(true);
                                    }
                                });
                            }
                        });
                        builder.setNegativeButton(config.getLanguage("btn_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        builder.show();
                        return;
                    }
                }

                // Reached when the item was cleared or is still active; either way a forced
                // connect follows.
                startConnect(true);
            }
        });

        distanceDialog.show(getFragmentManager(), "");
    }

    /**
     * Show-distance dialog. If the item has run out, fewer than 2000 free points opens the charge
     * sheet, and otherwise the user confirms a purchase of item type 2, which updates the times
     * and connects as in the distance flow.
     */
    public void showDistanceItemDialog() {

        ConnectShowDistanceDialog showDistanceDialog = ConnectShowDistanceDialog.newInstance(new ConnectShowDistanceDialog.ShowDistanceListener() {
            @Override
            public void onConnectClicked() {

                AppPrefs.setGenderItem(ChatActivity.this, appState.getUserInfo().getGenderItem());
                AppPrefs.setIntervalItem(ChatActivity.this, appState.getUserInfo().getIntervalItem());

                if (!isShowDistanceItemActive()) {
                    if (appState.getUserInfo().getFreePoint() < 2000) {
                        showPurchaseDialog(2);
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
                    builder.setMessage(config.getLanguage("alert_confirm_buy_item"));
                    builder.setPositiveButton(config.getLanguage("btn_ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            UserInfo user = appState.getUserInfo();

                            appState.getExtNet().buyUserItem(ChatActivity.this, user.getExtUserId(), 2, new ExtNet.OnResponseListener() {
                                @Override
                                public void onFailure(int code, String reason) {

                                    Toast toast = Toast.makeText(ChatActivity.this, config.getLanguage(reason), Toast.LENGTH_LONG);
                                    toast.show();

                                }

                                @Override
                                public void onSuccess(ExtNet.ResponseResult result) {

                                    ExtNet.ExtBuyItemResponse response = (ExtNet.ExtBuyItemResponse) result;
                                    Date now = new Date();

                                    appState.getUserInfo().setFreePoint(response.Point);
                                    appState.getUserInfo().setUpdatedTime(now.getTime() / 1000);
                                    appState.getUserInfo().setIntervalItemTime(response.IntervalItem);
                                    appState.getUserInfo().setGenderItemTime(response.GenderItem);
                                    appState.getUserInfo().setShowDistanceItemTime(response.ShowDistItem);

                                    broadcastUserInfo();
                                    AppPrefs.setItemBought(ChatActivity.this, true);

                                    startConnect(true);
                                }
                            });
                        }
                    });
                    builder.setNegativeButton(config.getLanguage("btn_cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    builder.show();
                    return;
                }

                startConnect(true);
            }
        });

        showDistanceDialog.show(getFragmentManager(), "");
    }

    /**
     * Gender preference dialog, following the same flow as the distance one with a 1000-point
     * threshold and item type 0; -1 clears the preference.
     */
    public void showGenderItemDialog() {

        ConnectGenderDialog genderDialog = ConnectGenderDialog.newInstance(new ConnectGenderDialog.GenderListener() {
            @Override
            public void onGenderSelected(int gender) {
                if (gender == -1) {
                    appState.getUserInfo().setGenderItem(-1);
                    AppPrefs.setGenderItem(ChatActivity.this, appState.getUserInfo().getGenderItem());
                    AppPrefs.setIntervalItem(ChatActivity.this, appState.getUserInfo().getIntervalItem());
                } else {
                    appState.getUserInfo().setGenderItem(gender);
                    AppPrefs.setGenderItem(ChatActivity.this, appState.getUserInfo().getGenderItem());
                    AppPrefs.setIntervalItem(ChatActivity.this, appState.getUserInfo().getIntervalItem());
                    if (!isGenderItemActive()) {
                        if (appState.getUserInfo().getFreePoint() < 1000) {
                            showPurchaseDialog(0);
                            return;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
                        builder.setMessage(config.getLanguage("alert_confirm_buy_item"));
                        builder.setPositiveButton(config.getLanguage("btn_ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                UserInfo user = appState.getUserInfo();

                                appState.getExtNet().buyUserItem(ChatActivity.this, user.getExtUserId(), 0, new ExtNet.OnResponseListener() {
                                    @Override
                                    public void onFailure(int code, String reason) {

                                        Toast toast = Toast.makeText(ChatActivity.this, config.getLanguage(reason), Toast.LENGTH_LONG);
                                        toast.show();

                                    }

                                    @Override
                                    public void onSuccess(ExtNet.ResponseResult result) {

                                        ExtNet.ExtBuyItemResponse response = (ExtNet.ExtBuyItemResponse) result;
                                        Date now = new Date();

                                        appState.getUserInfo().setFreePoint(response.Point);
                                        appState.getUserInfo().setUpdatedTime(now.getTime() / 1000);
                                        appState.getUserInfo().setIntervalItemTime(response.IntervalItem);
                                        appState.getUserInfo().setGenderItemTime(response.GenderItem);
                                        appState.getUserInfo().setShowDistanceItemTime(response.ShowDistItem);

                                        broadcastUserInfo();
                                        AppPrefs.setItemBought(ChatActivity.this, true);

                                        startConnect(true);
                                    }
                                });
                            }
                        });
                        builder.setNegativeButton(config.getLanguage("btn_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        builder.show();
                        return;
                    }
                }

                startConnect(true);
            }
        });

        genderDialog.show(getFragmentManager(), "");
    }

    /**
     * Shows a non-cancelable radar dialog and ticks once a second, starting after one second. The
     * search ends when a partner connects or the configured number of seconds passes. Does nothing
     * while a search is already counting.
     */
    public void startMatchTimer() {

        if (matchElapsed > 0) {
            return;
        }

        // Cancelling the radar stops the timer, drops the connection and restores the controls.
        // Dismissing it does the same, except that the connection is kept if a chat is already
        // ready.
        final RadarDialog radarDialog = RadarDialog.newInstance(new RadarDialog.RadarListener() {
            @Override
            public void onRadarCancelled() {
                matchElapsed = 0;

                if (matchTimer != null) {
                    matchTimer.cancel();
                    matchTimer.purge();
                    matchTimer = null;
                }

                connectToServer();
                updateConnectingState(false);
                setButtonsEnabled(true);

            }

            @Override
            public void onRadarDismissed() {

                boolean isConnected = isChatReady();

                matchElapsed = 0;

                if (matchTimer != null) {
                    matchTimer.cancel();
                    matchTimer.purge();
                    matchTimer = null;
                }

                if (!isConnected) {
                    connectToServer();
                    updateConnectingState(false);
                    setButtonsEnabled(true);
                }
            }
        });
        radarDialog.setCancelable(false);
        radarDialog.show(getFragmentManager(), null);

        if (matchTimerTask != null) {
            matchTimerTask = null;
        }

        // Each tick runs on the UI thread because it reads the message list and touches dialogs
        // and views.
        matchTimerTask = new TimerTask() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        matchElapsed++;

                        // The search gives up once the counter passes the limit. With a limit of
                        // 10, it gives up on the 11th tick, about 11 s in.
                        if (matchElapsed > config.getService().getMatchDelaySec()) {

                            matchTimer.cancel();
                            matchElapsed = 0;

                            if (radarDialog != null && radarDialog.isVisible()) {
                                radarDialog.dismiss();
                            }

                            connectToServer();
                            updateConnectingState(false);
                            setButtonsEnabled(true);

                            AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
                            builder.setTitle(config.getLanguage("alert_no_user_found_title"));
                            builder.setMessage(config.getLanguage("alert_no_user_found_desc"));
                            builder.setPositiveButton(config.getLanguage("btn_ok"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // On timeout, OK sets forced connect and offers the distance
                                    // dialog again. Choosing a range while the item has run out
                                    // opens the charge sheet directly, with no points check.
                                    setForceConnect(true);

                                    ConnectDistanceDialog distanceDialog = ConnectDistanceDialog.newInstance(new ConnectDistanceDialog.DistanceListener() {
                                        @Override
                                        public void onDistanceSelected(int distance) {
                                            if (distance == -1) {
                                                appState.getUserInfo().setIntervalItem(-1);
                                                AppPrefs.setGenderItem(ChatActivity.this, appState.getUserInfo().getGenderItem());
                                                AppPrefs.setIntervalItem(ChatActivity.this, appState.getUserInfo().getIntervalItem());
                                            } else {
                                                appState.getUserInfo().setIntervalItem(distance);
                                                AppPrefs.setGenderItem(ChatActivity.this, appState.getUserInfo().getGenderItem());
                                                AppPrefs.setIntervalItem(ChatActivity.this, appState.getUserInfo().getIntervalItem());
                                                if (!isIntervalItemActive()) {

                                                    showPurchaseDialog(1);
                                                    return;
                                                }
                                            }

                                            startConnect(true);
                                        }
                                    });

                                    distanceDialog.show(getFragmentManager(), "");
                                }
                            });
                            builder.show();

                            return;
                        }

                        ChatMessageHandler handler = ChatMessageHandler.getInstance(ChatActivity.this);

                        // A ready chat, meaning the last message is no longer a wait or
                        // disconnected notice, ends the search successfully.
                        if (isChatReady()) {
                            matchTimer.cancel();
                            matchElapsed = 0;
                            if (radarDialog != null && radarDialog.isVisible()) {
                                radarDialog.dismiss();
                            }
                            setButtonsEnabled(true);
                            updateConnectingState(false);
                        }
                    }
                });
            }
        };

        matchTimer = new Timer();

        matchElapsed = 0;

        // The counter is reset just before scheduling, so the first tick reads 1.
        matchTimer.schedule(matchTimerTask, 1000, 1000);

    }

    /**
     * The item is active while its stored seconds exceed the seconds elapsed since the last
     * update. Example: 300 stored, updated 120 s ago, gives 180 and true. The absolute value makes
     * a clock set backwards count as elapsed time too.
     */
    public boolean isGenderItemActive() {

        long updatedTime = appState.getUserInfo().getUpdatedTime();
        long remain = appState.getUserInfo().getGenderItemTime() - Math.abs((new Date().getTime() / 1000) - updatedTime);

        return remain > 0 ? true : false;
    }

    /**
     * Routes results: the item guide returns a "type" extra that opens the matching item dialog,
     * the colour picker saves new background and font colours, and every other result goes to
     * mediaPicker.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        super.onActivityResult(reqCode, resultCode, data);

        if (reqCode == itemGuideRequestCode) {
            if (resultCode == RESULT_OK && data != null) {
                String type = data.getStringExtra("type");
                if (type.equals("gender")) {
                    showGenderItemDialog();
                } else if (type.equals("distance")) {
                    showIntervalItemDialog();
                } else if (type.equals("show_distance")) {
                    showDistanceItemDialog();
                }
            }
            return;
        }

        // The picked colours are saved as a COLOR background and applied straight away.
        if (reqCode == colorPickerRequestCode) {
            if (resultCode == RESULT_OK && data != null) {
                getBackgroundInfo().setType(BackgroundInfo.COLOR);
                getBackgroundInfo().setValue(data.getStringExtra("bgColor"));
                getBackgroundInfo().setFontColor(data.getStringExtra("fontColor"));
                getBackgroundInfo().saveToPreference();
                applyBackground();
            }
            return;
        }

        mediaPicker.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * Camera and gallery buttons close the menu, set the source flag (0 plain, 1 safe) and let
     * mediaPicker check permissions before opening.
     */
    public void onCameraBtn_Click(View v) {
        floatingMenu.close(true);
        pickSource = 0;
        mediaPicker.checkCameraPermissions();
    }

    public void onCameraSafeBtn_Click(View v) {
        floatingMenu.close(true);
        pickSource = 1;
        mediaPicker.checkCameraPermissions();
    }

    /**
     * Central click handler. Blocked users get no response at all, and with no network there is
     * only a toast. The remaining branches are chosen by view id.
     */
    @Override
    public void onClick(View v) {

        UserInfo user = appState.getUserInfo();

        if (user.getStatus() == UserInfo.STATUS_BLOCK) return;

        if (!AppUtil.isNetworkConnected(appContext)) {
            Toast.makeText(appContext, config.getLanguage("lbl_server_disconnected"), Toast.LENGTH_SHORT).show();
            return;
        }

        if (v.getId() == R.id.btn_connect) {

            // While no item is active, every fifth connect tap opens the purchase guide instead:
            // taps 1 to 4 connect, tap 5 opens the guide, and tap 10 opens it again.
            if (!isGenderItemActive() && !isIntervalItemActive() && !isShowDistanceItemActive()) {
                tapCount++;
                if (tapCount % 5 == 0) {
                    startActivityForResult(new Intent(this, ItemPurchaseGuideActivity.class), itemGuideRequestCode);
                    return;
                }
            }

            startConnect(false);

        } else if (v.getId() == R.id.btn_report) {

            // An empty target id means no peer yet, so a fixed toast is shown and no report is
            // made.
            if (AppPrefs.getTargetId(this).isEmpty()) {
                Toast toast = Toast.makeText(this, "正在连接请稍等", Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            // A target user id of 0 or less gets the success toast without the report dialog.
            if (AppPrefs.getTargetUserId(this) <= 0) {

                Toast toast = Toast.makeText(this, config.getLanguage("toast_report_success"), Toast.LENGTH_SHORT);
                toast.show();

                return;
            }

            ReportUserDialog reportDialog = new ReportUserDialog();
            reportDialog.show(this.getSupportFragmentManager(), "");

        } else if (v.getId() == R.id.btn_support) {

            // Support is requested by a local broadcast for another component to handle.
            Intent intent = new Intent("rchat_support");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        } else if (v.getId() == R.id.btn_setup) {

            ChargeFragment dialog = new ChargeFragment();
            dialog.show(this.getSupportFragmentManager(), null);

        } else if (v.getId() == R.id.btn_export) {

            AppUtil.sendEmail(appContext, config.getLanguage("lbl_export_conversation"), buildExportText());

        } else if (v.getId() == R.id.btn_bg_color) {

            startActivityForResult(new Intent(this, ColorPickerActivity.class), colorPickerRequestCode);

        } else if (v.getId() == R.id.btn_fav_sex_connect) {

            showGenderItemDialog();
        } else if (v.getId() == R.id.btn_distance_connect) {

            showIntervalItemDialog();
        } else if (v.getId() == R.id.btn_show_dist_connect) {

            showDistanceItemDialog();
        } else if (v.getId() == R.id.btn_more || v.getId() == R.id.btn_send) {

            if (!isChatReady()) {

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(appContext, config.getLanguage("lbl_not_connected_yet"), Toast.LENGTH_SHORT).show();
                    }
                });

                return;
            }

            // The attach menu is rebuilt whenever the stored mode differs from the one it was
            // built with.
            if (v.getId() == R.id.btn_more) {
                if (attachMenu == null) {
                    attachMenu = createAttachMenu();
                }

                if (attachMenu != null && attachMenu.getMode() != AppPrefs.getUip(appContext)) {
                    attachMenu = createAttachMenu();
                }

                pickSource = 0;
                attachMenu.show();

            } else if (v.getId() == R.id.btn_send) {

                // Whitespace-only input is not sent, but text with surrounding spaces is sent
                // untrimmed.
                if (chatInput.getText().toString().trim().length() == 0) {
                    return;
                }

                String input = chatInput.getText().toString();
                Text chatMessage = new Text(appContext, input);
                sendPacket(chatMessage.toTCPPacket());

                chatInput.setText("");
                // Cleared after the field is emptied, so the next keystroke sends a fresh typing
                // status.
                statusSent = false;
            }
        }
    }

    /**
     * Once the interstitial closes, the deferred reconnect goes ahead.
     */
    @Override
    public void onClosed() {
        reconnect();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resizeImageFrame();
    }

    /**
     * The order matters: context, handler and config come first, then the views, then the ads, and
     * login comes last, since login may start connecting right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        appContext = this;
        mainHandler = new Handler();

        appState = AppState.getInstance();
        appState.setChatActivity(this);

        config = Xconf.getInstance(this);

        refreshConfig();
        setUpViews();
        // Each ad kind is created only when the config enables it; only the banner loads here,
        // while the interstitial loads on demand in tryShowInterstitial.
        if (config.getAd().isUsingInterstitial())
            interstitialAd = new StandInAd(this, config.getAd().getInterstitial().getPlatform(), config.getAd().getInterstitial().getAppCd(), MyAd.AD_INTERSTITIAL, this);
        if (config.getAd().isUsingClose())
            exitAd = new StandInAd(this, config.getAd().getClose().getPlatform(), config.getAd().getClose().getAppCd(), MyAd.AD_CLOSE, this);
        if (config.getAd().isUsingBanner()) {
            bannerAd = new StandInAd(this, config.getAd().getBanner().getPlatform(), config.getAd().getBanner().getAppCd(), MyAd.AD_BANNER, this);
            bannerAd.loadAd();
        }
        loginUser();
    }

    /**
     * Stops the trim loop and destroys whichever ads exist.
     */
    @Override
    protected void onDestroy() {

        if (messageTrimmer != null) {
            mainHandler.removeCallbacks(messageTrimmer);
        }
        if (bannerAd != null) {
            bannerAd.destroyAd();
            bannerAd = null;
        }
        if (interstitialAd != null) {
            interstitialAd.destroyAd();
            interstitialAd = null;
        }
        if (exitAd != null) {
            exitAd.destroyAd();
            exitAd = null;
        }
        super.onDestroy();
    }

    /**
     * A failed interstitial load still continues to the reconnect, so the user is not left
     * waiting.
     */
    @Override
    public void onFailedToReceive(boolean isSuccessful) {
        reconnect();
    }

    public void onGalleryBtn_Click(View v) {
        floatingMenu.close(true);
        pickSource = 0;
        mediaPicker.checkGalleryPermissions();

    }

    public void onGallerySafeBtn_Click(View v) {
        floatingMenu.close(true);
        pickSource = 1;
        mediaPicker.checkGalleryPermissions();
    }

    /**
     * Back shows the exit confirmation when no close ad is configured or none was created;
     * otherwise back gets its default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && (!config.getAd().isUsingClose() || exitAd == null)) {
            showExitConfirm();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedPermissions) {
        super.onRequestPermissionsResult(requestCode, permissions, grantedPermissions);
        mediaPicker.onRequestPermissionsResult(requestCode, permissions, grantedPermissions);
    }

    /**
     * Restores counters and flags; the key strings must match the ones written in
     * onSaveInstanceState, such as "connectinCount".
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            connectCount = savedInstanceState.getInt("connectinCount", 0);
            pickSource = savedInstanceState.getInt("", 0);
            forceConnect = savedInstanceState.getBoolean("forceConnect", false);
            forceDisconnect = savedInstanceState.getBoolean("forceDisconnect", false);
        }
    }

    /**
     * The config is reloaded on every resume, so settings changed elsewhere apply here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshConfig();
    }

    /**
     * Saves the ad counter, source flag and connection flags under fixed keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("connectinCount", connectCount);
        outState.putInt("", pickSource);

        outState.putBoolean("m_bIsFirstConnect", firstConnect);
        outState.putBoolean("forceConnect", forceConnect);
        outState.putBoolean("forceDisconnect", forceDisconnect);

        super.onSaveInstanceState(outState);
    }

    /**
     * A skipped ad also goes on to the reconnect.
     */
    @Override
    public void onSkipAd() {
        reconnect();
    }

    /**
     * Same remaining-time test as the gender item, using the interval item time.
     */
    public boolean isIntervalItemActive() {

        long updatedTime = appState.getUserInfo().getUpdatedTime();
        long remain = appState.getUserInfo().getIntervalItemTime() - Math.abs((new Date().getTime() / 1000) - updatedTime);

        return remain > 0 ? true : false;
    }

    public boolean isShowDistanceItemActive() {
        long updatedTime = appState.getUserInfo().getUpdatedTime();
        long remain = appState.getUserInfo().getShowDistanceItemTime() - Math.abs((new Date().getTime() / 1000) - updatedTime);

        return remain > 0 ? true : false;
    }

    /**
     * A normal reconnect: disconnect, a short delay with the connecting animation, then connect.
     */
    public void reconnect() {
        startMatching(false);
    }

    /**
     * Empties the list on the UI thread; the message cache is not touched.
     */
    public void clearMessages() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messages.clear();
                chatAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * True if any message in the list has type "image".
     */
    public boolean hasImageMessage() {

        for (Message msg : messages) {

            if (msg.getType().equals("image")) {
                return true;
            }
        }

        return false;
    }

    public int getInputLength() {
        return chatInput.getText().toString().length();
    }

    /**
     * Marks images finished in the adapter and invalidates the list, so every row is rebuilt.
     */
    public void refreshAdapter() {
        chatAdapter.markImagesFinished();
        chatAdapter.notifyDataSetInvalidated();
    }

    /**
     * Fills the chat background from BackgroundInfo: sky blue for NONE, the stored image file for
     * IMAGE (skipped if the file is missing), the stored colour string for COLOR, and white for
     * any other type.
     */
    public void applyBackground() {

        resizeImageFrame();

        ImageView contentLayout = (ImageView) findViewById(R.id.img_listbg);

        if (BackgroundInfo.NONE == getBackgroundInfo().getType()) {

            contentLayout.setImageBitmap(null);
            contentLayout.setBackgroundColor(getResources().getColor(R.color.skyblue));

            return;
        }

        // This reads the field directly; the getter call in the check above has already filled it.
        if (BackgroundInfo.IMAGE == backgroundInfo.getType()) {

            File file = new File(getBackgroundInfo().getValue());

            if (!file.exists()) {
                return;
            }

            if (query == null) {
                query = new AQuery(appContext);
            }

            // The image is decoded at the view's current width, which may still be 0 before the
            // view has been laid out.
            query.id(contentLayout).image(file, false, contentLayout.getWidth(), new BitmapAjaxCallback() {
                @Override
                protected void callback(String url, ImageView iv, Bitmap bitmap, AjaxStatus status) {
                    super.callback(url, iv, bitmap, status);

                    if (bitmap == null) {
                        return;
                    }

                    iv.setImageBitmap(bitmap);
                }
            });

            return;
        }

        if (BackgroundInfo.COLOR == backgroundInfo.getType()) {
            contentLayout.setImageBitmap(null);
            contentLayout.setBackgroundColor(Color.parseColor(getBackgroundInfo().getValue()));
            return;
        }

        contentLayout.setImageBitmap(null);
        contentLayout.setBackgroundColor(getResources().getColor(R.color.white));
    }

    /**
     * Paints the header, footer and send button with the theme's main colour, and the item and
     * send button text with its white colour.
     */
    public void applyThemeColors() {

        RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.rl_chat_header);
        Button send = (Button) findViewById(R.id.btn_send);
        Button fav = (Button) findViewById(R.id.btn_fav_sex_connect);
        Button distance = (Button) findViewById(R.id.btn_distance_connect);
        Button showDistance = (Button) findViewById(R.id.btn_show_dist_connect);
        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.ll_main_menu);

        bottomLayout.setBackgroundColor(getThemeInfo().getTextColor());
        topLayout.setBackgroundColor(getThemeInfo().getTextColor());

        fav.setTextColor(getThemeInfo().getWhiteColor());
        distance.setTextColor(getThemeInfo().getWhiteColor());

        showDistance.setTextColor(getThemeInfo().getWhiteColor());

        send.setBackgroundColor(getThemeInfo().getTextColor());
        send.setTextColor(getThemeInfo().getWhiteColor());

        // Drops the cached dialogs so they are rebuilt the next time they are needed.
        clearDialogs();
    }

    /**
     * Flag set at startup; other code clears it through clearFirstConnect once the first
     * connection is handled.
     */
    public boolean isFirstConnect() {
        return firstConnect;
    }

    public void clearFirstConnect() {
        firstConnect = false;
    }
}
