/*
 * Runs at most one video request at a time against SupersonicVideoWrapper and reports the outcome
 * to native code. request marks the request active on the calling thread and posts the wrapper
 * registration to the UI thread. The first success or failure response clears the state through
 * cleanUp and posts a native notification to the game thread, where a new SupersonicVideo is
 * created on success. cancel converts a pending request into a failure.
 */
package com.ixvotix.supersonic.interstitial;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.supersonic.SupersonicRequestListener;
import com.ixvotix.supersonic.SupersonicVideoWrapper;
import com.zf3.core.CoreContext;
import com.zf3.core.ZLog;
import com.zf3.threads.ThreadManager;

public class SupersonicVideoProvider implements SupersonicRequestListener {
	protected static final String TAG = "SupersonicVideoPrv";
	protected final ZAdContext m_zadContext;
	/**
	 * True from request until the first response or cancel; responses arriving while it is false
	 * are logged and dropped.
	 */
	protected boolean m_requestIsActive = false;

	// -------------------------------------------------------------------------
	// Constructor.
	// -------------------------------------------------------------------------
	private SupersonicVideoProvider(ZAdContext zadContext) {
		m_zadContext = zadContext;
	}

	/**
	 * Yields null when no ZAdContext service is registered, so the caller has to check.
	 */
	public static SupersonicVideoProvider create() {
		ZAdContext zadContext = CoreContext.getInstance().getService(ZAdContext.class);
		if (zadContext != null)
			return new SupersonicVideoProvider(zadContext);
		return null;
	}

	// -------------------------------------------------------------------------
	// Native methods for CPP notifications.
	// -------------------------------------------------------------------------

	protected native void notifyInterstitialRequestSucceeded(SupersonicVideo video);

	protected native void notifyInterstitialRequestFailed();

	// -------------------------------------------------------------------------
	// Public methods.
	// -------------------------------------------------------------------------

	public void request() {
		if (m_requestIsActive) {
			ZLog.warning(TAG, "Tried to request new video, but it already being requested.");
			return;
		}

		// Checked before the flag is set, so a missing thread manager leaves no request pending
		// and a later call can try again.
		ThreadManager threadManager = CoreContext.getInstance().getService(ThreadManager.class);
		if (threadManager == null) {
			ZLog.error(TAG, "Thread manager is no set.");
			return;
		}

		// Set on the calling thread before posting, so a second request made before the UI thread
		// runs is already rejected.
		m_requestIsActive = true;

		threadManager.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				SupersonicVideoWrapper.getInstance().requestInterstitial(SupersonicVideoProvider.this);
			}
		});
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

		// The request is ended before the thread manager lookup, so it does not stay active if
		// posting fails.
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
					// Built on the game thread; an exception from construction or from the native
					// call turns into a failed request.
					notifyInterstitialRequestSucceeded(new SupersonicVideo(m_zadContext));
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
		SupersonicVideoWrapper.getInstance().removeRequestListener(this);
	}
}
