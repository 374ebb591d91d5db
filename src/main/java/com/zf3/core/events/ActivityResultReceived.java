package com.zf3.core.events;

import android.content.Intent;

/**
 * Event that is triggered when the game activity receives a result of an activity it started.
 */
public class ActivityResultReceived {
    public final int requestCode;
    public final int resultCode;
    /**
     * This may be null when the started activity returned no result data.
     */
    public final Intent data;

    public ActivityResultReceived(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }
}
