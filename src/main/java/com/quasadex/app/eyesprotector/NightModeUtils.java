/*
 * Helpers shared by the service and the settings screen. They reach the alarm manager, build the
 * service PendingIntents that the alarms fire, and turn an "HHmm" preference string into the next
 * moment that wall-clock time occurs.
 */
package com.quasadex.app.eyesprotector;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class NightModeUtils {
	private static final String TAG = "NightModeUtils";
	private static final boolean DEBUG = BuildConfig.DEBUG;
	
	public static AlarmManager getAlarmManager(Context context) {
		return  (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
	
	/**
	 * Request code 0 with no flags yields a PendingIntent equal to any other built for the same
	 * service class, which lets separate callers cancel each other's alarms.
	 */
	public static PendingIntent getPendingIntent(Context context, Class serviceClass) {
		return PendingIntent.getService(context, 0, new Intent(context, serviceClass), 0);
	}
	
	/**
	 * The first two characters are the hour and the rest the minutes; seconds are zeroed. If that
	 * time has already passed today, a day is added: "0600" at 22:00 gives 06:00 tomorrow, while
	 * "1900" at 18:00 gives 19:00 today. A string shorter than two characters, or a non-numeric
	 * one, throws.
	 */
	public static Calendar getScheduleCalendar(String time) {
		Calendar currentCalendar = Calendar.getInstance();
		Calendar tempCalendar = Calendar.getInstance();
		tempCalendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time.substring(0, 2)));
		tempCalendar.set(Calendar.MINUTE, Integer.valueOf(time.substring(2, time.length())));
		tempCalendar.set(Calendar.SECOND, 0);
		
		if (currentCalendar.getTimeInMillis() > tempCalendar.getTimeInMillis()) {
			tempCalendar.add(Calendar.DAY_OF_YEAR, 1);
		}
		return tempCalendar;
	}
}
