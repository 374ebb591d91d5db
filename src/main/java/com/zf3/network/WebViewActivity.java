/*
 * Shows the URL from the "url" extra in a full-window WebView, as launched by
 * AndroidNetworkManager.openInWebView, and closes itself when paused.
 */
package com.zf3.network;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		
		// requestFeature must run before setContentView, which is why the content view is set
		// last.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		WebView webView = new WebView(this);
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading in the same view and returning true keeps link navigation inside this
				// activity instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});
		
		setContentView(webView);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Finishing on pause means leaving this screen closes it rather than keeping it in the
		// back stack.
		finish();
	}
	
}
