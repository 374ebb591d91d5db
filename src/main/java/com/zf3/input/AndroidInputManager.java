/*
 * Receives key and touch events from the default EventBus and forwards them to a native
 * counterpart identified by a handle. Only the back key is passed on; other key codes are logged
 * as warnings. Touch events are split per pointer, and each pointer's id and coordinates go to one
 * of four native callbacks chosen by the action. Registration happens in the constructor, so
 * cleanup must be called to stop delivery.
 */
package com.zf3.input;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zf3.core.ZLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AndroidInputManager {
    private final long nativeHandle;

    public AndroidInputManager(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        EventBus.getDefault().register(this);
    }

    /**
     * Detaches the object from the event bus.
     * Should be called before discarding the object.
     */
    public void cleanup() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onKeyDown(KeyDownEvent event) {
        final int keyCode = event.getKeyCode();
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed(nativeHandle);
                break;

            default:
                ZLog.warning("Input", "Unknown KeyCode: " + keyCode);
                break;
        }
    }

    @Subscribe
    public void onKeyUp(KeyUpEvent event) {
        final int keyCode = event.getKeyCode();
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackReleased(nativeHandle);
                break;

            default:
                ZLog.warning("Input", "Unknown KeyCode: " + keyCode);
                break;
        }
    }

    @Subscribe
    public void onTouchEvent(TouchEvent event) {
        MotionEvent motionEvent = event.getMotionEvent();

        // Masked actions not listed here are ignored.
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Down and up concern only the pointer at the action index. Example: a second
                // finger landing gives ACTION_POINTER_DOWN with action index 1, so only that
                // finger is reported.
                dispatchPointer(motionEvent.getActionIndex(), motionEvent, TouchAction.Down);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                dispatchPointer(motionEvent.getActionIndex(), motionEvent, TouchAction.Up);
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancel ends every pointer in the event, so each one is reported.
                for (int i = 0; i < motionEvent.getPointerCount(); ++i) {
                    dispatchPointer(i, motionEvent, TouchAction.Cancel);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // A move event carries positions for all active pointers, so each is reported,
                // including those that did not move.
                for (int i = 0; i < motionEvent.getPointerCount(); ++i) {
                    dispatchPointer(i, motionEvent, TouchAction.Move);
                }
                break;
        }
    }

    /**
     * Proxies internal touch handling mechanism.
     * Dispatches touch event extracting useful info out of MotionEvent.
     * @param pointerIndex An index of the pointer within the MotionEvent.
     * @param motionEvent MotionEvent defining the action.
     * @param action One of the {@link TouchAction} values.
     */
    private void dispatchPointer(int pointerIndex, MotionEvent motionEvent, TouchAction action) {
        // The id, unlike the index, stays the same for a finger across events, so native can match
        // the down, moves and up of one finger by it.
        final int id = motionEvent.getPointerId(pointerIndex);
        final float x = motionEvent.getX(pointerIndex);
        final float y = motionEvent.getY(pointerIndex);

        switch (action) {
            case Down:
                onTouchDown(nativeHandle, id, x, y);
                break;
            case Up:
                onTouchUp(nativeHandle, id, x, y);
                break;
            case Move:
                onTouchMove(nativeHandle, id, x, y);
                break;
            case Cancel:
                onTouchCancel(nativeHandle, id, x, y);
                break;
        }
    }

    /**
     * Used only inside this class, to pick the native callback in dispatchPointer.
     */
    enum TouchAction { Down, Move, Up, Cancel }

    private native void onBackPressed(long nativeHandle);
    private native void onBackReleased(long nativeHandle);

    private native void onTouchDown(long nativeHandle, int id, float x, float y);
    private native void onTouchMove(long nativeHandle, int id, float x, float y);
    private native void onTouchUp(long nativeHandle, int id, float x, float y);
    private native void onTouchCancel(long nativeHandle, int id, float x, float y);
}
