/*
 * Represents one Supersonic interstitial that has been handed to native code, and shows it through
 * SupersonicInterstitialWrapper. show checks connectivity and validity on the calling thread, then
 * schedules the wrapper call on the UI thread. The wrapper's show events come back through an
 * inner listener, which maps them to AndroidInterstitial hooks; the native notify methods pass
 * those events on to native code. Validity combines a local flag with the wrapper's readiness.
 */
package com.ixvotix.supersonic.interstitial;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.interstitial.AndroidInterstitial;
import com.ixvotix.supersonic.SupersonicInterstitialWrapper;
import com.ixvotix.supersonic.SupersonicShowListener;
import com.zf3.core.CoreContext;
import com.zf3.core.ZLog;
import com.zf3.threads.ThreadManager;

public class SupersonicInterstitial extends AndroidInterstitial {
	private static final String TAG = "SupersonicInterstitial";
	private final ZAdContext m_zadContext;
	private boolean m_isValid = true;

	// -------------------------------------------------------------------------
	// Constructor.
	// -------------------------------------------------------------------------

	SupersonicInterstitial(ZAdContext zadContext) {
		// The base class receives the GLSurfaceView service registered in CoreContext.
		super(CoreContext.getInstance().getService(android.opengl.GLSurfaceView.class));
		this.m_zadContext = zadContext;
	}

	// -------------------------------------------------------------------------
	// Native methods for CPP notifications.
	// -------------------------------------------------------------------------

	@Override
	protected native void notifyInterstitialWillBeShown();

	@Override
	protected native void notifyInterstitialWasPressed();

	@Override
	protected native void notifyInterstitialError();

	@Override
	protected native void notifyInterstitialWasClosed(boolean justFinished);

	// -------------------------------------------------------------------------
	// Private classes.
	// -------------------------------------------------------------------------
	private class SupersonicInternalListener implements SupersonicShowListener {

		@Override
		public void onInterstitialEnded() {
			SupersonicInterstitial.this.onInterstitialClosed(true);
		}

		@Override
		public void onInterstitialClicked() {
			SupersonicInterstitial.this.onInterstitialPressed();
		}

		@Override
		public void onInterstitialError(IronSourceError error) {
			SupersonicInterstitial.this.onInterstitialShowError();
		}

		@Override
		public void onInterstitialStarted() {
			// Nothing to do.
		}
	};

	/**
	 * A single listener per instance, passed on each show so wrapper events reach this object.
	 */
	private final SupersonicInternalListener m_listener = new SupersonicInternalListener();

	// -------------------------------------------------------------------------
	// Public methods.
	// -------------------------------------------------------------------------

	public void invalidate() {
		// One-way: nothing here sets the flag back to true, so after this call show always returns
		// false.
		m_isValid = false;
	}

	public boolean isValid() {
		return m_isValid && SupersonicInterstitialWrapper.getInstance().isReady();
	}

	/**
	 * Returns true once the show is scheduled, not once it has appeared. Failures on the UI thread
	 * are reported through onInterstitialShowError instead.
	 */
	protected boolean show() {
		if (!m_zadContext.hasInternetConnection()) {
			ZLog.warning(TAG, "Tried to show interstitial, but there is no internet connection.");
			return false;
		}

		if (!isValid()) {
			ZLog.warning(TAG, "Tried to show interstitial, but it is no longer valid.");
			return false;
		}

		ThreadManager threadManager = CoreContext.getInstance().getService(ThreadManager.class);
		if (threadManager == null) {
			ZLog.error(TAG, "Thread manager is not set.");
			return false;
		}

		ZLog.info(TAG, "Showing interstitial...");
		threadManager.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				try {
					SupersonicInterstitialWrapper.getInstance().showInterstitial(m_listener);
					// Reached only if showInterstitial did not throw, so an exception yields a
					// show error and never a will-show.
					onInterstitialWillShow();
				} catch (Exception e) {
					onInterstitialShowError();
					e.printStackTrace();
				}
			}
		});

		return true;
	}
}
