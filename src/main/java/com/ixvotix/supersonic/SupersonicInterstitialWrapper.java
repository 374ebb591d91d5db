package com.ixvotix.supersonic;

import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.IronSource;
import com.ixvotix.core.ZAdContext;
import com.zf3.core.CoreContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that forwards ad SDK interstitial events to weakly held request listeners and at most
 * one show listener. The instance registers itself with the SDK on first access.
 */
public class SupersonicInterstitialWrapper {

  private static final String TAG = "SupersonicInterstitial";

  /**
   * Each pending request that is not answered within 12 seconds is failed with code 509 by
   * RequestTooLongNotifier.
   */
  private static final long c_requestTimeoutInSeconds = 12;

  /**
   * Wraps access to the static {@link SupersonicInterstitialWrapper} object.
   */
  private static class LazyHolder {

    private static final SupersonicInterstitialWrapper s_instance = new SupersonicInterstitialWrapper();
  }

  /**
   * Guards against issuing a second load while one is in flight. It is cleared only by the ready
   * or load failed callback, so a request that never gets an answer leaves it set.
   */
  private boolean m_loading;
  private WeakReference<SupersonicShowListener> m_showListener;
  /**
   * Held weakly so a caller dropped without removing itself is not kept alive. Guarded by its own
   * monitor because the timeout runs on the ad scheduler thread.
   */
  private final List<WeakReference<SupersonicRequestListener>> m_requestListeners;

  /**
   * Creates a new Supersonic wrapper.
   */
  private SupersonicInterstitialWrapper() {
    m_loading = false;
    m_showListener = null;
    m_requestListeners = new ArrayList<WeakReference<SupersonicRequestListener>>();

    // Registration happens once, when LazyHolder first initialises the instance, so SDK events
    // cannot reach a wrapper that does not exist yet.
    IronSource.setInterstitialListener(new SupersonicInterstitialListener());
  }

  /**
   * Gets the single instance of this class.
   *
   * @return the single instance of this class.
   */
  public static SupersonicInterstitialWrapper getInstance() {
    return LazyHolder.s_instance;
  }

  /**
   * Requests an interstitial from Supersonic.
   *
   * @param p_callback the callback that is informed of success or failure.
   */
  public void requestInterstitial(final SupersonicRequestListener p_callback) {
    if (p_callback == null) {
      return;
    }

    // An ad that is already loaded is reported synchronously and nothing is queued or scheduled.
    if (isReady()) {
      p_callback.onInterstitialRequestSucceeded();
    } else {
      // Add listener to list
      synchronized (m_requestListeners) {
         // The same callback may be added more than once, and one result then calls it once per
         // entry.
         m_requestListeners.add(new WeakReference<SupersonicRequestListener>(p_callback));
      }

      // If this request takes too long, notify callback
      ZAdContext context = CoreContext.getInstance().getService(ZAdContext.class);
      // Without the ad context no timeout is scheduled, and the callback waits only for an SDK
      // result.
      if (context != null) {
        context.getAdThreadScheduler().schedule(new RequestTooLongNotifier(p_callback),
                                                c_requestTimeoutInSeconds, TimeUnit.SECONDS);
      }

      // Request if not loading
      if (!m_loading) {
        m_loading = true;
        IronSource.loadInterstitial();
      }
    }
  }

  /**
   * Tells the adapter if it has an interstitial ready for displaying.
   *
   * @return true if the adapter has an interstitial ready for displaying.
   */
  public boolean isReady() {
    return IronSource.isInterstitialReady();
  }

  /**
   * Shows an interstitial.
   */
  public void showInterstitial(final SupersonicShowListener p_callback) {
    if (p_callback == null) {
      return;
    }

    // A show listener whose owner is gone is dropped here; an active show keeps its listener.
    if (!isReady()) {
      if (m_showListener != null && m_showListener.get() == null) {
        m_showListener = null;
      }
      p_callback.onInterstitialError(new IronSourceError(510, "Interstitial is not available yet."));
      return;
    }

    // Only one show at a time. The slot is freed by close, show failure or removeShowListener.
    if (m_showListener != null) {
      p_callback.onInterstitialError(new IronSourceError(510, "Interstitial is already been displayed."));
      return;
    }

    m_showListener = new WeakReference<SupersonicShowListener>(p_callback);
    IronSource.showInterstitial();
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
        // Compared by identity, and only the first matching entry is removed.
        if (requestListener != null && requestListener == p_callback) {
          toRemove = listener;
          break;
        }
      }

