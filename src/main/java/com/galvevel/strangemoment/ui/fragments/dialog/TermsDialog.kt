/*
 * Shows a full-screen, untitled dialog that loads one of four agreement HTML pages from the server
 * into a WebView, with a title matching the type. newInstance stores the type, onCreate sets a
 * frameless translucent style, and onCreateView inflates popup_terms unless no activity is
 * attached. onViewCreated then calls loadDocument, which makes the confirm button dismiss the
 * dialog and picks the title and URL. The type defaults to usage when none is set.
 */
package com.galvevel.strangemoment.ui.fragments.dialog

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.galvevel.strangemoment.MateApplication
import com.galvevel.strangemoment.R
import com.galvevel.strangemoment.ResourceIds
import com.galvevel.strangemoment.d.ApiClient

class TermsDialog : DialogFragment() {
    /**
     * Read only in loadDocument, so it must be set before the view is created.
     */
    private var type: Int = TYPE_USAGE
    private lateinit var app: MateApplication
    private var activity: Activity? = null

    companion object factory {
        fun newInstance(type: Int): TermsDialog {
            val dialog = TermsDialog()
            dialog.setType(type)
            return dialog
        }

        /**
         * Type codes 0 to 3 are exposed through the getters below; any other value leaves the
         * title and WebView untouched.
         */
        private var TYPE_USAGE = 0
        private var TYPE_LOCATION = 1
        private var TYPE_PRIVACY = 2
        private var TYPE_PHONE = 3

        fun getUsageType() : Int = TYPE_USAGE
        fun getLocationType() : Int = TYPE_LOCATION
        fun getPrivacyType() : Int = TYPE_PRIVACY
        fun getPhoneType() : Int = TYPE_PHONE


    }

    /**
     * Runs from onViewCreated, so the view exists here; it dismisses instead when no context is
     * attached.
     */
    private fun loadDocument() {
        if (context == null) {
            dismiss()
            return
        }

        view!!.findViewById<Button>(ResourceIds.Id.btnConfirm).setOnClickListener {
            dismiss()
        }

        // SINGLE_COLUMN makes the WebView lay the page out in one column to fit the dialog width.
        view!!.findViewById<WebView>(ResourceIds.Id.webview).settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN;
        app = requireContext().getApplicationContext() as MateApplication

        if (type == getUsageType()) {
            view!!.findViewById<TextView>(ResourceIds.Id.txtTitle).setText(R.string.check_permission_title_usage_agreement)
            view!!.findViewById<WebView>(ResourceIds.Id.webview).loadUrl(ApiClient.serverUrl + "documents/${ApiClient.appClass}/usage_agreement.html")
        } else if (type == getLocationType()) {
            view!!.findViewById<TextView>(ResourceIds.Id.txtTitle).setText(R.string.check_permission_title_location)
            view!!.findViewById<WebView>(ResourceIds.Id.webview).loadUrl(ApiClient.serverUrl + "documents/${ApiClient.appClass}/locationservice_agreement.html")
        } else if (type == getPrivacyType()) {
            view!!.findViewById<TextView>(ResourceIds.Id.txtTitle).setText(R.string.check_permission_title_privacy_policy)
            view!!.findViewById<WebView>(ResourceIds.Id.webview).loadUrl(ApiClient.serverUrl + "documents/${ApiClient.appClass}/privacy_policy.html")
        } else if (type == getPhoneType()) {
            view!!.findViewById<TextView>(ResourceIds.Id.txtTitle).setText(R.string.check_permission_title_phone)
            view!!.findViewById<WebView>(ResourceIds.Id.webview).loadUrl(ApiClient.serverUrl + "documents/${ApiClient.appClass}/operator_access_right.html")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        // Without an activity, the dialog dismisses itself and inflates nothing, so loadDocument
        // never runs.
        activity = getActivity()
        if (activity == null) {
            dismiss()
            return null
        }

        return inflater.inflate(R.layout.popup_terms, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadDocument()
    }

    /**
     * Calling this after the view is created has no effect on the page already loaded.
     */
    fun setType(type: Int) {
        this.type = type
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
