package com.ixvotix.supersonic;

import com.ironsource.mediationsdk.logger.IronSourceError;

/**
 * Receives the single outcome of one queued request: success, SDK failure or the 509 timeout.
 */
public interface SupersonicRequestListener {

  /**
   * Called back when the adapter has successfully received an interstitial.
   */
  void onInterstitialRequestSucceeded();

  /**
   * Called back when the request for an interstitial failed.
   *
   * @param p_error information about the error encountered.
   */
  void onInterstitialRequestFailed(final IronSourceError p_error);
}
