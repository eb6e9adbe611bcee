/*
 * Shows a full-screen, untitled consent dialog with four consent checkboxes and a master "agree
 * all" checkbox, and reports agreement only once four runtime permissions are granted. create()
 * stores the listener, show() adds the fragment with a plain transaction, and onCreate sets a
 * frameless translucent style. onCreateView locks the dialog so outside touches and the back key
 * cannot close it, then caches the activity and application. onViewCreated routes every checkbox
 * and the terms link to onClick, which keeps the master box in step with the four boxes and
 * enables confirm only while the master box is checked. Confirm calls onAgreed and dismisses when
 * the permissions are already held; otherwise it requests them, and the result handler makes the
 * same decision.
 */
package com.galvevel.strangemoment.ui.fragments.dialog

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import com.galvevel.strangemoment.MateApplication
import com.galvevel.strangemoment.R
import com.galvevel.strangemoment.ResourceIds

class AgreementDialog : DialogFragment(), View.OnClickListener {
    private lateinit var app: MateApplication
    /**
     * Cached in onCreateView; while it is null, requestPermissions does nothing.
     */
    private var activity: Activity? = null
    /**
     * Optional; when null, a successful confirm still dismisses the dialog but notifies no one.
     */
    private var listener: OnAgreeListener? = null

    companion object factory {
        /**
         * The listener is kept in a field set through setListener, not in the arguments bundle.
         */
        fun create(listener: OnAgreeListener): AgreementDialog {
            val dialog = AgreementDialog()
            dialog.setListener(listener)
            return dialog
        }
    }

