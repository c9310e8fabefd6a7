/*
 * Asks the user whether to download an update, showing the package size and change notes read from
 * default SharedPreferences. onResume marks the dialog shown in App and refills the text, and
 * onPause clears the mark. ok either returns RESULT_OK to a caller that set "fromClient" or
 * launches SoftwareUpdateClient with the download action, then cancels the update notification;
 * cancel returns RESULT_CANCELED.
 */
package com.android.softwareupdateclient;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class ConfirmDialog extends Activity {

	private final boolean SUS_DBG = true;
	private final String TAG = "ConfirmDialog";
	private TextView info;
	private TextView detail;
	private LinearLayout mContentPanel;
	private Button mCancelBtn;
	private boolean manual = false;
	private boolean fromClient = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);
		info = (TextView) findViewById(R.id.info);
		detail = (TextView) findViewById(R.id.detail);
		mContentPanel = (LinearLayout) findViewById(R.id.contentPanel);
		mCancelBtn = (Button) findViewById(R.id.cancel);

		Intent intent = getIntent();
		if (intent != null) {
			manual = intent.getBooleanExtra("manual", false);
			fromClient = intent.getBooleanExtra("fromClient", false);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the text is refreshed each time the dialog comes back to the
		// front.
		App.showConfirmDialogStatus();
		askToStartDownload(manual);
	}

	public void ok(View v) {
		if (SUS_DBG)
			Log.d(TAG, "user pressed yes");
		if (fromClient) {
			setResult(Activity.RESULT_OK);
		} else {
			Intent intent = new Intent();
			intent.setClass(this, SoftwareUpdateClient.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("com.android.update.download");
			startActivity(intent);
		}

		removeNotification();
		finish();
	}

	public void cancel(View v) {
		if (SUS_DBG){
			Log.d(TAG, "user pressed no");
		}
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		App.hideConfirmDialogStatus();
	}

	private void askToStartDownload(boolean manual) {
		if (SUS_DBG) {
			Log.d(TAG, "askToStartDownload \t\t**");
		}
		String pkgSize = "0"; // with no build info stored the size shows as 0

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		String buildInfo = p.getString("sus.buildinfo", null);

		String buildDetail = p.getString("sus.builddetail",null);
		int priority = p.getInt("sus.priority",20);
		// Priority 30, or 31 together with Wi-Fi, hides cancel so accepting is the only
		// choice; the default of 20 keeps it.
		if (priority == 30 ||
			(priority==31&&Utils.getConnectType(this)==ConnectivityManager.TYPE_WIFI)){
			mCancelBtn.setVisibility(View.GONE);
		}

		if (buildInfo != null) {
			// The size in bytes is the text after the first ':'; with no ':' the index is -1 and
			// the whole string is used.
			int index = buildInfo.indexOf(":");
			pkgSize = buildInfo.substring(index + 1);
		}
		double pkSize = Double.valueOf(pkgSize) / (1024.0 * 1024.0);

		// 以 MB 为单位，保留两位小数
		float size = (float) ((int) (pkSize * 100) / 100.0);
		String text = getResources().getString(R.string.su_download_query, size);
		info.setText(text);

		if(buildDetail != null && !buildDetail.equals("") ) {
			try {
				JSONArray json = new JSONArray(buildDetail);
				String temp = "";
				int i = 0;
				// Joins the array's strings with newlines; trim drops the last one, and an
				// all-blank result hides the detail panels.
				for(i = 1; i <= json.length(); i++){
					temp = temp + json.getString(i-1) + "\n";
				}
				temp = temp.trim();

				if (!temp.equals("")) {
					detail.setText(getResources().getString(R.string.update_detail, temp));
					detail.setVisibility(View.VISIBLE);
					mContentPanel.setVisibility(View.VISIBLE);
				} else {
					detail.setVisibility(View.GONE);
					mContentPanel.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				Log.d(TAG, "parser error ", e);
			}
		}

	}

	private void removeNotification() {
		if (SUS_DBG) {
			Log.d(TAG, "removeNotification\t\t**\t**");
		}
		NotificationManager noMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The id must match the one the update notification was posted with; only ok removes it.
		noMgr.cancel(R.string.su_periodic_check_update_available);
	}
}
