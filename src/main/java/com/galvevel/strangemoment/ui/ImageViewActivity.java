/*
 * Displays one image from the "ImageUrl" intent extra with Glide and saves a copy to external
 * storage on request. initData reads the URL and decides whether it is a GIF before initViews
 * loads it. The save button starts a DownloadTask that writes to a new file and is handed the
 * shared progress dialog; cancelling that dialog cancels the download.
 */
package com.galvevel.strangemoment.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.galvevel.strangemoment.GlideApp;
import com.galvevel.strangemoment.GlideRequestBuilder;
import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.util.AppUtils;
import com.galvevel.strangemoment.util.DownloadTask;

import java.io.File;

/**
 * 图片查看及保存
 */

public class ImageViewActivity extends Activity {

  private MateApplication app;

  private ProgressDialog progressDialog;
  private String imageUrl;
  private boolean isGif;
  ImageView imageView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_image_view);

    // Must come before initViews, which reads imageUrl and isGif.
    initData();
    initViews();

  }

  private void initData() {
    app = (MateApplication)getApplicationContext();
    imageUrl = getIntent().getStringExtra("ImageUrl");
    isGif = AppUtils.isGifFile(imageUrl);
  }

  private void initViews() {
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage("保存中...");
    progressDialog.setIndeterminate(true);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setCancelable(true);

    imageView = findViewById(R.id.iv_image);

    if (imageUrl != null) {
      GlideRequestBuilder requestBuilder;
      if (isGif) {
        // GIFs are drawn with a software layer and loaded as an animated GIF; other URLs load as a
        // plain drawable. A null URL leaves the view empty.
        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        requestBuilder = GlideApp.with(this).asGifTyped().loadTyped(imageUrl);
      } else {
        imageView.setVisibility(View.VISIBLE);
        requestBuilder = GlideApp.with(this).loadDrawable(imageUrl);
      }
      requestBuilder.into(imageView);
    }

    Button buttonSave = findViewById(R.id.btn_save);
    buttonSave.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        saveImage();
      }

    });

  }

  private void saveImage() {

    // The target is a StrangeMoment folder in external storage, and the file name is the current
    // millisecond time: a save at 12345 ms writes 12345.jpg, with the .jpg suffix even for GIFs.
    String folderToSave = Environment.getExternalStorageDirectory().toString() + File.separator +  "StrangeMoment";
    String imageFilePath = folderToSave + File.separator + System.currentTimeMillis() + ".jpg";
    File folder = new File(folderToSave);
    if(!folder.exists()){
      folder.mkdir();
    }

    // The folder is created even when the URL is null or empty, but no download starts in that
    // case.
    if (imageUrl != null && !imageUrl.equals("")) {

      final DownloadTask downloadTask = new DownloadTask(ImageViewActivity.this);
      downloadTask.filePath = imageFilePath;
      downloadTask.progressDialog = progressDialog;
      downloadTask.execute(imageUrl);

      // Set after each execute, replacing any earlier listener, so cancelling the dialog cancels
      // only the latest download, interrupting it if it is running.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {

          downloadTask.cancel(true);
        }
      });
    }

  }
}
