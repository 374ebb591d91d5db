/*
 * Connects native game code to Android notifications through a pointer it holds for its whole
 * lifetime. The constructor subscribes to the event bus and registers the object as a CoreContext
 * service, and the activity-destroy event undoes both, so no event is forwarded after that. Events
 * for a new intent or a refreshed token are passed on to native callbacks. The public methods
 * schedule or cancel alarms, clear shown notifications, read the notification extras of the
 * activity's current intent and fetch the Firebase token asynchronously.
 */
package com.zf3.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.zf3.core.CoreContext;
import com.zf3.core.ZLog;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.NewIntentReceived;
import com.zf3.notifications.events.InstanceIdTokenReceived;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AndroidNotificationManager {
	/**
	 * Passed unchanged as the first argument of every native callback below.
	 */
	private final long nativePointer;

	public AndroidNotificationManager(long nativePointer) {
		this.nativePointer = nativePointer;
		EventBus.getDefault().register(this);
		CoreContext.getInstance().putService(AndroidNotificationManager.class, this);
	}

	@Subscribe
	public void onApplicationWillTerminate(GameActivityOnDestroyCalled event) {
		EventBus.getDefault().unregister(this);
		CoreContext.getInstance().putService(AndroidNotificationManager.class, null);
	}

	@Subscribe
	public void onNewIntent(NewIntentReceived event) {
		// Reads the activity's current intent, not the event. The launch intents built in
		// NotificationBroadcastReceiver carry a "notification" bundle, and an intent without one
		// wakes nothing.
		Bundle notificationBundle = getNotificationBundle();
		if (notificationBundle == null) {
			return;
		}

		onHasBeenWokenByNotification(nativePointer);
	}

	@Subscribe
	public void onInstanceIdTokenReceived(InstanceIdTokenReceived event) {
		onInstanceIdTokenReceived(nativePointer);
	}

	public void cancel(int notificationId) {
		Context context = CoreContext.getInstance().getAppContext();
		Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
		// FLAG_NO_CREATE yields null when no matching alarm intent exists, so cancelling an id
		// that was never scheduled does nothing. The match uses the same receiver class and
		// request code that NotificationScheduler uses.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}
	}

	public void clearShown() {
		Context context = CoreContext.getInstance().getAppContext();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	public String getNotificationActionId() {
		Activity activity = CoreContext.getInstance().getActivity();
		Bundle extras = activity.getIntent().getExtras();

		if (extras != null) {
			// Holds "default" for a tap on the notification body, or the action key for a button
			// tap.
			return extras.getString("action_id");
		} else {
			return null;
		}
	}

	public void requestToken() {
		// Runs asynchronously: on success the token reaches native code through
		// onInstanceIdTokenRetrieved, and on failure it is only logged, so native code hears
		// nothing.
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
					@Override
					public void onSuccess(InstanceIdResult result) {
						String token = result.getToken();
						ZLog.debug("Notifications", "Token retrieved: " + token);
						onInstanceIdTokenRetrieved(nativePointer, token);
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						ZLog.errorException("Notifications", "Token retrieval failed: ", e);
					}
				});
	}

	public void schedule(Bundle notificationData) {
		// A missing or non-int id becomes -1, and a missing or non-int delay becomes 1 second.
		int notificationId = notificationData.getInt("id", -1);
		int delaySeconds = notificationData.getInt("delay", 1);

		NotificationScheduler.scheduleNotification(CoreContext.getInstance().getAppContext(), notificationId, delaySeconds, notificationData);
	}

	public Bundle getNotificationBundle() {
		Activity activity = CoreContext.getInstance().getActivity();
		Bundle extras = activity.getIntent().getExtras();
		if (extras != null) {
			return extras.getBundle("notification");
		} else {
			return null;
		}
	}

	private native void onInstanceIdTokenRetrieved(long notificationManagerPtr, String token);

	private native void onInstanceIdTokenReceived(long notificationManagerPtr);

	private native void onHasBeenWokenByNotification(long notificationManagerPtr);
}
