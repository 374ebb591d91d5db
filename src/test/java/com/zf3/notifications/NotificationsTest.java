/*
 * Checks local and push notifications end to end. Scheduling through Engine.notificationManager
 * sets an RTC_WAKEUP alarm whose broadcast shows a notification. A tap or an action button
 * relaunches the activity with the notification data. Firebase tokens and messages reach the
 * engine and become scheduled notifications. Other tests cover channel setup from channel_info,
 * collapse ids, button rules, reading ints from bundles, and turning customData JSON into nested
 * bundles.
 */
package com.zf3.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.titarenkodev.robotics.R;
import com.zf3.HostTest;
import com.zf3.engine.Engine;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends HostTest {
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager manager() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ShadowNotificationManager shown() {
        return shadowOf(manager());
    }

    /** The OS fires the next alarm and delivers its broadcast. */
    private void fireAlarm() {
        // The looper is idled so the broadcast from the fired alarm is delivered before the
        // checks.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
    }

    /** The OS delivers a due notification's broadcast. */
    private void receive(Bundle data) {
        // The data goes under the "notification" extra, the same key the alarm's saved intent
        // carries.
        new NotificationBroadcastReceiver().onReceive(activity.getApplicationContext(), new Intent().putExtra("notification", data));
    }

    /** The OS hands the last started launch intent to the running singleTask game. */
    private void deliverLaunch() {
        controller.newIntent(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    private static Bundle note(int id, String title) {
        Bundle data = new Bundle();
        data.putInt("id", id);
        data.putString("title", title);
        data.putString("message", "Come back");
        return data;
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into "null" instead of throwing, so the assertion
        // fails cleanly.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void scheduledNotificationIsShownWhenTheAlarmFiresThenCancelledAndCleared() {
        Bundle data = note(5, "Hi");
        // A delay of 60 seconds is expected to give a trigger time of now + 60000 ms, within a
        // one-second tolerance.
        data.putInt("delay", 60);
        long now = Calendar.getInstance().getTimeInMillis();
        Engine.notificationManager.schedule(data);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(now + 60000, alarm.triggerAtTime, 1000);

        // Paused first, because nothing is shown while the activity is resumed.
        controller.pause();
        fireAlarm();
        Notification notification = shown().getNotification(5);
        assertEquals("Hi", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Come back", text(notification, Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon_notif_small, notification.getSmallIcon().getResId());
        assertTrue(notification.getLargeIcon() != null);
        // Without channel_info the notification uses the "default" channel.
        assertEquals("default", notification.getChannelId());

        Engine.notificationManager.schedule(note(6, "Later"));
        // Cancelling removes the pending alarm, and clearShown then empties the shown
        // notifications.
        Engine.notificationManager.cancel(6);
        assertNull(alarms().peekNextScheduledAlarm());
        Engine.notificationManager.clearShown();
        assertEquals(0, shown().size());
    }

    @Test
    public void tapOrActionButtonRelaunchesTheGameWithTheNotification() throws Exception {
        controller.pause();
        Bundle actions = new Bundle();
        actions.putString("later", "Later");
        Bundle data = note(7, "Hi");
        data.putString("category_id", "c");
        data.putBundle("actions", actions);
        receive(data);
        Notification notification = shown().getNotification(7);

        // A tap reports the action id "default" along with the original bundle.
        notification.contentIntent.send();
        deliverLaunch();
        assertEquals("default", Engine.notificationManager.getNotificationActionId());
        assertEquals("Hi", Engine.notificationManager.getNotificationBundle().getString("title"));

        // The button's broadcast needs an idled looper. It removes notification 7 and relaunches
        // with "later", the key of that action in the actions bundle.
        notification.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertNull(shown().getNotification(7));
        deliverLaunch();
        assertEquals("later", Engine.notificationManager.getNotificationActionId());

        // A plain MAIN intent is not counted, so the two notification launches give exactly two
        // wake-up calls.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(2, Engine.calls("onHasBeenWokenByNotification").size());
    }

    @Test
    public void pushTokenAndMessageReachTheEngineAndANotification() {
        Engine.notificationManager.requestToken();
        ShadowLooper.idleMainLooper();
        List<Object> retrieved = Engine.calls("onInstanceIdTokenRetrieved").get(0).args;
        // Argument 1 is the retrieved token; only its length is checked.
        assertEquals(36, ((String) retrieved.get(1)).length());

        // A receiver of the app that listens for new tokens.
        ComponentName listener = new ComponentName(activity.getPackageName(), "com.zf3.TokenListener");
        shadowOf(activity.getPackageManager()).addReceiverIfNotPresent(listener);
        // The filter matches the token broadcast, so the check below can expect it sent explicitly
        // to this receiver along with the new token.
        shadowOf(activity.getPackageManager()).addIntentFilterForReceiver(listener, new IntentFilter("com.zf3.notifications.FIREBASE_TOKEN_RECEIVED"));
        ServiceController<FirebaseMessagingService> service = Robolectric.buildService(FirebaseMessagingService.class).create();
        service.get().onNewToken("t2");
        assertEquals(1, Engine.calls("onInstanceIdTokenReceived").size());
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals(listener, sent.get(sent.size() - 1).getComponent());
        assertEquals("t2", sent.get(sent.size() - 1).getStringExtra("token"));

        HashMap<String, String> message = new HashMap<String, String>();
        message.put("id", "8");
        message.put("title", "Push");
        message.put("content", "Body");
        // channel_info inside the JSON routes the push to the "reminders" channel, and the content
        // field becomes the text.
        message.put("customData", "{\"channel_info\":{\"channel_id\":\"reminders\"}}");
        service.get().onMessageReceived(new RemoteMessage(message));
        // Idled so the receiver's alarm is scheduled before the activity is paused and the alarm
        // fired.
        ShadowLooper.idleMainLooper();
        controller.pause();
        fireAlarm();
        Notification notification = shown().getNotification(8);
        assertEquals("Push", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Body", text(notification, Notification.EXTRA_TEXT));
        assertEquals("reminders", notification.getChannelId());
        service.destroy();
    }

    @Test
    public void nothingShownWhileResumedAndAnEmptyTitleFallsBackToTheAppName() {
        receive(note(1, "A"));
        // While resumed, a received notification is not shown.
        assertEquals(0, shown().size());

        controller.pause();
        receive(note(1, ""));
        // An empty title falls back to the app name, "Game".
        assertEquals("Game", text(shown().getNotification(1), Notification.EXTRA_TITLE));
    }

    @Test
    public void channelNameImportanceAndSoundComeFromChannelInfo() {
        controller.pause();
        Bundle info = new Bundle();
        info.putString("channel_id", "news");
        info.putString("channel_name", "News");
        // Importance arrives as the string "4" and becomes IMPORTANCE_HIGH. The sound name maps to
        // an android.resource URI under raw.
        info.putString("channel_importance", "4");
        info.putString("sound", "beep");
        Bundle data = note(1, "A");
        data.putBundle("channel_info", info);
        receive(data);
        NotificationChannel channel = manager().getNotificationChannel("news");
        assertEquals("News", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(Uri.parse("android.resource://" + activity.getPackageName() + "/raw/beep"), channel.getSound());

        // An unlisted importance keeps the default; with no name, a string named after the id.
        info = new Bundle();
        info.putString("channel_id", "reminders");
        // Given as an int this time, which also shows that int values are read.
        info.putInt("channel_importance", NotificationManager.IMPORTANCE_MAX);
        data = note(2, "B");
        data.putBundle("channel_info", info);
        receive(data);
        channel = manager().getNotificationChannel("reminders");
        assertEquals("Reminders", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
    }

    @Test
    public void collapseIdSharesOneSlotAndButtonsNeedCategoryAndActions() {
        controller.pause();
        Bundle actions = new Bundle();
        actions.putString("default", "Open");
        actions.putString("later", "Later");
        Bundle data = note(1, "A");
        // Collapse id "3" gives the notification id 3 << 16 = 196608, so pushes with the same
        // collapse id share one slot.
        data.putString("collapse_id", "3");
        data.putBundle("actions", actions);
        receive(data);
        // Without category_id, no buttons are added even though actions are present.
        assertNull(shown().getNotification(3 << 16).actions);

        data = note(2, "B");
        data.putString("collapse_id", "3");
        data.putString("category_id", "c");
        data.putBundle("actions", actions);
        receive(data);
        // The second push replaced the first in the shared slot.
        assertEquals(1, shown().size());
        Notification notification = shown().getNotification(3 << 16);
        assertEquals("B", text(notification, Notification.EXTRA_TITLE));
        // Only "later" becomes a button. The "default" key is not shown as a button.
        assertEquals(1, notification.actions.length);
        assertEquals("Later", notification.actions[0].title.toString());
    }

    @Test
    public void bundleIntReaderTakesIntsAndNumericStringsElseTheDefault() {
        Bundle bundle = new Bundle();
        bundle.putInt("int", 4);
        bundle.putString("text", "42");
        bundle.putString("word", "four");
        // An int value is read as is, a numeric string is parsed, and a non-numeric string or a
        // missing key gives the default.
        assertEquals(4, BundleIntReader.getIntOrDefault(bundle, "int", -1));
        assertEquals(42, BundleIntReader.getIntOrDefault(bundle, "text", -1));
        assertEquals(-1, BundleIntReader.getIntOrDefault(bundle, "word", -1));
        assertEquals(-1, BundleIntReader.getIntOrDefault(bundle, "missing", -1));
    }

    @Test
    public void customDataBecomesNestedBundlesAndBadJsonKeepsTheKeysAlreadyRead() {
        Intent push = new Intent().putExtra("id", "4").putExtra("title", "T")
                .putExtra("customData", "{\"channel_info\":{\"channel_id\":\"news\"},\"category_id\":\"c\"}");
        // The receiver turns the push extras into a scheduled alarm, and JSON objects in
        // customData become nested Bundles.
        new RemoteMessageBroadcastReceiver().onReceive(activity.getApplicationContext(), push);
        Bundle data = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getBundleExtra("notification");
        assertEquals("news", data.getBundle("channel_info").getString("channel_id"));
        assertEquals("c", data.getString("category_id"));

        // customData is now cut off mid-object, and "content" is added.
        push.putExtra("content", "M").putExtra("customData", "{\"category_id\":");
        new RemoteMessageBroadcastReceiver().onReceive(activity.getApplicationContext(), push);
        // The same id 4 replaces the earlier alarm instead of adding a second one.
        assertEquals(1, alarms().getScheduledAlarms().size());
        data = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getBundleExtra("notification");
        assertEquals(4, data.getInt("id"));
        assertEquals("T", data.getString("title"));
        // The "content" extra is stored under the "message" key.
        assertEquals("M", data.getString("message"));
        // The truncated JSON yields no category_id.
        assertNull(data.getString("category_id"));
    }
}
