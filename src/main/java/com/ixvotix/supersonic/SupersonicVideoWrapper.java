package com.ixvotix.supersonic;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.ironsource.mediationsdk.IronSource;
import com.ixvotix.core.ZAdContext;
import com.zf3.core.CoreContext;
import com.zf3.core.ZLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Rewarded video counterpart of the interstitial wrapper. Readiness comes from the SDK's
 * availability callbacks, not from an explicit load call.
 */
public class SupersonicVideoWrapper {

  private static final String TAG = "SupersonicVideoWrapper";

  private static final long c_requestTimeoutInSeconds = 12;

  /**
   * Wraps access to the static {@link SupersonicVideoWrapper} object.
   */
  private static class LazyHolder {

    private static final SupersonicVideoWrapper s_instance = new SupersonicVideoWrapper();
  }

  private final List<WeakReference<SupersonicRequestListener>> m_requestListeners;
  private WeakReference<SupersonicShowListener> m_showListener;
  /**
   * Atomic because it is written on the UI thread and in the SDK callback, and read on the
   * caller's thread.
   */
  private AtomicBoolean m_isReady;

  /**
   * Creates a new Supersonic wrapper.
   */
  private SupersonicVideoWrapper() {
    m_requestListeners = new ArrayList<WeakReference<SupersonicRequestListener>>();
    m_showListener = null;
    m_isReady = new AtomicBoolean(false);

    IronSource.setRewardedVideoListener(new SupersonicVideoListener());
  }

  /**
   * Gets the single instance of this class.
   *
   * @return the single instance of this class.
   */
  public static SupersonicVideoWrapper getInstance() {
    return LazyHolder.s_instance;
  }

  /**
   * Requests an interstitial using Supersonic.
   *
   * @param p_callback the callback that is informed of success or failure.
   */
  public void requestInterstitial(final SupersonicRequestListener p_callback) {
    if (p_callback == null) {
      return;
    }

    // isReady may return a stale value. A video that just became available can still be queued
    // here and waits for the next availability change or the timeout.
    if (isReady()) {
      p_callback.onInterstitialRequestSucceeded();
    } else {
      synchronized (m_requestListeners) {
        m_requestListeners.add(new WeakReference<SupersonicRequestListener>(p_callback));
      }

      final ZAdContext context = CoreContext.getInstance().getService(ZAdContext.class);
      if (context != null) {
        context.getAdThreadScheduler().schedule(new RequestTooLongNotifier(p_callback),
                                                c_requestTimeoutInSeconds, TimeUnit.SECONDS);
      }
    }
  }

  /**
   * Shows a interstitial.
   */
  public void showInterstitial(final SupersonicShowListener p_callback) {
    if (p_callback == null) {
      return;
    }

    // Only a listener whose owner is gone is dropped; an active show keeps its listener.
    if (!isReady()) {
      if (m_showListener != null && m_showListener.get() == null) {
        m_showListener = null;
      }
      p_callback.onInterstitialError(new IronSourceError(510, "Video is not available yet."));
      return;
    }

    if (m_showListener != null) {
      p_callback.onInterstitialError(new IronSourceError(510, "Video is already been displayed."));
      return;
    }

    m_showListener = new WeakReference<SupersonicShowListener>(p_callback);
    IronSource.showRewardedVideo();
  }

