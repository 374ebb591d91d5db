/*
 * Checks LowMemoryListener with id 9. Memory callbacks become onMemoryWarning engine calls that
 * carry the id and a level, these calls wait on the GLSurfaceView event queue, and invalidate
 * stops further warnings. A shadow of Debug sets the native heap size. With total memory fixed at
 * 2000, that heap size drives the levels from checkMemoryConsumption.
 */
package com.zf3.memory;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Debug;

import com.zf3.HostTest;
import com.zf3.core.CoreContext;
import com.zf3.engine.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static android.content.ComponentCallbacks2.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = LowMemoryListenerTest.HeapShadow.class)
public class LowMemoryListenerTest extends HostTest {
    /**
     * Replaces Debug.getNativeHeapSize with the settable static heap, so checkMemoryConsumption
     * sees the sizes each test chooses.
     */
    @Implements(Debug.class)
    public static class HeapShadow {
        static long heap;
        @Implementation protected static long getNativeHeapSize() { return heap; }
    }

    private static List<Object> levels() {
        List<Object> found = new ArrayList<>();
        for (Engine.Call call : Engine.calls("onMemoryWarning")) {
            // Keeps only warnings whose first argument is 9L, the id given to the listeners here,
            // and collects their second argument, the level.
            if (call.args.get(0).equals(9L)) found.add(call.args.get(1));
        }
        return found;
    }

    @Test
    public void warningsGoToTheGameThreadUntilInvalidated() throws Exception {
        LowMemoryListener listener = new LowMemoryListener(9);
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the GL event queue on a latch. While it holds, warnings cannot have run, which
        // shows they go through the queue and are not called inline.
        CoreContext.getInstance().getService(GLSurfaceView.class).queueEvent(() -> {
            try { hold.await(); } catch (InterruptedException e) { }
        });
        activity.getApplication().onTrimMemory(TRIM_MEMORY_RUNNING_LOW);
        activity.getApplication().onLowMemory();
        assertTrue(levels().isEmpty());
        hold.countDown();
        settle();
        // TRIM_MEMORY_RUNNING_LOW gave level 2 and onLowMemory gave level 3, in the order the
        // callbacks came.
        assertEquals(Arrays.<Object>asList(2, 3), levels());

        listener.invalidate();
        activity.getApplication().onLowMemory();
        // After invalidate, neither the application callback nor a direct call adds a warning, so
        // the count stays at 2.
        listener.onLowMemory();
        settle();
        assertEquals(2, levels().size());
    }

    @Test
    public void heapRatiosAndTrimLevelsGiveLevels() throws Exception {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 2000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        LowMemoryListener listener = new LowMemoryListener(9);
        // Against total memory 2000 the thresholds sit at 500, 800 and 1000 (ratios 0.25, 0.4 and
        // 0.5), and each threshold itself stays on the lower side. So 500 gives no warning, 501
        // and 800 give 1, 801 and 1000 give 2, and 1001 gives 3.
        for (long heap : new long[] {500, 501, 800, 801, 1000, 1001}) {
            HeapShadow.heap = heap;
            listener.checkMemoryConsumption();
        }
        for (int trim : new int[] {TRIM_MEMORY_RUNNING_MODERATE, TRIM_MEMORY_RUNNING_CRITICAL, TRIM_MEMORY_UI_HIDDEN,
                TRIM_MEMORY_BACKGROUND, TRIM_MEMORY_MODERATE, 1}) {
            listener.onTrimMemory(trim);
        }
        settle();
        assertEquals(Arrays.<Object>asList(1, 1, 2, 2, 3, 1, 3, 0, 1, 2, -1), levels());
        // Stops this listener so it reports nothing after the test.
        listener.invalidate();
    }
}
