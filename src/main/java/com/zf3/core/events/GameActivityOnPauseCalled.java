package com.zf3.core.events;

/**
 * Event that is triggered when the game activity's onPause is called.
 */
public class GameActivityOnPauseCalled {
}
