package com.zf3.core.events;

/**
 * Event that is triggered when the game activity's onResume is called.
 */
public class GameActivityOnResumeCalled {
}
