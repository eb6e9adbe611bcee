/*
 * Shows an image whose address arrives as the "GIFURL" extra by loading a viewer page on the API
 * server, with that address passed as a percent-encoded query parameter. The page loads with
 * JavaScript and zoom enabled and without caching, and every navigation stays inside the same
 * WebView.
 */
package com.galvevel.strangemoment.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.d.ApiClient;

import java.net.URLEncoder;

public class WebViewActivity extends Activity {
    WebView webView;

    /**
     * A path relative to ApiClient.serverUrl; onCreate prefixes the server address and appends the
     * query.
     */
    String url = "/imageview/imageviewer.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        url = ApiClient.serverUrl + url;

        String gifUrl = getIntent().getStringExtra("GIFURL");
        try {
            // URLEncoder turns spaces into "+", which the next line rewrites as "%20": "a b.gif"
            // becomes "a+b.gif", then "a%20b.gif". A literal plus is already "%2B" at that point,
            // so it is left alone.
            gifUrl = URLEncoder.encode(gifUrl, "utf-8");
            gifUrl = gifUrl.replace("+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }

        url += "?url=" + gifUrl;

        webView = findViewById(R.id.webview);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.setWebViewClient(new UrlLoadingWebViewClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(false);

        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);

        // LOAD_NO_CACHE makes each visit fetch the page and the image again from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the cache on exit, including disk files, so viewed content is not kept.
        webView.clearCache(true);
        webView.freeMemory();
    }

    class UrlLoadingWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Loading the URL here and returning true keeps followed links inside this WebView
            // instead of handing them to another app.
            view.loadUrl(url);
            return true;
        }
    }
}
