/*
 * Draws a translucent dark full-screen overlay for as long as the service runs, and keeps the
 * process-wide on/off state that other classes read. Creating the service adds the overlay, marks
 * the state on, arms the switch-off alarm when the scheduler preference is set, and broadcasts
 * status true. Destroying it reverses each step and arms the switch-on alarm instead. These
 * broadcasts drive the notification in EyesProtectorReceiver and the switch in Settings. The alarm
 * manager and both pending intents are cached in static fields shared by every instance.
 */
package com.quasadex.app.eyesprotector;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public class NightModeService extends Service {
	private static final String TAG = "NightModeService";
	private static final boolean DEBUG = BuildConfig.DEBUG;
	
	public final static int NIGHTMODE_STATE_ON = 0;
	public final static int NIGHTMODE_STATE_OFF = 1;
	/**
	 * Starts at NIGHTMODE_STATE_OFF; being static, the state resets to off whenever the
	 * process is recreated, regardless of the overlay.
	 */
	private static int mState = NIGHTMODE_STATE_OFF;
	/**
	 * Set in createNightView and must be non-null when destoryNightView runs.
	 */
	private View mNightView;
	
	private static AlarmManager mAlarmManager;
	private static PendingIntent mPendingIntentOn;
	private static PendingIntent mPendingIntentOff;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	private void createNightView() {
		WindowManager wm = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		mNightView = new View(getApplicationContext());
		mNightView.setFocusable(false);
		mNightView.setFocusableInTouchMode(false);
		// Alpha 153 of 255 makes the dark tint about 60% opaque.
		mNightView.setBackgroundColor(Color.argb(153, 0, 8, 13));
		
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;  
		// Not focusable and not touchable, so touches and key input pass through to the apps
		// below; LAYOUT_IN_SCREEN lets it cover the status bar area too.
		params.flags =     WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE  
        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE  
        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;  
		params.format = PixelFormat.RGBA_8888;  
		params.gravity = Gravity.LEFT | Gravity.TOP;  
		params.x = 0;
		params.y = 0; 
		// FILL_PARENT in both directions from origin 0,0 at the top-left spans the whole screen.
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		wm.addView(mNightView, params);
	}
	
	/**
	 * Removes the same view instance added in createNightView, so it must run only after onCreate.
	 */
	private void destoryNightView() {
		WindowManager wm = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
		wm.removeView(mNightView);
	}
	
	/**
	 * The only writer of mState; it is called from onCreate and onDestroy.
	 */
	private static void setNightMode(int mode) {
		mState = mode;
	}
	
	/**
	 * Read by Settings and the on/off services to decide whether to start or stop this service.
	 */
	public static int getNightMode() {
		return mState;
	}
	
	public static boolean getNightModeStatus() {
		// True only while the overlay service is active.
		return (mState == NIGHTMODE_STATE_ON);
	}
	
	@Override
	public void onCreate() {
		// Running as a foreground service makes the system less likely to kill it while the
		// overlay is shown.
		startForeground(4, new Notification());
		createNightView();
		// The state is set after the overlay is added, so readers see ON only once the view is in
		// place.
		setNightMode(NIGHTMODE_STATE_ON);
		// While night mode is active, the next scheduled event is switch-off, so the end-time
		// alarm is armed and any pending start alarm is cancelled.
		if (getScheduleStatus())
			scheduleNightModeOff();
		
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_UPDATE_NIGHTMODE);
		intent.putExtra(Settings.ACTION_KEY_NIGHTMODE_STATUS, true);
		// EyesProtectorReceiver uses this to post the notification, and an open Settings screen
		// uses it to tick the switch.
		sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		destoryNightView();
		setNightMode(NIGHTMODE_STATE_OFF);
		// Mirrors onCreate: with the scheduler on, the next event is switch-on at the start time.
		// Turning night mode off by hand therefore also re-arms the start alarm.
		if (getScheduleStatus())
			scheduleNightModeOn();
		
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_UPDATE_NIGHTMODE);
		intent.putExtra(Settings.ACTION_KEY_NIGHTMODE_STATUS, false);
		sendBroadcast(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Keeps the platform's default restart behaviour; all setup happens in onCreate, so
		// repeated start calls add nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Cached statically on first use. Request code 0 and no flags make it equal to the
	 * PendingIntents that the receiver and Settings build for the same service, so cancel matches
	 * across them.
	 */
	private PendingIntent getNightModeOnPendingIntent() {
		// if pending intent have been created and inited, return it!
		if (mPendingIntentOn == null)
			mPendingIntentOn = NightModeUtils.getPendingIntent(this, NightModeOnService.class);
		return mPendingIntentOn;
	}
	
	private PendingIntent getNightModeOffPendingIntent() {
		// if pending intent have been created and inited, return it!
		if (mPendingIntentOff == null)
			mPendingIntentOff = NightModeUtils.getPendingIntent(this, NightModeOffService.class);
		return mPendingIntentOff;
	}
	
	private AlarmManager getAlarmManager() {
		// if alarm have been created and inited, return it!
		if (mAlarmManager == null)
			mAlarmManager = NightModeUtils.getAlarmManager(this);
		return mAlarmManager;
	}
	
	private void scheduleNightModeOn() {
		AlarmManager alarm = getAlarmManager();
		PendingIntent pOn = getNightModeOnPendingIntent();
		PendingIntent pOff = getNightModeOffPendingIntent();
		// the on/off pending intent can't be pending in the same time, so we must unregister one.
		alarm.cancel(pOff);
		SharedPreferences pres = PreferenceManager.getDefaultSharedPreferences(this);
		// E.g. a start of "1900" read at 06:05 gives today's 19:00; read at 20:00, it gives
		// tomorrow's.
		alarm.set(AlarmManager.RTC, NightModeUtils.getScheduleCalendar(pres.getString(Settings.KEY_STARTTIMER, Settings.DEFAULT_STARTTIME)).getTimeInMillis(), pOn);
	}
	
	private void scheduleNightModeOff() {
		AlarmManager alarm = getAlarmManager();
		PendingIntent pOn = getNightModeOnPendingIntent();
		PendingIntent pOff = getNightModeOffPendingIntent();
		// the on/off pending intent can't be pending in the same time, so we must unregister one.
		alarm.cancel(pOn);
		SharedPreferences pres = PreferenceManager.getDefaultSharedPreferences(this);
		// E.g. an end of "0600" read at 19:00 has already passed today, so the alarm falls on
		// 06:00 tomorrow.
		alarm.set(AlarmManager.RTC, NightModeUtils.getScheduleCalendar(pres.getString(Settings.KEY_ENDTIMER, Settings.DEFAULT_ENDTIME)).getTimeInMillis(), pOff);
	}
	
	/**
	 * Cancels both alarms; cancelling a PendingIntent with no alarm set does nothing.
	 */
	public void unscheduleAll() {
		AlarmManager alarm = getAlarmManager();
		PendingIntent pOn = getNightModeOnPendingIntent();
		PendingIntent pOff = getNightModeOffPendingIntent();
		alarm.cancel(pOn);
		alarm.cancel(pOff);
	}
	
	private void unscheduleNightModeOn() {
		AlarmManager alarm = getAlarmManager();
		PendingIntent pOn = getNightModeOnPendingIntent();
		alarm.cancel(pOn);
	}
	
	private void uncheduleNightModeOff() {
		AlarmManager alarm = getAlarmManager();
		PendingIntent pOff = getNightModeOffPendingIntent();
		alarm.cancel(pOff);
	}
	
	/**
	 * The same scheduler flag Settings toggles; it reads false when never set.
	 */
	private boolean getScheduleStatus() {
		SharedPreferences pres = PreferenceManager.getDefaultSharedPreferences(this);
		return pres.getBoolean(Settings.KEY_TIMER, false);
	}
}
