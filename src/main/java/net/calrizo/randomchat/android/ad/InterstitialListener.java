/*
 * Callbacks for an interstitial ad: failed to load, closed, or skipped.
 */
package net.calrizo.randomchat.android.ad;

public interface InterstitialListener {
	public void onFailedToReceive(boolean interstitialAd);

	public void onClosed();

	public void onSkipAd();
}
