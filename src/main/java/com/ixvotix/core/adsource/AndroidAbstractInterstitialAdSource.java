/*
 * Base for interstitial ad sources tied to native code: subclasses implement caching, readiness,
 * showing and release, and report events through the protected on* methods. Each of those wraps a
 * native call in a Runnable and hands it to the game thread with the stored delegate handle, so
 * setDelegate must come before any event, or 0 is sent.
 */
package com.ixvotix.core.adsource;

import com.zf3.core.ZLog;
import com.zf3.core.CoreContext;
import com.zf3.threads.ThreadManager;

public abstract class AndroidAbstractInterstitialAdSource {

    private static final String TAG = "AndroidAdSource";

    /**
     * Native handle passed back with every callback; 0 until setDelegate is called.
     */
    private long m_delegate = 0;

    public void setDelegate(long delegate) {
        m_delegate = delegate;
    }

    public abstract void dealloc();

    public abstract boolean isReady();

    public abstract void cache();

    public abstract void show();

    protected void onWillBeShown() {
        sendCallback(new Runnable() {
            @Override
            public void run() {
                // m_delegate is read when the Runnable runs on the game thread, not when the event
                // is raised, so a setDelegate in between changes which handle receives it.
                AndroidAbstractInterstitialAdSource.this.onWillBeShownNative(m_delegate);
            }
        });
    }

    protected void onWasPressed() {
        sendCallback(new Runnable() {
            @Override
            public void run() {
                AndroidAbstractInterstitialAdSource.this.onWasPressedNative(m_delegate);
            }
        });
    }

    protected void onWasClosed(final boolean fullyWatched) {
        sendCallback(new Runnable() {
            @Override
            public void run() {
                AndroidAbstractInterstitialAdSource.this.onWasClosedNative(m_delegate, fullyWatched);
            }
        });
    }

    protected void onError() {
        sendCallback(new Runnable() {
            @Override
            public void run() {
                AndroidAbstractInterstitialAdSource.this.onErrorNative(m_delegate);
            }
        });
    }

    /**
     * Without a ThreadManager the event is logged and dropped; it is never run on the caller's
     * thread.
     */
    private void sendCallback(final Runnable runnable) {
        final ThreadManager threadManager = CoreContext.getInstance().getService(ThreadManager.class);
        if (threadManager == null) {
            ZLog.error(TAG, "Thread manager is absent! Can't send callbacks.");
        } else {
            threadManager.runOnGameThread(runnable);
        }
    }

    private native void onWillBeShownNative(long delegate);

    private native void onWasPressedNative(long delegate);

    private native void onWasClosedNative(long delegate, boolean fullyWatched);

    private native void onErrorNative(long delegate);
}
