/*
 * Wraps the IronSource interstitial API as an AndroidAbstractInterstitialAdSource. The constructor
 * registers the instance as the SDK's interstitial listener, and dealloc removes it so callbacks
 * stop arriving. cache and show drive loading and display. The show, click, close and show-failure
 * callbacks are forwarded to the base class hooks; the ready and load-failed callbacks only log.
 */
package com.ixvotix.supersonic.adsource;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ixvotix.core.adsource.AndroidAbstractInterstitialAdSource;
import com.zf3.core.ZLog;

public class SupersonicInterstitialAdSource extends AndroidAbstractInterstitialAdSource implements InterstitialListener {
	private static final String TAG = "SupersonicInterstitialAdSource";
	/**
	 * Null means no placement is set, so show falls back to the SDK call without a placement
	 * argument.
	 */
	private String m_placement = null;
	
	SupersonicInterstitialAdSource() {
		IronSource.setInterstitialListener(this);
	}
	
	@Override
	public void show() {
		ZLog.debugMessage(TAG, "Show interstitial with placement: " + this.m_placement);
		if (this.m_placement != null)
			IronSource.showInterstitial(this.m_placement);
		else
			IronSource.showInterstitial();
	}

	public void setPlacement(String placement) {
		// Null and empty are both stored as null. For example, "" makes show call
		// showInterstitial(), while "Level" is passed through unchanged.
		this.m_placement = (placement == null || placement.isEmpty() ? null : placement);
	}
	
	@Override
	public boolean isReady() {
		// Readiness is asked of the SDK on every call. It is not tracked from
		// onInterstitialAdReady, which only logs.
		return IronSource.isInterstitialReady();
  }
	
	@Override
  public void cache() {
		IronSource.loadInterstitial();    
  }
	
	@Override
	public void dealloc() {
		IronSource.setInterstitialListener(null);
	}
	
	// -------------------------------------------------------------------------
	// Methods from InterstitialListener interface.
	// -------------------------------------------------------------------------
	
	@Override
	public void onInterstitialAdReady() {
		ZLog.verbose(TAG, "Supersonic interstitial ready.");
	}

	@Override
	public void onInterstitialAdLoadFailed(IronSourceError error) {
		ZLog.error(TAG, "Supersonic interstitial failed to load: " + error);		
	}

	@Override
	public void onInterstitialAdOpened() {
		ZLog.verbose(TAG, "Supersonic interstitial open.");
	}

	@Override
	public void onInterstitialAdClosed() {
		ZLog.verbose(TAG, "Supersonic interstitial close.");
		// The close is always reported with true, whatever happened during display.
		onWasClosed(true);
	}	

	@Override
	public void onInterstitialAdShowSucceeded() {
		ZLog.verbose(TAG, "Supersonic interstitial shown.");
		onWillBeShown();
	}

	@Override
	public void onInterstitialAdShowFailed(IronSourceError error) {
		ZLog.error(TAG, "Supersonic interstitial failed to show: " + error);
		onError();
	}

	@Override
	public void onInterstitialAdClicked() {
		ZLog.verbose(TAG, "Supersonic interstitial clicked.");
		onWasPressed();
	}
}
