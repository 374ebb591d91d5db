package com.zf3.core.events;

/**
 * Event that is triggered when new intent is received by activity.
 */
public class NewIntentReceived {
}
