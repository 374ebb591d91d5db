/*
 * Sets a one-shot RTC_WAKEUP alarm delaySeconds from now that broadcasts the notification bundle
 * to NotificationBroadcastReceiver. The notification id serves as the request code with
 * FLAG_UPDATE_CURRENT, so scheduling the same id again replaces the pending alarm, and
 * AndroidNotificationManager.cancel can find it. A zero or negative delay fires at once.
 */
package com.zf3.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;

public class NotificationScheduler {
	public static void scheduleNotification(Context context, int notificationId, int delaySeconds, Bundle notificationData) {
		Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
		intent.putExtra("notification", notificationData);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, delaySeconds);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}
}
