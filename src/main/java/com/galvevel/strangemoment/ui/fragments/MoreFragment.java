/*
 * Builds the profile and settings screen: the user's avatar, nickname line and motto, plus rows
 * for daily check-in, a contact form, points, sharing, an update check and two stored preferences.
 * User data comes from app.getSettings(), which is read in initData and written by the network
 * callbacks; those callbacks also send the "point_update" local broadcast. An avatar change runs
 * from the picker to onImageReady, then uploadFile, then uploadAvatar (setUserInfo). The picked
 * image shows in an overlay view until a SecondaryTag event brings back the network avatar. The
 * fragment stays an EventBus subscriber from view creation until onDestroy, and it passes activity
 * and permission results on to ImagePicker.
 */
package com.galvevel.strangemoment.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevel.strangemoment.GlideApp;
import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.d.ApiClient;
import com.galvevel.strangemoment.d.ApiClient.ApiResult;
import com.galvevel.strangemoment.d.ApiClient.CheckInResult;
import com.galvevel.strangemoment.d.ApiClient.SetUserInfoResult;
import com.galvevel.strangemoment.d.ApiClient.UpdateInfoResult;
import com.galvevel.strangemoment.d.ApiClient.UploadFileResult;
import com.galvevel.strangemoment.model.Tags;
import com.galvevel.strangemoment.model.User;
import com.galvevel.strangemoment.ui.PointLogActivity;
import com.galvevel.strangemoment.ui.activity.MainActivity;
import com.galvevel.strangemoment.ui.fragments.dialog.AlertDialogFragment;
import com.galvevel.strangemoment.ui.fragments.dialog.AskMailDialog;
import com.galvevel.strangemoment.ui.fragments.dialog.PhotoSourceDialog;
import com.galvevel.strangemoment.ui.views.RoundedImageView;
import com.galvevel.strangemoment.ui.views.RoundedNetworkImageView;
import com.galvevel.strangemoment.util.ImagePicker;

import net.calrizo.randomchat.android.util.AppPrefs;
import net.calrizo.randomchat.android.util.AppUtil;

import org.greenrobot.eventbus.ThreadMode;

