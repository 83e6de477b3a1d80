/*
 * Drives the settings screen, the night mode services and the boot receiver under Robolectric, and
 * checks what each one visibly does: checkbox states and summaries, overlay windows, the
 * notification, scheduled alarms, started and stopped services, and started activities. Each test
 * either opens Settings and clicks rows through its list view, or creates the alarm services or
 * sends the boot broadcast itself, then drains the main looper before asserting. The helpers read
 * results from the shadows of the application and of the window, notification and alarm managers.
 * Before every test, reflection resets the app's static state so that no test inherits night mode
 * or cached managers from another.
 */
package com.quasadex.app.eyesprotector;

import static com.quasadex.app.eyesprotector.Settings.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class EyesProtectorTest {
	private Application app;
	private SharedPreferences prefs;
	/**
	 * Set by open(); row, click and assertNightMode read it, so a test that never calls open()
	 * must not use them.
	 */
	private Settings settings;

	@Before
	public void newProcess() throws Exception {
		// The app keeps its state in static fields, which outlive a test in the sandbox.
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Forces night mode off, so each test starts from the off state wherever the previous one
		// left it.
		setStatic(NightModeService.class, "mState", NightModeService.NIGHTMODE_STATE_OFF);
		// Clears the cached alarm manager and pending intents in both classes so no reference from
		// an earlier test's application survives.
		for (Class<?> c : new Class<?>[] { NightModeService.class, Settings.class })
			for (String name : new String[] { "mAlarmManager", "mPendingIntentOn", "mPendingIntentOff" })
				setStatic(c, name, null);
		setStatic(EyesProtectorReceiver.class, "mNotificationManager", null);
		setStatic(EyesProtectorReceiver.class, "mNightMode", null);
	}

	@Test
	public void settingsOpenWithNightModeAndSchedulerOff() {
		open();
		// A fresh preferences store holds no values, so these rows show the defaults: both
		// checkboxes off, the time rows disabled, start 19:00 and end 06:00.
		assertFalse(((CheckBoxPreference) row(KEY_SWITCH)).isChecked());
		assertFalse(((CheckBoxPreference) row(KEY_TIMER)).isChecked());
		assertTimeRows(false);
		assertEquals("19:00", row(KEY_STARTTIMER).getSummary());
		assertEquals("06:00", row(KEY_ENDTIMER).getSummary());
	}

	@Test
	public void nightModeRowRunsServiceWithOverlayAndNotification() {
		open();
		click(KEY_SWITCH);
		ServiceController<NightModeService> service = started(NightModeService.class);
		idle();
		assertNightMode(true, R.string.settings_summary_switch_enabled);
		Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(Settings.class.getName(), tap.getComponent().getClassName());

		click(KEY_SWITCH);
		// The shadow only records stopService, so destroy() is called by hand to run the service's
		// teardown before the overlay and notification are checked to be gone.
		assertEquals(NightModeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		idle();
		assertNightMode(false, R.string.settings_summary_switch_disabled);
		assertNull(notification());
	}

	@Test
	public void schedulerRowEnablesTimesAndArmsAlarms() {
		open();
		click(KEY_TIMER);
		assertTimeRows(true);
		// Turning the scheduler on arms exactly one alarm, for the on service at the start time.
		assertAlarm(NightModeOnService.class, "1900");
		click(KEY_TIMER);
		assertTimeRows(false);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void startTimeRowSetsTimeAndMovesAlarm() {
		open();
		click(KEY_TIMER);
		click(KEY_STARTTIMER);
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		ShadowTimePickerDialog picker = shadowOf(dialog);
		// The picker opens on the stored start time, 19:00 by default, in 24-hour view.
		assertEquals(19, picker.getHourOfDay());
		assertEquals(0, picker.getMinute());
		assertTrue(picker.getIs24HourView());
		dialog.updateTime(21, 5);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The time is stored as four digits with no colon, so 21:05 becomes "2105", while the
		// summary shows "21:05".
		assertEquals("2105", prefs.getString(KEY_STARTTIMER, null));
		assertEquals("21:05", row(KEY_STARTTIMER).getSummary());
		assertAlarm(NightModeOnService.class, "2105");
	}

	@Test
	public void alarmServicesSwitchNightModeOnlyWhenNeeded() {
		prefs.edit().putBoolean(KEY_TIMER, true).commit();
		alarmFired(NightModeOffService.class);
		// With night mode off, the off alarm has nothing to stop.
		assertNull(shadowOf(app).getNextStoppedService());
		alarmFired(NightModeOnService.class);
		ServiceController<NightModeService> service = started(NightModeService.class);
		// Turning night mode on by alarm replaces the on alarm with an off alarm for 06:00, since
		// assertAlarm requires exactly one.
		assertAlarm(NightModeOffService.class, "0600");

		alarmFired(NightModeOnService.class);
		// A second on alarm while night mode is already on starts nothing.
		assertNull(shadowOf(app).getNextStartedService());
		// Runs the off service with the intent held by the armed alarm's pending intent, as the
		// alarm would deliver it.
		Intent fired = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
		Robolectric.buildService(NightModeOffService.class, fired).create();
		assertEquals(NightModeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		// Stopping by alarm arms the on alarm again for the next 19:00.
		assertAlarm(NightModeOnService.class, "1900");
	}

	@Test
	public void bootArmsOnAlarmOnlyWithSchedulerOn() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// While the scheduler preference is off, the boot broadcast arms nothing.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		prefs.edit().putBoolean(KEY_TIMER, true).putString(KEY_STARTTIMER, "2230").commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertAlarm(NightModeOnService.class, "2230");
	}

	@Test
	public void upgradeRowOpensMarketOnlyOnPurchase() {
		open();
		click(KEY_UPDATE);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		click(KEY_UPDATE);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.app.eyesprotector.advanced", market.getDataString());
	}

	@Test
	public void scheduleCalendarMovesPastTimesToTomorrow() {
		Calendar later = Calendar.getInstance();
		later.add(Calendar.MINUTE, 2);
		Calendar past = Calendar.getInstance();
		past.add(Calendar.MINUTE, -2);
		// A time two minutes ahead stays today, and a time two minutes ago moves to the same time
		// tomorrow; the two-minute margin keeps each case on its side of now even if a minute
		// boundary passes during the test.
		assertEquals(minutes(later), minutes(NightModeUtils.getScheduleCalendar(hhmm(later))));
		past.add(Calendar.DAY_OF_YEAR, 1);
		assertEquals(minutes(past), minutes(NightModeUtils.getScheduleCalendar(hhmm(past))));
	}

	private void open() {
		settings = Robolectric.buildActivity(Settings.class).setup().get();
	}

	private Preference row(String key) {
		return settings.getPreferenceScreen().findPreference(key);
	}

	private void click(String key) {
		ListView list = settings.getListView();
		// Finds the adapter position by identity with the row's preference, so a key with no row
		// clicks nothing, then idles so handlers and dialogs run.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == row(key))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	private void assertNightMode(boolean on, int summary) {
		int overlays = 0;
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// Counts system-overlay windows only, so night mode on means exactly one and off means
		// none.
		for (View view : windows.getViews())
			if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY)
				overlays++;
		assertEquals(on ? 1 : 0, overlays);
		assertEquals(on, ((CheckBoxPreference) row(KEY_SWITCH)).isChecked());
		assertEquals(settings.getString(summary), row(KEY_SWITCH).getSummary());
	}

	private void assertTimeRows(boolean enabled) {
		assertEquals(enabled, row(KEY_STARTTIMER).isEnabled());
		assertEquals(enabled, row(KEY_ENDTIMER).isEnabled());
	}

	private <T extends Service> ServiceController<T> started(Class<T> service) {
		// Takes the next started-service intent from the shadow's queue, checks its target and
		// creates the service with it; only onCreate runs, not onStartCommand.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(service.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(service, intent).create();
	}

	private void alarmFired(Class<? extends Service> service) {
		// Acts as an alarm going off by creating the service directly from an explicit intent.
		Robolectric.buildService(service, new Intent(app, service)).create();
	}

	private android.app.Notification notification() {
		// The notification posted with id 1, or null when none is showing.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private void assertAlarm(Class<? extends Service> service, String time) {
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(service.getName(), shadowOf(scheduled.get(0).operation).getSavedIntent().getComponent().getClassName());
		// Compares whole minutes since the epoch, so the seconds that pass between scheduling and
		// this check don't matter; for example, "2105" expects the next 21:05 as
		// getScheduleCalendar computes it.
		assertEquals(minutes(NightModeUtils.getScheduleCalendar(time)), scheduled.get(0).triggerAtTime / 60000);
	}

	private static long minutes(Calendar calendar) {
		return calendar.getTimeInMillis() / 60000;
	}

	private static String hhmm(Calendar calendar) {
		// Zero-padded hour and minute with no separator, in the app's stored format: 9:05 gives
		// "0905".
		return String.format("%02d%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
	}

	private static void idle() {
		// Runs every task queued on the main looper, such as click handlers and posted work, so
		// assertions see their effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		// getDeclaredField finds only the class's own fields; setAccessible lifts the private
		// check, and the null target works because every field reset here is static.
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
