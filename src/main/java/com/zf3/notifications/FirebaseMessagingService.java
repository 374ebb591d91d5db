/*
 * Turns Firebase Cloud Messaging callbacks into explicit broadcasts inside this app. A data
 * message's string map becomes intent extras under REMOTE_MESSAGE_RECEIVED, and messages with an
 * empty data map are dropped. A new token is posted on the event bus, where
 * AndroidNotificationManager subscribes to it, and is also broadcast under FIREBASE_TOKEN_RECEIVED
 * with a "token" extra.
 */
package com.zf3.notifications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.zf3.notifications.events.InstanceIdTokenReceived;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
	@Override
	public void onMessageReceived(RemoteMessage message) {
		if (message.getData().size() > 0) {
			Map<String, String> data = message.getData();
			Intent messageIntent = new Intent();
			messageIntent.setAction("com.zf3.notifications.REMOTE_MESSAGE_RECEIVED");
			messageIntent.putExtras(toBundle(data));
			broadcastToReceivers(this, messageIntent);
		}
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);

		Log.d("Notifications", String.format("Refreshed token received: \"%s\".", token));
		EventBus.getDefault().post(new InstanceIdTokenReceived(token));

		Intent intent = new Intent();
		intent.setAction("com.zf3.notifications.FIREBASE_TOKEN_RECEIVED");

		Bundle extra = new Bundle();
		extra.putString("token", token);
		intent.putExtras(extra);

		broadcastToReceivers(this, intent);
	}

	// Sends the intent explicitly to every receiver of this app that declares a matching filter.
	private static void broadcastToReceivers(Context context, Intent intent) {
		// Setting the package limits the query to this app's receivers. Each receiver gets its own
		// copy, so setting the component leaves the shared intent untouched.
		intent.setPackage(context.getPackageName());
		for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			Intent notifyIntent = new Intent(intent);
			notifyIntent.setComponent(new ComponentName(
					receiver.activityInfo.applicationInfo.packageName,
					receiver.activityInfo.name));
			context.sendBroadcast(notifyIntent);
		}
	}

	/**
	 * Every value stays a string, which is why receivers read numeric fields such as "id" through
	 * BundleIntReader.
	 */
	private static Bundle toBundle(Map<String, String> data) {
		Bundle bundle = new Bundle();

		for (Map.Entry<String, String> entry : data.entrySet()) {
			bundle.putString(entry.getKey(), entry.getValue());
		}

		return bundle;
	}
}