public class MoreFragment extends Fragment implements
        ImagePicker.ImageCallback {
    /**
     * Set from app.getSettings() in initData. The upload and check-in callbacks write photoUrl and
     * status on the settings object.
     */
    private User user;
    private int userLevel;
    private String avatarUrl;
    RoundedNetworkImageView avatarView;
    RoundedImageView cameraOverlayView;
    TextView nicknameView;
    TextView mottoView;
    AskMailDialog contactDialog;

    private ImagePicker imagePicker;

    /**
     * Path of the last picked image. It starts empty, so the upload guard in onImageReady passes
     * only after a pick sets a real path.
     */
    private String pickedImageUrl = "";

    private MateApplication app;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_more, container, false);
        app = (MateApplication) getActivity().getApplicationContext();

        // initData must come before initViews, because initViews reads user and avatarUrl, which
        // initData sets.
        initData();
        initViews(inflate);
        return inflate;
    }

    CheckBox enterKeyCheckBox;
    CheckBox quickViewCheckBox;
    int avatarSize = 50;
    private void initViews(View inflate) {

        nicknameView = (TextView) inflate.findViewById(R.id.txt_nickname);
        mottoView = (TextView) inflate.findViewById(R.id.txt_motto);
        avatarView = (RoundedNetworkImageView) inflate.findViewById(R.id.img_profile);
        cameraOverlayView = (RoundedImageView) inflate.findViewById(R.id.img_profile_camera);
        // Starts with the network avatar visible and the picked-image overlay hidden. onImageReady
        // swaps the two, and onProfileInfoUpdated swaps them back.
        avatarView.setVisibility(View.VISIBLE);
        cameraOverlayView.setVisibility(View.INVISIBLE);
        avatarView.setAvatar(avatarUrl, user.sex, app);
        // Example: nickname "A", sex 0, age 25 gives "A (男25岁)". Sex 0 picks the male label and
        // color, and any other value picks the female ones.
        nicknameView.setText(String.format("%s (%s%d岁)", user.nickname, user.sex == 0 ? "男" : "女", user.age));
        nicknameView.setTextColor(app.getResources().getColor(user.sex == 0 ? R.color.male_color : R.color.female_color));
        mottoView.setText(user.motto);

        inflate.findViewById(R.id.ll_item_checkin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // checkedIn is set only from the server's already-checked-in error; a successful
                // check-in does not set it. So the first tap on each fragment instance always
                // reaches the server.
                if (checkedIn) {
                    Toast.makeText(getActivity(), "今日已签到", Toast.LENGTH_SHORT).show();
                    return;
                }
                app.getNet().checkIn(getActivity(), app.getSettings().userId, new ApiClient.ApiCallback() {
                    @Override
                    public void onResult(ApiResult result) {
                        CheckInResult checkInResult = (CheckInResult) result;
                        // Stores the returned points in settings.status. The "point_update" local
                        // broadcast tells receivers to refresh. The message shows only while the
                        // fragment still has its activity.
                        app.getSettings().status = checkInResult.point;

                        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("point_update"));
                        if (getActivity() == null) return;
                        AlertDialogFragment.newInstance(null).show(getString(R.string.msg_checkin_event),
                                String.format(getString(R.string.msg_checkin_message),
                                        checkInResult.checkinAccum), true, getFragmentManager());
                    }

                    @Override
                    public void onError(String errMsg) {
                        // Matches the server's exact error text. Any other wording leaves
                        // checkedIn false, and the next tap calls the server again. The toast uses
                        // the application context, so it appears even after the fragment loses its
                        // activity.
                        if (errMsg.equals("今日已签到"))
                            checkedIn = true;
                        Toast.makeText(app, errMsg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        inflate.findViewById(R.id.ll_item_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Created on the first tap and reused after that. Its listener looks up
                // getFragmentManager() when the send result arrives, not when the dialog is built.
                if (contactDialog == null)
                    contactDialog = AskMailDialog.newInstance(new AskMailDialog.AskMailListener() {
                        @Override
                        public void onSent() {
                            AlertDialogFragment.newInstance(null).show("发送成功", "管理员会第一时间回复您！", true, 0, getFragmentManager());
                        }

                        @Override
                        public void onFailed() {
                            AlertDialogFragment.newInstance(null).show("发送失败", "您的咨询内容发送失败了！请稍后再试试！", true, 0, getFragmentManager());
                        }
                    });
                contactDialog.show(getFragmentManager(), "");
            }
        });
        inflate.findViewById(R.id.ll_item_charge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showPointFragment();
            }
        });

        inflate.findViewById(R.id.btn_profile_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAvatarPicker();
            }
        });

        inflate.findViewById(R.id.btn_my_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showHomeFragment();
            }
        });

        inflate.findViewById(R.id.ll_item_guide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showDetailFragment();
            }
        });

        inflate.findViewById(R.id.ll_item_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), PointLogActivity.class));
            }
        });

        inflate.findViewById(R.id.ll_item_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareApp(getActivity());
            }
        });

        inflate.findViewById(R.id.ll_item_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the server for update info on every tap. The resulting dialog offers to
                // open info.link with an ACTION_VIEW intent.
                app.getNet().getUpdateInfo(getActivity(), new ApiClient.ApiCallback() {
                    @Override
                    public void onResult(ApiResult result) {
                        // A reply that arrives after the fragment has lost its activity is
                        // dropped, because the dialog builder needs that activity.
                        if (getActivity() == null) return;
                        final UpdateInfoResult info = (UpdateInfoResult) result;
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.msg_software_update);
                        builder.setMessage(info.updateMsg);
                        builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // A missing or bad link, or no app able to handle the view intent,
                                // throws here. The exception is caught and only logged, so the
                                // dialog click does not crash.
                                try {
                                    Uri uri = Uri.parse(info.link);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.setCancelable(true);
                        builder.show();
                    }

                    @Override
                    public void onError(String errMsg) {
                        Toast.makeText(app, errMsg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        enterKeyCheckBox = (CheckBox) inflate.findViewById(R.id.cb_use_enterkey);
        quickViewCheckBox = (CheckBox) inflate.findViewById(R.id.cb_quick_view);
        // The checkboxes show the stored values. A tap on the surrounding row flips the box and
        // then saves the new state, so the box and the preference stay equal.
        enterKeyCheckBox.setChecked(AppPrefs.isUseEnterKey(getContext()));
        quickViewCheckBox.setChecked(AppPrefs.isQuickView(getContext()));

        inflate.findViewById(R.id.btn_option_use_enterkey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterKeyCheckBox.setChecked(!enterKeyCheckBox.isChecked());
                AppPrefs.setUseEnterKey(getContext(), enterKeyCheckBox.isChecked());
            }
        });
        inflate.findViewById(R.id.btn_option_quick_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quickViewCheckBox.setChecked(!quickViewCheckBox.isChecked());
                AppPrefs.setQuickView(getContext(), quickViewCheckBox.isChecked());
            }
        });
        inflate.findViewById(R.id.btn_option_remove_tmp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toast is shown right after clearCache returns.
                AppUtil.clearCache(getContext());
                Toast.makeText(getContext(), R.string.msg_completed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showAvatarPicker() {
        PhotoSourceDialog.newInstance(new PhotoSourceDialog.PhotoSourceListener() {
            @Override
            public void onCameraClicked() {
                // Callbacks can arrive when there is no activity. The picker is not started then.
                if (getActivity() == null) return;

                // ImagePicker handles the permission checks. Its results come back through
                // onRequestPermissionsResult and onActivityResult below and end in onImageReady.
                imagePicker.checkCameraPermissions();
            }

            @Override
            public void onGalleryClicked() {
                if (getActivity() == null) return;

                imagePicker.checkGalleryPermissions();
            }
        }).show(getFragmentManager(), null);
    }

    // Shares an invitation web page through WeChat
    private void shareApp(Context ctx) {
        com.tencent.mm.opensdk.modelmsg.WXWebpageObject webpage = new com.tencent.mm.opensdk.modelmsg.WXWebpageObject();
        // The link ends with the user id. For example, user 42 gives serverUrl +
        // "config/referer/share/42".
        webpage.webpageUrl = ApiClient.serverUrl + "config/referer/share/" + app.getSettings().userId;
        com.tencent.mm.opensdk.modelmsg.WXMediaMessage msg = new com.tencent.mm.opensdk.modelmsg.WXMediaMessage(webpage);
        msg.title = "你的好友特地邀请你来陌生圈！";
        msg.description = "在这里你可以认识更多的朋友，\n不在局限于你自己的小圈子，想聊就聊，想说就说，\n想看就看，赶快来吧！";
        // The thumbnail is the bundled drawable, encoded as JPEG bytes into thumbData.
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.wechat_share_thumb);
        msg.thumbData = com.blankj.utilcode.util.ImageUtils.bitmap2Bytes(thumb, Bitmap.CompressFormat.JPEG);

        com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req req = new com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req();
        // Tags each request with the send time in milliseconds.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // WXSceneSession sends to a chat session.
        req.scene = com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req.WXSceneSession;
        String appId = getString(R.string.wechat_app_id);
        com.tencent.mm.opensdk.openapi.IWXAPI api = com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(getContext(), appId);
        // A false return from sendReq is treated as WeChat not being installed and is shown as a
        // toast.
        api.registerApp(appId);
        if (!api.sendReq(req))
            Toast.makeText(getContext(), "请安装微信！", Toast.LENGTH_SHORT).show();
    }

    private void initData() {
        user = app.getSettings();
        avatarUrl = user.photoUrl;
        userLevel = user.characterId;
        // This fragment implements ImagePicker.ImageCallback and is passed to the picker, so
        // finished picks arrive at onImageReady. The fixed aspect ratio is turned on before any
        // pick can start.
        imagePicker = new ImagePicker(getActivity(), this, this);
        imagePicker.setFixedAspectRatio(true);

        // Registered here and unregistered in onDestroy(). The subscribers below touch views, so the views
        // must exist while registered.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the picker; nothing is filtered here.
        imagePicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded unchanged to the picker, which started the permission request.
        imagePicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onImageReady(String imagePath) {
        // The picked file shows in the overlay at once while the upload runs in the background.
        pickedImageUrl = imagePath;
        GlideApp.with(getContext()).load(imagePath).into(cameraOverlayView);
        avatarView.setVisibility(View.INVISIBLE);
        cameraOverlayView.setVisibility(View.VISIBLE);

        // Uploads only a non-empty path. The server's fileUrl is then stored on user and sent on
        // through uploadAvatar.
        if ((pickedImageUrl != null) && (!pickedImageUrl.isEmpty())) {
            app.getNet().uploadFile(getActivity(), app.getSettings().userId, pickedImageUrl, new ApiClient.ApiCallback() {
                @Override
                public void onResult(ApiResult result) {
                    UploadFileResult fileResult = (UploadFileResult) result;
                    // photoUrl takes the uploaded URL before setUserInfo answers, so it holds the
                    // new URL whatever that second call returns.
                    user.photoUrl = fileResult.fileUrl;
                    uploadAvatar(fileResult.fileUrl);
                }

                @Override
                public void onError(String errMsg) {
                    Toast.makeText(app, errMsg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Sends the given URL as the avatar together with the whole user object. On success it stores
     * the returned points and the URL on user.
     */
    private void uploadAvatar(String avatar) {
        app.getNet().setUserInfo(getActivity(), user, avatar, new ApiClient.ApiCallback() {
            @Override
            public void onResult(ApiResult result) {
                SetUserInfoResult setResult = (SetUserInfoResult) result;
                // Points go into user.status and the broadcast asks receivers to refresh, the same
                // steps the check-in path takes.
                user.status = setResult.points;
                user.photoUrl = avatar;
                LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("point_update"));
            }

            @Override
            public void onError(String errMsg) {
                Toast.makeText(app, errMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onProfileImageReviewed(Tags.PrimaryTag tag) {
        // PrimaryTag events only redraw the avatar from user.photoUrl. Visibility is left alone,
        // so if the overlay is showing, it stays on top.
        avatarView.setAvatar(user.photoUrl, user.sex, app);
    }

    /**
     * Kept per fragment instance and never saved, so a new instance starts at false again.
     */
    boolean checkedIn = false;
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onProfileInfoUpdated(Tags.SecondaryTag tag) {
        // Shows the network avatar again, hides the overlay and redraws every profile field from
        // user, using the same steps as initViews.
        avatarView.setVisibility(View.VISIBLE);
        cameraOverlayView.setVisibility(View.INVISIBLE);
        avatarView.setAvatar(user.photoUrl, user.sex, app);
        nicknameView.setText(String.format("%s (%s%d岁)", user.nickname, user.sex == 0 ? "男" : "女", user.age));
        nicknameView.setTextColor(app.getResources().getColor(user.sex == 0 ? R.color.male_color : R.color.female_color));
        mottoView.setText(user.motto);
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in initData. After this, no more EventBus events reach the
        // view fields.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
