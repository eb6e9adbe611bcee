/*
 * Stand-in for the ad platforms the random chat's MyAd names (PLATFORM_*): ad services, not in the
 * tree. One plain ad for every platform: it asks the ad server for the app's next ad by its app
 * code through the ad library's AdNetwork stand-in (setting velretia.adServer: the replacement
 * server's AdApi in runs and tests), then fetches the ad's image.
 * Interstitial (loadAd): MyAd's timer runs while the ad loads; the ad shows in a dialog (a tap on
 * the image opens the ad's link) whose close calls the listener's onClosed; no ad or no image
 * calls onFailedToReceive(true); an ad not there when the timer ends calls onSkipAd and is not
 * shown when it comes later.
 * Close ad: from its creation it takes the activity's back key and shows the ad with Exit
 * (finishes the activity) and Cancel.
 * Banner (loadAd): the ad's image in the chat screen's banner place (R.id.fl_banner, hidden until
 * an ad comes; a tap opens the ad's link); no ad or no image leaves it hidden. No interstitial
 * timer (MyAd runs it only for interstitials), no listener call.
 */
package net.calrizo.randomchat.android.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.view.WindowCallbackWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.velretia.ad.a.AdNetwork;
import com.velretia.ad.a.ImageLoader;

import net.calrizo.randomchat.android.R;

public class StandInAd extends MyAd {
    private final InterstitialListener listener;
    private final ViewGroup bannerPlace;
    private int asks;
    private AlertDialog shown;

    private interface Answer {
        /** The ad's image and link, or null when there is none. */
        void got(Bitmap image, String clickUrl);
    }

    public StandInAd(Activity activity, String platform, String appCd, String adType, InterstitialListener listener) {
        super(activity, platform, appCd, adType);
        this.listener = listener;
        bannerPlace = AD_BANNER.equals(adType) ? (ViewGroup) activity.findViewById(R.id.fl_banner) : null;
        if (AD_CLOSE.equals(adType)) takeBackKey(activity);
    }

    @Override
    protected void initBanner(String appCode) {
        // the service needs no set-up: the app code goes with each ask
    }

    @Override
    public void loadAd() {
        final int ask = ++asks;
        startInterstitialTimer();
        fetch(new Answer() {
            @Override
            public void got(Bitmap image, String clickUrl) {
                if (ask != asks) return;
                stopInterstitialTimer();
                if (bannerPlace != null) {
                    if (image == null) return;
                    bannerPlace.removeAllViews();
                    bannerPlace.addView(adView(image, clickUrl));
                    bannerPlace.setVisibility(View.VISIBLE);
                    return;
                }
                if (image == null) {
                    listener.onFailedToReceive(true);
                    return;
                }
                show(new AlertDialog.Builder(getContext()).setTitle("Ad").setPositiveButton("Close", null), image, clickUrl);
                shown.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        listener.onClosed();
                    }
                });
            }
        });
    }

    @Override
    public void interstitialAdInterrupted() {
        asks++;
        listener.onSkipAd();
    }

    @Override
    public void destroyAd() {
        asks++;
        stopInterstitialTimer();
        if (shown != null) {
            shown.setOnDismissListener(null);
            shown.dismiss();
        }
    }

    private void takeBackKey(final Activity activity) {
        Window window = activity.getWindow();
        window.setCallback(new WindowCallbackWrapper(window.getCallback()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP || activity.isFinishing()) {
                    return super.dispatchKeyEvent(event);
                }
                final int ask = ++asks;
                fetch(new Answer() {
                    @Override
                    public void got(Bitmap image, String clickUrl) {
                        if (ask != asks) return;
                        show(new AlertDialog.Builder(activity).setMessage("Exit?").setNegativeButton("Cancel", null)
                                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.finish();
                                    }
                                }), image, clickUrl);
                    }
                });
                return true;
            }
        });
    }

    private void show(AlertDialog.Builder builder, Bitmap image, String clickUrl) {
        if (image != null) builder.setView(adView(image, clickUrl));
        shown = builder.create();
        shown.show();
    }

    /** The ad's image; a tap opens the ad's link. */
    private ImageView adView(Bitmap image, final String clickUrl) {
        ImageView view = new ImageView(getContext());
        view.setAdjustViewBounds(true);
        view.setImageBitmap(image);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
            }
        });
        return view;
    }

    private void fetch(final Answer answer) {
        new AdNetwork().loadAd(getContext(), getAppCd(), new AdNetwork.Callback() {
            @Override
            public void onFailure(int status) {
                answer.got(null, null);
            }

            @Override
            public void onSuccess(AdNetwork.Result result) {
                final AdNetwork.AdResult ad = (AdNetwork.AdResult) result;
                new ImageLoader().load(ad.imageUrl, new ImageLoader.Listener() {
                    @Override
                    public void onDownloadFailed(String loadedUrl, Exception e) {
                        answer.got(null, null);
                    }

                    @Override
                    public void onDownloadFinish(String loadedUrl, Bitmap image) {
                        answer.got(image, ad.clickUrl);
                    }
                });
            }
        });
    }
}