  /**
   * Tells the adapter if it has an interstitial ready for displaying.
   *
   * @return true if the adapter has an interstitial ready for displaying.
   */
  public boolean isReady() {
    // Without a current activity the last known value is returned unrefreshed.
    final Activity activity = CoreContext.getInstance().getActivity();

    // The availability is refreshed on the UI thread; the last known value is returned.
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          m_isReady.set(IronSource.isRewardedVideoAvailable());
        }
      });
    }

    return m_isReady.get();
  }

  /**
   * Removes the request listener.
   *
   * @param p_callback the callback that should not be informed anymore.
   */
  public boolean removeRequestListener(final SupersonicRequestListener p_callback) {
    synchronized (m_requestListeners) {
      WeakReference<SupersonicRequestListener> toRemove = null;
      for (WeakReference<SupersonicRequestListener> listener: m_requestListeners) {
        SupersonicRequestListener requestListener = listener.get();
        if (requestListener != null && requestListener == p_callback) {
          toRemove = listener;
          break;
        }
      }

      return toRemove != null && m_requestListeners.remove(toRemove);
    }
  }

  /**
   * Removes the show listener.
   *
   * @param p_callback the callback that should not be informed anymore.
   */
  public void removeShowListener(final SupersonicShowListener p_callback) {
    if (m_showListener == null) {
      return;
    }
    SupersonicShowListener showListener = m_showListener.get();
    if (showListener != null && showListener == p_callback) {
      this.m_showListener = null;
    }
  }

  /**
   * Ends the current show: the slot is cleared before the listener is returned, even when the
   * listener was collected, so the next show is allowed, also from the listener's callback.
   *
   * @return the listener of the show that ended, or null when there is none.
   */
  private SupersonicShowListener takeShowListener() {
    final WeakReference<SupersonicShowListener> showListenerReference = m_showListener;
    m_showListener = null;
    return showListenerReference != null ? showListenerReference.get() : null;
  }

  /**
   * Simple class to ensure that we inform callbacks about Supersonic events.
   */
  private class SupersonicVideoListener implements RewardedVideoListener {

    @Override
    public void onRewardedVideoAdOpened() {
      ZLog.debug(TAG, "Supersonic video has been opened.");

      if (m_showListener != null) {
        final SupersonicShowListener showListener = m_showListener.get();
        if (showListener != null) {
          showListener.onInterstitialStarted();
        }
      }
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError p_error) {
      ZLog.debug(TAG, "There was an error while showing Supersonic video : " + p_error);

      final SupersonicShowListener showListener = takeShowListener();
      if (showListener != null) {
        showListener.onInterstitialError(p_error);
      }
    }

    @Override
    public void onRewardedVideoAdClicked(Placement p_placement) {
      ZLog.debug(TAG, "Supersonic video has been clicked.");
    }

    @Override
    public void onRewardedVideoAdClosed() {
      ZLog.debug(TAG, "Supersonic video has been closed.");

      final SupersonicShowListener showListener = takeShowListener();
      if (showListener != null) {
        showListener.onInterstitialEnded();
      }
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean p_available) {
      ZLog.debug(TAG, "Supersonic video " + ((p_available) ? "became available." : "is no longer available."));

      // Set before listeners are notified, so a listener can show from its success callback.
      m_isReady.set(p_available);

      final List<WeakReference<SupersonicRequestListener>> copiedList;
      synchronized (m_requestListeners) {
        copiedList = new ArrayList<WeakReference<SupersonicRequestListener>>(m_requestListeners);
        // Every availability change drains the queue, so a change to unavailable fails all pending
        // requests with 509.
        m_requestListeners.clear();
      }

      for (WeakReference<SupersonicRequestListener> listener: copiedList) {
        final SupersonicRequestListener requestListener = listener.get();
        if (requestListener != null) {
          if (p_available) {
            requestListener.onInterstitialRequestSucceeded();
          } else {
            requestListener.onInterstitialRequestFailed(new IronSourceError(509, "Ads are no longer available."));
          }
        }
      }
    }

    @Override
    public void onRewardedVideoAdStarted() {
      ZLog.debug(TAG, "Supersonic video has started.");
      // No need to notify.
    }

    @Override
    public void onRewardedVideoAdEnded() {
      ZLog.debug(TAG, "Supersonic video has ended.");
      // No need to notify.
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement p_placement) {
      ZLog.debug(TAG, "Supersonic video has a reward, but we don't use it.");
      // No need to notify, since we don't use a reward system.
    }
  }

  /**
   * Fails a pending request with an error if it has not completed in time.
   */
  private class RequestTooLongNotifier implements Runnable {

    private final WeakReference<SupersonicRequestListener> m_requester;

    RequestTooLongNotifier(final SupersonicRequestListener p_requester) {
      super();
      m_requester = new WeakReference<SupersonicRequestListener>(p_requester);
    }

    @Override
    public void run() {
      final SupersonicRequestListener requester = m_requester.get();
      if (requester == null) {
        return;
      }

      // Same single answer rule as the interstitial timeout: only a listener still queued is
      // failed.
      if (removeRequestListener(requester)) {
        requester.onInterstitialRequestFailed(new IronSourceError(509, "Request took too long."));
      }
    }
  }
}
