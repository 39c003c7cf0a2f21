/*
 * IntentService started by the alarms that AlarmReceiver.scheduleAlarms sets, each carrying a slot
 * "id" and a "message" extra. For each intent it posts a notification when AndroidBridge is not in
 * the foreground. It then blanks that slot's "action" and "message" entries in "pastryPref", so
 * AlarmReceiver skips the slot on its next pass. Last, it calls completeWakefulIntent on the
 * intent.
 */
package com.lanvavel.slidybook;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

/**
 * Handles a scheduled alarm: shows its notification when the app is in the
 * background and clears the stored alarm from the preferences.
 */
public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    private String TAG = "GCMService";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        
        System.out.println("ON HANDLE INTENT !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // An intent without extras skips both the notification and the cleanup; extras must not be
        // null, and the id must parse as an int.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle

            System.out.println("PASSE " + AndroidBridge.mIsInForegroundMode );
            // This is a static flag that stays false until onResume runs, so a process that never
            // showed the activity still posts the notification.
            if(!AndroidBridge.mIsInForegroundMode) {
                sendNotification(Integer.parseInt(extras.getString("id")), extras.getString("message"));
            }
            
            Log.i(TAG, "Received: " + extras.getString("id") + "- " + extras.getString("message"));

            
            SharedPreferences customSharedPreference = getApplicationContext().getSharedPreferences("pastryPref", Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = customSharedPreference.edit();
    		// Storing empty strings instead of removing the keys is enough for AlarmReceiver to
    		// treat the slot as free.
    		editor.putString("action"+extras.getString("id"),"");
    		editor.putString("message"+extras.getString("id"),"");
    		editor.apply();

        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        AlarmReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    @SuppressWarnings("deprecation")
	private void sendNotification(int id, String message) {

        // An empty message posts nothing, though the slot is still cleared by the caller.
        if(!message.isEmpty()) {
            
        	String title = "PastryWitches";

            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            // Tapping the notification opens AndroidBridge; request code 0 with flags 0 reuses one
            // PendingIntent for all notifications.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, AndroidBridge.class), 0);

            Resources res = this.getResources();
            // The icons are looked up by name at runtime among this package's drawable resources.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(false)
                    .setContentTitle(title)
                    .setSmallIcon(res.getIdentifier("pw_notif", "drawable",this.getPackageName()))
                    .setLargeIcon(BitmapFactory.decodeResource(res,res.getIdentifier("app_icon","drawable",this.getPackageName())))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message);

            mBuilder.setContentIntent(contentIntent);
            // The slot id is used as the notification id, so a later alarm for the same slot
            // replaces a notification that is still shown.
            mNotificationManager.notify(id, mBuilder.build());
        }
    }
}
