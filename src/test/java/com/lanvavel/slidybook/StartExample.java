package com.lanvavel.slidybook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.android.vending.billing.PlayStoreStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part under Robolectric. It launches AndroidBridge, makes the calls that the game's
 * scripts make, and delivers what Robolectric does not deliver by itself (the alarm, the boot broadcast, the
 * store's purchase screen), printing what Unity receives and the notifications posted.
 * Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<AndroidBridge> launch = Robolectric.buildActivity(AndroidBridge.class).setup();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

		AndroidBridge.sendTimerNotification("1", "Your cauldron is ready!", "60000");
		AndroidBridge.sendTimerNotification("2", "A witch is waiting for you", "120000");
		AndroidBridge.cancelNotification("2", "A witch is waiting for you");
		launch.pause();
		fireAlarm(alarms.peekNextScheduledAlarm());
		for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
			System.out.println("NOTIFICATION POSTED: " + n.extras.getString(Notification.EXTRA_TITLE) + " - "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}

		AndroidBridge.sendTimerNotification("3", "The shop has new pastries", "3600000");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			System.out.println("ALARM SET AFTER BOOT: " + intent.getStringExtra("id") + " \""
					+ intent.getStringExtra("message") + "\" in " + (alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()) + " ms");
		}

		launch.resume();
		PlayStoreStandIn store = installStore();
		store.addProduct("com.lanvavel.kemo.premium", "Premium", "4,99 €", "EUR", "Every witch");
		store.addProduct("com.lanvavel.kemo.gems", "Gems", "0,99 €", "EUR", "100 gems");
		System.out.println("setSkuList: " + AndroidBridge.setSkuList("com.lanvavel.kemo.premium|com.lanvavel.kemo.gems"));
		AndroidBridge.setSignature("the game's public key");
		await(() -> unityMessages().size() == 2);
		AndroidBridge.purchase("com.lanvavel.kemo.gems", "42", "7", "fr");
		answerPurchaseScreen(launch.get(), store);
		await(() -> unityMessages().size() == 3);
		System.out.println("getPrice: " + AndroidBridge.getPrice("com.lanvavel.kemo.gems"));
		for (String message : unityMessages()) {
			System.out.println("UNITY RECEIVED: " + message);
		}
	}

	/** Fires an alarm and runs the service that it starts, as the device would. */
	static void fireAlarm(ShadowAlarmManager.ScheduledAlarm alarm) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
	}

	/** Puts the stand-in store behind Google Play's billing intent: Robolectric plays the device that has it. */
	static PlayStoreStandIn installStore() {
		Application app = RuntimeEnvironment.getApplication();
		PlayStoreStandIn store = new PlayStoreStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		return store;
	}

	/** Waits for the store's purchase screen to be started, then hands its answer to the activity. */
	static void answerPurchaseScreen(AndroidBridge game, PlayStoreStandIn store) throws Exception {
		ShadowActivity screen = shadowOf(game);
		await(() -> screen.getLastIntentSenderRequest() != null);
		Instrumentation.ActivityResult answer = store.answerPurchaseScreen();
		screen.callOnActivityResult(screen.getLastIntentSenderRequest().requestCode, answer.getResultCode(),
				answer.getResultData());
	}

	/** Runs the main looper while the app's threads work, until done holds (5 s at most). */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** What Unity received so far, each as "object.method(message)". */
	static List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			messages.add(item.msg);
		}
		return messages;
	}
}
