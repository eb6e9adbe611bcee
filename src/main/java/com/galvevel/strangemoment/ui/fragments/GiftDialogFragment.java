/*
 * Offers six gift amounts in a dialog and sends the chosen one, either directly to a user or on a
 * content item. Which of the two requests sendGift uses depends on whether a contentId was given
 * (contentId of -1 means a direct gift). selectGift records the choice by index, and that index
 * picks both the image to show and the price from GiftTable.giftPrices. After a successful send,
 * the app's stored point balance is replaced by the server's figure and a local "point_update"
 * broadcast goes out. The listener is then told the price, and the dialog closes. A gift on a
 * content item is also recorded as a message in the local chat database.
 */
package com.galvevel.strangemoment.ui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.model.GiftTable;
import com.galvevel.strangemoment.model.Message2;
import com.galvevel.strangemoment.model.User;
import com.galvevel.strangemoment.d.ApiClient;

import java.util.Date;

public class GiftDialogFragment extends android.support.v4.app.DialogFragment {
    /**
     * A value of -1 sends sendGift down the direct-to-user path; any other value is the content
     * item that receives the gift.
     */
    private int contentId = -1;
    private GiftListener listener = null;
    private User target = null;

    public interface GiftListener {
        void onGiftSent(int giftPrice);
    }

    /**
     * The factories set the fields directly on the new instance instead of passing them through an
     * arguments bundle.
     */
    public static GiftDialogFragment newInstance(int contentId, User target, GiftListener listener) {
        GiftDialogFragment dialogFragment = new GiftDialogFragment();
        dialogFragment.contentId = contentId;
        dialogFragment.target = target;
        dialogFragment.listener = listener;
        return dialogFragment;
    }

    /**
     * For gifts sent outside a content item; setting contentId to -1 selects the direct-to-user
     * request.
     */
    public static GiftDialogFragment newInstance(User target, GiftListener listener) {
        GiftDialogFragment dialogFragment = new GiftDialogFragment();
        dialogFragment.contentId = -1;
        dialogFragment.target = target;
        dialogFragment.listener = listener;
        return dialogFragment;
    }

    private MateApplication app;
    private Button[] pointButtons;
    private ImageView[] giftImages;

