/*
 * Application subclass that sets up process-wide services and holds state shared across screens.
 * onCreate builds the Dagger graph, which fills the injected lateinit fields, before it starts
 * Baidu push and creates the notification channel, so those fields are only usable after that
 * point. SplashActivity fills the ads list, the point-constant list and showRchatFeature from
 * server replies. scheduleRefresh later copies a fresh status into settings and AppState.
 */
package com.galvevel.strangemoment

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.support.multidex.MultiDex
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import com.baidu.android.pushservice.PushManager
import com.blankj.utilcode.util.Utils
import com.galvevel.strangemoment.database.ChatDatabaseHelper
import com.galvevel.strangemoment.di.AppModule
import com.galvevel.strangemoment.di.app.AppComponent
import com.galvevel.strangemoment.di.app.DaggerAppComponent
import com.galvevel.strangemoment.model.AppSettings
import com.galvevel.strangemoment.model.ContactInfo
import com.galvevel.strangemoment.model.Thresholds
import com.galvevel.strangemoment.model.User
import com.galvevel.strangemoment.d.ApiClient
import com.galvevel.strangemoment.util.AppUtils
import com.galvevel.strangemoment.util.gifcacheview.GifDiskCache
import com.galvevel.strangemoment.xmpp.XmppClient
import net.calrizo.randomchat.android.AppState
import javax.inject.Inject

class MateApplication : Application() {
    @Inject
    lateinit var settings: User
    @Inject
    lateinit var net: ApiClient
    @Inject
    lateinit var dbManager: ChatDatabaseHelper
    @Inject
    lateinit var xmppEndPoint: XmppClient

    @Inject
    lateinit var gifCache: GifDiskCache

    var referrerId: Int = 0
        private set
    var token: String = ""
    var referrerPath: String = ""
        private set
    /**
     * The setter is private but the list itself is mutable, so callers such as SplashActivity
     * clear and refill it in place rather than assigning a new list.
     */
    var inAppAds = arrayListOf<ContactInfo>()
        private set
    var pointConsts = arrayListOf<Thresholds>()
        private set

    var showRchatFeature = true

    /**
     * Android 5.0 (Lollipop) and later get the white launcher drawable; older versions get the
     * regular one.
     */
    val notificationIcon: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) R.drawable.ic_launcher_white else R.drawable.ic_launcher

    private fun initPush() {
        PushManager.startWork(applicationContext, 0, getString(R.string.baidu_push_api_key))
    }

    fun showNotification(p_context: Context, p_strTitle: String, p_strMsg: String, p_strTicker: String, pi: PendingIntent) {
        // Builds the defaults bitmask from the user's settings: with sound and vibrate both on,
        // flags becomes DEFAULT_SOUND or DEFAULT_VIBRATE; with both off it stays 0 and neither is
        // used.
        var flags = 0
        if (settings.notifySound) flags = flags or NotificationCompat.DEFAULT_SOUND
        if (settings.notifyVibrate) flags = flags or NotificationCompat.DEFAULT_VIBRATE

        val channelId = getString(R.string.notification_channel_id)

        val builder = NotificationCompat
                .Builder(p_context, channelId)
                .setSmallIcon(notificationIcon)
                .setDefaults(flags)
                .setContentTitle(p_strTitle)
                .setContentText(p_strMsg)
                .setTicker(p_strTicker)
                .setPriority(0)
                .setAutoCancel(true)
                .setContentIntent(pi)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // notify replaces any notification still showing under the same id, so posts made with an
        // equal version value overwrite one another.
        notificationManager.notify(AppSettings.getVersion(), builder.build())
    }

    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(context)
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can be loaded by anything that runs at startup.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        Utils.init(this)

        initComponent()

        initPush()

        setupNotificationChannel()
    }

    fun initComponent() {
        graph = DaggerAppComponent.builder()
                .appModule(AppModule(this))
                .build()

        graph.inject(this)
    }

    fun setupNotificationChannel() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.notification_channel_name)
            val description = getString(R.string.notification_channel_desc)
            val id = getString(R.string.notification_channel_id)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(id, name, importance)
            channel.description = description
            notificationManager.createNotificationChannel(channel)
        }

        // Clears every notification this app has posted on each call, including ones left from a
        // previous process.
        notificationManager.cancelAll()
    }

    fun scheduleRefresh() {
        // Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, and the request starts 3000 ms later. On success the profile status goes
        // into settings and AppState, and a local point_update broadcast tells listeners to reread
        // it; errors are ignored.
        Handler().postDelayed({
            net.getUserInfoWithDeviceId(this@MateApplication, AppUtils.getDeviceId(this@MateApplication), object : ApiClient.ApiCallback {
                override fun onResult(p_result: ApiClient.ApiResult) {
                    val u = p_result as ApiClient.UserInfoResult
                    settings.status = u.profile.status
                    AppState.getInstance().userInfo.FreePoint =settings.status
                    LocalBroadcastManager.getInstance(this@MateApplication).sendBroadcast(Intent("point_update"))
                }

                override fun onError(p_strErrorMsg: String) {
                }
            })
        }, 3000)
    }

    companion object {
        lateinit var graph: AppComponent
    }
}
