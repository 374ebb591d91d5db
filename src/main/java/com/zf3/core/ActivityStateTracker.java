/*
 * Tracks whether the game activity is currently resumed by listening for pause, resume and destroy
 * events on the shared event bus.
 */
package com.zf3.core;

import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import org.greenrobot.eventbus.Subscribe;

public class ActivityStateTracker {
    private boolean resumed = false;

    /**
     * Subscribes at construction, so isResumed reads false until the first resume event arrives.
     */
    public ActivityStateTracker() {
        CoreContext.getInstance().getEventBus().register(this);
    }

    public boolean isResumed() {
        return resumed;
    }

    @Subscribe
    public void gameActivityOnPause(GameActivityOnPauseCalled event) {
        resumed = false;
    }

    @Subscribe
    public void gameActivityOnResume(GameActivityOnResumeCalled event) {
        resumed = true;
    }

    /**
     * After this the tracker stops receiving events, and its flag keeps its last value.
     */
    @Subscribe
    public void gameActivityOnDestroy(GameActivityOnDestroyCalled event) {
        CoreContext.getInstance().getEventBus().unregister(this);
    }
}
