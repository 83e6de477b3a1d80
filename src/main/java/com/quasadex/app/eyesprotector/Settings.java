/*
 * Preference screen that controls the night-mode overlay and its daily schedule, and shows an ad
 * banner. Tapping the switch starts or stops NightModeService directly, and toggling the timer
 * arms or cancels the alarms. Picking a start or end time stores it as an "HHmm" string and
 * re-arms the alarm that is next due. The switch's own toggle is vetoed by onPreferenceChange: it
 * mirrors NightModeService's static state at creation, then follows the status broadcasts the
 * service sends while this screen is in the foreground.
 */
package com.quasadex.app.eyesprotector;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;
import android.widget.TimePicker;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

@SuppressWarnings("deprecation")
public class Settings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {
	public static final String KEY_BRIGHTNESS = "settings_brightness";
	public static final String KEY_SWITCH = "settings_switch";
	public static final String KEY_TIMER = "settings_timer";
	public static final String KEY_STARTTIMER = "settings_starttime";
	public static final String KEY_ENDTIMER = "settings_endtime";
	public static final String KEY_UPDATE = "settings_update";
	/**
	 * Broadcast by NightModeService with a boolean extra under ACTION_KEY_NIGHTMODE_STATUS;
	 * received here and by EyesProtectorReceiver.
	 */
	public static final String ACTION_UPDATE_NIGHTMODE = "com.example.action.updatenightmode";
	public static final String ACTION_KEY_NIGHTMODE_STATUS = "com.example.action.key.nightmodestatus";
	/**
	 * Times are stored as four-digit 24-hour "HHmm" strings, the format that getDate writes and
	 * getScheduleCalendar parses.
	 */
	public static String DEFAULT_STARTTIME = "1900";
	public static String DEFAULT_ENDTIME = "0600";

	private static final String TAG = "Settings";

	private CheckBoxPreference mSwitch;
	private CheckBoxPreference mTimer;
	private Preference mStart;
	private Preference mEnd;
	private Preference mUpdate;

	/**
	 * Static caches filled by initAlarm, kept apart from NightModeService's own caches but holding
	 * equal PendingIntents.
	 */
	private static AlarmManager mAlarmManager;
	private static PendingIntent mPendingIntentOn;
	private static PendingIntent mPendingIntentOff;

