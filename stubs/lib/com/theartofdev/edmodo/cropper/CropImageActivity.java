/*
 * Stand-in for the image cropper's crop screen (library not served for this app's support
 * library): shows the source image in a CropImageView; "Crop" cuts the dragged window (to the
 * requested aspect ratio, if any) out of the real bitmap, writes it as JPEG to the output URI and
 * returns that URI. An unreadable source returns CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    private CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap source = null;
        try (InputStream in = getContentResolver().openInputStream((Uri) getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE))) {
            source = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // no bitmap: answered below
        }
        if (source == null) {
            finishWith(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, null, "image cannot be read");
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        cropImageView = new CropImageView(this, null);
        cropImageView.setImageBitmap(source);
        root.addView(cropImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button crop = new Button(this);
        crop.setText("Crop");
        crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
        root.addView(crop);
        setContentView(root);
    }

    void crop() {
        Bitmap cropped = cropImageView.getCroppedImage();
        int ax = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_X, 0), ay = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        if (ax > 0 && ay > 0) {
            int w = Math.min(cropped.getWidth(), cropped.getHeight() * ax / ay), h = w * ay / ax;
            cropped = Bitmap.createBitmap(cropped, (cropped.getWidth() - w) / 2, (cropped.getHeight() - h) / 2, w, h);
        }
        Uri output = getIntent().getParcelableExtra(CropImage.EXTRA_OUTPUT);
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            finishWith(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, null, e.getMessage());
            return;
        }
        finishWith(RESULT_OK, output, null);
    }

    private void finishWith(int resultCode, Uri uri, String error) {
        setResult(resultCode, new Intent().setData(uri).putExtra(CropImage.EXTRA_ERROR, error));
        finish();
    }
}
