/*
 * EventBus message wrapping a MotionEvent, which AndroidInputManager splits into per-pointer
 * native touch calls.
 */
package com.zf3.input;

import android.view.MotionEvent;

public class TouchEvent {
    private final MotionEvent motionEvent;

    public TouchEvent(MotionEvent motionEvent) {
        this.motionEvent = motionEvent;
    }

    public final MotionEvent getMotionEvent() {
        return motionEvent;
    }
}
