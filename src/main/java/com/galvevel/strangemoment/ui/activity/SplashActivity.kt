/*
 * Startup screen that gates entry to MainActivity. On first launch the user must accept an
 * agreement dialog, stored under agree_terms in default shared preferences, and then the update
 * check runs directly. On later launches the four permissions are checked first and requested if
 * any is missing. The update check either shows a server-driven dialog or, on error, calls
 * loadData, which fires three requests at once. Only the mottos reply leads on to MainActivity,
 * while ads and point constants are written into MateApplication whenever they arrive.
 */
package com.galvevel.strangemoment.ui.activity

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.galvevel.strangemoment.MateApplication
import com.galvevel.strangemoment.R
import com.galvevel.strangemoment.model.Thresholds
import com.galvevel.strangemoment.d.ApiClient
import com.galvevel.strangemoment.ui.fragments.dialog.AgreementDialog

class SplashActivity : AppCompatActivity() {
    /**
     * Set from applicationContext at the start of onCreate; every app!! read elsewhere relies on
     * that having happened first.
     */
    private var app: MateApplication? = null

    private fun requestPermissions() {
        // The four permissions that onCreate checks; the result callback goes on once all are granted.
        val permissions = arrayOf(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // Request code 1 is the only case onRequestPermissionsResult handles.
        ActivityCompat.requestPermissions(this, permissions, 1)
    }

    private fun checkUpdate() {
        app!!.net.getUpdateInfo(this, object : ApiClient.ApiCallback {
            override fun onResult(p_result: ApiClient.ApiResult) {
                val updateInfo = p_result as ApiClient.UpdateInfoResult
                val msg = updateInfo.updateMsg

                // Any successful reply shows the dialog; the server message is the body, and the
                // Yes button opens the link.
                val builder = AlertDialog.Builder(this@SplashActivity)
                builder.setTitle(R.string.msg_software_update)
                builder.setMessage(msg)
                builder.setPositiveButton(R.string.common_yes, { dialog, which ->
                    try {
                        // If no app can handle the link the exception is dropped, and the activity
                        // finishes either way.
                        val download = Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.link))
                        startActivity(download)
                    } catch (exception: ActivityNotFoundException) {
                    }

                    finish()
                })
                // A No button that continues to loadData is added only when forceUpdate is 0. For
                // any other value the dialog is non-cancelable, so Yes is the only way out.
                if (updateInfo.forceUpdate == 0) {
                    builder.setNegativeButton(R.string.common_no, { dialog, which -> loadData() })
                }
                builder.setCancelable(false)
                builder.show()
            }

            override fun onError(p_strErrorMsg: String) {
                loadData()
            }
        })
    }

    private fun hasAgreedTerms(): Boolean {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        return pref.getBoolean("agree_terms", false)
    }

    /**
     * The three requests start without waiting for one another, so goToMain may run before the ads
     * or point constants have arrived.
     */
    private fun loadData() {
        prepare()
        loadMottos()
        loadInAppAds()
        loadPointConsts()
    }

    private fun prepare() {
    }

    private fun loadMottos() {
        app!!.net.getMottos(this, object : ApiClient.ApiCallback {
            override fun onResult(p_result: ApiClient.ApiResult) {
                val mottosResult = p_result as ApiClient.MottosResult
                app!!.dbManager.replaceMottos(mottosResult.mottos)

                goToMain()
            }

            // A failed mottos request ends the splash screen with a toast, while failures in the
            // other two requests only show a toast.
            override fun onError(p_strErrorMsg: String) {
                Toast.makeText(this@SplashActivity, p_strErrorMsg, Toast.LENGTH_LONG).show()
                finish()
            }
        })
    }

    private fun loadInAppAds() {
        app!!.net.getInAppAds(this, object : ApiClient.ApiCallback {
            override fun onResult(p_result: ApiClient.ApiResult) {
                val adsResult = p_result as ApiClient.InAppAdsResult
                // Cleared and refilled in place because the list's setter on MateApplication is
                // private.
                app!!.inAppAds.clear()
                app!!.inAppAds.addAll(adsResult.ads)
            }

            override fun onError(p_strErrorMsg: String) {
                Toast.makeText(baseContext, p_strErrorMsg, Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun loadPointConsts() {
        app!!.net.getPointConsts(this, object : ApiClient.ApiCallback {
            override fun onResult(p_result: ApiClient.ApiResult) {
                val constsResult = p_result as ApiClient.PointConstsResult
                app!!.pointConsts.clear()
                app!!.pointConsts.addAll(constsResult.consts)

                // Entries are matched by position, so the reply must hold at least seven of them
                // or indexing throws. Math.abs turns a server value of -5 at index 1 into a
                // messageCost of 5.
                Thresholds.maxDistance = Math.abs(app!!.pointConsts[0].point)
                Thresholds.messageCost = Math.abs(app!!.pointConsts[1].point)
                Thresholds.firstTalkPoint = Math.abs(app!!.pointConsts[2].point)
                Thresholds.limit = Math.abs(app!!.pointConsts[3].point)
                Thresholds.maxHeight = Math.abs(app!!.pointConsts[4].point)
                Thresholds.minOffsetY = Math.abs(app!!.pointConsts[5].point)
                Thresholds.matchingCost = Math.abs(app!!.pointConsts[6].point)

                app!!.showRchatFeature = constsResult.showRchatFeature
            }

            override fun onError(p_strErrorMsg: String) {
                Toast.makeText(baseContext, p_strErrorMsg, Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun goToMain() {
        val main = Intent(this, MainActivity::class.java)

        startActivity(main)
        finish()
    }

    /**
     * apply writes the flag asynchronously. hasAgreedTerms reads the same key with false as its
     * default, so the dialog keeps showing until this has stored true.
     */
    fun setAgreedTerms(value: Boolean) {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val edit = pref.edit()
        edit.putBoolean("agree_terms", value)
        edit.apply()
    }

    override protected fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        app = applicationContext as MateApplication

        if (hasAgreedTerms()) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                requestPermissions()
            } else {
                checkUpdate()
            }
        } else {
            val agree = AgreementDialog.factory.create(object : AgreementDialog.OnAgreeListener {
                override fun onAgreed() {
                    setAgreedTerms(true)
                    checkUpdate()
                }
            })
            agree.show(supportFragmentManager, "")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val fragmentManager = supportFragmentManager
        // Results go to every attached fragment first, so any fragment that asked for permissions
        // gets its callback too.
        val fragments = fragmentManager.fragments
        if (fragments != null) {
            for (fragment in fragments) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }

        when(requestCode) {
            1-> {
                // Any single denial shows a toast and closes the screen. If grantResults is empty,
                // as when the request is interrupted, the loop does nothing and the update check
                // still runs.
                for (result in grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        val toast = Toast.makeText(this, R.string.toast_permissions_not_granted, Toast.LENGTH_SHORT)
                        toast.show()

                        finish()
                        return
                    }
                }

                checkUpdate()
            }
        }
    }

    companion object
}
