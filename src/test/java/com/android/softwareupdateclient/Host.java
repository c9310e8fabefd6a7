package com.android.softwareupdateclient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.UpdateServerStub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** What the system does for the app in these tests: network, battery, storage, waiting. */
final class Host {
	static final File SDCARD = new File("/mnt/sdcard");
	static final File SDCARD2 = new File("/mnt/sdcard2");
	/** The first storage root where Utils.isMTKPlatform is false. */
	static final File STORAGE0 = new File("/storage/sdcard0");

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds; fails after 30 s. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(20);
		}
	}

	static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static Notification notification(int id) {
		return shadowOf(notifications()).getNotification(id);
	}

	/** The broadcast that hands the package to the system's installer, or null. */
	static Intent startUpdate() {
		return shadowOf(app()).getBroadcastIntents().stream()
				.filter(i -> SoftwareUpdateClient.ACTION_START_UPDATE.equals(i.getAction())).findFirst().orElse(null);
	}

	/** Gives c the second phone service, so that Utils.isMTKPlatform is false for it. */
	static void notMtk(ContextWrapper c) {
		Shadow.<ShadowContextImpl>extract(c.getBaseContext()).setSystemService("phone1", new Object());
	}

	/** Connects the given network type, or none for -1. */
	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = info(ConnectivityManager.TYPE_WIFI, type);
		NetworkInfo mobile = info(ConnectivityManager.TYPE_MOBILE, type);
		shadowOf(cm).setActiveNetworkInfo(type == -1 ? null : type == ConnectivityManager.TYPE_WIFI ? wifi : mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
	}

	private static NetworkInfo info(int type, int connected) {
		return ShadowNetworkInfo.newInstance(type == connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, type == connected);
	}

	static void battery(int level, boolean plugged) {
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
	}

	static byte[] write(File f, int size) throws IOException {
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b);
		}
		return b;
	}

	static File packages;
	static UpdateServerStub servers;

	static void startServers() throws IOException {
		packages = Files.createTempDirectory("packages").toFile();
		servers = UpdateServerStub.start(packages);
	}

	/** Puts a package of size bytes for this model on the given server (india or china). */
	static byte[] offer(String server, int size, String... description) throws IOException {
		byte[] pkg = write(new File(packages, "build.zip"), size);
		String lines = "model=" + Build.MODEL + "\nid=1001\ntarget=new-build\nserver=" + server;
		Files.write(new File(packages, "build.properties").toPath(),
				(lines + "\n" + String.join("\n", description)).getBytes(StandardCharsets.UTF_8));
		return pkg;
	}

	/** What the servers were asked, one line a request. */
	static String serverLog() throws IOException {
		File log = new File(packages, "log");
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}

	private static ServiceController<SUCService> service;

	/** Creates SUCService, as the system does for the app's start or bind. */
	static SUCService service() {
		service = Robolectric.buildService(SUCService.class).create();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), SUCService.class), service.get().onBind(null));
		return service.get();
	}

	/**
	 * Runs the main looper's tasks up to the app's startService, then hands its intent to the
	 * service: the system delivers a start before a bind queued after it.
	 */
	static void deliverStart() {
		while (shadowOf(app()).peekNextStartedService() == null) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 1);
		idle();
	}

	/** Removes what the app wrote to storage and the process-wide flags a test left behind. */
	static void cleanUp() {
		for (File root : new File[] {SDCARD, SDCARD2, STORAGE0}) {
			new File(root, "update.zip").delete();
			new File(root, "update.zip.part").delete();
		}
		if (packages != null) {
			for (File f : packages.listFiles()) f.delete();
			servers.bytesPerSecond = 0;
		}
		if (service != null) service.destroy();
		service = null;
		App.stopDownload();
		App.hideClientStatus();
		App.hideConfirmDialogStatus();
	}
}
