package com.ixvotix.supersonic;

import com.ironsource.mediationsdk.logger.IronSourceError;

/**
 * Receives the events of one show. onInterstitialError or onInterstitialEnded ends the show and
 * frees the wrapper for the next one.
 */
public interface SupersonicShowListener {

  /**
   * Called when the interstitial has been shown.
   */
  void onInterstitialStarted();

  /**
   * Called back when the interstitial failed to show.
   *
   * @param p_error information about the encountered error.
   */
  void onInterstitialError(IronSourceError p_error);

  /**
   * Called back when the user has clicked on the ad.
   */
  void onInterstitialClicked();

  /**
   * This method is called when the ad is closed or hidden from the screen.
   */
  void onInterstitialEnded();
}
