package com.android.softwareupdateclient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** What the system does for the app in these tests: network, battery, storage, waiting. */
final class Host {
	static final File SDCARD = new File("/mnt/sdcard");
	static final File SDCARD2 = new File("/mnt/sdcard2");

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** Runs the main looper until done holds; fails after 20 s. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(20);
		}
	}

	/** Connects the given network type, or none for -1. */
	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = info(ConnectivityManager.TYPE_WIFI, type);
		NetworkInfo mobile = info(ConnectivityManager.TYPE_MOBILE, type);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(type == -1 ? null : type == ConnectivityManager.TYPE_WIFI ? wifi : mobile);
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

	private static ServiceController<SUCService> service;

	/** Creates SUCService, as the system does for the app's start or bind. */
	static SUCService service() {
		service = Robolectric.buildService(SUCService.class).create();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), SUCService.class), service.get().onBind(null));
		return service.get();
	}

	/** Hands the intent the app started the service with to it. */
	static void deliverStart() {
		service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 1);
	}

	/** Removes what the app wrote to storage and the process-wide flags a test left behind. */
	static void cleanUp() {
		for (File root : new File[] {SDCARD, SDCARD2}) {
			new File(root, "update.zip").delete();
			new File(root, "update.zip.part").delete();
		}
		if (service != null) service.destroy();
		service = null;
		App.stopDownload();
		App.hideClientStatus();
		App.hideConfirmDialogStatus();
	}
}
