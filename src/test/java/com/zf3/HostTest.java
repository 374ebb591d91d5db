package com.zf3;

import android.opengl.GLSurfaceView;

import com.zf3.core.CoreContext;
import com.zf3.core.GameActivity;
import com.zf3.engine.Engine;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;

/** Starts the game on the host before each test, as the launcher does, and stops it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected ActivityController<GameActivity> controller;
    protected GameActivity activity;

    @Before
    public void startGame() {
        // Clears the recorded engine calls so each test sees only its own.
        Engine.reset();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopGame() {
        // A subclass's @After may already have destroyed the activity.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Drops all services so the next test's setup starts empty.
        CoreContext.getInstance().clear();
    }

    /** Waits until the work queued on the GL thread so far has run, then runs the main looper. */
    protected static void settle() throws InterruptedException {
        GLSurfaceView view = CoreContext.getInstance().getService(GLSurfaceView.class);
        if (view != null) {
            CountDownLatch done = new CountDownLatch(1);
            // GL events run in queue order, so once this one runs, everything queued before it has
            // run.
            view.queueEvent(done::countDown);
            // Fails after 5 seconds instead of hanging on a stuck GL thread.
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
        ShadowLooper.idleMainLooper();
    }
}
