/*
 * Reports the active network kind as an integer code, and opens URLs either in an external handler
 * or in WebViewActivity. Both open methods start activities from the current activity held by
 * CoreContext. Before launching, each checks that some activity resolves the intent and returns
 * false instead of launching when none does.
 */
package com.zf3.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import com.zf3.core.CoreContext;

public class AndroidNetworkManager {
	
	/**
	 * Codes: 1 for Wi-Fi, 2 for Ethernet, 3 for mobile or WiMAX, 4 for any other type including a
	 * connected VPN, and -1 when nothing is found.
	 */
	public int networkType() {
		ConnectivityManager manager = (ConnectivityManager)CoreContext.getInstance().getAppContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		
		if (manager != null) {
			NetworkInfo network_info = manager.getActiveNetworkInfo();
			if (network_info != null) {
				switch (network_info.getType()) {
					case ConnectivityManager.TYPE_WIFI:
						return 1;
					case ConnectivityManager.TYPE_ETHERNET:
						return 2;
					case ConnectivityManager.TYPE_MOBILE:
					case ConnectivityManager.TYPE_MOBILE_MMS:
					case ConnectivityManager.TYPE_MOBILE_SUPL:
					case ConnectivityManager.TYPE_MOBILE_DUN:
					case ConnectivityManager.TYPE_MOBILE_HIPRI:
					case ConnectivityManager.TYPE_WIMAX:
						return 3;
					default:
						return 4;
				}
			}
			
			// Reached only when there is no active network info; from Lollipop on, a connected VPN
			// is still reported as 4.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				network_info = manager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
				if (network_info != null && network_info.isConnected()) {
					return 4;
				}
			}
		}
		
		return -1;
	}
	
	public boolean openUrl(String url) {
		// ACTION_VIEW with the URL as data lets the system choose a browser or another app
		// registered for that scheme.
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
		if (!canHandleIntent(intent))
			return false;
		
		CoreContext.getInstance().getActivity().startActivity(intent);
		return true;
	}
	
	public boolean openInWebView(String url) {
		// The intent names WebViewActivity explicitly, so it resolves only if that activity is
		// declared in the app manifest.
		Intent intent = new Intent(CoreContext.getInstance().getAppContext(), WebViewActivity.class);
		intent.putExtra("url", url);
		if (!canHandleIntent(intent))
			return false;
		
		CoreContext.getInstance().getActivity().startActivity(intent);
		return true;
	}
	
	private boolean canHandleIntent(Intent intent) {
		Activity activity = CoreContext.getInstance().getActivity();
		PackageManager manager = activity.getPackageManager();
		// MATCH_DEFAULT_ONLY limits the query to activities accepting the default category, as
		// startActivity needs for implicit intents. An empty list means startActivity would throw
		// ActivityNotFoundException.
		return manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}
	
}
