package com.zf3.core.events;

/**
 * Event that is triggered when the game activity's onDestroy is called.
 */
public class GameActivityOnDestroyCalled {
}
