/*
 * Talks to the data server (SUCService.DATA_URL_BASE): asks it for a message for this device and
 * shows the answer as a notification. post() is the plain form post both this and
 * SUCUserInfoService send.
 */
package com.android.softwareupdateclient.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.android.softwareupdateclient.R;
import com.android.softwareupdateclient.SUCService;
import com.android.softwareupdateclient.SoftwareUpdateClient;
import com.android.softwareupdateclient.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class DataConnection {
	private static final String TAG = "DataConnection";
	private static final String MESSAGE_URL = SUCService.DATA_URL_BASE + "/Message";

	/**
	 * Asks the data server, off the main thread, for a message for this model and build, and
	 * posts it as a notification when there is one.
	 */
	public static void requestMessage(final Context context) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return post(MESSAGE_URL);
			}

			@Override
			protected void onPostExecute(String message) {
				if (!Utils.isBlank(message)) {
					showMessage(context, message.trim());
				}
			}
		}.execute();
	}

	private static void showMessage(Context context, String message) {
		Notification.Builder builder = new Notification.Builder(context);
		builder.setContentTitle(context.getResources().getString(R.string.app_name))
			.setContentText(message)
			.setSmallIcon(R.drawable.ic_tab_selected_download)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true);
		Intent intent = new Intent(context, SoftwareUpdateClient.class);
		builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
		NotificationManager notimgr =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notimgr.notify(R.string.app_name, builder.build());
	}

	/**
	 * Posts this device's model and fingerprint to url; returns the answer, or null on an error.
	 */
	public static String post(String url) {
		HttpURLConnection conn = null;
		try {
			String nvp = "param1=" + URLEncoder.encode(Build.MODEL, "UTF-8")
					+ "&param2=" + URLEncoder.encode(Build.FINGERPRINT, "UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			OutputStream out = conn.getOutputStream();
			out.write(nvp.getBytes());
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, url + " answered " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] buf = new byte[128];
			int len;
			while ((len = in.read(buf)) > 0) {
				buffer.write(buf, 0, len);
			}
			in.close();
			return buffer.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "post to " + url + " failed", e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
