/*
 * Resolves app storage paths and checks files and bundled assets through the app context held by
 * CoreContext. Each method looks the context up on every call. While no context is set, the
 * directory and asset manager getters return null and assetExists returns false, so callers must
 * handle that absence.
 */
package com.zf3.io;

import android.content.Context;
import android.content.res.AssetManager;

import com.zf3.core.CoreContext;

import java.io.File;
import java.io.IOException;

public class AndroidFileSystem {
	
	public String filesDirectory() {
		Context context = CoreContext.getInstance().getAppContext();
		return context == null ? null : context.getFilesDir().getAbsolutePath();
	}
	
	public String cachesDirectory() {
		Context context = CoreContext.getInstance().getAppContext();
		return context == null ? null : context.getCacheDir().getAbsolutePath();
	}
	
	public boolean fileExists(String path) {
		return new File(path).exists();
	}
	
	public boolean assetExists(String assetPath) {
		Context context = CoreContext.getInstance().getAppContext();
		if (context == null)
			return false;

		AssetManager assetManager = context.getAssets();
		try {
			// Opening the asset is the existence test: a missing path throws IOException, caught
			// below as false. The stream is closed at once because only the outcome matters.
			assetManager.open(assetPath).close();
		} catch (IOException e) {
			return false;
		}

		return true;
	}
	
	public Object assetManager() {
		Context context = CoreContext.getInstance().getAppContext();
		return context == null ? null : context.getAssets();
	}
	
}
