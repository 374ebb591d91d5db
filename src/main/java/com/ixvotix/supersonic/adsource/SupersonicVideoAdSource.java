/*
 * Wraps the IronSource rewarded video API as the same ad source base class used for interstitials.
 * The constructor registers the instance as the rewarded video listener, and dealloc clears it.
 * Availability is cached in m_isReady. It is written by isReady's UI-thread refresh and by the
 * availability callback, and read on whichever thread calls isReady. Open, close, show failure and
 * click go to base class hooks; start, end and reward only log.
 */
package com.ixvotix.supersonic.adsource;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.ixvotix.core.adsource.AndroidAbstractInterstitialAdSource;
import com.zf3.core.CoreContext;
import com.zf3.core.ZLog;

import java.util.concurrent.atomic.AtomicBoolean;

public class SupersonicVideoAdSource extends AndroidAbstractInterstitialAdSource implements RewardedVideoListener {
	private static final String TAG = "SupersonicVideoAdSource";
	/**
	 * Atomic because it is written on the UI thread and in SDK callbacks but read from the
	 * caller's thread.
	 */
	private AtomicBoolean m_isReady = new AtomicBoolean(false);
	private String m_placement = null;

	SupersonicVideoAdSource() {
		IronSource.setRewardedVideoListener(this);
	}

	public void setPlacement(String placement) {
		// Null or empty leaves m_placement null, so show uses showRewardedVideo() without a
		// placement.
		this.m_placement = (placement == null || placement.isEmpty() ? null : placement);
	}

	@Override
	public void show() {
		ZLog.debugMessage(TAG, "Show rewarded video with placement: " + this.m_placement);
		if (this.m_placement != null)
			IronSource.showRewardedVideo(this.m_placement);
		else
			IronSource.showRewardedVideo();
	}

	@Override
	public void cache() {
	}

	@Override
  public boolean isReady() {
		// Availability is refreshed on the UI thread; the last known value is returned.
		CoreContext.getInstance().getActivity().runOnUiThread(new Runnable() {
			@Override
      public void run() {
				SupersonicVideoAdSource.this.m_isReady.set(IronSource.isRewardedVideoAvailable());
			}
		});
		
	  // On the UI thread, runOnUiThread runs the refresh at once, so this value is current. From
	  // another thread it predates this call's refresh, so a first call returns false unless the
	  // availability callback has already set it.
	  return m_isReady.get();
  }
	
	@Override
	public void dealloc() {
		IronSource.setRewardedVideoListener(null);
	}
	
	// -------------------------------------------------------------------------
	// Methods from RewardedVideoListener interface.
	// -------------------------------------------------------------------------

	@Override
	public void onRewardedVideoAdOpened() {
		ZLog.verbose(TAG, "Supersonic video has been opened.");
		onWillBeShown();
	}

	@Override
	public void onRewardedVideoAdClosed() {
	  ZLog.verbose(TAG, "Supersonic video has been closed.");
		onWasClosed(true);
	}

	@Override
	public void onRewardedVideoAvailabilityChanged(boolean available) {
		String status = available ? "became available." : "is no longer available.";
	  ZLog.verbose(TAG, "Supersonic video " + status);
	  m_isReady.set(available);
	}

	@Override
	public void onRewardedVideoAdStarted() {
		ZLog.verbose(TAG, "Supersonic video has started.");		
	}

	@Override
	public void onRewardedVideoAdEnded() {
	  ZLog.verbose(TAG, "Supersonic video has ended.");		
	}

	@Override
	public void onRewardedVideoAdRewarded(Placement placement) {
	  ZLog.verbose(TAG, "Supersonic video has a reward, but we don't use it.");
	}

	@Override
	public void onRewardedVideoAdShowFailed(IronSourceError error) {
		ZLog.error(TAG, "There was an error while showing Supersonic video : " + error);
		onError();
	}

	@Override
	public void onRewardedVideoAdClicked(Placement placement) {
		ZLog.verbose(TAG, "Supersonic video has been clicked.");
		onWasPressed();
	}	
}