      // Returns true only if this call removed an entry. The timeout uses this so that a callback
      // already answered by an SDK result is not failed again.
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

      // If the listener list was already drained by a ready or failed event, removal fails and no
      // timeout error is sent, so each queued entry gets at most one answer.
      if (removeRequestListener(requester)) {
        requester.onInterstitialRequestFailed(new IronSourceError(509, "Request took too long."));
      }
    }
  }

  /**
   * Forwards Supersonic interstitial events to the registered listeners.
   */
  private class SupersonicInterstitialListener implements InterstitialListener {

    @Override
    public void onInterstitialAdReady() {
      Log.i(TAG, "Supersonic interstitial ready.");

      m_loading = false;
      notifyListenersAboutRequestResults(/* p_available= */ true, /* p_error= */ null);
    }

    /**
     * Called when Interstitial failed to load
     *
     * @param p_error - IronSourceError error object contains the failure code and message
     */
    @Override
    public void onInterstitialAdLoadFailed(IronSourceError p_error) {
      Log.e(TAG, "Supersonic interstitial failed to load: " + p_error);

      m_loading = false;
      notifyListenersAboutRequestResults(/* p_available= */ false, /* p_error= */ p_error);
    }

    private void notifyListenersAboutRequestResults(final boolean p_available,
                                                    final IronSourceError p_error) {
      final List<WeakReference<SupersonicRequestListener>> copiedList;
      synchronized (m_requestListeners) {
        // The list is copied and cleared under the lock, and callbacks run outside it. A callback
        // can then request again or remove itself without deadlocking or hitting a concurrent
        // modification.
        copiedList = new ArrayList<WeakReference<SupersonicRequestListener>>(m_requestListeners);
        m_requestListeners.clear();
      }

      for (WeakReference<SupersonicRequestListener> listener: copiedList) {
        final SupersonicRequestListener requestListener = listener.get();
        if (requestListener != null) {
          if (p_available) {
            requestListener.onInterstitialRequestSucceeded();
          } else {
            // A null SDK error is replaced with code 509 so listeners always receive an error
            // object.
            requestListener.onInterstitialRequestFailed((p_error != null) ?
                p_error : new IronSourceError(509, "Ads are not available right now."));
          }
        }
      }
    }

    /**
     * Invoked when the Interstitial Ad Unit has opened.
     */
    @Override
    public void onInterstitialAdOpened() {
      Log.i(TAG, "Supersonic interstitial open.");
    }
    /**
     * Invoked when the Ad Unit has closed
     */
    @Override
    public void onInterstitialAdClosed() {
      Log.i(TAG, "Supersonic interstitial close.");

      final SupersonicShowListener showListener = takeShowListener();
      if (showListener != null) {
        showListener.onInterstitialEnded();
      }
    }
    /**
     * Invoked when the interstitial has been shown.
     */
    @Override
    public void onInterstitialAdShowSucceeded() {
      Log.i(TAG, "Supersonic interstitial shown.");

      if (m_showListener != null) {
        final SupersonicShowListener showListener = m_showListener.get();
        if (showListener != null) {
          showListener.onInterstitialStarted();
        }
      }
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError p_error) {
      Log.e(TAG, "Supersonic interstitial failed to show: " + p_error);

      final SupersonicShowListener showListener = takeShowListener();
      if (showListener != null) {
        showListener.onInterstitialError(p_error);
      }
    }

    /**
     * Invoked when end user clicked on the interstitial ad
     */
    @Override
    public void onInterstitialAdClicked() {
      Log.i(TAG, "Supersonic interstitial clicked.");

      if (m_showListener != null) {
        final SupersonicShowListener showListener = m_showListener.get();
        if (showListener != null) {
          showListener.onInterstitialClicked();
        }
      }
    }
  }
}
