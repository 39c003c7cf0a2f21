/*
 * Rebuilds up to six notification alarms from the "pastryPref" preferences and schedules each one
 * again. Slot j keeps its due time as epoch milliseconds under "action"+j and its text under
 * "message"+j. scheduleAlarms writes both keys back and sets an alarm that starts GcmIntentService
 * with the id and message, and that service later empties the slot.
 */
package com.lanvavel.slidybook;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Reschedules the notification alarms stored in the "pastryPref" preferences.
 * Alarms whose time has already passed are fired again after 5 seconds.
 */
public class AlarmReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("PASSE DANS ON RECEIVE");
		// Slots are numbered 1 to 6 inclusive, and a missing or empty action string means the slot
		// holds no alarm.
		int nbPossibleAction = 6;
		for(int j=1;j<=nbPossibleAction;j++){
			String message = context.getSharedPreferences("pastryPref", Context.MODE_PRIVATE).getString("message"+j, "");
			String time = context.getSharedPreferences("pastryPref", Context.MODE_PRIVATE).getString("action"+j, "");
			if(time != null && !time.equals("")){
				long t1 = System.currentTimeMillis();
				long t2 = Long.parseLong(time);
				System.out.println("TIMES " +t1 + " " + t2);
				if(t1 > t2){
					scheduleAlarms(context,""+j,message, "5000");
				}
				else {
					// The delay is the stored due time minus now: due at 10000 with now at 4000
					// gives 6000, passed on as the string "6000".
					Long t3 = t2 - t1;
					scheduleAlarms(context,""+j,message,t3.toString());
				}
			}
		}
		
	}

	public static void scheduleAlarms(Context context,String id,String message,String time)
    {
		
		SharedPreferences customSharedPreference = context.getSharedPreferences("pastryPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = customSharedPreference.edit();
    	System.out.println("TIMES " + System.currentTimeMillis() + " " + Long.parseLong(time) + " " + id + " " + message + " " + context);
		// The delay is turned back into an absolute due time before it is stored, so a later
		// onReceive can work out the remaining delay again.
		Long longTime = System.currentTimeMillis() + Long.parseLong(time);
		editor.putString("action"+id,longTime.toString());
		editor.putString("message"+id,message);
		editor.apply();

		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent myIntent  = new Intent(context, GcmIntentService.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		myIntent.putExtra("message",message);
		myIntent.putExtra("id",id);
		// The request code is the numeric id, so each slot has its own PendingIntent, and
		// FLAG_UPDATE_CURRENT replaces the extras of an existing one; id must parse as an int.
		PendingIntent alarmIntent = PendingIntent.getService(context, Integer.parseInt(id),  myIntent,PendingIntent.FLAG_UPDATE_CURRENT);
	    System.out.println("Create notif : "+id + "-" + message);
	    // Cancelling before setting leaves at most one pending alarm per slot; the delay counts
	    // from elapsed realtime, not from the wall clock used for the stored value.
	    mgr.cancel(alarmIntent);
        mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + Long.parseLong(time), alarmIntent);
    }
	
}
