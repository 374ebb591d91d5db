/*
 * Registers itself as the ThreadManager service and moves work onto the Android main thread or the
 * GL thread. requestUICallback posts a task to the main looper that drains the UI operations
 * queued in native code through the handle. cleanup zeroes the handle. Both are synchronized, so a
 * drain cannot overlap the reset, and drains that run afterwards do nothing.
 */
package com.zf3.threads;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.zf3.core.CoreContext;
import com.zf3.core.ZLog;

public class AndroidThreadManager implements ThreadManager
{
    private long nativeHandle;

    public AndroidThreadManager(long nativeHandle)
    {
        this.nativeHandle = nativeHandle;

        CoreContext.getInstance().putService(ThreadManager.class, this);
    }

    public void requestUICallback()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                runQueuedUIOperations();
            }
        });
    }

    private synchronized void runQueuedUIOperations()
    {
        // A zero handle means cleanup has run, so the native call is skipped.
        if (nativeHandle != 0) fetchAndRunQueuedUIOperations(nativeHandle);
    }

    private native void fetchAndRunQueuedUIOperations(long nativeHandle);

    public synchronized void cleanup()
    {
        nativeHandle = 0;
    }

    @Override
    public void runOnUIThread(final Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Override
    public void runOnGameThread(final Runnable runnable)
    {
        GLSurfaceView glSurfaceView = CoreContext.getInstance().getService(GLSurfaceView.class);
        if (glSurfaceView != null)
        {
            glSurfaceView.queueEvent(runnable);
        }
        else
        {
            // With no GLSurfaceView service registered, the runnable is dropped and only logged.
            ZLog.error("Threads", "Failed to run operation on the GL thread.");
        }
    }
}
