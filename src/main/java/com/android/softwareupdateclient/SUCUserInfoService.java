/*
 * Started with action "Notify" by SUCBroadcastReceiver once a new build is running: reports the
 * successful update (model and new fingerprint) to the data server off the main thread, then
 * stops itself.
 */
package com.android.softwareupdateclient;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.android.softwareupdateclient.data.DataConnection;

public class SUCUserInfoService extends Service {
	private static final String TAG = "SUCUserInfoService";
	private static final String ACTION_NOTIFY = "Notify";
	private static final String USER_INFO_URL = SUCService.DATA_URL_BASE + "/UserInfo";

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (intent != null && ACTION_NOTIFY.equals(intent.getAction())) {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					return DataConnection.post(USER_INFO_URL);
				}

				@Override
				protected void onPostExecute(String result) {
					Log.i(TAG, "update reported: " + result);
					stopSelf(startId);
				}
			}.execute();
		} else {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
