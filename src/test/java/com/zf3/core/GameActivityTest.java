/*
 * Starts GameActivity under HostTest and checks how it wires into CoreContext and the engine. It
 * registers itself and its application context, calls nativeOnCreate once, and tracks resume state
 * through pause and resume. It forwards touch and back-key events to the engine without finishing,
 * runs game-thread work on a GLThread, and on destroy calls nativeOnDestroy and clears the
 * activity.
 */
package com.zf3.core;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zf3.HostTest;
import com.zf3.engine.Engine;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class GameActivityTest extends HostTest {
    @Test
    public void startRunsTheEngineAndPassesLifecycleAndInputOn() throws Exception {
        CoreContext core = CoreContext.getInstance();
        assertSame(activity, core.getActivity());
        assertSame(activity.getApplicationContext(), core.getAppContext());
        assertEquals(1, Engine.calls("nativeOnCreate").size());
        ActivityStateTracker tracker = core.getService(ActivityStateTracker.class);
        assertTrue(tracker.isResumed());

        controller.pause();
        assertFalse(tracker.isResumed());
        controller.resume();
        assertTrue(tracker.isResumed());

        // MotionEvent.obtain needs both a down time and an event time, and both come from the
        // uptime clock.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 12f, 34f, 0));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The three arguments after the first are 0 and the touch coordinates 12 and 34.
        assertEquals(Arrays.<Object>asList(0, 12f, 34f), Engine.calls("onTouchDown").get(0).args.subList(1, 4));
        assertEquals(1, Engine.calls("onBackPressed").size());
        assertEquals(1, Engine.calls("onBackReleased").size());
        // Back press and release are passed to the engine without finishing the activity.
        assertFalse(activity.isFinishing());

        AtomicReference<Thread> gameThread = new AtomicReference<Thread>();
        core.getService(com.zf3.threads.ThreadManager.class).runOnGameThread(() -> gameThread.set(Thread.currentThread()));
        settle();
        // GLSurfaceView names its render thread "GLThread-…", so this shows runOnGameThread ran
        // the task there; settle waited for that queue.
        assertTrue(gameThread.get().getName().startsWith("GLThread"));

        // After this destroy, HostTest.stopGame finds the activity destroyed and does not destroy
        // it again.
        controller.pause().stop().destroy();
        assertEquals(1, Engine.calls("nativeOnDestroy").size());
        assertNull(core.getActivity());
    }
}
