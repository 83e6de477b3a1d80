/*
 * Reacts to three broadcasts. After boot it re-arms the scheduled switch-on alarm when the timer
 * preference is enabled, it ignores date changes, and on the night-mode status broadcast from
 * NightModeService it posts or removes an ongoing notification. The notification manager and the
 * notification are cached in static fields, so they outlive the short-lived receiver instance the
 * platform creates for each broadcast.
 */
package com.quasadex.app.eyesprotector;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class EyesProtectorReceiver extends BroadcastReceiver {
	private static final String TAG = "NightModeReceiver";
	private static final boolean DEBUG = BuildConfig.DEBUG;
	private static final int NOTIFY_NIGHTMODE = 1;

	private static NotificationManager mNotificationManager;
	private static Notification mNightMode;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// boot complete, then the schedule service need to re-schedule
			SharedPreferences pres = PreferenceManager
					.getDefaultSharedPreferences(context);
			// The timer flag defaults to false, so nothing is armed at boot unless the user
			// enabled the scheduler.
			boolean bSchedule = pres.getBoolean(Settings.KEY_TIMER, false);
			String starttime = pres.getString(Settings.KEY_STARTTIMER,
					Settings.DEFAULT_STARTTIME);
			if (bSchedule) {
				AlarmManager alarm = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				// alarm night mode on
				Intent iOn = new Intent(context, NightModeOnService.class);
				// Request code 0 and flags 0 give a PendingIntent equal to the one
				// NightModeUtils.getPendingIntent builds for NightModeOnService, so the service
				// and the settings screen can cancel this alarm later.
				PendingIntent pOn = PendingIntent.getService(context, 0, iOn, 0);
				// Only the start-time alarm is armed here; e.g. with "1900" and a boot at 20:30,
				// it fires at 19:00 the next day.
				alarm.set(AlarmManager.RTC, NightModeUtils
						.getScheduleCalendar(starttime).getTimeInMillis(), pOn);
			}
		} else if (action.equals(Intent.ACTION_DATE_CHANGED)) {
			// nothing to do on date change
		} else if (action.equals(Settings.ACTION_UPDATE_NIGHTMODE)){
			// A missing extra reads as false, which cancels the notification.
			boolean status = intent.getBooleanExtra(Settings.ACTION_KEY_NIGHTMODE_STATUS, false);
			notifyNightMode(context, status);
		}
	}
	
	private NotificationManager getNoficationManager(Context context) {
		if (mNotificationManager == null)
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		return mNotificationManager;
	}
	 
	/**
	 * Built once and reused; tapping it opens the Settings activity.
	 */
	private Notification getNightModeNotification(Context context) {
		if (mNightMode == null) {
		    mNightMode = new Notification();
		    PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(context, Settings.class), PendingIntent.FLAG_UPDATE_CURRENT);
		    mNightMode.icon = R.drawable.nightmode_notify;
		    mNightMode.setLatestEventInfo(context, context.getText(R.string.text_notification_eyesprotector), context.getText(R.string.text_notification_nightmode), intent);
		}
		return mNightMode;
	}
	
	/**
	 * Both branches use the same id, so cancel removes exactly what notify posted.
	 */
	private void notifyNightMode(Context context, boolean show) {
		if (show) {
			getNoficationManager(context).notify(NOTIFY_NIGHTMODE, getNightModeNotification(context));
		} else {
			getNoficationManager(context).cancel(NOTIFY_NIGHTMODE);
		}
	}
}
