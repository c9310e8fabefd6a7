package com.android.softwareupdateclient;

import static com.android.softwareupdateclient.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import server.UpdateServerStub;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
	private SoftwareUpdateClient screen;
	private SUCService service;

	@BeforeClass
	public static void servers() throws Exception {
		startServers();
	}

	@AfterClass
	public static void stopServers() {
		servers.stop();
	}

	@Before
	public void setUp() {
		network(ConnectivityManager.TYPE_MOBILE);
		servers.bytesPerSecond = 1000000; // a download lasts long enough for the screen to bind
		service = service();
		screen = Robolectric.buildActivity(SoftwareUpdateClient.class).setup().get();
	}

	@After
	public void tearDown() {
		cleanUp();
	}

	private String toastAfterCheck() throws Exception {
		screen.findViewById(R.id.check_update).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Checks for an update and opens the ConfirmDialog it asks with. */
	private ConfirmDialog checkAndConfirm() throws Exception {
		screen.findViewById(R.id.check_update).performClick();
		waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		return Robolectric.buildActivity(ConfirmDialog.class,
				shadowOf(screen).peekNextStartedActivityForResult().intent).setup().get();
	}

	/** Presses ok and hands the dialog's answer back to the screen, as the system does. */
	private void accept(ConfirmDialog confirm) {
		IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		confirm.findViewById(R.id.ok).performClick();
		shadowOf(screen).receiveResult(request.intent, shadowOf(confirm).getResultCode(), null);
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void indiaAnswerIsSavedAndConfirmedWithItsSize() throws Exception {
		offer("india", 3 * 1024 * 1024);
		ConfirmDialog confirm = checkAndConfirm();
		assertEquals(confirm.getString(R.string.su_download_query, 3.0f), text(confirm, R.id.info));
		assertEquals(View.VISIBLE, confirm.findViewById(R.id.cancel).getVisibility());
		assertEquals("1001:" + 3 * 1024 * 1024, prefs().getString("sus.buildinfo", null));
		assertEquals("india", prefs().getString("sus.updatefrom", null));
		assertTrue(serverLog(), serverLog().contains("check india {param1=" + Build.MODEL + ", param2=" + Build.FINGERPRINT + "}"));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

		notifications().notify(R.string.su_periodic_check_update_available, new android.app.Notification());
		IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		confirm.findViewById(R.id.cancel).performClick();
		shadowOf(screen).receiveResult(request.intent, shadowOf(confirm).getResultCode(), null);
		assertNull(notification(R.string.su_periodic_check_update_available));
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void chinaAnswerIsSavedShowsItsDetailAndForcesAPriorityUpdate() throws Exception {
		offer("china", 1024 * 1024, "priority=30", "wifi_download=true", "auto_update=true",
				"detail=Faster\\nSafer", "path=http://fota.vendor.example:8080/packages/1001");
		ConfirmDialog confirm = checkAndConfirm();
		assertEquals(confirm.getString(R.string.update_detail, "Faster\nSafer"), text(confirm, R.id.detail));
		assertEquals(View.GONE, confirm.findViewById(R.id.cancel).getVisibility());
		assertEquals("china", prefs().getString("sus.updatefrom", null));
		assertEquals(30, prefs().getInt("sus.priority", 0));
		assertTrue(prefs().getBoolean("sus.wifidownload", false));
		assertTrue(prefs().getBoolean("sus.autoupdate", false));
		assertEquals("http://fota.vendor.example:8080/packages/1001", prefs().getString("sus.buildpath", null));
		ShadowAlarmManager.ScheduledAlarm force = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals(SUCBroadcastReceiver.ACTION_NEED_FORCE_CHECK, shadowOf(force.operation).getSavedIntent().getAction());
		assertEquals(600000L, force.interval);
	}

	@Test
	public void noUpdateAndLatestBuildSayUpToDate() throws Exception {
		assertEquals(screen.getString(R.string.su_already_up_to_date), toastAfterCheck());
		offer("china", 1000, "target=" + Build.FINGERPRINT);
		ShadowToast.reset();
		assertEquals(screen.getString(R.string.su_already_up_to_date), toastAfterCheck());
		assertTrue(serverLog().contains("check china"));
	}

	@Test
	public void noNetworkIsToldWithoutAsking() throws Exception {
		network(-1);
		assertEquals(screen.getString(R.string.su_no_connectivity), toastAfterCheck());
		assertEquals("", serverLog());
	}

	@Test
	public void silentServerTimesOut() throws Exception {
		servers.stop();
		try (ServerSocket silent = new ServerSocket()) {
			silent.setReuseAddress(true);
			silent.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8080));
			assertEquals(screen.getString(R.string.connect_time_out), toastAfterCheck());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			servers = UpdateServerStub.start(packages);
		}
	}

	@Test
	public void acceptedUpdateDownloadsToUpdateZipAndOffersTheInstall() throws Exception {
		byte[] pkg = offer("india", 200000);
		accept(checkAndConfirm());
		deliverStart();
		assertTrue(shown(R.id.sucdown));
		waitFor(() -> shown(R.id.su_install));
		File zip = new File(SDCARD, "update.zip");
		assertArrayEquals(pkg, Files.readAllBytes(zip.toPath()));
		assertFalse(new File(SDCARD, "update.zip.part").exists());
		assertEquals(1, prefs().getInt("suc.package.download", -1));
		assertEquals(zip.getPath(), prefs().getString("suc.package.downloadpath", null));
		assertEquals(100, ((ProgressBar) screen.findViewById(R.id.progressBar1)).getProgress());

		screen.findViewById(R.id.install_button).performClick();
		screen.findViewById(R.id.install_button).performClick(); // again before the battery answers
		idle();
		battery(50, false);
		idle();
		assertEquals(zip.getPath(), startUpdate().getStringExtra("filePath"));
	}

	@Test
	public void progressShowsOnTheScreenAndInTheNotificationAndStopStopsIt() throws Exception {
		offer("india", 400000);
		servers.bytesPerSecond = 100000;
		accept(checkAndConfirm());
		deliverStart();
		waitFor(() -> !text(screen, R.id.progtext).equals("0%"));
		assertTrue(((ProgressBar) screen.findViewById(R.id.progressBar1)).getProgress() > 0);
		assertEquals(R.string.software_update, shadowOf(service).getLastForegroundNotificationId());
		assertTrue(shadowOf(service).getLastForegroundNotification().extras
				.getInt(android.app.Notification.EXTRA_PROGRESS) > 0);

		screen.findViewById(R.id.down_cancel).performClick();
		waitFor(() -> shown(R.id.package_select));
		AlertDialog stopped = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.software_update), shadowOf(stopped).getTitle().toString());
		assertEquals(screen.getString(R.string.su_download_stopped), shadowOf(stopped).getMessage().toString());
		assertFalse(new File(SDCARD, "update.zip").exists());
		assertEquals(3, prefs().getInt("suc.package.download", -1));
		assertFalse(App.isDownloading());
	}

	@Test
	public void comingBackDuringADownloadBindsAndShowsItsProgress() throws Exception {
		offer("india", 300000);
		servers.bytesPerSecond = 100000;
		accept(checkAndConfirm());
		deliverStart();
		screen = Robolectric.buildActivity(SoftwareUpdateClient.class).setup().get();
		assertTrue(shown(R.id.sucdown));
		waitFor(() -> !text(screen, R.id.progtext).equals("0%"));
		waitFor(() -> shown(R.id.su_install));
	}

	@Test
	public void partDownloadResumesFromWhereItStopped() throws Exception {
		byte[] pkg = offer("india", 300000);
		Files.write(new File(SDCARD, "update.zip.part").toPath(), Arrays.copyOf(pkg, 120000));
		accept(checkAndConfirm());
		deliverStart();
		waitFor(() -> shown(R.id.su_install));
		assertTrue(serverLog(), serverLog().contains(" 206 from 120000"));
		assertArrayEquals(pkg, Files.readAllBytes(new File(SDCARD, "update.zip").toPath()));
	}

	@Test
	public void packageFailingItsChecksumIsDeletedAndReportedAsAnError() throws Exception {
		byte[] pkg = offer("india", 300000);
		byte[] part = Arrays.copyOf(pkg, 120000);
		part[10] ^= 1;
		Files.write(new File(SDCARD, "update.zip.part").toPath(), part);
		accept(checkAndConfirm());
		deliverStart();
		waitFor(() -> prefs().getInt("suc.package.download", -1) == 3);
		assertFalse(new File(SDCARD, "update.zip").exists());
		assertFalse(new File(SDCARD, "update.zip.part").exists());
		assertEquals(screen.getString(R.string.su_download_error_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void downloadIsRefusedOnMobileDataWhenSetToWifiOnly() throws Exception {
		offer("india", 1000);
		prefs().edit().putBoolean("only_wifi_download", true).commit();
		accept(checkAndConfirm());
		idle();
		assertEquals(screen.getString(R.string.setting_network_tip), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void downloadIsRefusedWithoutTwoAndAHalfTimesItsSizeFree() throws Exception {
		File huge = new File(packages, "build.zip");
		offer("india", 1);
		long size = SDCARD.getFreeSpace() / 2;
		try (RandomAccessFile f = new RandomAccessFile(huge, "rw")) {
			f.setLength(size);
		}
		accept(checkAndConfirm());
		idle();
		AlertDialog low = ShadowAlertDialog.getLatestAlertDialog();
		float mb = (float) ((int) ((long) (size * 2.5) / 1024.0 / 1024.0 * 100.0) / 100.0);
		assertEquals(screen.getString(R.string.su_error_memory_low, mb), shadowOf(low).getMessage().toString());
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void confirmDialogFromOutsideStartsTheDownloadOnTheScreen() {
		prefs().edit().putString("sus.buildinfo", "1001:2097152").putInt("sus.priority", 31).commit();
		network(ConnectivityManager.TYPE_WIFI);
		notifications().notify(R.string.su_periodic_check_update_available, new android.app.Notification());
		App.showUpdateAvailableDialog(app(), false);
		Intent open = shadowOf(app()).getNextStartedActivity();
		ConfirmDialog confirm = Robolectric.buildActivity(ConfirmDialog.class, open).setup().get();
		assertEquals(confirm.getString(R.string.su_download_query, 2.0f), text(confirm, R.id.info));
		assertEquals(View.GONE, confirm.findViewById(R.id.cancel).getVisibility());
		assertTrue(App.isConfirmDialogShow());

		confirm.findViewById(R.id.ok).performClick();
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertEquals(SoftwareUpdateClient.class.getName(), next.getComponent().getClassName());
		assertEquals(SUCService.ACTION_START_ACTIVITY_DOWNLOAD, next.getAction());
		assertNull(notification(R.string.su_periodic_check_update_available));
		assertTrue(confirm.isFinishing());
	}
}
