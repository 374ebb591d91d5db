/*
 * Represents one Supersonic video handed to native code, shown through SupersonicVideoWrapper. It
 * follows the same flow as the interstitial object. show checks connectivity and validity, then
 * posts the wrapper call to the UI thread. Wrapper show events return through an inner listener
 * that calls the AndroidInterstitial hooks, and the native notify methods pass them to native
 * code. Validity requires both the local flag and the video wrapper's readiness.
 */
package com.ixvotix.supersonic.interstitial;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.interstitial.AndroidInterstitial;
import com.ixvotix.supersonic.SupersonicShowListener;
import com.ixvotix.supersonic.SupersonicVideoWrapper;
import com.zf3.core.CoreContext;
import com.zf3.core.ZLog;
import com.zf3.threads.ThreadManager;

public class SupersonicVideo extends AndroidInterstitial {
	private static final String TAG = "SupersonicVideo";
	private final ZAdContext m_zadContext;
	private boolean m_isValid = true;

	// -------------------------------------------------------------------------
	// Constructor.
	// -------------------------------------------------------------------------

	SupersonicVideo(ZAdContext zadContext) {
		// The base class is given the GLSurfaceView service looked up from CoreContext.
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
			SupersonicVideo.this.onInterstitialClosed(true);
		}

		@Override
		public void onInterstitialClicked() {
			SupersonicVideo.this.onInterstitialPressed();
		}

		@Override
		public void onInterstitialError(IronSourceError error) {
			SupersonicVideo.this.onInterstitialShowError();
		}

		@Override
		public void onInterstitialStarted() {
			// Nothing to do.
		}
	};

	/**
	 * Passed to the wrapper on every show so that its events reach this instance.
	 */
	private final SupersonicInternalListener m_listener = new SupersonicInternalListener();

	// -------------------------------------------------------------------------
	// Public methods.
	// -------------------------------------------------------------------------

	public void invalidate() {
		// Nothing in this class sets the flag true again, so every later show returns false.
		m_isValid = false;
	}

	public boolean isValid() {
		return m_isValid && SupersonicVideoWrapper.getInstance().isReady();
	}

	/**
	 * The true result only means the show was posted to the UI thread; a later failure there is
	 * reported through onInterstitialShowError.
	 */
	protected boolean show() {
		if (!m_zadContext.hasInternetConnection()) {
			ZLog.warning(TAG, "Tried to show video, but there is no internet connection.");
			return false;
		}

		if (!isValid()) {
			ZLog.warning(TAG, "Tried to show video, but it is no longer valid.");
			return false;
		}

		ThreadManager threadManager = CoreContext.getInstance().getService(ThreadManager.class);
		if (threadManager == null) {
			ZLog.error(TAG, "Thread manager is not set.");
			return false;
		}

		ZLog.info(TAG, "Showing video...");
		threadManager.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				try {
					SupersonicVideoWrapper.getInstance().showInterstitial(m_listener);
					// Skipped when showInterstitial throws, so a failed call reports a show error
					// without a preceding will-show.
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
