package com.ixvotix.core.interstitial;

import android.opengl.GLSurfaceView;

import com.zf3.core.ZLog;

/**
 * Base for interstitials handed to native code. Each show event is forwarded to the native notify
 * method on the game's GL thread, through the GLSurfaceView given at construction.
 */
public abstract class AndroidInterstitial {
	private static final String TAG = "AndroidInterstitial";
	/**
	 * May be null; show events are then logged and dropped.
	 */
	private final GLSurfaceView m_glSurfaceView;

	protected AndroidInterstitial(GLSurfaceView glSurfaceView) {
		m_glSurfaceView = glSurfaceView;
	}

	/**
	 * Implementations are reached only through runOnGlThread, so they run on the GL thread and may
	 * call into native code there.
	 */
	protected abstract void notifyInterstitialWillBeShown();

	protected abstract void notifyInterstitialWasPressed();

	protected abstract void notifyInterstitialError();

	protected abstract void notifyInterstitialWasClosed(boolean justFinished);

	protected void onInterstitialWillShow() {
		runOnGlThread(new Runnable() {
			@Override
			public void run() {
				notifyInterstitialWillBeShown();
			}
		});
	}

	protected void onInterstitialPressed() {
		runOnGlThread(new Runnable() {
			@Override
			public void run() {
				notifyInterstitialWasPressed();
			}
		});
	}

	protected void onInterstitialShowError() {
		runOnGlThread(new Runnable() {
			@Override
			public void run() {
				notifyInterstitialError();
			}
		});
	}

	/**
	 * justFinished is final so the anonymous Runnable can capture it for the later GL-thread call.
	 */
	protected void onInterstitialClosed(final boolean justFinished) {
		runOnGlThread(new Runnable() {
			@Override
			public void run() {
				notifyInterstitialWasClosed(justFinished);
			}
		});
	}

	/**
	 * queueEvent runs the runnable on the GL render thread, so the notify methods are only ever
	 * called there. With no view they are not called at all.
	 */
	private void runOnGlThread(final Runnable runnable) {
		if (m_glSurfaceView == null) {
			ZLog.error(TAG, "GL surface view is absent! Can't send callbacks.");
		} else {
			m_glSurfaceView.queueEvent(runnable);
		}
	}
}
