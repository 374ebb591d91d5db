/*
 * Turns the string extras of a remote message into a notification bundle and schedules it locally.
 * The id defaults to -1 and the delay to 1 second. When title, content and customData are all
 * missing, nothing is scheduled. customData is read as a JSON object whose top-level entries are
 * copied either as strings or, when they are objects themselves, as nested bundles.
 */
package com.zf3.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMessageBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}

		int notificationId = BundleIntReader.getIntOrDefault(extras, "id", -1);
		int delay = BundleIntReader.getIntOrDefault(extras, "delay", 1);
		String title = extras.getString("title");
		String content = extras.getString("content");
		String customData = extras.getString("customData");

		if (title == null && content == null && customData == null) {
			return;
		}

		Bundle notificationData = new Bundle();
		notificationData.putInt("id", notificationId);
		notificationData.putString("title", title);
		notificationData.putString("message", content);

		if (customData != null) {
			// Invalid JSON adds no custom entries, but the title and message are still scheduled.
			try {
				JSONObject dataObject = new JSONObject(customData);
				Iterator<String> keys = dataObject.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// getString turns numbers into text, so {"collapse_id":3} is stored as "3",
					// which is why readers use BundleIntReader.
					String value = dataObject.getString(key);
					// Values that are JSON objects themselves become nested bundles.
					Bundle parsedBundle = jsonToBundle(value);
					if (parsedBundle != null) {
						notificationData.putBundle(key, parsedBundle);
					} else {
						notificationData.putString(key, value);
					}
				}
			} catch (JSONException e) {
				Log.e("Notifications", "Custom data object is not a valid JSON: ", e);
			}
		}

		NotificationScheduler.scheduleNotification(context, notificationId, delay, notificationData);
	}

	/**
	 * Returns null for any value that is not a JSON object, such as "news" or "3", which is how
	 * the caller tells plain values apart; nested values are flattened to strings.
	 */
	private static Bundle jsonToBundle(String jsonString) {
		Bundle bundle;
		try {
			bundle = new Bundle();
			JSONObject object = new JSONObject(jsonString);
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				String value = object.getString(key);
				bundle.putString(key, value);
			}
		} catch (JSONException e) {
			bundle = null;
		}

		return bundle;
	}
}
