/*
 * Declares how work is posted to the UI thread or the game thread.
 */
package com.zf3.threads;

public interface ThreadManager
{
    void runOnUIThread(final Runnable runnable);
    void runOnGameThread(final Runnable runnable);
}