	/**
	 * Registered only between onResume and onPause; a missing extra unticks the switch.
	 */
	private BroadcastReceiver mNightModeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_UPDATE_NIGHTMODE)) {
				boolean status = intent.getBooleanExtra(
						ACTION_KEY_NIGHTMODE_STATUS, false);
				if (mSwitch != null) {
					mSwitch.setChecked(status);
					mSwitch.setSummary(status ? R.string.settings_summary_switch_enabled
							: R.string.settings_summary_switch_disabled);
				}
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences are inflated before the content view is set and before init looks them up by
		// key.
		addPreferencesFromResource(R.xml.settings);

		setContentView(R.layout.activity_settings);

		init();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		// Registering here and unregistering in onPause keeps the pair balanced, since
		// unregisterReceiver throws for a receiver that is not registered.
		registerReceiver(mNightModeReceiver, new IntentFilter(
				Settings.ACTION_UPDATE_NIGHTMODE));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregister the listener whenever a key changes
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		unregisterReceiver(mNightModeReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Fills every summary from stored values, falling back to the defaults when unset; e.g. a
	 * stored "0600" shows as "06:00".
	 */
	private void init() {
		mSwitch = (CheckBoxPreference) getPreferenceScreen().findPreference(
				KEY_SWITCH);
		mTimer = (CheckBoxPreference) getPreferenceScreen().findPreference(
				KEY_TIMER);
		mTimer.setSummary(
				mTimer.getSharedPreferences().getBoolean(mTimer.getKey(), false) ? getString(R.string.settings_summary_scheduler_enable)
						: getString(R.string.settings_summary_scheduler_disable));
		mStart = getPreferenceScreen().findPreference(KEY_STARTTIMER);
		mStart.setSummary(getTimeSummary(mStart.getSharedPreferences()
				.getString(mStart.getKey(), Settings.DEFAULT_STARTTIME)));
		mEnd = getPreferenceScreen().findPreference(KEY_ENDTIMER);
		mEnd.setSummary(getTimeSummary(mEnd.getSharedPreferences().getString(
				mEnd.getKey(), Settings.DEFAULT_ENDTIME)));
		// Taken from the service's static state, not from a stored preference, so it shows whether
		// the overlay is up in this process.
		mSwitch.setChecked(NightModeService.getNightModeStatus());
		mSwitch.setSummary(NightModeService.getNightModeStatus() ? R.string.settings_summary_switch_enabled
				: R.string.settings_summary_switch_disabled);
		// onPreferenceChange returns false, which rejects the checkbox's own toggle; the visible
		// state changes only through the status broadcast.
		mSwitch.setOnPreferenceChangeListener(this);
		mUpdate = getPreferenceScreen().findPreference(KEY_UPDATE);
		if (mUpdate != null)
			mUpdate.setOnPreferenceChangeListener(this);
		mStart.setOnPreferenceChangeListener(this);
		// The start and end pickers are enabled only while the scheduler is on.
		updateTime(mTimer.getSharedPreferences().getBoolean(mTimer.getKey(),
				false));
		initAlarm();

		initAds();
	}

	private void initAds() {
		AdView adView = (AdView) this.findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	/**
	 * The getters below return the cached object, or a fresh one without storing it, so this call
	 * is what fills the static caches.
	 */
	private void initAlarm() {
		mAlarmManager = getAlarmManager();
		mPendingIntentOn = getNightModeOnPendingIntent();
		mPendingIntentOff = getNightModeOffPendingIntent();
	}

	private AlarmManager getAlarmManager() {
		// if alarm have been created and inited, return it!
		return (mAlarmManager == null) ? NightModeUtils
				.getAlarmManager(this) : mAlarmManager;
	}

	private PendingIntent getNightModeOnPendingIntent() {
		// if pending intent have been created and inited, return it!
		return (mPendingIntentOn == null) ? NightModeUtils.getPendingIntent(
				this, NightModeOnService.class) : mPendingIntentOn;
	}

	private PendingIntent getNightModeOffPendingIntent() {
		// if pending intent have been created and inited, return it!
		return (mPendingIntentOff == null) ? NightModeUtils.getPendingIntent(
				this, NightModeOffService.class) : mPendingIntentOff;
	}

	/**
	 * Same steps as NightModeService's version: cancel the off alarm, then set the on alarm for
	 * the next occurrence of the start time.
	 */
	private void scheduleNightModeOn() {
		Log.d(TAG, "scheduleNightModeOn");
		AlarmManager alarm = getAlarmManager();
		PendingIntent pOn = getNightModeOnPendingIntent();
		PendingIntent pOff = getNightModeOffPendingIntent();
		// the on/off pending intent can't be pending in the same time, so we
		// must unregister one.
		alarm.cancel(pOff);
		SharedPreferences pres = PreferenceManager
				.getDefaultSharedPreferences(this);
		alarm.set(AlarmManager.RTC, NightModeUtils
				.getScheduleCalendar(
						pres.getString(Settings.KEY_STARTTIMER,
								Settings.DEFAULT_STARTTIME)).getTimeInMillis(),
				pOn);
	}

	/**
	 * Counterpart for the end time; cancelling the on alarm keeps only one transition pending.
	 */
	private void scheduleNightModeOff() {
		Log.d(TAG, "scheduleNightModeOff");
		AlarmManager alarm = getAlarmManager();
		PendingIntent pOn = getNightModeOnPendingIntent();
		PendingIntent pOff = getNightModeOffPendingIntent();
		// the on/off pending intent can't be pending in the same time, so we
		// must unregister one.
		alarm.cancel(pOn);
		SharedPreferences pres = PreferenceManager
				.getDefaultSharedPreferences(this);
		alarm.set(AlarmManager.RTC, NightModeUtils
				.getScheduleCalendar(
						pres.getString(Settings.KEY_ENDTIMER,
								Settings.DEFAULT_ENDTIME)).getTimeInMillis(),
				pOff);
	}

	private void updateTime(boolean enabled) {
		mStart.setEnabled(enabled);
		mEnd.setEnabled(enabled);
	}

	/**
	 * Zero-pads both parts into the stored "HHmm" form, e.g. 6 and 5 give "0605", and 19 and 0
	 * give "1900".
	 */
	private String getDate(int hour, int min) {
		String sHour = null;
		String sMin = null;
		if (hour < 10) {
			sHour = "0" + String.valueOf(hour);
		} else {
			sHour = String.valueOf(hour);
		}
		if (min < 10) {
			sMin = "0" + String.valueOf(min);
		} else {
			sMin = String.valueOf(min);
		}

		return new StringBuilder(sHour).append(sMin).toString();
	}

	private void notifySchedule(boolean show) {
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the timer key is handled; changes to other keys are ignored here.
		if (key.equals(KEY_TIMER)) {
			boolean result = sharedPreferences.getBoolean(key, true);
			updateTime(result);
			mTimer.setSummary(sharedPreferences
					.getBoolean(mTimer.getKey(), false) ? getString(R.string.settings_summary_scheduler_enable)
					: getString(R.string.settings_summary_scheduler_disable));
			notifySchedule(result);
			boolean bOn = NightModeService.getNightModeStatus();
			// Arms the alarm for whichever transition comes next from the current state:
			// switch-off at the end time if the overlay is on, otherwise switch-on at the start
			// time.
			if (result) {
				if (bOn)
					scheduleNightModeOff();
				else
					scheduleNightModeOn();
			} else {
				// Disabling cancels both alarms. The service also checks the flag on each start
				// and stop, so it arms no new alarm afterwards.
				AlarmManager alarm = getAlarmManager();
				alarm.cancel(getNightModeOnPendingIntent());
				alarm.cancel(getNightModeOffPendingIntent());
			}
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return false;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			final Preference preference) {
		if (preference == mSwitch) {
			Intent intent = new Intent(this, NightModeService.class);
			// Toggles by the service's current state; the switch itself updates once the service
			// broadcasts its new status.
			if (NightModeService.getNightMode() == NightModeService.NIGHTMODE_STATE_OFF) {
				startService(intent);
			} else {
				stopService(intent);
			}
		} else if ((preference == mStart) || (preference == mEnd)) {
			// Reads the stored "HHmm" value with the matching default; e.g. "1900" splits into
			// hour 19 and minute 0 to preset the picker.
			String string = (preference == mStart) ? preference
					.getSharedPreferences().getString(preference.getKey(),
							Settings.DEFAULT_STARTTIME) : preference
					.getSharedPreferences().getString(preference.getKey(),
							Settings.DEFAULT_ENDTIME);
			final int hour = Integer.valueOf(string.subSequence(0, 2)
					.toString());
			final int min = Integer.valueOf(string.substring(2, string.length()));

			// The final true selects 24-hour mode, matching the stored format.
			TimePickerDialog starttime = new TimePickerDialog(this,
					new TimePickerDialog.OnTimeSetListener() {

						@Override
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							// commit writes synchronously, so the scheduling below reads the new
							// time from the default preferences.
							preference
									.getSharedPreferences()
									.edit()
									.putString(preference.getKey(),
											getDate(hourOfDay, minute))
									.commit();
							preference.setSummary(getTimeSummary(hourOfDay,
									minute));
							// Re-arms only on an actual change, and only the alarm that is next
							// due: a new start time matters while night mode is off, and a new end
							// time while it is on. Otherwise the next service start or stop picks
							// the new value up.
							if ((hour != hourOfDay) || (min != minute)) {
								if (preference == mStart) {
									if (!NightModeService
											.getNightModeStatus())
										scheduleNightModeOn();
								} else {
									if (NightModeService
											.getNightModeStatus())
										scheduleNightModeOff();
								}
							}
						}
					}, hour, min, true);
			starttime.show();
		} else if (preference == mUpdate) {
			// Offers a store page for the advanced edition; the negative button just dismisses the
			// dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settings_title_update);
			builder.setMessage(R.string.settings_title_advanceddetail);
			builder.setPositiveButton(R.string.button_purchase,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=com.example.app.eyesprotector.advanced"));
							startActivity(intent);
						}
					});
			builder.setNegativeButton(R.string.button_later, null);
			builder.create().show();
		}

		return false;
	}

	/**
	 * E.g. 9 and 5 give "09:05"; append(0) adds the digit character 0.
	 */
	private String getTimeSummary(int hourOfDay, int minute) {
		StringBuffer buffer = new StringBuffer();
		if (hourOfDay < 10) {
			buffer.append(0);
		}
		buffer.append(hourOfDay);
		buffer.append(":");
		if (minute < 10) {
			buffer.append(0);
		}
		buffer.append(minute);
		return buffer.toString();
	}

	/**
	 * Turns "HHmm" into "HH:mm", e.g. "0600" into "06:00"; any length other than four returns
	 * null.
	 */
	private String getTimeSummary(String time) {
		if (time.length() == 4) {
			return new StringBuilder(time.substring(0, 2)).append(":")
					.append(time.substring(2, time.length())).toString();
		} else {
			return null;
		}
	}
}
