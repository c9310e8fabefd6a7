/*
 * Runs a software-update screen. A user check first looks for update.zip on two storage volumes.
 * If neither volume has one, it posts the device model and build fingerprint to each server in
 * SUCService.SERVER_PATHS on a background task until a server answers with something other than
 * "NoUpdate". The answer is parsed either as a plain "a:b" string or as a JSON object, saved to
 * the default SharedPreferences, and sent to sucHandler, which runs the confirmation, disk-space
 * check, download start in SUCService, battery check and final ACTION_START_UPDATE broadcast.
 * Progress comes back from the bound service through a Messenger wrapping ResponseHandler, which
 * is handed to the service after each bind; the persisted keys "suc.package.download" and
 * "sus.periodicheck" let onResume rebuild the right view after the activity was away.
 */
package com.android.softwareupdateclient;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoftwareUpdateClient extends Activity {

	/**
	 * Log tag shared by every log line in this class and its inner classes.
	 */
	private static String TAG = "SUC";
	/**
	 * Gates the verbose debug logging; error logs outside these checks are always written.
	 */
	private static boolean SUC_DBG = true;

	/**
	 * Broadcast action sent from BATTERY_STATE_OK with a "filePath" extra holding the converted
	 * install path.
	 */
	public static final String ACTION_START_UPDATE = "com.android.suc.startupdate";
	public static final String KEY_CHECK_FROM_MEMORY = "from_memory";
	public static final String KEY_CHECK_ONLINE = "check_online";

	// state updating download progress to the UI
	public static final int UPDATE_PROGRESS = 11;
	// state informing download status to the UI
	public static final int DOWNLOAD_STARTED = 10;
	/**
	 * Both are handled by ResponseHandler; DOWNLOAD_STOPPED carries the stop reason in arg1.
	 */
	public static final int DOWNLOAD_COMPLETED = 12;
	public static final int DOWNLOAD_STOPPED = 13;

	// state to check battery status
	public static final int BATTERY_STATE_OK = 6;
	public static final int BATTERY_STATE_LOW = 7;

	// build info has been fetched from the server
	private static final int BUILD_INFO_DOWNLOAD_COMPLETED = 1;

	/**
	 * sucHandler what-codes: CHECK_FOR_UPDATES 0, BUILD_INFO_DOWNLOAD_COMPLETED 1, START_DOWNLOAD
	 * 2, GET_DOWNLOAD_PROGRESS 4, START_UPDATE 5, SEND_MESSENGER_TO_SERVICE 9, HIDE_PROGRESS 14.
	 */
	private static final int START_UPDATE = 5;

	private static final int CHECK_FOR_UPDATES = 0;
	private static final int START_DOWNLOAD = 2;
	private static final int STOP_DOWNLOAD = 3;
	// request code of the download confirmation dialog
	private static final int REQUEST_DOWNLOAD = 0;

	private static final int SEND_MESSENGER_TO_SERVICE = 9;

	private static final int GET_DOWNLOAD_PROGRESS = 4;
	/**
	 * Result codes carried in arg1 of BUILD_INFO_DOWNLOAD_COMPLETED. UPDATE_AVAILABLE is 2, the
	 * same value as START_DOWNLOAD, so onResume posting it as a what-code runs the START_DOWNLOAD
	 * case.
	 */
	private static final int ALREADY_UPDATED=1;
	private static final int UPDATE_AVAILABLE=2;
	private static final int NO_UPDATE=0;
	/**
	 * Dismisses the mBuildInfo spinner; often posted with a 100 ms delay.
	 */
	private static final int HIDE_PROGRESS=14;

	private Button checkUpdate;
	private Button startUpdate;
	private Button mDownImage;
	private TextView mDownText;
	private ProgressBar mDownProg;
	private TextView mVersionInfo;
	private TextView mDownProgText;
	/**
	 * SUCMessenger wraps ResponseHandler and is given to the service as replyTo. susMessenger is
	 * the service's side and is non-null only while bound.
	 */
	private Messenger SUCMessenger;
	private Messenger susMessenger;
	/**
	 * Spinner shown during an online check; dismissing it tries to cancel mNetworkTask.
	 */
	private ProgressDialog mBuildInfo;
	/**
	 * Shown after a stop request and dismissed when ResponseHandler gets DOWNLOAD_COMPLETED or
	 * DOWNLOAD_STOPPED.
	 */
	private ProgressDialog mStopDialog;

	private ServiceConnection mConnection;
	/**
	 * True from onServiceConnected until unbind or disconnect; every send to the service checks it
	 * first.
	 */
	private boolean mBound;

	private String extStorageDirectory;

	/**
	 * packagePath and packageSize are the two halves of an "a:b" build-info string split at its
	 * first colon. downloadPath is the JSON "path" value, or "" when there is none.
	 */
	private String packageSize;
	private String packagePath;
	private String downloadPath;
	private Context mContext;
	/**
	 * Index of the chosen row in the local-package dialog; reset to 0 each time the dialog opens.
	 */
	private int selectedPackage;

	private Handler msucHandler;
	/**
	 * Set by START_UPDATE only when the package file exists, and cleared by BATTERY_STATE_OK, so a
	 * battery result starts an install only after a user request.
	 */
	private boolean mIsStartUpdate;
	private int mProgress;
	private SharedPreferences sharedPref;
	/**
	 * The latest online check; the spinner's dismiss listener cancels it.
	 */
	private NetworkTask mNetworkTask;
	/**
	 * A single Toast reused for every message, so a new text replaces the one showing instead of
	 * queueing.
	 */
	private Toast mToast;
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (SUC_DBG) {
			Log.d(TAG, "onConfigurationChanged\t\t**");
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Online version check. conn, out and in are fields so onCancelled can close whatever the
	 * current attempt left open.
	 */
	private class NetworkTask extends AsyncTask<Void, Integer, String> {
		HttpURLConnection conn = null;
		OutputStream out = null;
		InputStream in = null;

		@Override
		protected void onPreExecute() {
			if (SUC_DBG) {
				Log.i(TAG, "NetworkTask, onPreExecute");
			}
			mBuildInfo = new ProgressDialog(SoftwareUpdateClient.this);
			mBuildInfo.setMessage(getResources().getString(
					R.string.su_build_info_title));
			mBuildInfo.setCancelable(true);
			mBuildInfo.setCanceledOnTouchOutside(false);
			mBuildInfo
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							if (SUC_DBG) {
								Log.d(TAG,
										"mBuildInfo Dialog Dismissed\t\t**\t**\t**");
							}
							// cancel returns true only while the task can still be cancelled; the
							// button is then disabled until onCancelled re-enables it. When
							// HIDE_PROGRESS dismisses the dialog after the task has finished,
							// cancel returns false and the button is left alone.
							if (mNetworkTask.cancel(true)) {
								checkUpdate.setEnabled(false);
							}
						}
					});
			mBuildInfo.show();
			// Clearing the periodic-check state stops onResume from prompting again for a result
			// the background check found earlier.
			savePeriodicCheckState(SUCService.SUS_PERIODIC_CHECK_NONE);
		}

		@Override
		protected String doInBackground(Void... params) {

			String response = null;
			// Servers are tried in array order. SERVER_INDEX is a static shared with SUCService
			// that records the server currently in use.
			for(int i=0;i<SUCService.SERVER_PATHS.length;i++) {
				try {
					String serverPath = SUCService.SERVER_PATHS[i];
					// Only the server equal to CHINA_SERVER_PATH gets the extra operator, IMEI and
					// auto=false fields.
					boolean isChinaServer=serverPath.equals(SUCService.CHINA_SERVER_PATH);

					SUCService.SERVER_INDEX=i;
					URL url = new URL(serverPath);
					String fp = Build.FINGERPRINT;
					// 128-byte read buffer for the response body.
					byte[] version = new byte[128];
	
					// URL-encoded form body; a model of "A B" is sent as "param1=A+B".
					String nvp = "param1=" + URLEncoder.encode(Build.MODEL, "UTF-8")
							+ "&param2=" + URLEncoder.encode(fp, "UTF-8");
					if(isChinaServer){
						nvp+="&network="+Utils.getNetworkOperator(SoftwareUpdateClient.this);
						nvp+="&imei1="+Utils.getImei1(SoftwareUpdateClient.this);
						nvp+="&imei2="+Utils.getImei2(SoftwareUpdateClient.this);
						nvp+="&auto=false";							
					}
	
					conn = (HttpURLConnection) url.openConnection();
	
					// Enabling output makes the body write below go out as a POST.
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.addRequestProperty("Request", "Version");
	
					// Cancellation is polled between blocking steps. A cancelled task goes to
					// onCancelled instead of onPostExecute, whatever it returns.
					if (isCancelled()) {
						return null;
					}
					// Each limit is 10 seconds; expiry throws SocketTimeoutException, which is
					// handled by the first catch.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
	
					out = conn.getOutputStream();
					if (isCancelled()) {
						return null;
					}
					if (SUC_DBG) {
						Log.d(TAG, "FP being sent:" + fp);
					}
	
					out.write(nvp.getBytes());
					out.flush();
					out.close();
	
					// Reading the response code sends the request and waits for the status line;
					// only 200 reads a body.
					int responseCode = conn.getResponseCode();
					if (responseCode == 200) {
						if (SUC_DBG) {
							Log.i(TAG, "Lets read the data now");
						}
						in = conn.getInputStream();
						if (isCancelled()) {
							return null;
						}
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
						int len = 0;
						// Appends chunks until read returns -1 (or 0), then decodes the whole body
						// as UTF-8.
						while ((len = in.read(version)) > 0) {
							buffer.write(version, 0, len);
						}
						response = buffer.toString("UTF-8");
						buffer.close();
						in.close();
					} else {
						Log.e(TAG, responseCode + ":" + conn.getResponseMessage());
					}
					conn.disconnect();
	
					if (response == null) {
						Log.e(TAG, "checkVersion:No response from server");
					} else {
						if (SUC_DBG) {
							Log.i(TAG, "checkVersion result: " + response);
						}
					}
					// try the next server unless this one offers an update
					if(response.equals("NoUpdate")){
						continue;
					}
					// "LatestBuild" also keeps the loop going; any other text is taken as an offer
					// and stops it. Because response is assigned only on a 200, a later server
					// that fails leaves the previous answer in place. For example, A answers
					// "NoUpdate" and B times out, so A's "NoUpdate" is returned.
					if(!response.equals("LatestBuild")){
						break;
					}
				} catch (SocketTimeoutException e){
					// Becomes CONNECT_TIMEOUT only when no earlier server gave an answer, and the
					// loop then moves to the next server, whose answer overwrites it.
					if(response==null) {
						response="CONNECT_TIMEOUT";
					}
					conn.disconnect();
				} catch (Exception ex) {
					// Other failures are logged and the loop tries the next server with response
					// unchanged.
					if (SUC_DBG) {
						Log.e(TAG, "Error: " + ex.toString());
					}
					ex.printStackTrace();
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
			return  response;		
		}

		@Override
		protected void onCancelled(String str) {
			if (SUC_DBG) {
				Log.i(TAG, "onCancelled\t\t");
			}
			try {
				checkUpdate.setEnabled(true);
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {
				Log.d(TAG, "onCancelled error ", e);
			}
		}

		@Override
		protected void onPostExecute(String response) {
			if (SUC_DBG) {
				Log.i(TAG, "onPostExecute :" + response);
			}
			// A null result means no server returned a readable body: the spinner is hidden after
			// 100 ms and no toast is shown.
			if (response != null) {
				if(response.equals("CONNECT_TIMEOUT")){
					mToast.setText(R.string.connect_time_out);
					mToast.show();
					msucHandler.sendEmptyMessage(HIDE_PROGRESS);
				}else{
					Message m = Message.obtain(msucHandler,
							BUILD_INFO_DOWNLOAD_COMPLETED);
					if(response.equals("NoUpdate")){
						m.arg1=NO_UPDATE;
					}else if(response.equals("LatestBuild")){
						m.arg1=ALREADY_UPDATED; 
					}else{
						// Plain form is digits, colon, digits. For example, "12:3456" gives
						// packagePath "12" and packageSize "3456", with no download URL.
						Pattern indiaPattern=Pattern.compile("^\\d+:\\d+$");
						if(indiaPattern.matcher(response).find()){
							Log.i(TAG, "use india server");
							SharedPreferences p = PreferenceManager
									.getDefaultSharedPreferences(SoftwareUpdateClient.this);
								Editor e = p.edit();
								// These keys are read back by getUpdatePackageInfo before a
								// download starts; the empty buildpath leaves downloadPath as "".
								e.putString("sus.buildinfo", response);
								e.putString("sus.builddetail", "");
								e.putString("sus.buildpath", "");
								e.putInt("sus.priority", 0);
								e.putBoolean("sus.wifidownload", false);
								e.putBoolean("sus.autoupdate", false);
								e.putString("sus.updatefrom", "india");
								e.commit();
								int sep = response.indexOf(":");
								packagePath = response.substring(0, sep);
								packageSize = response.substring(sep + 1);
								downloadPath = "";
								m.arg1 = UPDATE_AVAILABLE;
						}else{
							Log.i(TAG, "use china server");
							try {
								// JSON form: "info" (an "a:b" string) and "detail" are required,
								// and a missing one throws into the catch below, giving NO_UPDATE.
								// type, priority, wifi_download and auto_update are optional and
								// default to 20, false and false.
								final JSONObject infoJson=new JSONObject(response);
								String info=infoJson.getString("info");
								if(info.equals("NoUpdate")){
									m.arg1=NO_UPDATE;
								}else{
									int priority=20;
									boolean isWifiDownload=false;
									boolean isAutoUpdate=false;
									try{
										// The type value is read only to log its absence; it is
										// not kept.
										infoJson.getInt("type");
									}catch(Exception e2){
										Log.e(TAG,"updateType parser error",e2);
									}
									try{
										priority=infoJson.getInt("priority");
									}catch(Exception e2){
										Log.e(TAG,"priority parser error",e2);									
									}
									try{
										isWifiDownload=infoJson.getBoolean("wifi_download");
									}catch(Exception e2){
										Log.e(TAG,"isWifiDownload parser error",e2);									
									}
									try{
										isAutoUpdate=infoJson.getBoolean("auto_update");
									}catch(Exception e2){
										Log.e(TAG,"isAutoUpdate parser error",e2);									
									}
									JSONArray detail=infoJson.getJSONArray("detail");
									SharedPreferences p = PreferenceManager
										.getDefaultSharedPreferences(SoftwareUpdateClient.this);
									Editor e = p.edit();
									e.putString("sus.buildinfo", info);
									e.putString("sus.builddetail",detail.toString());
									e.putInt("sus.priority", priority);
	
									e.putBoolean("sus.wifidownload", isWifiDownload);
									e.putBoolean("sus.autoupdate", isAutoUpdate);
									e.putString("sus.updatefrom","china");
									try{
										// "path" is optional; without it downloadPath and
										// sus.buildpath are empty.
										String path=infoJson.getString("path");
										e.putString("sus.buildpath", path);
										downloadPath = path;
									}catch(Exception el){
										Log.i(TAG,"china path is null");
										e.putString("sus.buildpath", "");
										downloadPath = "";
									}
									
									e.commit();
									// An info value without a colon makes substring throw, which
									// is caught below and turns the result into NO_UPDATE.
									int sep = info.indexOf(":");
									packagePath = info.substring(0, sep);
									packageSize = info.substring(sep + 1);
									m.arg1 = UPDATE_AVAILABLE;
	
									// Priority 30 always schedules the forced-check alarm.
									// Priority 31 schedules it only on Wi-Fi, so 31 on mobile data
									// schedules nothing.
									if(priority==30||(priority==31&&Utils.getConnectType(SoftwareUpdateClient.this)==ConnectivityManager.TYPE_WIFI)){
										sendForceAlarm();
									}
								}
							} catch(Exception e) {
								if(SUC_DBG){
									Log.e(TAG,"json parser error:"+response);
								}
								m.arg1 = NO_UPDATE;
							}
						}
					}
					// Exactly one BUILD_INFO_DOWNLOAD_COMPLETED is sent for every non-null,
					// non-timeout answer.
					msucHandler.sendMessage(m);
				}
			}else{
				msucHandler.sendMessageDelayed(msucHandler.obtainMessage(HIDE_PROGRESS), 100);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if(SUC_DBG){
			Log.d(TAG,"onCreate\t\t**");
		}

		mContext = this;
		setContentView(R.layout.main);
		ActionBar actionBar = getActionBar();
		if (actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
		}
		// One empty Toast is made here; the show methods only swap its text.
		mToast=Toast.makeText(this, "", Toast.LENGTH_LONG);
		checkUpdate = (Button) findViewById(R.id.check_update);
		startUpdate = (Button) findViewById(R.id.install_button);
		mDownText = (TextView) findViewById(R.id.downtext);
		mDownProg = (ProgressBar) findViewById(R.id.progressBar1);
		mDownProgText = (TextView) findViewById(R.id.progtext);
		mDownImage = (Button) findViewById(R.id.down_cancel);
		mVersionInfo = (TextView) findViewById(R.id.tv_cur_version);
		OnClickListener lcheckUpdate = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SUC_DBG) {
					Log.d(TAG, "onClick,  checkUpdate\t\t**");
				}
				msucHandler.sendEmptyMessage(CHECK_FOR_UPDATES);
			}
		};
		OnClickListener lStartUpdate = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SUC_DBG) {
					Log.d(TAG, "onClick,  startUpdate\t\t**");
				}
				msucHandler.sendMessage(Message.obtain(msucHandler,START_UPDATE));
			}
		};
		OnClickListener lImage = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SUC_DBG) {
					Log.d(TAG, "onClick,  image view clicked\t\t**");
				}
				// While the button reads as the resume label, a click does nothing; otherwise it
				// requests a stop.
				if (!((Button) v).getText().equals(
						getString(R.string.resume_download)))
					msucHandler.sendEmptyMessage(STOP_DOWNLOAD);
			}
		};
		mDownImage.setOnClickListener(lImage);
		checkUpdate.setOnClickListener(lcheckUpdate);
		startUpdate.setOnClickListener(lStartUpdate);
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className,	IBinder service) {
				if(SUC_DBG){
					Log.d(TAG,"onServiceConnected");
				}
				// The handshake is posted to msucHandler instead of sending here;
				// SEND_MESSENGER_TO_SERVICE re-checks mBound before using the messenger.
				susMessenger = new Messenger(service);
				mBound = true;
				msucHandler.sendEmptyMessage(SEND_MESSENGER_TO_SERVICE);
			}

			@Override
			public void onServiceDisconnected(ComponentName classname) {
				if (SUC_DBG) {
					Log.d(TAG, "onServiceDisconnected");
				}

				// Clearing both makes later sends go through the bind path instead of the dead
				// messenger.
				susMessenger = null;
				mBound = false;
			}
		};

		mBound = false;
		mIsStartUpdate = false;
		// The click listeners read msucHandler when clicked, so it must be set here before any
		// input arrives.
		msucHandler = new sucHandler();
		SUCMessenger = new Messenger(new ResponseHandler());
		mProgress = 0;
		mBuildInfo = null;
		// The same current-version text is put on three views, one in each layout section.
		mVersionInfo.setText(getResources().getString(R.string.current_version,
				Build.DISPLAY));
		((TextView) findViewById(R.id.cur_version))
				.setText(getResources().getString(R.string.current_version,
						Build.DISPLAY));
		((TextView) findViewById(R.id.co_cur_version))
				.setText(getResources().getString(R.string.current_version,
						Build.DISPLAY));
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

	}

	
	@Override
	public void onStart() {
		super.onStart();

		extStorageDirectory = Environment.getExternalStorageDirectory()
				.toString();
		if (SUC_DBG) {
			Log.d(TAG, " storage: " + extStorageDirectory);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (SUC_DBG) {
			Log.d(TAG, "onResume \t\t**\t**");
		}
		App.showClientStatus();
		boolean isDownCompleted = false;
		boolean isDownloading = false;
		// Restores the view from persisted state. Precedence is: a running download, then a
		// stopped download, then a completed download, then a pending periodic-check offer.
		int downState = sharedPref.getInt("suc.package.download", SUCService.SUS_DOWN_STATE_NONE);
		int periodicCheckState = sharedPref.getInt("sus.periodicheck", SUCService.SUS_PERIODIC_CHECK_NONE);
		Log.i(TAG,"onResume-->downState:"+downState+",periodicCheckState:"+periodicCheckState);
		if (downState == SUCService.SUS_DOWN_STATE_DOWNLOADING) {
			if (SUC_DBG) {
				Log.d(TAG, "Download state is: Downloading");
			}
			// cross check if download has been terminated and not
			// saved in shared pref
			if (SUCService.isMyServiceRunning()) {
				if (SUC_DBG) {
					Log.d(TAG, "Service is running, show download progress to user");
				}
				mbindService();
				isDownloading = true;
			} else {
				if (SUC_DBG) {
					Log.d(TAG, "service not running");
				}
				saveDownloadState(SUCService.SUS_DOWN_STATE_NONE);
			}
		} else {
			if (downState == SUCService.SUS_DOWN_STATE_STOPPED) {
				if (SUC_DBG) {
					Log.d(TAG, "show download error");
				}
				showDownloadError(true);
			} else {
				if (downState == SUCService.SUS_DOWN_STATE_COMPLETED) {
					isDownCompleted = true;
				} else if (periodicCheckState == SUCService.SUS_PERIODIC_CHECK_NEW_UPDATE_AVAILABLE) {
					if (SUC_DBG) {
						Log.d(TAG, "new update available");
					}
					// Opened with action "com.android.update.download": build info is reloaded and
					// the download starts without a prompt. Otherwise the user is asked, and the
					// flag is cleared so the question comes once.
					if (getIntent() != null && getIntent().getAction() != null
							&& getIntent().getAction().equals("com.android.update.download")) {
						getUpdatePackageInfo();
						msucHandler.sendMessage(Message.obtain(msucHandler,UPDATE_AVAILABLE));
					} else {
						askToStartDownload(false);
						savePeriodicCheckState(SUCService.SUS_PERIODIC_CHECK_NONE);
					}
				}
			}

		}
		if (isDownloading) {
			changeViewToUpdateDownload();
		} else if (isDownCompleted) {
			changeViewToNormal(true);
			notifyDownloadedPackageAvailable(false);
		} else {
			changeViewToNormal(false);
		}
		// Registered on every resume and unregistered in onPause, so registrations stay paired.
		IntentFilter filter=new IntentFilter();
		filter.addAction("android.action.showConfirmDialog");
		registerReceiver(showConfirmDialogReceiver, filter);
	}
	
	private BroadcastReceiver showConfirmDialogReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.action.showConfirmDialog")) {
				// Skips the prompt when App reports a confirmation dialog is already showing, so
				// two never stack.
				if (!App.isConfirmDialogShow()) {
					askToStartDownload(false);
				}
			}
		}
	};	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPause() {
		super.onPause();
		App.hideClientStatus();
		if (SUC_DBG) {
			Log.d(TAG, "onPause \t\t**\t**");
		}
		// A finished download is announced by notification while the screen is away.
		if (sharedPref.getInt("suc.package.download", SUCService.SUS_DOWN_STATE_NONE)
				== SUCService.SUS_DOWN_STATE_COMPLETED) {
			notifyDownloadedPackageAvailable(true);
		}
		// onStop calls this too; munbindService checks mBound, so the second call does nothing.
		munbindService();
		unregisterReceiver(showConfirmDialogReceiver);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStop() {
		if (SUC_DBG) {
			Log.d(TAG, "onStop \t\t**\t**");
		}
		munbindService();
		super.onStop();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		case R.id.settings:
			Intent it = new Intent();
			it.setClass(this, SettingActivity.class);
			startActivity(it);
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		if (SUC_DBG) {
			Log.d(TAG, "onDestroy \t\t**\t**");
		}
		// Dismisses any dialog still showing so none outlives the activity's window.
		if (mBuildInfo != null && mBuildInfo.isShowing()) {
			mBuildInfo.dismiss();
			mBuildInfo = null;
		}
		if (mStopDialog != null && mStopDialog.isShowing()) {
			mStopDialog.dismiss();
			mStopDialog = null;
		}
		super.onDestroy();
	}

	/**
	 * Receives messages from SUCService through SUCMessenger on the main thread.
	 */
	class ResponseHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_STARTED:
				if (SUC_DBG) {
					Log.d(TAG, "download started\t\t**");
				}
				break;
			case UPDATE_PROGRESS:
				// arg1 is a percentage. Values above 0 update the bar, -1 means the service has no
				// running download and resets the state and view, and 0 changes nothing.
				mProgress = msg.arg1;
				if (mDownProg != null && mProgress > 0) {
					mDownProg.setProgress(mProgress);
					mDownProgText.setText(mProgress + "%");
				} else if (mProgress == -1) {// download not running
					if (SUC_DBG) {
						Log.d(TAG, "Download not running");
					}
					saveDownloadState(SUCService.SUS_DOWN_STATE_NONE);
					changeViewToNormal(false);
				}
				break;
			case DOWNLOAD_COMPLETED:
				if (SUC_DBG) {
					Log.d(TAG, "update download completed");
				}
				if (mStopDialog != null && mStopDialog.isShowing()) {
					mStopDialog.dismiss();
					mStopDialog = null;
				}
				mDownText.setText(R.string.su_download_completed);
				mDownProg.setProgress(100);
				// On completion the service is released, the install panel is shown and both
				// download notifications are cleared.
				munbindService();
				changeViewToNormal(true);
				notifyDownloadedPackageAvailable(false);
				removeNotification();
				break;

			case DOWNLOAD_STOPPED:
				if (SUC_DBG) {
					Log.d(TAG, "update download Stopped");
				}
				if (mStopDialog != null && mStopDialog.isShowing()) {
					mStopDialog.dismiss();
					mStopDialog = null;
				}
				// arg1 tells an error stop from a user stop; other values only unbind.
				if (msg.arg1 == SUCService.SUS_ERROR_STOPPED_DOWNLOAD) {
					mDownText.setText(R.string.su_download_error_title);
					showDownloadError(true);
				} else if (msg.arg1 == SUCService.SUS_USER_STOPPED_DOWNLOAD) {
					if (SUC_DBG) {
						Log.d(TAG, "Download Stopped by user");
					}
					mDownText.setText(R.string.su_download_stopped);
					showDownloadError(false);
				}
				munbindService();
				break;
				
			default:
				break;
			}
		}
	}

	/**
	 * resets the periodic check to start from server index 0
	 */
	private void resetPeriodicCheck() {
		SUCService.SERVER_INDEX = 0;
		// The intent names SUCBroadcastReceiver as its component, so only that receiver gets the
		// reset action.
		Intent intent = new Intent(this, SUCBroadcastReceiver.class);
		intent.setAction("com.android.settings.suc.resetperiodiccheck");
		sendBroadcast(intent);
	}

	private void changeViewToNormal(boolean applyUpdate) {
		if (SUC_DBG) {
			Log.d(TAG, "changeViewToNormalt");
		}
		// applyUpdate picks the install panel or the package-selection panel; the download panel
		// is hidden either way.
		if (applyUpdate) {
			findViewById(R.id.su_install).setVisibility(View.VISIBLE);
			findViewById(R.id.package_select).setVisibility(View.GONE);
		} else {
			findViewById(R.id.su_install).setVisibility(View.GONE);
			findViewById(R.id.package_select).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.sucdown).setVisibility(View.GONE);
	}

	private void changeViewToUpdateDownload() {
		if (SUC_DBG) {
			Log.d(TAG, "changeViewToUpdateDownload\t\t**\t**");
		}
		findViewById(R.id.package_select).setVisibility(View.GONE);
		findViewById(R.id.sucdown).setVisibility(View.VISIBLE);
		// Starts the download panel at zero before the first UPDATE_PROGRESS arrives.
		mDownProgText.setText(R.string.su_download_progress_zero);
		mDownProg.setProgress(0);
		mDownText.setText(R.string.su_downloading);
	}

	private void removeNotification() {
		if (SUC_DBG) {
			Log.d(TAG, "removeNotification\t\t**\t**");
		}
		NotificationManager manager = (NotificationManager) 
			getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the resource id R.string.software_update; su_download_completed
		// and su_periodic_check_update_available are used as ids the same way.
		manager.cancel(R.string.software_update);
	}

	private void saveDownloadState(int value) {
		if (SUC_DBG) {
			Log.d(TAG, "saveDownloadState \t\t**");
		}
		Editor ed = sharedPref.edit();
		// commit writes synchronously, so onResume and onPause read the new value straight away.
		ed.putInt("suc.package.download", value);
		ed.commit();
	}

	private void savePeriodicCheckState(int value) {
		if (SUC_DBG) {
			Log.d(TAG, "savePeriodicCheckState \t\t**");
		}
		Editor ed = sharedPref.edit();
		ed.putInt("sus.periodicheck", value);
		ed.commit();
	}

	private void saveTargetPackagePath(String path) {
		if (SUC_DBG) {
			Log.d(TAG, "saveTargetPackagePath \t\t**");
		}
		Editor ed = sharedPref.edit();
		// Read back by START_UPDATE and BATTERY_STATE_OK as the package to install.
		ed.putString("suc.package.downloadpath", path);
		ed.commit();

	}

	private void saveCurrentFp() {
		if (SUC_DBG) {
			Log.d(TAG, "saveCurrentFp \t\t**");
		}
		Editor ed = sharedPref.edit();
		// Records the running build's fingerprint just before the install broadcast.
		ed.putString("suc.fingerprint", android.os.Build.FINGERPRINT);
		ed.commit();

	}

	private void notifyDownloadedPackageAvailable(boolean show) {
		if (SUC_DBG) {
			Log.d(TAG, "notifyDownloadedPackageAvailable, " + show);
		}

		// true posts the downloaded-package notification through SUCBroadcastReceiver; false
		// cancels it.
		if (show) {

			SUCBroadcastReceiver.showUpdatePackageDownloaded(this);
		} else {
			NotificationManager manager = (NotificationManager) 
				getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(R.string.su_download_completed);
		}
	}

	private void showDownloadError(boolean showNotification) {
		if (SUC_DBG) {
			Log.d(TAG, "showDownloadError");
		}

		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		// showNotification picks the title and also cancels the completed notification; both paths
		// then reset the state, remove the update notification and return to the selection view.
		if (showNotification) {
			builder.setTitle(R.string.su_download_error_title);
			NotificationManager manager = (NotificationManager) 
				getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(R.string.su_download_completed);
		} else {
			builder.setTitle(R.string.software_update);
		}
		builder.setMessage(R.string.su_download_stopped);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
		saveDownloadState(SUCService.SUS_DOWN_STATE_NONE);
		removeNotification();
		changeViewToNormal(false);
	}

	private void showLowBattery() {
		if (SUC_DBG) {
			Log.d(TAG, "showLowBattery");
		}
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		// The message shows SUCCheck's battery threshold.
		builder.setMessage(getString(R.string.su_low_battery_error,
				SUCCheck.SUC_THRESHOLD_BATTERY_LEVEL));
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}

	private void showNoConnectivity() {
		if (SUC_DBG) {
			Log.i(TAG, "showNoConnectivity");
		}
		mToast.setText(R.string.su_no_connectivity);
		mToast.show();
	}

	private void showNoWifiConnectivity() {
		if (SUC_DBG) {
			Log.d(TAG, "showNoConnectivity");
		}
		mToast.setText(R.string.setting_network_tip);
		mToast.show();
	}	
	
	private void showLowMemory(long requireSpace) {
		if (SUC_DBG) {
			Log.i(TAG, "showLowMemory");
		}
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		// Bytes to MB, cut to two decimals: 1,600,000 bytes gives 1.5258..., times 100 is 152.58,
		// truncated to 152, shown as 1.52.
		float pSize = (float) ((int) (requireSpace / 1024.0 / 1024.0 * 100.0) / 100.0);
		builder.setMessage(getResources().getString(R.string.su_error_memory_low,pSize));
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}
	
	private void showNoUpdatePackage() {
		if(SUC_DBG){
			Log.i(TAG,"showNoUpdatePackage");
		}
		
		// No local package leads straight to the online check.
		checkOnline();
	}

	private void showUpdatePackageMissing() {
		if(SUC_DBG){
			Log.i(TAG,"showUpdatePackageMissing");
		}
		mToast.setText(R.string.su_update_package_missing);
		mToast.show();
	}
	
	private void showAlreadyUpToDate() {
		if(SUC_DBG){
			Log.i(TAG,"showNoUpdatePackage");
		}
		mToast.setText(R.string.su_already_up_to_date);
		mToast.show();
	}

	private void showUpdatePackageAvailable(final String[] packPath) {
		if (SUC_DBG) {
			Log.d(TAG, "showUpdatePackageAvailable, String[]");
			Log.d(TAG, "\t file paths: " + packPath.toString());
		}
		if (packPath != null) {
			String[] volumnPath=new String[packPath.length];
			App app=(App)getApplication();
			for(int i=0;i<packPath.length;i++){
				String path=packPath[i];
				// Display labels come from App's volume map. On that platform the "/mnt" stripped
				// for display is added back for the lookup, and the raw entry is kept when no name
				// is found.
				if(Utils.isMTKPlatform(this)){
					volumnPath[i]=app.getVolumeName("/mnt"+path)==null?packPath[i]:app.getVolumeName("/mnt"+path);
				}else{
					volumnPath[i]=app.getVolumeName(path)==null?packPath[i]:app.getVolumeName(path);
				}
			}
			selectedPackage = 0;
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle(R.string.su_update_package_found);

			builder.setSingleChoiceItems(volumnPath, selectedPackage,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (SUC_DBG) {
								Log.d(TAG, "on item selected: "	+ packPath[which]);
							}
							selectedPackage = which;
						}
					});
			builder.setPositiveButton(R.string.su_from_memory_yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							if (SUC_DBG) {
								Log.d(TAG,"user pressed ok, package: "+ packPath[selectedPackage]);
							}
							// drop the " (size MB)" suffix
							String str = packPath[selectedPackage].substring(0,packPath[selectedPackage].indexOf(' '));
							// Restores the "/mnt" prefix removed for display, so
							// "/sdcard/update.zip" becomes "/mnt/sdcard/update.zip".
							if(Utils.isMTKPlatform(SoftwareUpdateClient.this)){
								str="/mnt"+str;
							}
							if (SUC_DBG) {
								Log.d(TAG,"\t path: "+ str);
							}
							saveTargetPackagePath(str);
							// START_UPDATE reads the path just saved.
							msucHandler.sendEmptyMessage(START_UPDATE);

						}
					});
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.create().show();
		}
	}
	
	private void getUpdatePackageInfo() {
		if (SUC_DBG) {
			Log.d(TAG, "getUpdatePackageInfo");
		}
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);

		String buildInfo=p.getString("sus.buildinfo",null);
		// Without a stored buildinfo, packagePath and packageSize keep their current values.
		if(buildInfo!=null) {
			int i=buildInfo.indexOf(":");
			packagePath=buildInfo.substring(0, i);
			packageSize=buildInfo.substring(i+1);
		}

		downloadPath=p.getString("sus.buildpath","");
	}
	
	private void sendForceAlarm(){
		Log.i(TAG, "cancel  Alarm");
		// Cancelling first with an equal PendingIntent (same action, request code 0) drops any
		// earlier schedule, so only one repeating alarm exists.
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent mIntent=new Intent(this,SUCBroadcastReceiver.class);
		mIntent.setAction("com.android.settings.suc.forcecheck");
		PendingIntent pIntent=PendingIntent.getBroadcast(this, 0, mIntent, 0);
		alarmManager.cancel(pIntent);
		Log.i(TAG, "start  Alarm");
		// First fires 600000 ms (10 minutes) from now on the elapsed-time clock, waking the
		// device, then every 10 minutes.
		long timeInMillies = SystemClock.elapsedRealtime() + 600000L;
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,timeInMillies, 600000L, pIntent);	
	}
	
	/**
	 * check online for an update package
	 * 
	 */
	private void checkOnline() {
		if (SUC_DBG) {
			Log.d(TAG, "onClick,  checkOnline\t\t**");
		}
		// The server index and periodic check are reset before a new task runs; with no
		// connectivity only a toast is shown.
		if (SUCCheck.isConnectivityAvailable(mContext)) {
			resetPeriodicCheck();			
			mNetworkTask = new NetworkTask();
			mNetworkTask.execute();
		} else {
			showNoConnectivity();
		}
	}
	
	private void askToStartDownload(boolean manual){
		Log.i(TAG, "askToStartDownload");
		Intent intent = new Intent();
		intent.setClass(this, ConfirmDialog.class);
		// The manual flag goes both into the intent and to App; the result returns through
		// onActivityResult with REQUEST_DOWNLOAD.
		intent.putExtra("manual", manual);
		intent.putExtra("fromClient", true);
		App.showUpdateAvailableDialogForResult(this,manual,intent,REQUEST_DOWNLOAD);
	}
	@Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
          
		// OK starts the download; cancel removes the periodic-check notification; other result
		// codes are ignored.
		if (requestCode == REQUEST_DOWNLOAD) {
			switch(resultCode){
			case RESULT_OK:
				msucHandler.sendMessage(Message
						.obtain(msucHandler, START_DOWNLOAD));
				break;
			case RESULT_CANCELED:
				NotificationManager manager = (NotificationManager) 
					getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancel(R.string.su_periodic_check_update_available);
				break;
			}
		}
	}

	private void sendMsgtoSUS(int what, int arg1, int arg2) {
		Message msg = Message.obtain(null, what, arg1, arg2);
		try {
			// When unbound, this message is not sent; binding only triggers the
			// SEND_MESSENGER_TO_SERVICE handshake.
			if (mBound) {
				susMessenger.send(msg);
			} else {
				Log.e(TAG, "Not bound, trying to bind");
				mbindService();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void mbindService() {
		Intent intent = new Intent();
		intent.setClass(this, SUCService.class);
		try {
			// BIND_AUTO_CREATE creates the service if it is not running; a SecurityException is
			// only logged.
			bindService(intent, mConnection, BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			e.printStackTrace();

		}
	}

	private void munbindService() {
		if (mBound) {
			// Detach our existing connection.
			sendMsgtoSUS(SUCService.SUS_ACTIVITY_HANDLER, 1, 0);
			unbindService(mConnection);
			mBound = false;
		}
	}

	/**
	 * Main-thread controller for all user and network steps; each case is one step of the check,
	 * download or install flow.
	 */
	private class sucHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (SUC_DBG) {
				Log.d(TAG, "sucBuildInfo, handleMessage\t\t**");
			}
			switch (msg.what) {
			case CHECK_FOR_UPDATES:
			{
				File file1=null;
				File file2=null;
				if (SUC_DBG) {
					Log.d(TAG, "\t\t check update in memory");
				}
				// Candidate package locations depend on Utils.isMTKPlatform; each volume is
				// checked for update.zip.
				if(Utils.isMTKPlatform(SoftwareUpdateClient.this)){
					file1 = new File("/mnt/sdcard", "update.zip");
					file2 = new File("/mnt/sdcard2", "update.zip");
				}else{
					file1 = new File("/storage/sdcard0", "update.zip");
					file2 = new File("/storage/sdcard1", "update.zip");
				}
				
				// The App volume map is rebuilt on each check, mapping absolute to canonical paths
				// for the dialog labels.
				try {
					((App) getApplication()).clearPath();
					((App) getApplication()).addVolumePath(file1.getAbsolutePath(), file1.getCanonicalPath());
					((App) getApplication()).addVolumePath(file2.getAbsolutePath(), file2.getCanonicalPath());
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				String filePath1, filePath2;
				List<String> ufilePath = new ArrayList<String>();
				if (file1.exists()) {
					if (SUC_DBG) {
						Log.d(TAG, file1 + " \t exists");
					}
					filePath1 = file1.getAbsolutePath();
					// A "/mnt" prefix is stripped for display and the size is appended, so
					// "/mnt/sdcard/update.zip" becomes "/sdcard/update.zip (1.52MB)".
					if(filePath1.startsWith("/mnt")) {
						filePath1 = filePath1.substring(4);
					}
					float pSize = (float) ((int) (file1.length() / 1024.0 / 1024.0 * 100.0) / 100.0);
					filePath1 = filePath1 + " (" + pSize + "MB)";
					if (SUC_DBG) {
						Log.d(TAG, "\t\t filePath1: " + filePath1);
					}
					ufilePath.add(filePath1);
				}
				if (file2.exists()) {
					if (SUC_DBG) {
						Log.d(TAG, file2 + " \t exists");
					}

					filePath2 = file2.getAbsolutePath();
					if(filePath2.startsWith("/mnt")) {
						filePath2 = filePath2.substring(4);
					}
					float pSize = (float) ((int) (file2.length() / 1024.0 / 1024.0 * 100.0) / 100.0);
					filePath2 = filePath2 + " (" + pSize + "MB)";
					if (SUC_DBG) {
						Log.d(TAG, "\t\t filePath1: " + filePath2);
					}
					ufilePath.add(filePath2);
				}

				// No local package starts the online check; otherwise the user chooses among the
				// packages found.
				if (ufilePath.isEmpty()) {
					if (SUC_DBG) {
						Log.d(TAG, "no update package available \t**");
					}
					showNoUpdatePackage();
					break;
				} else {
					String[] f=new String[ufilePath.size()];
					ufilePath.toArray(f);
					showUpdatePackageAvailable(f);
				}
			}
			break;
		
			case BUILD_INFO_DOWNLOAD_COMPLETED:
				if (SUC_DBG) {
					Log.d(TAG, "\t\t build info download completed\t\t**");
				}
				// The spinner is hidden 100 ms later whatever the result.
				sendMessageDelayed(obtainMessage(HIDE_PROGRESS),100);
				// Only UPDATE_AVAILABLE prompts; NO_UPDATE and ALREADY_UPDATED both show the
				// up-to-date toast.
				if (msg.arg1 == UPDATE_AVAILABLE) {
					if (SUC_DBG) {
						Log.d(TAG, "\t software update is available \t\t**");
					}
					askToStartDownload(true);
				} else {
					if (SUC_DBG) {
						Log.d(TAG, "\t current software is up to date \t\t**");
					}
					showAlreadyUpToDate();
					savePeriodicCheckState(SUCService.SUS_PERIODIC_CHECK_NONE);
				}

				break;
			case START_DOWNLOAD:
				if (SUC_DBG) {
					Log.d(TAG, "\t\t Start download\t\t**");
				}
				// Guards in order: any connectivity, the Wi-Fi-only setting, then no download
				// already running.
				if (!SUCCheck.isConnectivityAvailable(mContext)) {
					showNoConnectivity();
					break;
				}
				if (Utils.getConnectType(mContext) != ConnectivityManager.TYPE_WIFI&&SettingActivity.onlyWifiDownload(mContext)) {
					showNoWifiConnectivity();
					break;
				}
				if (!App.isDownloading()) {
					getUpdatePackageInfo();
					String path1, path2, packageDestinationPath;
					if(Utils.isMTKPlatform(SoftwareUpdateClient.this)){
						path1="/mnt/sdcard";
						path2="/mnt/sdcard2";
					}else{
						path1="/storage/sdcard0";
						path2="/storage/sdcard1";
					}	
					// Requires 2.5 times the reported size, so a size of "100000000" needs
					// 250000000 free on the chosen volume.
					long minReqSpace = (long)(Double.valueOf(packageSize) * 2.5);
					// The first volume with enough room is used; if neither has it, the low-memory
					// dialog shows that requirement.
					if (SUCCheck.isEnoughMemoryAvailable(path1,
							minReqSpace)) {
						packageDestinationPath = path1;
						if (SUC_DBG) {
							Log.d(TAG,"\t\t\t package destination path: "+ packageDestinationPath);
						}
					} else if (SUCCheck.isEnoughMemoryAvailable(path2,
							minReqSpace)) {
						packageDestinationPath = path2;

						if (SUC_DBG) {
							Log.d(TAG,"\t\t\t package destination path: "+ packageDestinationPath);
						}
					} else {
						if (SUC_DBG) {
							Log.d(TAG,"\t\t\t not enough memory");
						}
						showLowMemory(minReqSpace);
						break;
					}
					changeViewToUpdateDownload();
					mProgress = 0;
					// The service gets the package path, size, destination volume and URL as
					// extras.
					Intent startIntent = new Intent();
					startIntent.setClass(SoftwareUpdateClient.this,	SUCService.class);
					startIntent.setAction("com.android.settings.suc.updatedownload");
					startIntent.putExtra("down_package_path", packagePath);
					startIntent.putExtra("down_package_size", packageSize);
					startIntent.putExtra("down_package_dest_path",	packageDestinationPath);
					startIntent.putExtra("down_package_url",	downloadPath);
					startService(startIntent);
					// Binding lets the progress messages reach ResponseHandler.
					mbindService();
				}
				break;
			case STOP_DOWNLOAD:
				if (SUC_DBG) {
					Log.d(TAG, "\t\t Stop download\t\t**");
				}
				// The stop request goes to the service first; then any earlier wait dialog is
				// replaced with a new one.
				sendMsgtoSUS(SUCService.SUS_STOP_DOWNLOAD, 0, 0);
				if (mStopDialog != null && mStopDialog.isShowing()) {
					mStopDialog.dismiss();
					mStopDialog = null;
				}
				mStopDialog = new ProgressDialog(SoftwareUpdateClient.this);
				mStopDialog.setMessage(getResources().getString(
						R.string.wait_for_cancel));
				mStopDialog.show();

				break;

			case START_UPDATE:
				if (SUC_DBG) {
					Log.d(TAG, "\t\t Start Update\t\t**");
				}
				// check battery life
				{
					String fp = sharedPref.getString(
						"suc.package.downloadpath", null);
					File f = new File(fp);
					if (f.exists()) {
						// The battery result arrives later as BATTERY_STATE_OK or
						// BATTERY_STATE_LOW on this handler.
						mIsStartUpdate = true;
						SUCCheck.checkBatteryState(SoftwareUpdateClient.this,
								msucHandler);
					} else {
						Log.e(TAG, "Update package missing");
						showUpdatePackageMissing();
						// save state as download complete in
						// order to
						// allow user to select path
						saveDownloadState(SUCService.SUS_DOWN_STATE_NONE);
						changeViewToNormal(false);
					}
				}

				break;
			case BATTERY_STATE_OK:
				if (SUC_DBG) {
					Log.d(TAG, "battery is ok");
				}
				String filePath = sharedPref.getString(
					"suc.package.downloadpath", null);
				// initiate software update from here
				if (mIsStartUpdate && filePath != null) {
					mIsStartUpdate = false;
					saveDownloadState(SUCService.SUS_DOWN_STATE_UPDATING);
					saveCurrentFp();
					if(msg.arg1==0){
						if (SUC_DBG){
							Log.d(TAG,"initiate software update, with package: "+ filePath);
						}
						// The stored path is converted by Utils.getInstallPath before it is
						// broadcast.
						filePath = Utils.getInstallPath(SoftwareUpdateClient.this, filePath);
						Intent intent=new Intent();
						intent.setAction(ACTION_START_UPDATE);
						intent.putExtra("filePath",filePath);
						sendBroadcast(intent);
					}
				}
				break;

			case BATTERY_STATE_LOW:
				if (SUC_DBG) {
					Log.d(TAG, "Battery Low\t\t**");
				}

				showLowBattery();
				break;
			case SEND_MESSENGER_TO_SERVICE:
				if (SUC_DBG) {
					Log.d(TAG, "Service Bound\n\t\ttry to send messanger\t\t**");
				}
				Message msg1;
				try {
					if (mBound) {
						// replyTo carries SUCMessenger so the service can post progress to
						// ResponseHandler.
						msg1 = Message.obtain(null, SUCService.SUS_ACTIVITY_HANDLER);
						msg1.replyTo = SUCMessenger;
						susMessenger.send(msg1);
					}
				} catch (RemoteException e) {
					e.printStackTrace();							
				}
				break;
			case HIDE_PROGRESS:
				// Skipped while the activity is finishing; onDestroy dismisses the dialog in that
				// case.
				if (mBuildInfo != null && mBuildInfo.isShowing()&&!SoftwareUpdateClient.this.isFinishing()) {
					mBuildInfo.dismiss();
					mBuildInfo = null;
				}
				break;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true shows the inflated menu.
		return true;

	}
}
