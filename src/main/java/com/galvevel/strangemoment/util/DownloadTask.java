/*
 * Downloads the first URL given to execute into filePath on a background thread. A dialog shows
 * progress and a partial wake lock keeps the CPU running until the task ends. Callers must set the
 * public progressDialog and filePath before calling execute, since onPreExecute and download use
 * them. The background result is null on success and an error text otherwise; onPostExecute turns
 * it into a toast. A cancelled task goes to onCancelled instead, which only releases the lock and
 * closes the dialog.
 */
package com.galvevel.strangemoment.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {
    private Context context;
    private PowerManager.WakeLock wakeLock;
    public ProgressDialog progressDialog;
    public String filePath;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Released in showResult or onCancelled, whichever way the task ends.
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.acquire();
        progressDialog.show();
    }

    protected String download(String... urls) {
        HttpURLConnection connection = null;
        int fileLength;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(urls[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            int status = connection.getResponseCode();
            // Any status other than 200 ends the download before anything is written, and the
            // status and message become the error text shown to the user.
            if (status != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }
            // getContentLength returns -1 when the server sends no length, and then the progress
            // step below is skipped.
            fileLength = connection.getContentLength();
            input = connection.getInputStream();
            output = new FileOutputStream(filePath);
            byte[] buffer = new byte[4096];
            int count;
            long total = 0;
            while ((count = input.read(buffer)) != -1) {
                // Cancellation is checked once per 4096-byte chunk, so a cancel stops the loop at
                // the next read and leaves a partial file behind.
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                if (fileLength > 0) {
                    // total is a long so total * 100 cannot overflow for large files. For example,
                    // 2048 of 8192 bytes gives 25.
                    publishProgress((int) (total * 100 / fileLength));
                }
                output.write(buffer, 0, count);
            }
        } catch (Exception e) {
            // Any failure, such as a bad URL or a write error, is returned as its text, so the
            // caller shows it and no exception crosses threads.
            return e.toString();
        } finally {
            try {
                // Closes output before input and drops any error from closing, so the connection
                // is still disconnected afterwards.
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    protected void updateProgress(Integer... progress) {
        super.onProgressUpdate(progress);
        // Turns the dialog into a determinate bar from 0 to 100, matching the percentages computed
        // in download.
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(progress[0]);
    }

    protected void showResult(String result) {
        wakeLock.release();
        progressDialog.dismiss();
        Toast toast;
        // null means success here, and that includes a task that broke out of the loop because it
        // was cancelled.
        if (result != null)
            toast = Toast.makeText(context, "保存失败\n" + result, Toast.LENGTH_LONG);
        else
            toast = Toast.makeText(context, "保存成功!", Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    protected String doInBackground(String... sUrl) {
        return download(sUrl);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

    @Override
    protected void onPostExecute(String result) {
        showResult(result);
    }

    // A cancelled task gets this instead of onPostExecute: release what onPreExecute took.
    @Override
    protected void onCancelled(String result) {
        wakeLock.release();
        progressDialog.dismiss();
    }

    public DownloadTask(Context context) {
        this.context = context;
    }
}
