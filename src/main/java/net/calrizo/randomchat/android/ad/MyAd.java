/*
 * Abstract base for one ad placement on one platform. Subclasses load, destroy and set up the ad,
 * while the base keeps the context, platform, app code and ad type and runs an interstitial
 * watchdog. startInterstitialTimer posts a Runnable that calls interstitialAdInterrupted once the
 * configured timeout plus a two-second margin passes, and stopInterstitialTimer cancels it; both
 * do nothing unless the type is interstitial. isTimeToLoadInterstitialAd decides from connection
 * counts and times whether an interstitial is due.
 */
package net.calrizo.randomchat.android.ad;

import android.content.Context;
import android.os.Handler;

import net.calrizo.randomchat.android.common.Xconf;

public abstract class MyAd {

	public static final String PLATFORM_CAULY = "cauly";
	public static final String PLATFORM_ADMOB = "admob";
	public static final String PLATFORM_TNK = "";
	public static final String PLATFORM_ADMIXER = "";

	public static final String AD_NATIVE = "native";
	public static final String AD_BANNER = "banner";
	public static final String AD_INTERSTITIAL = "interstitial";
	public static final String AD_CLOSE = "close";

	public static final String DEF_PLATFORM = PLATFORM_TNK;
	public static final String DEF_ADMOB_CODE = "";
	public static final String DEF_AX_CODE = "";

	public static final int DEF_INTERSTITIAL_TIMEOUT = 2000; // ms

	private Context context;
	private String platform;
	private String appCd;
	private String adType;

	// interstitial
	private int timeout = 0;
	private Handler interstitial_handler;
	private Runnable interstitial_runable;
	private long connectionCount;
	private Xconf xconf = null;

	public MyAd(Context context, String platform, String appCd, String _adType) {
		this.context = context;
		this.platform = platform;
		this.appCd = appCd;
		adType = _adType;

		// Assumes the config has an ad section with interstitial info; the timeout stays 0 when no
		// config is available.
		if (null != getXconf())
			timeout = getXconf().getAd().getInterstitial().getTimeout();

		// Called from the base constructor, so the subclass's own field initializers and
		// constructor body have not run yet when initBanner executes.
		initBanner(appCd);
	}

	public MyAd(Context context, String platform, String appCd) {
		this(context, platform, appCd, AD_BANNER);
	}

	public String getPlatform() {
		return this.platform;
	}

	abstract public void loadAd();

	abstract public void destroyAd();

	protected abstract void initBanner(String appCode);

	public abstract void interstitialAdInterrupted();

	private Xconf getXconf() {
		if (xconf == null)
			xconf = Xconf.getInstance(context);

		return xconf;
	}

	protected String getAppCd() {
		return appCd;
	}

	protected Context getContext() {
		return context;
	}

	protected void setConnectionCount(long _connectionCount) {
		connectionCount = _connectionCount;
	}

	protected long getConnectionCount() {
		return connectionCount;
	}

	protected int getTimeout() {
		return timeout;
	}

	protected Handler getInterstitial_handler() {
		return interstitial_handler;
	}

	protected void stopInterstitialTimer() {
		if (!adType.equals(AD_INTERSTITIAL))
			return;

		if (null == interstitial_runable && null == interstitial_handler)
			return;

		interstitial_handler.removeCallbacks(interstitial_runable);
	}

	protected void startInterstitialTimer() {
		if (!adType.equals(AD_INTERSTITIAL))
			return;

		if (null == interstitial_runable || null == interstitial_handler) {
			// new Handler() binds to the calling thread's Looper, so the first start must happen
			// on a thread that has one, such as the main thread.
			interstitial_handler = new Handler();
			interstitial_runable = new Runnable() {
				@Override
				public void run() {
					interstitialAdInterrupted();
				}
			};
		}
		// The config timeout is multiplied by 1000, so it is taken as seconds: a timeout of 3
		// posts after 3 × 1000 + 2000 = 5000 ms.
		interstitial_handler.postDelayed(interstitial_runable, timeout * 1000
				+ DEF_INTERSTITIAL_TIMEOUT);
	}

	/**
	 * Due when the connectionCount parameter exceeds showPerConnCount, or else when a previous
	 * time exists and the elapsed time reaches showPerConnTime. With a count limit of 5, count 6
	 * is due; count 5 with last 1000, current 4000 and a time limit of 3000 is also due, since
	 * 3000 ≥ 3000.
	 */
	public boolean isTimeToLoadInterstitialAd(int connectionCount, long lastConnectionTime, long currentConnectionTime) {
		long _TIME_INTERVAL = 0;
		long _CONNECTION_INTERVAL = 0;
		Xconf.Ad.AdInfo interstitial = Xconf.getInstance(context).getAd().getInterstitial();
		_CONNECTION_INTERVAL = interstitial.getShowPerConnCount();
		_TIME_INTERVAL = interstitial.getShowPerConnTime();
		boolean loadInterstial = false;

		if (_CONNECTION_INTERVAL < connectionCount) {
			loadInterstial = true;
		} else if (0L != lastConnectionTime
				&& 0L < (currentConnectionTime - lastConnectionTime)) {
			if (_TIME_INTERVAL <= (currentConnectionTime - lastConnectionTime))
				loadInterstial = true;
		}
		return loadInterstial;
	}
}
