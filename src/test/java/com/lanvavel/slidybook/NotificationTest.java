/*
 * Checks AndroidBridge's timer notifications under Robolectric: alarms set through AlarmManager
 * with PendingIntents for GcmIntentService, the action and message entries kept per id in the
 * pastryPref preferences, the notification posted when an alarm fires while the game is in the
 * background, and the alarms set again on boot. Each test launches the activity from the package's
 * launcher intent, so the manifest must name AndroidBridge as the launcher. Alarms never fire by
 * themselves here, so the tests fire them through StartExample.fireAlarm.
 */
package com.lanvavel.slidybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences("pastryPref", Context.MODE_PRIVATE);
	ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	ActivityController<AndroidBridge> launch;

	@Before
	public void launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails early if the launcher activity named in the manifest is not AndroidBridge.
		assertEquals(AndroidBridge.class.getName(), launcher.getComponent().getClassName());
		launch = Robolectric.buildActivity(AndroidBridge.class, launcher).setup();
	}

	@Test
	public void foregroundFlagFollowsResumeAndPause() {
		assertTrue(AndroidBridge.mIsInForegroundMode);
		launch.pause();
		assertFalse(AndroidBridge.mIsInForegroundMode);
		launch.resume();
		assertTrue(AndroidBridge.mIsInForegroundMode);
	}

	@Test
	public void timerSetsAnAlarmForTheServiceAndStoresIt() {
		AndroidBridge.sendTimerNotification("2", "Potion ready", "60000");
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(GcmIntentService.class.getName(), intent.getComponent().getClassName());
		assertEquals("2", intent.getStringExtra("id"));
		assertEquals("Potion ready", intent.getStringExtra("message"));
		// The alarm counts from elapsedRealtime, while the stored action value is a wall-clock
		// time in ms as text, checked within 1000 ms: a 60000 delay stores about now plus 60000.
		assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());
		assertEquals(System.currentTimeMillis() + 60000, Long.parseLong(prefs.getString("action2", "")), 1000);
		assertEquals("Potion ready", prefs.getString("message2", ""));

		// Setting id 2 again replaces its alarm rather than adding a second one.
		AndroidBridge.sendTimerNotification("2", "Cake ready", "60000");
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals("Cake ready", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("message"));
	}

	@Test
	public void cancelRemovesOnlyThatAlarm() {
		AndroidBridge.sendTimerNotification("1", "First", "60000");
		AndroidBridge.sendTimerNotification("2", "Second", "60000");
		AndroidBridge.cancelNotification("1", "First");
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals("2", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("id"));
	}

	@Test
	public void firedAlarmNotifiesOnlyInBackgroundAndClearsTheStoredAlarm() {
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		AndroidBridge.sendTimerNotification("3", "While playing", "1000");
		// In the foreground the fired alarm posts nothing, yet its stored action is still cleared
		// to an empty string.
		StartExample.fireAlarm(alarms.peekNextScheduledAlarm());
		assertEquals(0, shadowOf(notifications).size());
		assertEquals("", prefs.getString("action3", null));

		// Pausing puts the game in the background, so the next alarm posts.
		launch.pause();
		AndroidBridge.sendTimerNotification("4", "Come back", "1000");
		StartExample.fireAlarm(alarms.peekNextScheduledAlarm());
		// The notification id equals the timer id, 4.
		Notification posted = shadowOf(notifications).getNotification(4);
		assertEquals("PastryWitches", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Come back", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		// The pw_notif drawable must exist as a resource for the icon check to mean anything.
		int icon = app.getResources().getIdentifier("pw_notif", "drawable", app.getPackageName());
		assertTrue(icon != 0);
		assertEquals(icon, posted.getSmallIcon().getResId());
		assertTrue(posted.getLargeIcon() != null);
		assertEquals("", prefs.getString("action4", null));
		assertEquals("", prefs.getString("message4", null));
	}

	@Test
	public void bootSetsStoredAlarmsAgainADueOneFiveSecondsAhead() {
		long now = System.currentTimeMillis();
		// Alarm 1 is one second overdue and alarm 5 is ten minutes ahead, both as wall-clock ms.
		prefs.edit().putString("action1", "" + (now - 1000)).putString("message1", "Due")
				.putString("action5", "" + (now + 600000)).putString("message5", "Later").apply();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Runs the boot receiver, which the broadcast only queues on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		Map<String, Long> delays = new HashMap<String, Long>();
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			delays.put(shadowOf(alarm.operation).getSavedIntent().getStringExtra("id"),
					alarm.getTriggerAtMs() - SystemClock.elapsedRealtime());
		}
		assertEquals(2, delays.size());
		// An overdue alarm is set exactly 5000 ms ahead, while a future one keeps its remaining
		// time within 1000 ms, since the wall clock moves during the test.
		assertEquals(5000, (long) delays.get("1"));
		assertEquals(600000, delays.get("5"), 1000);
	}
}
