/*
 * Runs at most one interstitial request at a time against SupersonicInterstitialWrapper and
 * reports the result to native code. request sets m_requestIsActive and registers this object as
 * the wrapper's request listener. Whichever response arrives first clears both through cleanUp,
 * then posts a native notification to the game thread; on success a new SupersonicInterstitial is
 * built there and handed over. cancel turns a pending request into a failure.
 */
package com.ixvotix.supersonic.interstitial;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.supersonic.SupersonicInterstitialWrapper;
import com.ixvotix.supersonic.SupersonicRequestListener;
import com.zf3.core.CoreContext;
import com.zf3.core.ZLog;
import com.zf3.threads.ThreadManager;

public class SupersonicInterstitialProvider implements SupersonicRequestListener {
	protected static final String TAG = "SupersonicStaticPrv";
	protected final ZAdContext m_zadContext;
	/**
	 * Rejects overlapping requests and makes responses arriving while no request is pending be
	 * ignored with a warning.
	 */
	protected boolean m_requestIsActive = false;

	// -------------------------------------------------------------------------
	// Constructor.
	// -------------------------------------------------------------------------
	private SupersonicInterstitialProvider(ZAdContext zadContext) {
		m_zadContext = zadContext;
	}

	/**
	 * Returns null when CoreContext has no ZAdContext service, so callers must check the result.
	 */
	public static SupersonicInterstitialProvider create() {
		ZAdContext zadContext = CoreContext.getInstance().getService(ZAdContext.class);
		if (zadContext != null)
			return new SupersonicInterstitialProvider(zadContext);
		return null;
	}

	// -------------------------------------------------------------------------
	// Native methods for CPP notifications.
	// -------------------------------------------------------------------------

	protected native void notifyInterstitialRequestSucceeded(SupersonicInterstitial interstitial);

	protected native void notifyInterstitialRequestFailed();

	// -------------------------------------------------------------------------
	// Public methods.
	// -------------------------------------------------------------------------

	public void request() {
		if (m_requestIsActive) {
			ZLog.warning(TAG, "Tried to request new interstitial, but it already being requested.");
			return;
		}

		m_requestIsActive = true;
		// The flag is set before this call, so a response delivered from inside
		// requestInterstitial already finds the request active.
		SupersonicInterstitialWrapper.getInstance().requestInterstitial(this);
	}

	public void cancel() {
		if (m_requestIsActive)
			onInterstitialRequestFailed(new IronSourceError(510, "Request cancelled."));
		cleanUp();
	}

	// -------------------------------------------------------------------------
	// Methods from SupersonicRequestListener interface.
	// -------------------------------------------------------------------------

	@Override
	public void onInterstitialRequestSucceeded() {
		if (!m_requestIsActive) {
			ZLog.warning(TAG, "Received successful response from Supersonic, but wasn't waiting for it.");
			return;
		}

		// Cleared before the thread manager lookup, so the request is ended even if no
		// notification can be posted.
		cleanUp();

		ThreadManager threadManager = CoreContext.getInstance().getService(ThreadManager.class);
		if (threadManager == null) {
			ZLog.error(TAG, "Thread manager is no set.");
			return;
		}

		threadManager.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				try {
					// The interstitial is constructed on the game thread. An exception from its
					// constructor or from the native call is reported as a failed request.
					notifyInterstitialRequestSucceeded(new SupersonicInterstitial(m_zadContext));
				} catch (Exception e) {
					e.printStackTrace();
					notifyInterstitialRequestFailed();
				}
			}
		});
	}

	@Override
	public void onInterstitialRequestFailed(IronSourceError error) {
		if (!m_requestIsActive) {
			ZLog.warning(TAG, "Received failed response from Supersonic, but wasn't waiting for it.");
			return;
		}

		cleanUp();

		ThreadManager threadManager = CoreContext.getInstance().getService(ThreadManager.class);
		if (threadManager == null) {
			ZLog.error(TAG, "Thread manager is no set.");
			return;
		}
		
		threadManager.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				notifyInterstitialRequestFailed();
			}
		});
	}

	// -------------------------------------------------------------------------
	// Private methods.
	// -------------------------------------------------------------------------

	protected void cleanUp() {
		m_requestIsActive = false;
		SupersonicInterstitialWrapper.getInstance().removeRequestListener(this);
	}
}
