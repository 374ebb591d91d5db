/*
 * Forwards memory pressure to native code identified by a handle. Two sources feed it: the system
 * trim and low-memory callbacks, registered on the app context in the constructor, and explicit
 * checkMemoryConsumption polls that compare native heap size with total device memory. Both map
 * their input to a level and post it through postWarning to the game thread, where native
 * onMemoryWarning receives the handle. invalidate zeroes the handle and unregisters, after which
 * postWarning drops warnings.
 */
package com.zf3.memory;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Debug;

import com.zf3.core.ZLog;
import com.zf3.core.CoreContext;
import com.zf3.threads.ThreadManager;

public class LowMemoryListener implements ComponentCallbacks2 {
	
	private long nativeHandle = 0;
	
	public LowMemoryListener(long nativeHandle) {
		// The handle is stored before the context check, so even without registration the polling
		// path can still post warnings.
		this.nativeHandle = nativeHandle;
		
		Context context = CoreContext.getInstance().getAppContext();
		if (context == null) {
			ZLog.error("Memory", "Can't pass memory warnings - global context is absent.");
			return;
		}
		
		context.registerComponentCallbacks(this);
	}
	
	// Checking memory consumption.

	private double heapUsageRatio() {
		// MemoryInfo.totalMem, read below, exists from API level 16 (Jelly Bean), so older systems
		// report a ratio of 0 and never warn from polling.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			return 0;
		
		Activity activity = CoreContext.getInstance().getActivity();
		if (activity == null) {
			ZLog.error("Memory", "Can't check memory status - game activity is absent.");
			return 0;
		}

		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager == null) {
			ZLog.error("Memory", "Can't check memory status - `ActivityManager` is null.");
			return 0;
		}
		
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);
		
		long heapSize = Debug.getNativeHeapSize();
		long totalSystemMemory = mi.totalMem;
		
		if (totalSystemMemory == 0) {
			ZLog.error("Memory", "Can't check memory status - total memory size can't be 0.");
			return 0;
		}

		return ((double)heapSize) / ((double)totalSystemMemory);
	}
	
	public void checkMemoryConsumption() {
		double heapUsageRatio = heapUsageRatio();
		int level = levelForHeapRatio(heapUsageRatio);
		// Level 0 means the ratio is at most 0.25, so nothing is posted.
		if (level != 0) {
			postWarning(level);
		}
	}
	
	public void invalidate() {
		nativeHandle = 0;
		
		Context context = CoreContext.getInstance().getAppContext();
		if (context == null) {
			return;
		}

		context.unregisterComponentCallbacks(this);
	}

	// ComponentCallbacks implementation.

	@Override
	public void onTrimMemory(int level) {
		// Unlike the polling path, any mapped value is posted here, including 0 for UI_HIDDEN and
		// -1 for trim levels not listed in the switch.
		postWarning(levelForTrimLevel(level));
	}

	@Override
	public void onLowMemory() {
		// A low-memory callback is treated like the most severe background trim level, which maps
		// to 3.
		onTrimMemory(TRIM_MEMORY_COMPLETE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {}
	
	// Internal helpers.
	
	private void postWarning(final int level) {
		if (nativeHandle == 0) {
			ZLog.warning("Memory", "Received a memory warning, but listener is already dead.");
			return;
		}

		ThreadManager threadManager = CoreContext.getInstance().getService(ThreadManager.class);
		if (threadManager == null) {
			ZLog.error("Memory", "Can't pass memory warning - thread manager is absent or dead.");
			return;
		}
		
		threadManager.runOnGameThread(new Runnable() {
			public void run() {
				// nativeHandle is read when the runnable runs on the game thread, not when it is
				// posted, so an invalidate in between passes 0.
				onMemoryWarning(nativeHandle, level);
			}
		});
	}
	
	/**
	 * Thresholds are strict. Example: a 600 MB native heap on a 1500 MB device gives 0.4, which is
	 * not above 0.4, so the level is 1; 700 MB gives about 0.47 and level 2.
	 */
	private int levelForHeapRatio(double ratio) {
		if (ratio > 0.5)
			return 3;
		if (ratio > 0.4)
			return 2;
		if (ratio > 0.25)
			return 1;
		return 0;
	}
	
	/**
	 * Background-side trim levels and running-side levels fold onto the same 0 to 3 scale, so
	 * RUNNING_CRITICAL and COMPLETE both give 3.
	 */
	private int levelForTrimLevel(int level) {
		switch (level) {
		case TRIM_MEMORY_UI_HIDDEN:
			return 0;
		case TRIM_MEMORY_BACKGROUND:
			return 1;
		case TRIM_MEMORY_MODERATE:
			return 2;
		case TRIM_MEMORY_COMPLETE:
			return 3;
		case TRIM_MEMORY_RUNNING_CRITICAL:
			return 3;
		case TRIM_MEMORY_RUNNING_LOW:
			return 2;
		case TRIM_MEMORY_RUNNING_MODERATE:
			return 1;
		default:
			return -1;
		}
	}
	
	// Native handler.
	
	private native void onMemoryWarning(long nativeHandle, int level);
	
}
