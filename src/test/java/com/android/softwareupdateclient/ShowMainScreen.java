package com.android.softwareupdateclient;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: opens the manifest's launcher activity and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class ShowMainScreen {
	@Test
	public void show() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
		print(screen.getWindow().getDecorView().findViewById(R.id.package_select), "");
		print(screen.getWindow().getDecorView().findViewById(R.id.sucdown), "");
		print(screen.getWindow().getDecorView().findViewById(R.id.su_install), "");
	}

	private static void print(View v, String indent) {
		String name = v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
		String shown = v.getVisibility() == View.VISIBLE ? "shown" : "hidden";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + name + " (" + v.getClass().getSimpleName() + ", " + shown + ")" + text);
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				print(((android.view.ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