    /**
     * Stays -1 until a gift button is pressed, and sendGift refuses to send while it is negative.
     */
    private int selectedIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes the dialog's title bar. This has to happen before the content view is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.popup_content_gift, container, false);
        app = (MateApplication) getActivity().getApplicationContext();
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GiftDialogFragment.this.dismiss();
            }
        });
        rootView.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendGift();
            }
        });
        // Index i in giftImages and in pointButtons refers to the same gift, and selectedIndex
        // uses the same index into GiftTable.giftPrices.
        giftImages = new ImageView[6];
        giftImages[0] = (ImageView) rootView.findViewById(R.id.iv_gift_100);
        giftImages[1] = (ImageView) rootView.findViewById(R.id.iv_gift_300);
        giftImages[2] = (ImageView) rootView.findViewById(R.id.iv_gift_500);
        giftImages[3] = (ImageView) rootView.findViewById(R.id.iv_gift_1000);
        giftImages[4] = (ImageView) rootView.findViewById(R.id.iv_gift_3000);
        giftImages[5] = (ImageView) rootView.findViewById(R.id.iv_gift_5000);

        pointButtons = new Button[6];
        pointButtons[0] = (Button) rootView.findViewById(R.id.btn_gift_point_100);
        pointButtons[1] = (Button) rootView.findViewById(R.id.btn_gift_point_300);
        pointButtons[2] = (Button) rootView.findViewById(R.id.btn_gift_point_500);
        pointButtons[3] = (Button) rootView.findViewById(R.id.btn_gift_point_1000);
        pointButtons[4] = (Button) rootView.findViewById(R.id.btn_gift_point_3000);
        pointButtons[5] = (Button) rootView.findViewById(R.id.btn_gift_point_5000);
        for (int i = 0; i < pointButtons.length; i++) {
            final int index = i;
            pointButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectGift(index);
                }
            });
            // Every image starts hidden, so none appears until a gift is chosen.
            giftImages[i].setVisibility(View.GONE);
        }


        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Without a dialog there is no window to resize, so the rest of the method is skipped.
        if (dialog == null)
            return;
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.horizontalMargin = 10;
        // Makes the dialog full width and only as tall as its content.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The dialog is already shown, so the changed attributes go back to its window.
        dialog.getWindow().setAttributes(params);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void sendGift() {
        if (selectedIndex < 0) {
            Toast.makeText(getActivity(), R.string.msg_select_gift_point, Toast.LENGTH_SHORT).show();
            return;
        }
        final int price = GiftTable.giftPrices[selectedIndex];
        // settings.status is treated as the user's point balance. For example, a price of 500
        // against a balance of 300 shows the "not enough" toast and sends nothing.
        if (price > app.getSettings().status) {
            Toast.makeText(getActivity(), R.string.msg_point_not_enough, Toast.LENGTH_SHORT).show();
            return;
        }
        if (contentId == -1) {
            app.getNet().sendGiftInMessage(getActivity(), app.getSettings().userId, target.userId, price, new ApiClient.ApiCallback() {
                @Override
                public void onResult(ApiClient.ApiResult result) {
                    ApiClient.SendGiftResult sendGiftResult = (ApiClient.SendGiftResult) result;
                    // The balance returned by the server replaces the local one instead of the
                    // price being subtracted locally.
                    app.getSettings().status = sendGiftResult.point;
                    Intent intent = new Intent("point_update");
                    // Other screens can listen for "point_update" through LocalBroadcastManager to
                    // refresh their displayed points.
                    android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
                    Toast.makeText(app, R.string.msg_sent_gift, Toast.LENGTH_SHORT).show();
                    if (listener != null)
                        listener.onGiftSent(price);
                    if (getActivity() == null) return;
                    GiftDialogFragment.this.dismiss();
                }

                @Override
                public void onError(String message) {
                    Toast.makeText(app, message, Toast.LENGTH_SHORT).show();
                    if (getActivity() == null) return;
                    // A failed send also closes the dialog, after showing the server's message.
                    GiftDialogFragment.this.dismiss();
                }
            });
        } else {
            app.getNet().sendGiftInContent(getActivity(), app.getSettings().userId, contentId, price, new ApiClient.ApiCallback() {
                @Override
                public void onResult(ApiClient.ApiResult result) {
                    ApiClient.SendGiftResult sendGiftResult = (ApiClient.SendGiftResult) result;
                    app.getSettings().status = sendGiftResult.point;
                    Toast.makeText(app, R.string.msg_sent_gift, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent("point_update");
                    android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
                    // Only gifts on a content item are written into the local chat, and this
                    // happens before the listener is notified.
                    addGiftMessage(price);
                    if (listener != null)
                        listener.onGiftSent(price);
                    if (getActivity() == null) return;
                    GiftDialogFragment.this.dismiss();
                }

                @Override
                public void onError(String message) {
                    Toast.makeText(app, message, Toast.LENGTH_SHORT).show();
                    if (getActivity() == null) return;
                    GiftDialogFragment.this.dismiss();
                }
            });
        }
    }

    private void selectGift(int index) {
        // The choice only shows the matching image and hides the others; no request is sent until
        // the send button is pressed.
        selectedIndex = index;
        for (int i = 0; i < pointButtons.length; i++) {
            giftImages[i].setVisibility(selectedIndex == i ? View.VISIBLE : View.GONE);
        }
    }

    // Stores the sent gift as a read message in the local chat with the target user
    private void addGiftMessage(int price) {
        // Nothing is written unless the target user is already stored in the local database.
        if (!app.dbManager.contains(target))
            return;
        // The message text is a fixed prefix, then "###", then the price. A price of 500, for
        // example, gives the prefix followed by "###500".
        String giftText = "赠送礼物###" + price;
        Message2 message = new Message2(target, true, giftText, false, new Date(), Message2.MessageStatus.MessageStatus_Read);
        app.dbManager.saveMessage(message);
    }
}
