/*
 * Loads one of four document pages into a WebView, chosen by the "ContentType" argument (0 if
 * absent), from a documents address derived from the API base URL.
 */
package com.galvevel.strangemoment.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.d.ApiClient;

public class HtmlViewerFragment extends android.support.v4.app.Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_html_viewer, container, false);
        int contentType = getArguments().getInt("ContentType", 0);
        String baseUrl = ApiClient.apiBaseUrl.replace("api", "documents") + ApiClient.appClass + "/";
        String[] contents = new String[]{
                "usage_agreement.html",
                "locationservice_agreement.html",
                "privacy_policy.html",
                "operator_access_right.html"
        };
        // contentType must be 0 to 3 to index this array. The timestamp makes each URL unique, so
        // a cached copy of the page is not reused.
        String url = baseUrl + contents[contentType] + "?nocache=" + System.currentTimeMillis();
        WebView webView = (WebView) rootView.findViewById(R.id.wv_content);
        webView.loadUrl(url);
        return rootView;
    }
}
