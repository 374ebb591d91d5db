/*
 * Shows local notifications when their alarm broadcast arrives and handles taps on their buttons.
 * onReceive skips the work while the game is resumed, then hands the "notification" bundle to
 * NotificationBuilder. The builder sets a title (falling back to the app label), text, icons, a
 * content intent that relaunches the app with action "default", a sound on versions before O and
 * one button per action. On O and later it also creates the channel, or recreates it when the name
 * has changed. NotificationActionListener handles button taps by relaunching the app with the
 * chosen action id.
 */
package com.zf3.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.titarenkodev.robotics.R;
import com.zf3.core.ActivityStateTracker;
import com.zf3.core.CoreContext;
import com.zf3.core.ZLog;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!isAllowed()) {
			return;
		}

		// Scheduled intents carry the bundle under "notification"; when it is null, nothing is
		// shown.
		Bundle notificationData = intent.getExtras().getBundle("notification");
		if (notificationData == null) {
			return;
		}

		NotificationBuilder builder = new NotificationBuilder(context, notificationData);
		builder.show();
	}

	// Local notifications are not shown while the game is resumed.
	static boolean isAllowed() {
		// When no ActivityStateTracker service is registered, the notification is allowed.
		boolean allowed = true;

		ActivityStateTracker stateTracker = CoreContext.getInstance().getService(ActivityStateTracker.class);
		if (stateTracker != null) {
			if (stateTracker.isResumed()) {
				allowed = false;
			}
		}

		return allowed;
	}

	/**
	 * Cancels notification id "id", then relaunches the app with the bundle and action id that
	 * AndroidNotificationManager reads back from the activity intent.
	 */
	public static class NotificationActionListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			Bundle notificationData = extras.getBundle("notification");
			String actionId = extras.getString("action_id");

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationData.getInt("id"));

			context.startActivity(createLaunchIntent(notificationData, actionId, context));
		}

		private static Intent createLaunchIntent(Bundle notificationData, String actionId, Context context) {
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			launchIntent.putExtra("notification", notificationData);
			launchIntent.putExtra("action_id", actionId);

			return launchIntent;
		}
	}


	/**
	 * Single-use helper: show() creates the compat builder first and each later step writes into
	 * it, so those steps must run after it exists.
	 */
	private static class NotificationBuilder {
		NotificationCompat.Builder builder;
		private Context context;
		private Bundle data;

		public NotificationBuilder(Context context, Bundle notificationData) {
			this.context = context;
			this.data = notificationData;
		}

		public void show() {
			int notificationId = data.getInt("id");
			// collapse_id may arrive as text from remote data, hence BundleIntReader. For "3" the
			// notification is posted under 3 << 16 = 196608, apart from plain ids below 65536; 0,
			// missing or non-numeric values use "id".
			int collapseKey = BundleIntReader.getIntOrDefault(data, "collapse_id", 0);

			String channelId = getChannelId();
			builder = new NotificationCompat.Builder(context.getApplicationContext(), channelId);
			builder.setAutoCancel(true);
			applyTitleAndMessage();
			setContentIntent(notificationId);
			applyLegacySound();
			addActions();
			ensureNotificationChannel();
			Notification notification = builder.build();

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Notifications sharing a collapse id replace each other.
			notificationManager.notify(collapseKey != 0 ? collapseKey << 16 : notificationId, notification);
		}

		private void applyTitleAndMessage() {
			String title = data.getString("title");
			String message = data.getString("message");

			if (title == null || title.isEmpty()) {
				title = getAppName();
			}

			builder.setContentTitle(title);
			builder.setContentText(message);

			builder.setSmallIcon(R.drawable.icon_notif_small);
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_notif_large));
		}

		private void setContentIntent(int notificationId) {
			// Launch intents of one package compare equal, so the request code (the notification
			// id) keeps different notifications apart. FLAG_UPDATE_CURRENT stores the newest
			// extras when an id is reused.
			Intent intent = createDefaultActionIntent("default");

			PendingIntent pendingIntent = PendingIntent.getActivity(
					context,
					notificationId,
					intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			builder.setContentIntent(pendingIntent);
		}

		private void applyLegacySound() {
			// From O on, the sound comes from the channel set up in ensureNotificationChannel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				return;
			}

			Uri soundUri = getSoundUri();
			// A custom sound keeps only the default lights; without one, both the default sound
			// and lights apply.
			if (soundUri != null) {
				builder.setSound(soundUri);
				builder.setDefaults(Notification.DEFAULT_LIGHTS);
			} else {
				builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
			}
		}

		private void addActions() {
			int notificationId = data.getInt("id");

			// Buttons appear only when both "category_id" and "actions" are present. The "default"
			// key is skipped because the body tap already launches with it.
			String category = data.getString("category_id");
			if (category == null) {
				return;
			}

			Bundle actions = data.getBundle("actions");
			if (actions == null) {
				return;
			}

			for (String key : actions.keySet()) {
				if (key.equals("default")) {
					continue;
				}
				Intent intent = new Intent(context, NotificationActionListener.class);
				// Keeps the pending intents of different actions apart.
				intent.setAction(key);
				intent.putExtra("notification", data);
				intent.putExtra("action_id", key);
				intent.putExtra("category_id", category);

				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						context,
						notificationId,
						intent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				// The icon is a drawable named after the action key, or 0 when there is none; the
				// label is the bundle value, with the key as fallback.
				int iconId = getResourceId(key, "drawable");
				String actionTitle = actions.getString(key);
				if (actionTitle == null) {
					actionTitle = key;
				}

				NotificationCompat.Action action = new NotificationCompat.Action(iconId, actionTitle, pendingIntent);
				builder.addAction(action);
			}
		}

		/**
		 * The channel name comes from "channel_name", otherwise from a string resource named like
		 * the channel id, otherwise from the id itself.
		 */
		private void ensureNotificationChannel() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				return;
			}

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			Bundle channelInfo = data.getBundle("channel_info");
			String channelId = getChannelId();
			String channelName = null;

			if (channelInfo != null) {
				channelName = channelInfo.getString("channel_name");
			}

			if (channelName == null) {
				int channelNameId = getResourceId(channelId, "string");
				if (channelNameId != 0) {
					channelName = context.getResources().getString(channelNameId);
				}
			}

			if (channelName == null) {
				channelName = channelId;
			}

			// A channel that already exists with the same name is left alone. Android keeps most
			// settings of an existing channel, so the importance and sound below mainly take
			// effect on first creation.
			NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
			if (notificationChannel != null) {
				if (notificationChannel.getName().toString().equals(channelName)) {
					return;
				}
			}

			int importance = NotificationManager.IMPORTANCE_DEFAULT;

			if (channelInfo != null) {
				int providedImportance = BundleIntReader.getIntOrDefault(channelInfo, "channel_importance", importance);
				// Values other than the five listed constants, such as 7, keep IMPORTANCE_DEFAULT.
				switch (providedImportance) {
					case NotificationManager.IMPORTANCE_DEFAULT:
					case NotificationManager.IMPORTANCE_HIGH:
					case NotificationManager.IMPORTANCE_LOW:
					case NotificationManager.IMPORTANCE_MIN:
					case NotificationManager.IMPORTANCE_NONE:
						importance = providedImportance;
						break;
				}
			}

			notificationChannel = new NotificationChannel(channelId, channelName, importance);

			Uri soundUri = getSoundUri();
			if (soundUri != null) {
				AudioAttributes attributes = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_NOTIFICATION)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.build();

				notificationChannel.setSound(soundUri, attributes);
			}

			notificationManager.createNotificationChannel(notificationChannel);
		}

		private Intent createDefaultActionIntent(String actionId) {
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			launchIntent.putExtra("notification", data);
			launchIntent.putExtra("action_id", actionId);

			return launchIntent;
		}

		private Uri getSoundUri() {
			Uri uri = null;

			Bundle channelInfo = data.getBundle("channel_info");
			if (channelInfo != null) {
				String soundName = channelInfo.getString("sound");
				if (soundName != null && !soundName.isEmpty()) {
					uri = Uri.parse(String.format("%s://%s/raw/%s",
							ContentResolver.SCHEME_ANDROID_RESOURCE,
							context.getPackageName(),
							soundName));
				}
			}

			return uri;
		}

		/**
		 * show() and ensureNotificationChannel both call this on the same data, so they agree on
		 * the channel; it falls back to "default".
		 */
		private String getChannelId() {
			String channelId = null;
			Bundle channelInfo = data.getBundle("channel_info");
			if (channelInfo != null) {
				channelId = channelInfo.getString("channel_id");
			}

			if (channelId == null) {
				channelId = "default";
			}

			return channelId;
		}

		private String getAppName() {
			PackageManager packageManager = context.getPackageManager();
			String packageName = context.getPackageName();

			ApplicationInfo applicationInfo = null;

			try {
				applicationInfo = packageManager.getApplicationInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				ZLog.warningException("Notifications", String.format("Couldn't get application info for \"%s\".", packageName), e);
			}

			return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
		}

		private int getResourceId(String name, String type) {
			// Returns 0 when no resource with that name and type exists.
			return context.getResources().getIdentifier(name, type, context.getPackageName());
		}
	}
}
