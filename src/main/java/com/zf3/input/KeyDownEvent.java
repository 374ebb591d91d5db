/*
 * EventBus message carrying a pressed key's code to AndroidInputManager.
 */
package com.zf3.input;

public class KeyDownEvent {
    private final int keyCode;

    public KeyDownEvent(int keyCode) {
        this.keyCode = keyCode;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
