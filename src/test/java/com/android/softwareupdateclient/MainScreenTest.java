/*
 * Robolectric tests for the main screen and the settings screen. They cover which view the stored
 * download state selects on resume, the local package search and its volume labels, the battery
 * and missing-file rules for installing, and the broadcasts and intents the screen sends. Each
 * test opens SoftwareUpdateClient through open(), with the battery at level 50, unplugged. cleanUp
 * resets storage and App's static flags afterwards.
 */
package com.android.softwareupdateclient;

import static com.android.softwareupdateclient.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Kept so that a test can drive later lifecycle steps, such as pause.
	 */
	private ActivityController<SoftwareUpdateClient> screen;

	@Before
	public void setUp() {
		battery(50, false);
	}

	@After
	public void tearDown() {
		cleanUp();
	}

	private SoftwareUpdateClient open(Intent intent) {
		// setup() runs create, start and resume, so onResume's handling of the stored state has
		// finished before any assertion.
		screen = Robolectric.buildActivity(SoftwareUpdateClient.class, intent).setup();
		return screen.get();
	}

	private static boolean shown(SoftwareUpdateClient a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Reads the next activity started for a result; if none was started, this throws.
	 */
	private static String startedFrom(SoftwareUpdateClient a) {
		return shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName();
	}

	@Test
	public void opensWithCurrentVersionNormalViewAndUpButton() {
		SoftwareUpdateClient a = open(null);
		// The same formatted version text must appear in all three views, whichever view the state
		// selects.
		String version = a.getString(R.string.current_version, Build.DISPLAY);
		for (int id : new int[] {R.id.tv_cur_version, R.id.cur_version, R.id.co_cur_version}) {
			assertEquals(version, ((TextView) a.findViewById(id)).getText().toString());
		}
		assertTrue(shown(a, R.id.package_select));
		assertFalse(shown(a, R.id.su_install));
		assertFalse(shown(a, R.id.sucdown));
		// App's client flag is set while the screen is resumed and cleared on pause, as
		// resumeShowsTheViewOfTheSavedState checks.
		assertTrue(App.isClientShow());
		assertNotEquals(0, a.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
	}

	@Test
	public void settingsChosenFromTheMenuAreReadBack() {
		SoftwareUpdateClient a = open(null);
		shadowOf(a).clickMenuItem(R.id.settings);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
		// Defaults when nothing is stored: a one-day interval (the string "1" times DAY), and
		// downloads allowed on any network.
		assertEquals(24L * 3600 * 1000, SettingActivity.getAutoCheckTime(a));
		assertFalse(SettingActivity.onlyWifiDownload(a));

		settings.getListView().performItemClick(null, 0, 0);
		AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Picks the third interval entry; the read-back of seven days means its stored value is
		// "7".
		shadowOf(choice).clickOnItem(2);
		choice.dismiss(); // what the dialog's posted dismiss does once drawn
		// The second preference toggles wifi-only from its false default to true.
		settings.getListView().performItemClick(null, 1, 1);
		idle();
		assertEquals(7 * 24L * 3600 * 1000, SettingActivity.getAutoCheckTime(a));
		assertTrue(SettingActivity.onlyWifiDownload(a));
	}

	@Test
	public void localPackagesAreListedWithSizeAndVolumeLabelAndTheChosenOneInstalled() throws Exception {
		StorageManager sm = (StorageManager) app().getSystemService(Context.STORAGE_SERVICE);
		// Registers /mnt/sdcard2 as a volume labelled "SD card", so that its package is listed
		// under that label instead of its path.
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("card", SDCARD2, "SD card",
				Process.myUserHandle(), "mounted").build());
		// Sizes of 1 MiB and 2 MiB are listed as 1.0MB and 2.0MB.
		write(new File(SDCARD, "update.zip"), 1024 * 1024);
		write(new File(SDCARD2, "update.zip"), 2 * 1024 * 1024);
		SoftwareUpdateClient a = open(null);
		a.findViewById(R.id.check_update).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.su_update_package_found), shadowOf(found).getTitle().toString());
		assertEquals("/mnt/sdcard/update.zip (1.0MB)", found.getListView().getAdapter().getItem(0).toString());
		assertEquals("SD card/update.zip (2.0MB)", found.getListView().getAdapter().getItem(1).toString());

		// Choosing the second entry and confirming installs /mnt/sdcard2/update.zip directly. The
		// screen stores the path and the current fingerprint and moves the state to 4.
		found.getListView().performItemClick(null, 1, 1);
		found.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The default 3 keeps a missing key from matching 4.
		waitFor(() -> prefs().getInt("suc.package.download", 3) == 4);
		assertEquals("/mnt/sdcard2/update.zip", prefs().getString("suc.package.downloadpath", null));
		assertEquals("/mnt/sdcard2/update.zip", startUpdate().getStringExtra("filePath"));
		assertEquals(Build.FINGERPRINT, prefs().getString("suc.fingerprint", null));
	}

	@Test
	public void installNeedsBatteryAboveTwentyOrPluggedInAndThePackage() throws Exception {
		write(new File(SDCARD, "update.zip"), 1000);
		prefs().edit().putInt("suc.package.download", 1)
				.putString("suc.package.downloadpath", "/mnt/sdcard/update.zip").commit();
		// Level 20, unplugged, is refused with the low-battery message formatted with 20, and the
		// state stays 1; plugged in at the same level, the install goes ahead.
		battery(20, false);
		SoftwareUpdateClient a = open(null);
		a.findViewById(R.id.install_button).performClick();
		idle();
		assertEquals(a.getString(R.string.su_low_battery_error, 20),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, prefs().getInt("suc.package.download", -1));

		battery(20, true);
		a.findViewById(R.id.install_button).performClick();
		idle();
		assertEquals(4, prefs().getInt("suc.package.download", -1));
		assertEquals("/mnt/sdcard/update.zip", startUpdate().getStringExtra("filePath"));

		// Once the file is gone, installing shows a toast, resets the state to 3 and returns to
		// the package selection view.
		new File(SDCARD, "update.zip").delete();
		a.findViewById(R.id.install_button).performClick();
		idle();
		assertEquals(a.getString(R.string.su_update_package_missing), ShadowToast.getTextOfLatestToast());
		assertEquals(3, prefs().getInt("suc.package.download", -1));
		assertTrue(shown(a, R.id.package_select));
	}

	@Test
	public void elsewhereThanOnMtkAPackageOnStorageIsInstalledFromMnt() throws Exception {
		write(new File(STORAGE0, "update.zip"), 1000);
		prefs().edit().putInt("suc.package.download", 1)
				.putString("suc.package.downloadpath", "/storage/sdcard0/update.zip").commit();
		SoftwareUpdateClient a = open(null);
		// Set after open() and before the click, so the install step sees a non-MTK platform and
		// maps /storage/sdcard0 to /mnt/sdcard0.
		notMtk(a);
		a.findViewById(R.id.install_button).performClick();
		idle();
		assertEquals("/mnt/sdcard0/update.zip", startUpdate().getStringExtra("filePath"));
	}

	@Test
	public void volumeLabelsFollowAddedPathsAndUnknownPathsStayAsTheyAre() {
		StorageManager sm = (StorageManager) app().getSystemService(Context.STORAGE_SERVICE);
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("card", SDCARD2, "SD card",
				Process.myUserHandle(), "mounted").build());
		App app = (App) app();
		// With the path map cleared, a string without a known prefix comes back unchanged. After
		// addVolumePath, the added prefix is replaced by the label of the volume holding the
		// second path.
		app.clearPath();
		assertEquals("/other/update.zip (1MB)", app.getVolumeName("/other/update.zip (1MB)"));
		app.addVolumePath("/mnt/ext/update.zip", "/mnt/sdcard2/update.zip");
		assertEquals("SD card/update.zip (1MB)", app.getVolumeName("/mnt/ext/update.zip (1MB)"));
	}

	@Test
	public void resumeShowsTheViewOfTheSavedState() {
		// State 1 selects the install view, and pausing the screen posts the download-completed
		// notification.
		prefs().edit().putInt("suc.package.download", 1).commit();
		SoftwareUpdateClient a = open(null);
		assertTrue(shown(a, R.id.su_install));
		assertFalse(shown(a, R.id.package_select));
		screen.pause();
		assertFalse(App.isClientShow());
		assertNotNull(notification(R.string.su_download_completed));
	}

	@Test
	public void resumeAfterAnInterruptedDownloadResetsToNormal() {
		// State 0 on resume is reset to 3 with the normal view.
		prefs().edit().putInt("suc.package.download", 0).commit();
		SoftwareUpdateClient a = open(null);
		assertTrue(shown(a, R.id.package_select));
		assertEquals(3, prefs().getInt("suc.package.download", -1));
	}

	@Test
	public void resumeAfterADownloadErrorShowsTheErrorDialog() {
		// State 2 shows the error dialog once, then resets to 3.
		prefs().edit().putInt("suc.package.download", 2).commit();
		SoftwareUpdateClient a = open(null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.su_download_error_title), shadowOf(error).getTitle().toString());
		assertEquals(3, prefs().getInt("suc.package.download", -1));
		assertTrue(shown(a, R.id.package_select));
	}

	@Test
	public void resumeAfterAPeriodicCheckFoundAnUpdateAsksOnce() {
		// The flag is cleared as soon as ConfirmDialog is started, so the user is asked only once.
		prefs().edit().putInt("sus.periodicheck", 1).commit();
		SoftwareUpdateClient a = open(null);
		assertEquals(ConfirmDialog.class.getName(), startedFrom(a));
		assertEquals(0, prefs().getInt("sus.periodicheck", -1));
	}

	@Test
	public void startedWithTheDownloadActionStartsTheDownload() {
		// The stored build info "1001:1000" is split into the path extra "1001" and the size extra
		// "1000". The service is created beforehand so that the screen's start has a receiver.
		prefs().edit().putInt("sus.periodicheck", 1).putString("sus.buildinfo", "1001:1000")
				.putString("sus.buildpath", "").commit();
		service();
		open(new Intent(SUCService.ACTION_START_ACTIVITY_DOWNLOAD));
		idle();
		Intent start = shadowOf(app()).getNextStartedService();
		assertEquals(SUCService.ACTION_START_UPDATE_DOWNLOAD, start.getAction());
		assertEquals("1001", start.getStringExtra(SUCService.DOWN_PACKAGE_INFO_PATH));
		assertEquals("1000", start.getStringExtra(SUCService.DOWN_PACKAGE_INFO_SIZE));
		assertEquals("/mnt/sdcard", start.getStringExtra(SUCService.DOWN_PACKAGE_DEST_PATH));
	}

	@Test
	public void showConfirmDialogBroadcastOpensTheDialogWhileShown() {
		SoftwareUpdateClient a = open(null);
		// While the screen is shown, this broadcast makes it start ConfirmDialog for a result.
		app().sendBroadcast(new Intent("android.action.showConfirmDialog"));
		idle();
		assertEquals(ConfirmDialog.class.getName(), startedFrom(a));
	}
}
