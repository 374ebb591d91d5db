/*
 * Checks that AndroidThreadManager runs UI work on the main looper's thread when asked from the
 * game thread. It also checks that requestUICallback reaches the recorded native
 * fetchAndRunQueuedUIOperations with the manager's handle, 77, until cleanup. Finally, with the
 * GLSurfaceView service removed, game-thread work must be dropped and logged as an error.
 */
package com.zf3.threads;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.zf3.HostTest;
import com.zf3.core.CoreContext;
import com.zf3.engine.Engine;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


public class AndroidThreadManagerTest extends HostTest {
    @Test
    public void uiWorkAndCallbacksRunOnTheMainThreadUntilCleanup() throws Exception {
        AndroidThreadManager threads = new AndroidThreadManager(77);

        AtomicReference<Thread> ui = new AtomicReference<>();
        threads.runOnGameThread(() -> {
            threads.runOnUIThread(() -> ui.set(Thread.currentThread()));
            threads.requestUICallback();
        });
        settle();
        assertSame(Looper.getMainLooper().getThread(), ui.get());
        // The handle is recorded as a boxed long, so the expected list must hold 77L rather than
        // the int 77.
        assertEquals(Arrays.<Object>asList(77L), Engine.calls("fetchAndRunQueuedUIOperations").get(0).args);

        threads.cleanup();
        threads.requestUICallback();
        settle();
        // The count is still one, so the request made after cleanup must not have reached the
        // native side.
        assertEquals(1, Engine.calls("fetchAndRunQueuedUIOperations").size());

        GLSurfaceView view = CoreContext.getInstance().getService(GLSurfaceView.class);
        CoreContext.getInstance().putService(GLSurfaceView.class, null);
        AtomicBoolean ran = new AtomicBoolean();
        threads.runOnGameThread(() -> ran.set(true));
        // The view is restored before settling, yet the task still does not run, so the failure is
        // decided when runOnGameThread is called.
        CoreContext.getInstance().putService(GLSurfaceView.class, view);
        settle();
        assertFalse(ran.get());
        assertTrue(Engine.logText().contains("E/Threads: Failed to run"));
    }
}