    /**
     * Asks for all four permissions in one request under code 31, the code that
     * onRequestPermissionsResult matches.
     */
    private fun requestPermissions() {
        if (activity == null) {
            return
        }

        activity?.let {
            ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 31);
        }
    }

    /**
     * Needs the inflated view, so it runs from onViewCreated; confirm starts disabled and is
     * enabled only by onClick.
     */
    private fun setupListeners() {
        view!!.findViewById<Button>(ResourceIds.Id.btnConfirm).setEnabled(false)
        view!!.findViewById<Button>(ResourceIds.Id.btnConfirm).setOnClickListener(this)
        view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeAll).setOnClickListener(this)
        view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeTerms).setOnClickListener(this)
        view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeLocation).setOnClickListener(this)
        view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreePhone).setOnClickListener(this)
        view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreePrivacy).setOnClickListener(this)
        view!!.findViewById<TextView>(ResourceIds.Id.btShowTerms).setOnClickListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The window feature has to be requested before content is added, which is why this comes
        // first.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        // Outside touches and the back key cannot close the dialog, so the only way out is confirm
        // or a dismiss call.
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.setOnKeyListener(BackKeyListener)

        activity = getActivity()
        // Without an activity, nothing is inflated and the lateinit app stays unset, so onClick
        // must not run in that state.
        if (activity == null) {
            dismiss()
            return null
        }

        // The application context is what onClick uses for the permission checks.
        app = activity!!.getApplicationContext() as MateApplication

        return inflater.inflate(R.layout.popup_permission, container, false)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when(requestCode) {
            31 -> {
                // all() on an empty grantResults array returns true, so an empty result counts as
                // granted.
                var granted = grantResults.all {
                    it == PackageManager.PERMISSION_GRANTED
                }

                if (granted) {
                    listener?.onAgreed()
                    dismiss()
                } else {
                    // On any denial, the dialog stays open so the user can tap confirm and be
                    // asked again.
                    Toast.makeText(requireContext(), R.string.permissions_not_granted, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The frameless translucent style, together with the sizing in onStart, lets the popup
        // layout draw its own full-screen backdrop.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
    }

    /**
     * Adds the fragment without a back stack entry and commits asynchronously.
     */
    override fun show(manager: FragmentManager, tag: String) {
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        ft.commit()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()
    }


    fun setListener(listener: OnAgreeListener?) {
        this.listener = listener
    }

    override fun onStart() {
        super.onStart()

        // Stretches the window to match its parent and clears the window background, so the layout
        // covers the whole screen.
        val dialog = getDialog()
        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT;
            val height = ViewGroup.LayoutParams.MATCH_PARENT;
            val attributes = dialog.getWindow()!!.getAttributes()
            attributes.width = width
            attributes.height = height
            dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    /**
     * Any checkbox click ends by syncing the confirm button to the master box; confirm, the terms
     * link and unknown ids return early and leave it as it is.
     */
    override fun onClick(v: View?) {
        if (v == null) {
            return
        }

        when(v?.id) {
            R.id.btnConfirm -> {
                // Each of the four permissions is checked separately, and agreement needs all
                // four; one missing permission means all four are requested again.
                var accountsPermission = ContextCompat.checkSelfPermission(app, Manifest.permission.GET_ACCOUNTS)
                var phoneStatePermission = ContextCompat.checkSelfPermission(app, Manifest.permission.READ_PHONE_STATE)
                var coarseLocationPermission = ContextCompat.checkSelfPermission(app,   Manifest.permission.ACCESS_COARSE_LOCATION)
                var fineLocationPermission = ContextCompat.checkSelfPermission(app,   Manifest.permission.ACCESS_FINE_LOCATION)

                if (accountsPermission == PackageManager.PERMISSION_GRANTED &&
                        phoneStatePermission == PackageManager.PERMISSION_GRANTED &&
                        coarseLocationPermission == PackageManager.PERMISSION_GRANTED &&
                        fineLocationPermission == PackageManager.PERMISSION_GRANTED) {
                    listener?.onAgreed()
                    dismiss()
                } else {
                    requestPermissions()
                }
                return
            }
            // The master box copies its new state onto all four boxes, so unchecking it clears all
            // of them.
            R.id.cbAgreeAll -> {
                view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeLocation).isChecked = view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeAll).isChecked
                view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreePrivacy).isChecked = view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeAll).isChecked
                view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeTerms).isChecked = view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeAll).isChecked
                view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreePhone).isChecked = view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeAll).isChecked
            }
            // Checking a box sets the master only when all four are checked, e.g. three checked
            // plus this one gives master true and enables confirm; unchecking any box clears the
            // master.
            R.id.cbAgreeLocation -> {
                if (view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeLocation).isChecked) {
                    if (view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeTerms).isChecked &&
                            view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreePrivacy).isChecked &&
                            view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreePhone).isChecked &&
                            view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeLocation).isChecked) {

                        view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeAll).isChecked = true
                    }
                } else {
                    view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeAll).isChecked = false
                }
            }
            // Same rule as the location box: the master turns on only when all four are checked,
            // and off when this one is cleared.
            R.id.cbAgreePrivacy -> {
                if (view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreePrivacy).isChecked) {
                    if (view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeTerms).isChecked &&
                            view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreePrivacy).isChecked &&
                            view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreePhone).isChecked &&
                            view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeLocation).isChecked) {

                        view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeAll).isChecked = true
                    }
                } else {
                    view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeAll).isChecked = false
                }
            }
            // Same rule again, applied to the terms box.
            R.id.cbAgreeTerms -> {
                if (view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeTerms).isChecked) {
                    if (view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeTerms).isChecked &&
                            view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreePrivacy).isChecked &&
                            view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreePhone).isChecked &&
                            view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeLocation).isChecked) {

                        view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeAll).isChecked = true
                    }
                } else {
                    view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeAll).isChecked = false
                }
            }
            // Same rule again, applied to the phone box.
            R.id.cbAgreePhone -> {
                if (view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreePhone).isChecked) {
                    if (view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeTerms).isChecked &&
                            view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreePrivacy).isChecked &&
                            view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreePhone).isChecked &&
                            view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeLocation).isChecked) {

                        view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeAll).isChecked = true
                    }
                } else {
                    view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeAll).isChecked = false
                }
            }
            R.id.btShowTerms -> {
                // Opens the usage document on top of this dialog with an empty tag; it does
                // nothing when no fragment manager is attached.
                fragmentManager?.let {
                    TermsDialog.newInstance(TermsDialog.getUsageType())
                            .show(it, "")
                }
                return
            }
            else -> {
                return
            }
        }

        // Confirm is enabled exactly when the master box is checked, so every confirm tap comes
        // after all four consents.
        view!!.findViewById<Button>(ResourceIds.Id.btnConfirm).setEnabled(view!!.findViewById<CheckBox>(ResourceIds.Id.cbAgreeAll).isChecked)
    }

    /**
     * Called only after all four permissions are confirmed as granted.
     */
    interface OnAgreeListener {
        fun onAgreed()
    }
}
