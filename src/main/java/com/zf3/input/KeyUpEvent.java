/*
 * EventBus message carrying a released key's code to AndroidInputManager.
 */
package com.zf3.input;

public class KeyUpEvent {
    private final int keyCode;

    public KeyUpEvent(int keyCode) {
        this.keyCode = keyCode;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
