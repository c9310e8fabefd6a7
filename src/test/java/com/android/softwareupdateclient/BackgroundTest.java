/*
 * Robolectric tests for the client's background work: broadcasts delivered to
 * SUCBroadcastReceiver, the alarms it schedules, the notifications it posts, and SUCService's
 * periodic check against the stub update servers set up by Host. The servers start once for the
 * class, and offer() writes each test's package description into their shared directory. Every
 * test begins with mobile data connected and the battery at level 50, unplugged. Afterwards
 * cleanUp deletes what was written to storage and resets App's process-wide flags, so no state
 * leaks into the next test. Results are read back from shared preferences, the shadow AlarmManager
 * and NotificationManager, and the services and activities the app started.
 */
package com.android.softwareupdateclient;

import static com.android.softwareupdateclient.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	/**
	 * One day in milliseconds, used to compare alarm trigger times and stored check times.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	@BeforeClass
	public static void servers() throws Exception {
		// Started once per class, because the stub keeps serving the same packages directory;
		// cleanUp empties that directory between tests instead of restarting the stub.
		startServers();
	}

	@AfterClass
	public static void stopServers() {
		servers.stop();
	}

	@Before
	public void setUp() {
		network(ConnectivityManager.TYPE_MOBILE);
		battery(50, false);
	}

	@After
	public void tearDown() {
		// Needed because App's show and download flags are static, and the update files live at
		// fixed paths shared by all tests.
		cleanUp();
	}

	/**
	 * Idling the main looper after sending makes the receiver's onReceive, and whatever it posts,
	 * run before the test asserts.
	 */
	private static void receive(String action) {
		app().sendBroadcast(new Intent(action));
		idle();
	}

	/**
	 * Finds the scheduled alarm whose PendingIntent carries the given action. It returns null when
	 * none is left, which is how tests check that the receiver cancelled an alarm.
	 */
	private static ScheduledAlarm alarm(String action) {
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
		}
		return null;
	}

	/**
	 * The notification must exist; a missing one throws before any comparison is made.
	 */
	private static String title(int id) {
		return notification(id).extras.getString(Notification.EXTRA_TITLE);
	}

	/**
	 * Schedules the force-check alarm the way a found update would, repeating every 600000 ms (ten
	 * minutes), so that a test can observe whether the receiver keeps it or cancels it.
	 */
	private static void armForceCheck() {
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		Intent force = new Intent(app(), SUCBroadcastReceiver.class).setAction(SUCBroadcastReceiver.ACTION_NEED_FORCE_CHECK);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 1, 600000,
				android.app.PendingIntent.getBroadcast(app(), 0, force, 0));
	}

	@Test
	public void firstBootSetsDefaultsAndArmsThePeriodicCheckAWeekAhead() {
		// Taken before the broadcast; the 5000 ms tolerance below covers the time spent between
		// this reading and the receiver's own.
		long now = System.currentTimeMillis();
		receive(Intent.ACTION_BOOT_COMPLETED);
		// With nothing stored, first boot writes 0 for the periodic-check flag.
		assertEquals(0, prefs().getInt("sus.periodicheck", -1));
		ScheduledAlarm periodic = alarm(SUCBroadcastReceiver.ACTION_PERIODIC_UPDATE_CHECK);
		assertEquals(AlarmManager.RTC, periodic.type);
		// The periodic check uses a plain RTC alarm, one week (7 * DAY) after boot.
		assertEquals(now + 7 * DAY, periodic.triggerAtTime, 5000);
	}

	@Test
	public void bootArmsThePeriodicCheckAtTheStoredTimeAndMarksAnInterruptedDownload() {
		prefs().edit().putInt("sus.periodicheck", 0).putInt("suc.package.download", 0)
				.putString(SUCBroadcastReceiver.NEXT_PERIODIC_CHECK_TIME, "2030/0/15/10/30/0").commit();
		receive(Intent.ACTION_BOOT_COMPLETED);
		// A stored download state of 0 becomes 3 once boot is handled.
		assertEquals(3, prefs().getInt("suc.package.download", -1));
		Calendar at = Calendar.getInstance();
		at.set(2030, Calendar.JANUARY, 15, 10, 30, 0);
		// Calendar.set leaves the current milliseconds in place, and the stored string holds only
		// whole seconds. Dividing both values by 1000 compares them at second resolution. The
		// stored month is zero-based, the same as Calendar, since month field 0 is checked against
		// JANUARY.
		assertEquals(at.getTimeInMillis() / 1000,
				alarm(SUCBroadcastReceiver.ACTION_PERIODIC_UPDATE_CHECK).triggerAtTime / 1000);
	}

	@Test
	public void bootWithAPendingPackageRemindsOfIt() {
		// State 1 with the stored fingerprint equal to the running build triggers the
		// package-available reminder, and the state stays 1.
		prefs().edit().putInt("sus.periodicheck", 0).putInt("suc.package.download", 1)
				.putString("suc.fingerprint", Build.FINGERPRINT).commit();
		receive(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(app().getString(R.string.su_update_package_available), title(R.string.su_download_completed));
		assertEquals(1, prefs().getInt("suc.package.download", -1));
	}

	@Test
	public void bootOnTheNewBuildReportsTheUpdateAndResets() throws Exception {
		// The stored fingerprint differs from Build.FINGERPRINT, so the receiver treats the device
		// as running the new build. It deletes the part file, stores "NotSet", resets both flags
		// and posts no download notification.
		prefs().edit().putInt("sus.periodicheck", 1).putInt("suc.package.download", 4)
				.putString("suc.fingerprint", "old-build").commit();
		File part = new File(SDCARD, "update.zip.part");
		write(part, 10);
		receive(Intent.ACTION_BOOT_COMPLETED);
		assertFalse(part.exists());
		assertEquals("NotSet", prefs().getString("suc.fingerprint", null));
		assertEquals(3, prefs().getInt("suc.package.download", -1));
		assertEquals(0, prefs().getInt("sus.periodicheck", -1));
		assertNull(notification(R.string.su_download_completed));

		// Robolectric only records the start, so the test builds SUCUserInfoService from the
		// recorded intent itself. It then waits for stopSelf, which onPostExecute calls once the
		// post has returned.
		Intent notify = shadowOf(app()).getNextStartedService();
		assertEquals("Notify", notify.getAction());
		ServiceController<SUCUserInfoService> report =
				Robolectric.buildService(SUCUserInfoService.class, notify).create().startCommand(0, 1);
		waitFor(() -> shadowOf(report.get()).isStoppedBySelf());
		// DataConnection.post sends the model and the fingerprint; the stub logs them in this
		// "report" line.
		assertTrue(serverLog().contains("report " + Build.MODEL + " " + Build.FINGERPRINT));
	}

	@Test
	public void bootWithAnUpdateFoundRemindsOfIt() {
		prefs().edit().putInt("sus.periodicheck", 1).putInt("suc.package.download", 3).commit();
		receive(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(app().getString(R.string.su_periodic_check_update_available),
				title(R.string.su_periodic_check_update_available));
	}

	@Test
	public void connectivityShowsTheDataServersMessageAndStartsTheCheckOnceTheIntervalPassed() throws Exception {
		// The stub answers the message request for this model with the text given here.
		Files.write(new File(packages, "messages.properties").toPath(), (Build.MODEL + "=Hello from the vendor").getBytes());
		long now = System.currentTimeMillis();
		// The default interval from SettingActivity is one day, so a dialog last shown two days
		// ago lets the check start. The check then resets the time to now and arms the next alarm
		// a week ahead.
		prefs().edit().putLong(SUCBroadcastReceiver.LAST_SHOW_DIALOG_TIME, now - 2 * DAY).commit();
		receive("android.net.conn.CONNECTIVITY_CHANGE");
		assertEquals(SUCService.ACTION_START_PERIODIC_UPDATE_CHECK, shadowOf(app()).getNextStartedService().getAction());
		assertEquals(now, prefs().getLong(SUCBroadcastReceiver.LAST_SHOW_DIALOG_TIME, 0), 5000);
		assertEquals(now + 7 * DAY, alarm(SUCBroadcastReceiver.ACTION_PERIODIC_UPDATE_CHECK).triggerAtTime, 5000);
		// The message arrives through an AsyncTask, so the test polls until its notification is
		// posted.
		waitFor(() -> notification(R.string.app_name) != null);
		assertEquals("Hello from the vendor", notification(R.string.app_name).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void periodicCheckWaitsForTheChosenInterval() {
		// A three-day interval with the last check two days ago: 2 < 3, so no service is started.
		prefs().edit().putString("auto_check_time", "3")
				.putLong(SUCBroadcastReceiver.LAST_SHOW_DIALOG_TIME, System.currentTimeMillis() - 2 * DAY).commit();
		receive(SUCBroadcastReceiver.ACTION_PERIODIC_UPDATE_CHECK);
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void withoutNetworkThePeriodicAlarmIsCancelled() {
		// Arming the alarm first makes its cancellation observable.
		receive(SUCBroadcastReceiver.ACTION_RESET_PERIODIC_UPDATE_CHECK);
		assertNotNull(alarm(SUCBroadcastReceiver.ACTION_PERIODIC_UPDATE_CHECK));
		network(-1);
		receive(SUCBroadcastReceiver.ACTION_PERIODIC_UPDATE_CHECK);
		assertNull(alarm(SUCBroadcastReceiver.ACTION_PERIODIC_UPDATE_CHECK));

		receive(SUCBroadcastReceiver.ACTION_RESET_PERIODIC_UPDATE_CHECK);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Still no active network, but now with no mobile NetworkInfo at all; the receiver must
		// cancel the alarm in this case too instead of failing.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // no mobile radio
		receive(SUCBroadcastReceiver.ACTION_PERIODIC_UPDATE_CHECK);
		assertNull(alarm(SUCBroadcastReceiver.ACTION_PERIODIC_UPDATE_CHECK));
	}

	@Test
	public void periodicAlarmWithADownloadedPackageRemindsInsteadOfChecking() {
		// A package already downloaded for the running build is reminded of, and no check service
		// is started.
		prefs().edit().putInt("suc.package.download", 1).putString("suc.fingerprint", Build.FINGERPRINT).commit();
		receive(SUCBroadcastReceiver.ACTION_PERIODIC_UPDATE_CHECK);
		assertEquals(app().getString(R.string.su_update_package_available), title(R.string.su_download_completed));
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void resetStoresTheNextCheckAWeekAheadAndArmsIt() {
		long now = System.currentTimeMillis();
		receive(SUCBroadcastReceiver.ACTION_RESET_PERIODIC_UPDATE_CHECK);
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(now + 7 * DAY);
		String stored = prefs().getString(SUCBroadcastReceiver.NEXT_PERIODIC_CHECK_TIME, null);
		// Checks only the year/month/day prefix with a zero-based month, because hours and minutes
		// can shift within the test's run.
		assertTrue(stored, stored.startsWith(next.get(Calendar.YEAR) + "/" + next.get(Calendar.MONTH) + "/"
				+ next.get(Calendar.DAY_OF_MONTH) + "/"));
		assertEquals(now + 7 * DAY, alarm(SUCBroadcastReceiver.ACTION_PERIODIC_UPDATE_CHECK).triggerAtTime, 5000);
	}

	@Test
	public void forceCheckOpensTheDialogOrAsksTheShownScreen() {
		prefs().edit().putInt("sus.periodicheck", 1).commit();
		// The client screen is not shown, so the receiver opens ConfirmDialog as a new activity.
		receive(SUCBroadcastReceiver.ACTION_NEED_FORCE_CHECK);
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals(ConfirmDialog.class.getName(), started.getComponent().getClassName());

		// Once the client screen is marked as shown, the receiver sends the showConfirmDialog
		// broadcast and starts no activity.
		App.showClientStatus();
		receive(SUCBroadcastReceiver.ACTION_NEED_FORCE_CHECK);
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertTrue(shadowOf(app()).getBroadcastIntents().stream()
				.anyMatch(i -> "android.action.showConfirmDialog".equals(i.getAction())));

		// Built from the intent the receiver started. With no sus.buildinfo stored, the size shown
		// is the query formatted with 0f.
		ConfirmDialog dialog = Robolectric.buildActivity(ConfirmDialog.class, started).setup().get(); // no build info stored
		assertEquals(app().getString(R.string.su_download_query, 0f),
				((TextView) dialog.findViewById(R.id.info)).getText().toString());
	}

	@Test
	public void forceCheckStaysQuietWhileTheDialogShowsAndStopsOnceDownloaded() {
		prefs().edit().putInt("sus.periodicheck", 1).commit();
		armForceCheck();
		// While the dialog is already up, the receiver starts nothing and keeps its alarm armed.
		App.showConfirmDialogStatus();
		receive(SUCBroadcastReceiver.ACTION_NEED_FORCE_CHECK);
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertNotNull(alarm(SUCBroadcastReceiver.ACTION_NEED_FORCE_CHECK));

		// With download state 1, the next force check cancels its own alarm.
		prefs().edit().putInt("suc.package.download", 1).commit();
		receive(SUCBroadcastReceiver.ACTION_NEED_FORCE_CHECK);
		assertNull(alarm(SUCBroadcastReceiver.ACTION_NEED_FORCE_CHECK));
	}

	@Test
	public void forceCheckWithoutAFoundUpdateCancelsItself() {
		// With no update found (no periodic-check flag stored), the force check cancels its alarm
		// and opens nothing.
		armForceCheck();
		receive(SUCBroadcastReceiver.ACTION_NEED_FORCE_CHECK);
		assertNull(alarm(SUCBroadcastReceiver.ACTION_NEED_FORCE_CHECK));
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	/** Starts SUCService's periodic check as the receiver does, and waits for it to stop. */
	private SUCService periodicCheck() throws Exception {
		// The service must exist before startService, because deliverStart hands the recorded
		// intent to this instance.
		SUCService service = service();
		app().startService(new Intent(app(), SUCService.class).setAction(SUCService.ACTION_START_PERIODIC_UPDATE_CHECK));
		deliverStart();
		// The check runs off the main thread; stopSelf marks its end.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		return service;
	}

	@Test
	public void periodicCheckWithAnIndiaAnswerNotifiesAndAsks() throws Exception {
		// The stored build info is id:size from offer(), here 1001 and 5000.
		offer("india", 5000);
		periodicCheck();
		assertEquals(1, prefs().getInt("sus.periodicheck", -1));
		assertEquals("1001:5000", prefs().getString("sus.buildinfo", null));
		assertNotNull(notification(R.string.su_periodic_check_update_available));
		assertEquals(ConfirmDialog.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void periodicCheckWithoutAnUpdateJustStops() throws Exception {
		// With no build.properties offered, the check finds nothing and the flag stays 0.
		periodicCheck();
		assertEquals(0, prefs().getInt("sus.periodicheck", -1));
		assertNull(notification(R.string.su_periodic_check_update_available));
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void chinaUpdateOnWifiDownloadsByItselfAndInstallsWhenTheBatteryAllows() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		// Wi-Fi with wifi_download and auto_update set: the service downloads and installs without
		// asking. Battery level 50 allows the install.
		byte[] pkg = offer("china", 150000, "wifi_download=true", "auto_update=true", "priority=30");
		SUCService service = service();
		app().startService(new Intent(app(), SUCService.class).setAction(SUCService.ACTION_START_PERIODIC_UPDATE_CHECK));
		deliverStart();
		// The test waits for state 4 rather than for stopSelf, because the install broadcast is
		// the last step observed.
		waitFor(() -> prefs().getInt("suc.package.download", -1) == 4);
		assertArrayEquals(pkg, Files.readAllBytes(new File(SDCARD, "update.zip").toPath()));
		// Without a "phone1" service, isMTKPlatform is true, so the path is handed to the
		// installer unchanged.
		assertEquals("/mnt/sdcard/update.zip", startUpdate().getStringExtra("filePath"));
		assertNull(notification(R.string.su_periodic_check_update_available));
		assertNull(alarm(SUCBroadcastReceiver.ACTION_NEED_FORCE_CHECK));
	}

	@Test
	public void elsewhereThanOnMtkTheOwnDownloadGoesToStorageAndIsInstalledFromMnt() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		offer("china", 150000, "wifi_download=true", "auto_update=true");
		// Registering "phone1" makes isMTKPlatform false. The package goes under /storage/sdcard0,
		// and getInstallPath maps it to /mnt/sdcard0.
		notMtk(service());
		app().startService(new Intent(app(), SUCService.class).setAction(SUCService.ACTION_START_PERIODIC_UPDATE_CHECK));
		deliverStart();
		waitFor(() -> prefs().getInt("suc.package.download", -1) == 4);
		assertEquals("/storage/sdcard0/update.zip", prefs().getString("suc.package.downloadpath", null));
		assertEquals("/mnt/sdcard0/update.zip", startUpdate().getStringExtra("filePath"));
	}

	@Test
	public void autoUpdateOnLowBatteryLeavesTheDownloadedPackageNotified() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		// Level 10, unplugged: the package is downloaded but not installed, and a
		// download-completed notification is left instead.
		battery(10, false);
		offer("china", 150000, "wifi_download=true", "auto_update=true");
		SUCService service = periodicCheck();
		assertEquals(1, prefs().getInt("suc.package.download", -1));
		assertEquals(app().getString(R.string.su_download_completed),
				notification(R.string.su_download_completed).extras.getString(Notification.EXTRA_TEXT));
		assertNull(startUpdate());
	}

	@Test
	public void failedDownloadOfItsOwnIsNotifiedAsStopped() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		byte[] pkg = offer("china", 150000, "wifi_download=true");
		// The part file holds the package's first 1000 bytes with one bit flipped at offset 5. The
		// test expects state 2, no update.zip and the stopped text.
		pkg[5] ^= 1;
		Files.write(new File(SDCARD, "update.zip.part").toPath(), java.util.Arrays.copyOf(pkg, 1000));
		periodicCheck();
		assertEquals(2, prefs().getInt("suc.package.download", -1));
		assertFalse(new File(SDCARD, "update.zip").exists());
		assertEquals(app().getString(R.string.su_download_stopped),
				notification(R.string.su_download_completed).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void chinaUpdateOnMobileDataIsOfferedAndArmsTheForceCheck() throws Exception {
		// On mobile data with wifi_download set, nothing is downloaded. The update is offered, and
		// the force check is armed at a 600000 ms interval.
		offer("china", 5000, "wifi_download=true", "priority=30");
		periodicCheck();
		assertNotNull(notification(R.string.su_periodic_check_update_available));
		assertEquals(ConfirmDialog.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(600000L, alarm(SUCBroadcastReceiver.ACTION_NEED_FORCE_CHECK).interval);
		assertFalse(new File(SDCARD, "update.zip.part").exists());
	}
}
