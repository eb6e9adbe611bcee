/*
 * Holds the photo editing screen: it shows the layout, puts one ImageEditFragment in the container
 * on first creation, and keeps the bitmap being edited. Code that can reach the activity shares
 * that bitmap through setBitmap and getBitmap. The same object is handed back across configuration
 * changes, so the edit survives a rotation without being decoded again.
 */
package com.galvevel.strangemoment.ui.photoedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.galvevel.strangemoment.R;

public final class PhotoEditActivity extends FragmentActivity {
    private Context mContext;
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_photo_edit);
        this.mContext = this;
        // After a configuration change the fragments come back by themselves, and the bitmap
        // being edited is the one kept in onRetainCustomNonConfigurationInstance.
        this.bitmap = (Bitmap) this.getLastCustomNonConfigurationInstance();
        // Only on first creation: after a restore the fragment manager brings back the earlier
        // fragment, and adding another here would put two editors in the container.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, new ImageEditFragment());
            transaction.commit();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return this.bitmap;
    }

    public final void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public final Bitmap getBitmap() {
        return this.bitmap;
    }
}
