/*
 * Shows one ad image that opens its click URL when tapped, and swaps in new ads without inflating
 * the layout again. Two click URLs are kept: mNewClickUrl holds the pending link, and
 * mActiveClickUrl is set to it only after the matching image has downloaded, so a tap opens the
 * link of the picture currently on screen. The first URL becomes active at once, so taps work
 * before any image arrives.
 */
package com.velretia.ad.layout.adpter.small;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velretia.ad.R;
import com.velretia.ad.a.ImageLoader;
import com.velretia.ad.layout.KSmallLayoutView;

public class KSmallLayoutRequestView extends KSmallLayoutView {

    protected Direction mDirection = Direction.LEFT;
    protected RelativeLayout mRootView;
    protected ImageView mImage;
    protected String mActiveClickUrl;
    protected String mNewClickUrl;

    public KSmallLayoutRequestView(Context context) {
        super(context);
    }

    public void loadNewData(String url, String clickUrl) {
        // Only the very first URL is made active right away; later ones wait for their image to
        // download.
        if (mActiveClickUrl == null) {
            mActiveClickUrl = clickUrl;
        }
        mNewClickUrl = clickUrl;
        new ImageLoader().load(url, new ImageLoader.Listener() {

            @Override
            public void onDownloadFailed(String loadedUrl, Exception e) {
            }

            @Override
            public void onDownloadFinish(String loadedUrl, Bitmap image) {
                // The check covers a call made before loadWithAd has looked up the image view.
                if (mImage != null) {
                    mImage.setImageBitmap(image);
                }
                mActiveClickUrl = mNewClickUrl;
            }
        });
    }

    public void loadWithAd(Context context, String url, String clickUrl) {
       // The layout is inflated into this view only once, and later calls reuse it.
       if (mRootView == null) {
           mRootView = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.banner_group_1, this, true);
       }

        mImage = (ImageView) mRootView.findViewById(R.id.native_icon);
        if (mActiveClickUrl == null) {
            mActiveClickUrl = clickUrl;
        }
        mNewClickUrl = clickUrl;

        new ImageLoader().load(url, new ImageLoader.Listener() {

            @Override
            public void onDownloadFailed(String loadedUrl, Exception e) {
            }

            @Override
            public void onDownloadFinish(String loadedUrl, Bitmap image) {
                mImage.setImageBitmap(image);
                mActiveClickUrl = mNewClickUrl;
            }
        });

       mRootView.setOnClickListener(new OnClickListener() {
           @Override
           public void onClick(View v) {
               // The active URL is read when the tap happens, so a completed refresh changes the
               // link without adding a new listener.
               Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mActiveClickUrl));
               getContext().startActivity(intent);
           }
       });
    }

}
