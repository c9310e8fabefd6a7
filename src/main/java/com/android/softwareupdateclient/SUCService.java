/*
 * Checks remote update servers for a newer system build and downloads the package that is found,
 * with resume support. onStartCommand picks the work by intent action: BuildInfoDownload posts the
 * device model and fingerprint to each server in turn, and UpdateDownload streams the package into
 * a partial file. Both tasks finish on the main thread by posting codes to susHandler, which shows
 * a notification, starts a Wi-Fi auto-download or stops the service. A bound activity registers a
 * reply Messenger through BinderHandler and then receives progress and completion messages. The
 * steps share state through default SharedPreferences keys and the static SERVER_INDEX.
 */
package com.android.softwareupdateclient;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

public class SUCService extends Service {
    private final boolean SUS_DBG = true;
	private final String Tag = "sus";
    public static final String ACTION_START_PERIODIC_UPDATE_CHECK =
            "com.android.settings.suc.periodicupdatecheck";

	public static final String ACTION_START_UPDATE_DOWNLOAD =
            "com.android.settings.suc.updatedownload";
	public static final String ACTION_START_ACTIVITY_DOWNLOAD =
            "com.android.update.download";
	
	/*** To respond to the check binding mechanism*/
	private static SUCService instance = null;
    /**
     * True from onCreate until onDestroy, because those two callbacks set and clear the static
     * instance.
     */
    public static boolean isMyServiceRunning() {
        return instance != null;
    }
        
	/*** Constants for the binder messages -> from SoftwareUpdateClient class*/
	public final static int SUS_START_DOWNLOAD			= 1;
	public final static int SUS_STOP_DOWNLOAD			= 2;
	public final static int SUS_GET_PROGRESS			= 3;
	/**
	 * Codes 4 to 6 are never received through the binder; the check task and susHandler post them
	 * to localHandler.
	 */
	private final static int SUS_BUILD_INFO_AVAILABLE   = 4;
	private final static int SUS_STOP_SELF			    = 5;
	private final static int SUS_BUILD_INFO_CHINA_AVAILABLE = 6;
	
	/*** download state*/
	public static final int SUS_DOWN_STATE_NONE          = 3;
	public static final int SUS_DOWN_STATE_DOWNLOADING   = 0;
	public static final int SUS_DOWN_STATE_STOPPED       = 2;
	public static final int SUS_DOWN_STATE_COMPLETED     = 1;
	public static final int SUS_DOWN_STATE_UPDATING      = 4;

	/*** Constants for the binder messages -> from SoftwareUpdateClient class*/
	public static final int SUS_ACTIVITY_HANDLER         = 0;
    public static final int SUS_ERROR                    = -1;
    public static final int SUS_NOT_ENOUGH_MEMORY        = 2; 

    /*** Constants for the status info to SoftwareUpdateClient class*/
	public static final int SUS_ERROR_STOPPED_DOWNLOAD          = 0;
	public static final int SUS_USER_STOPPED_DOWNLOAD           = 1;
	
	/*** update check state*/
	public static final int SUS_PERIODIC_CHECK_NONE                    = 0;
	public static final int SUS_PERIODIC_CHECK_NEW_UPDATE_AVAILABLE    = 1;
	
	/*** Info from download server */
	public static final String NOUPDATE   = "NoUpdate";
	public static final String LATEST     = "LatestBuild";
	public static final String CHINA_SERVER_PATH="http://fota.vendor.example:8080/SoftwareUpdateServer/SoftwareUpdateServerV2";
	public static final String INDIA_SERVER_PATH="http://update.vendor.example:8080/SoftwareUpdateServer/SoftwareUpdateServer";
	/**
	 * Order matters. The check loop tries index 0 first and contacts index 1 only if index 0
	 * threw, answered without 200, or answered LATEST or NOUPDATE.
	 */
	public static final String[] SERVER_PATHS={
			INDIA_SERVER_PATH,
			CHINA_SERVER_PATH
	};
	/**
	 * Static, so it outlives the service instance. The check loop sets it to the index of the last
	 * server tried, and UpdateDownload uses that server when no explicit download URL is given.
	 */
	public static int SERVER_INDEX=0;
	public static final String DATA_URL_BASE="http://data.vendor.example:8083/SoftwareUpdateServer";
	private StorageManager mStorageManager;
	
	/*** global variables*/
	private Messenger mSUCMessanger = null;
	private SharedPreferences sharedPref;
	private NotificationManager mNotimgr; 
	private UpdateDownload  mUpdateDownload = null;
	private BuildInfoDownload mBIDown;
	private Notification.Builder mNBuilder = null;
	/**
	 * onBind returns this messenger's binder, so every client message lands in BinderHandler.
	 */
	public final Messenger mMessenger = new Messenger(new BinderHandler());
	/**
	 * Created in onCreate. The AsyncTask callbacks and mBatteryHandler post their outcomes here so
	 * that stopSelf and the notifications run in one place.
	 */
	private susHandler localHandler;

	/*** global Strings*/
	public static final String DOWNLOAD_STATE_PREFERENCE = "suc.package.download";
	public static final String PERIODIC_CHECK_STATE_PREFERENCE = "sus.periodicheck";
	private String extStorageDirectory;
	/**
	 * Keys written by BuildInfoDownload.onPostExecute. The "digits:digits" reply overwrites all of
	 * them with blanks or defaults, so values from an earlier JSON reply do not linger.
	 */
	public static final String BUILD_PATH="sus.buildpath";
	public static final String BUILD_PRIORITY="sus.priority";
	public static final String BUILD_DETAIL_PREF = "sus.builddetail";
	public static final String BUILD_INFO_PREF = "sus.buildinfo";
	public static final String BUILD_WIFI_DOWNLOAD="sus.wifidownload";
	public static final String BUILD_AUTO_UPDATE="sus.autoupdate";
	public static final String BUILD_FROM="sus.updatefrom";

	/*	
		Intent extras describing the package to download
	*/
	public static final String DOWN_PACKAGE_INFO_PATH = "down_package_path";
	public static final String DOWN_PACKAGE_INFO_SIZE = "down_package_size";
	public static final String DOWN_PACKAGE_DEST_PATH = "down_package_dest_path";
	public static final String DOWN_PACKAGE_DOWNLOAD_URL = "down_package_url";

	/*** methods declarations */
	private void saveDownloadState(int state) {
		if (SUS_DBG) Log.d(Tag, "saveDownloadState \t\t**");
		SharedPreferences.Editor ed = sharedPref.edit();
		ed.putInt(DOWNLOAD_STATE_PREFERENCE, state);
		ed.commit();
	}
	/**
	 * Uses a literal key that onPostExecute and mBatteryHandler read back to find the finished
	 * update.zip.
	 */
	private void saveDownloadPath(String filepath) {
		if (SUS_DBG) Log.d(Tag, "saveDownloadPath \t\t**");
		SharedPreferences.Editor ed = sharedPref.edit();
		ed.putString("suc.package.downloadpath", filepath);		
		ed.commit();
	}
	/**
	 * Runs just before the install broadcast, recording the build fingerprint the device had when
	 * the update started.
	 */
	private void saveCurrentFp(){
		if (SUS_DBG) Log.d(Tag, "saveCurrentFp \t\t**");
		SharedPreferences.Editor ed = sharedPref.edit();
		ed.putString("suc.fingerprint", Build.FINGERPRINT);		
		ed.commit();
		}
	private void saveNewUpdateState(int state) {
		if (SUS_DBG) Log.d(Tag, "saveNewUpdateState");
		SharedPreferences.Editor ed = sharedPref.edit();
		ed.putInt(PERIODIC_CHECK_STATE_PREFERENCE, state);
		ed.commit();
	}
	/**
	 * Serves binder clients: it cancels the download, reports progress, or registers or drops the
	 * reply Messenger.
	 */
	private class BinderHandler extends Handler {// class for binder Messanger
        @Override
		public void handleMessage(Message binderMsg) {
        	if (SUS_DBG) Log.d(Tag,"BinderHandler, handleMessage: " + binderMsg.what);
			switch(binderMsg.what) {
			// Stop the software update download
            case SUS_STOP_DOWNLOAD:
            	if (SUS_DBG) Log.d(Tag, "Stop download \t\t**");
            	  // cancel(true) sets the cancelled flag and interrupts the worker. The read loop
            	  // checks the flag once per chunk, and AsyncTask then calls onCancelled instead
            	  // of onPostExecute.
            	  if(mUpdateDownload != null && 
                		  mUpdateDownload.getStatus() == AsyncTask.Status.RUNNING) {
                	  mUpdateDownload.cancel(true);
                  }
            	break;
            //Get the progress of the downloading
            case SUS_GET_PROGRESS:
            	// Answers only while a task runs; otherwise the request gets no reply at all.
            	if (mUpdateDownload != null && 
            	mUpdateDownload.getStatus() == AsyncTask.Status.RUNNING) {
					sendMsgToActivity(SoftwareUpdateClient.UPDATE_PROGRESS, mUpdateDownload.getProgress(), 0);
				}
				break; 
			case SUS_ACTIVITY_HANDLER: {
				if(binderMsg.arg1 != 0) {
					if (SUS_DBG) Log.d(Tag, "remove activity handler");
					mSUCMessanger = null;
				} else {
					if (SUS_DBG) Log.d(Tag, "activity handler received\t\t**");
					mSUCMessanger = binderMsg.replyTo;
					// A newly registered client always gets one reply: -1 if no task was ever
					// created, otherwise the task's last progress, which is 100 after success.
					int progress = -1;
					if(mUpdateDownload != null)	{
						progress = mUpdateDownload.getProgress();
					}
					sendMsgToActivity(SoftwareUpdateClient.UPDATE_PROGRESS, progress, 0);
				}
				break;
			}	
            default: break;
			}
		}
    }
	/*** Async task which will check if any new version is available or not*/
	private class  BuildInfoDownload extends AsyncTask<Void, Integer, String>{
		/**
		 * Reused across loop iterations; each server opens a fresh connection into conn.
		 */
		HttpURLConnection conn = null;
	    OutputStream out = null;
		InputStream in = null;
		@Override
		protected void onPreExecute() {
			if (SUS_DBG) Log.d(Tag,"BuildInfoDownload, NetworkTask, onPreExecute");
			// Runs on the main thread before any network I/O, so a stale "new update" flag is
			// cleared even if every server fails.
			saveNewUpdateState(SUS_PERIODIC_CHECK_NONE);
		}
         
	    @Override
		protected String doInBackground(Void... arg) {
	    	// Not reset between servers. If index 0 answers NoUpdate and index 1 throws, NoUpdate
	    	// is still returned, and a later non-200 reply keeps the earlier body.
	    	String ret=null;
	    	for(int index=0;index<SERVER_PATHS.length;index++){
				try
				{
					String serverpath = SERVER_PATHS[index];
					boolean isChinaServer = serverpath.equals(CHINA_SERVER_PATH);
					SERVER_INDEX = index;
					URL url = new URL(serverpath);
					int result = 0, intLen, bufLen = 128;
					String fingerPrint = "";
					byte byteBuf[] = new byte[bufLen];
					fingerPrint = Build.FINGERPRINT;
					// Form body with the model and fingerprint URL-encoded. The extra fields below
					// are appended for CHINA_SERVER_PATH only.
					String nvp = "param1="+URLEncoder.encode(Build.MODEL, "UTF-8");
					nvp = nvp+"&param2="+ URLEncoder.encode(fingerPrint, "UTF-8");
					conn = (HttpURLConnection) url.openConnection();
					conn.setDoOutput(true);
					conn.setDoInput(true);
					// This header marks the request as a version query. The package download sends
					// a "Build" header instead.
					conn.addRequestProperty("Request", "Version");
					if(isChinaServer){
						String operator = Utils.getNetworkOperator(SUCService.this);
						nvp = nvp+"&network="+operator;
						String imei1 = Utils.getImei1(SUCService.this);
						nvp = nvp+"&imei1="+imei1;
						String imei2 = Utils.getImei2(SUCService.this);
						nvp = nvp+"&imei2="+imei2;
						nvp = nvp+"&auto=true";
					}
					
					// A 10 second timeout on connect or read throws into the catch, which
					// disconnects and moves on to the next server.
					conn.setConnectTimeout(10000);
				    conn.setReadTimeout(10000);
				    out = conn.getOutputStream();
					out.write(nvp.getBytes());
					out.flush();
					out.close();
					
					result = conn.getResponseCode();
					if (result == HttpURLConnection.HTTP_OK) {
						if (SUS_DBG) Log.d(Tag, "Lets read the data now");
						in = conn.getInputStream();
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						// Copies the body in 128-byte chunks until read returns -1 (end of
						// stream), then decodes it as UTF-8.
						while ((intLen = in.read(byteBuf)) > 0){
							stream.write(byteBuf, 0, intLen);
						}
						ret = stream.toString("UTF-8");
						stream.close();
						in.close();
					} else {
						Log.e(Tag, result+":"+conn.getResponseMessage());
					}
					conn.disconnect();
					if (ret == null) {
						Log.e(Tag, "checkVersion:No response from server");
					} else {
						if (SUS_DBG) Log.d(Tag, "checkVersion result: " + ret);
					}
					
					// Ends the loop at the first reply that names an actual build.
					if(ret!=null&&!ret.equalsIgnoreCase(LATEST)
							&&!ret.equalsIgnoreCase(NOUPDATE))
						break;
				}
				catch(Exception ex) {
					Log.e(Tag, "Error: "+ex.toString());
				    ex.printStackTrace();
				    if (conn != null) conn.disconnect();
				}
	    	}
			return ret;
		}
			
		@Override
		protected void onPostExecute(String ret) {
			if (SUS_DBG) Log.d(Tag, "onPostExecute \t\t**");
			if (ret==null
					||ret.equalsIgnoreCase(LATEST)
					||ret.equalsIgnoreCase(NOUPDATE))
				localHandler.sendEmptyMessage(SUS_STOP_SELF);
			else{
				// With ^ and $ anchors, find() must match the whole reply: "12:3456" matches,
				// while "12:34x" and "a:1" go to the JSON branch.
				Pattern patternIndia=Pattern.compile("^\\d+:\\d+$");
				boolean isIndiaBuild = patternIndia.matcher(ret).find();
				if(isIndiaBuild){
					SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(SUCService.this);
	                SharedPreferences.Editor e = p.edit();
					e.putString(BUILD_INFO_PREF, ret);
					e.putString(BUILD_DETAIL_PREF, "");
					e.putString(BUILD_PATH, "");
					e.putInt(BUILD_PRIORITY, 0);
					e.putBoolean(BUILD_WIFI_DOWNLOAD, false);
					e.putBoolean(BUILD_AUTO_UPDATE, false);
					e.putString(BUILD_FROM, "india");
					e.commit();
					localHandler.sendEmptyMessage(SUS_BUILD_INFO_AVAILABLE);
				}else{
					try{
						// "info" and the "detail" array are required; if either is missing, the
						// outer catch stops the service. Type, priority, wifi_download and
						// auto_update fall back to 0, 20, false and false when absent.
						JSONObject jsonObj = new JSONObject(ret);
						String info = jsonObj.getString("info");
						if(info.equals(NOUPDATE)){
							localHandler.sendEmptyMessage(SUS_STOP_SELF);
						}else{
							int updateType=0,priority=20;
							boolean wifiDownload=false,autoUpdate=false;
							try{
								updateType = jsonObj.getInt("type");
							}catch(Exception e){
								Log.e(Tag, "updateType parser error",e);
							}
							try{
								priority = jsonObj.getInt("priority");
							}catch(Exception e){
								Log.e(Tag, "priority parser error",e);
							}
							try{
								wifiDownload = jsonObj.getBoolean("wifi_download");
							}catch(Exception e){
								Log.e(Tag, "isWifiDownload parser error",e);
							}
							try{
								autoUpdate = jsonObj.getBoolean("auto_update");
							}catch(Exception e){
								Log.e(Tag, "isAutoUpdate parser error",e);
							}
							JSONArray array = jsonObj.getJSONArray("detail");
							SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(SUCService.this);
			                SharedPreferences.Editor e = p.edit();
							e.putString(BUILD_INFO_PREF, info);
							e.putString(BUILD_DETAIL_PREF,array.toString());
							e.putString(BUILD_FROM, "china");
							e.putInt(BUILD_PRIORITY,priority);
							e.putBoolean(BUILD_WIFI_DOWNLOAD, wifiDownload);
							e.putBoolean(BUILD_AUTO_UPDATE, autoUpdate);
							// "path" is optional. An empty BUILD_PATH makes the download fall back
							// to SERVER_PATHS[SERVER_INDEX].
							try{
								String buildpath = jsonObj.getString("path");
								e.putString(BUILD_PATH, buildpath);
							}catch(Exception e2){
								Log.i(Tag, "china path is null");
								e.putString(BUILD_PATH, "");
							}
							// Committed before the message is posted, so susHandler reads this
							// reply's values.
							e.commit();
							localHandler.sendEmptyMessage(SUS_BUILD_INFO_CHINA_AVAILABLE);
							// Priority 30 always arms the repeating force-check alarm; 31 arms it
							// only when the active connection is Wi-Fi.
							if(priority == 30
									||(priority==31
									&&Utils.getConnectType(SUCService.this)==ConnectivityManager.TYPE_WIFI)
									){
								sendForceAlarm();
							}
						}
					}catch(Exception e){
						Log.d(Tag, "json parser error:"+ret);
						localHandler.sendEmptyMessage(SUS_STOP_SELF);
					}
				} 
			}
		}	 
	}
	/**
	 * Cancels any pending alarm with the same broadcast PendingIntent (same receiver, action and
	 * request code 0), then arms a wakeup alarm that repeats every 600000 ms. For example, at
	 * elapsed time 1000000 the first broadcast fires at 1600000. A successful download cancels the
	 * same PendingIntent.
	 */
	private void sendForceAlarm(){
		Log.i(Tag, "cancel  Alarm");
		AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		Intent mIntent = new Intent(this,SUCBroadcastReceiver.class);
		mIntent.setAction("com.android.settings.suc.forcecheck");
		PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, mIntent, 0);
		alarmManager.cancel(pIntent);
		
		Log.i(Tag, "start  Alarm");
		long timeInMillies = SystemClock.elapsedRealtime();
		 timeInMillies += 10*60*1000;
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeInMillies, 
				10*60*1000, pIntent);
	}
	/*** Async task which will get the software update*/
	private class  UpdateDownload extends AsyncTask<String, Integer, String>{
		private long downPacSize = 0;
        private long downloaded = 0;
        private int progressCount = 0;
        private String errorFile = null;
        /**
         * Read on the main thread by BinderHandler while the worker thread raises it.
         */
        public int getProgress(){
        	return progressCount;
        }
       	@Override
		protected void onPreExecute() {
			if (SUS_DBG) Log.d(Tag,"NetworkTask, onPreExecute");
			// Both completion callbacks call App.stopDownload to close this download marker.
			App.startDownload();
			saveDownloadState(SUS_DOWN_STATE_DOWNLOADING);
			String strDataTitle = getResources().getString(R.string.su_downloading);
			Intent notifyIntent;
			mNBuilder = new Notification.Builder(SUCService.this);
			// Indeterminate bar until the first onProgressUpdate switches it to a determinate
			// 0-100 bar.
			mNBuilder.setProgress(100, 0, true);
			mNBuilder.setContentTitle(strDataTitle);
			mNBuilder.setSmallIcon(R.drawable.ic_tab_selected_download);
			mNBuilder.setAutoCancel(false);
			mNBuilder.setOngoing(true);
			mNBuilder.setWhen(System.currentTimeMillis());
			notifyIntent = new Intent(SUCService.this, SoftwareUpdateClient.class);
			PendingIntent pi = PendingIntent.getActivity(SUCService.this, 0, notifyIntent, 0); 
			mNBuilder.setContentIntent(pi);
			Notification mNotification = mNBuilder.build();
			// Clears the "update available" and "download completed" notifications, then keeps the
			// service in the foreground with the progress notification. onPostExecute cancels that
			// notification by the same id.
			removenotifications();
			startForeground(R.string.software_update, mNotification);
		}
         
	    @Override
		protected String doInBackground(String... dwldInfo) {
	    	downPacSize = Long.valueOf(dwldInfo[1]);
    		String filePath = dwldInfo[2];
    		String url = dwldInfo[3];
	    	try {
	    		// Defaults to the server that answered the last check; a non-empty URL from the
	    		// caller overrides it.
	    		String serverPath=SERVER_PATHS[SERVER_INDEX];
	    		if(url!=null
	    				&&url.length()>0){
	    			serverPath=url;
	    		}
	    		Log.i(Tag, "download from:"+serverPath);
					URL connection = new URL(serverPath);
					HttpURLConnection httpConn = (HttpURLConnection) connection.openConnection();
					InputStream inputStream;
					RandomAccessFile oSavedFile;
					int len1 = 0;
					byte buffer[] = new byte[262144];
					String strCheckSum;
					File file;
					if (SUS_DBG) Log.d(Tag, "connection estd");
					// Data always goes to update.zip.part in the destination directory. It is
					// renamed to update.zip only after the transfer ends and any checksum matches.
					file = new File(filePath, "update.zip.part");
					filePath = file.getAbsolutePath();
					
					httpConn.setRequestMethod("GET");
					// Model and build info travel in a request header, not in the query string.
					String nvp = "param1="+Build.MODEL+"&param2=" + dwldInfo[0];
					httpConn.addRequestProperty("Build", nvp);
					long len = file.length();
					// Resume case. The existing length goes into RANGE, and a lowercase hex CRC32
					// of the file's last bytes goes into a crc header. A 250-byte file skips 150
					// and hashes bytes 150 to 249; a 40-byte file hashes all 40.
					if (len > 0l) {
						// add range properties
		                httpConn.setRequestProperty("RANGE", "bytes=" + len);
		                //read last 100 bytes to calculate crc
                        byte buf[]=null;
		                FileInputStream fileInput;
		                if(len<=100l){
		                	buf = new byte[(int) len];
		                	fileInput = new FileInputStream(file);
		                	fileInput.read(buf, 0,(int) len);
		                }else{
		                	buf = new byte[100];
		                	fileInput = new FileInputStream(file);
		                	fileInput.skip(len-100l);
		                	fileInput.read(buf, 0, 100);
		                }
                        fileInput.close();
                        CRC32 crc32 = new CRC32();
                        crc32.update(buf);
                        httpConn.setRequestProperty("crc", Long.toHexString(crc32.getValue()));
					}
					httpConn.connect();
					// check for HTTP_OK and HTTP_PARTIAL
					if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						if (SUS_DBG) Log.d(Tag, "Response is Ok");
						inputStream =httpConn.getInputStream();
						strCheckSum = httpConn.getHeaderField("checksum");
						if (file.exists()) {
							file.delete();
						}
						downloaded = 0;
					
					} else if (httpConn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
						if (SUS_DBG) Log.d(Tag, "HTTP_PARTIAL");
						inputStream = httpConn.getInputStream();
						strCheckSum = httpConn.getHeaderField("checksum");
						if (file.exists()) {
							downloaded = file.length();
						}
					} else {
						errorFile = filePath;
						return null;
					}
					// start the download
					oSavedFile = new RandomAccessFile(file, "rw");
					oSavedFile.seek(downloaded);
					if (SUS_DBG) Log.d(Tag, "\t\t o/p file: " + filePath);
					if (SUS_DBG) Log.d(Tag, "start writing file");
					int prog=0;
					while (!this.isCancelled() && (len1 = inputStream.read(buffer)) > 0) {
						oSavedFile.write(buffer, 0, len1);
						downloaded += len1;
						// Truncated percentage. With a size of 1000000, after 262144 bytes it
						// gives 26. It is published only when it rises and stays below 100, so 100
						// is sent only after the rename. A size of 0 gives Infinity, which casts
						// to Integer.MAX_VALUE and is never published.
						prog = (int) (((double)downloaded/downPacSize)*100);
						if(prog > progressCount 
								&& prog < 100){
							progressCount = prog;
							publishProgress(progressCount);
						}
					}
	
					// On cancel, the part file is kept so a later run can resume it through RANGE.
					if(this.isCancelled()) {
						oSavedFile.close();
						httpConn.disconnect();
						return null;
					}
					if (SUS_DBG) Log.i(Tag, "Download completed\t\t**");
					oSavedFile.close();
					httpConn.disconnect();
					Log.i(Tag, "checksum is:"+strCheckSum);
					// A "checksum" header is compared with the file's MD5 from Utils.getFileMD5. A
					// mismatch deletes the part file so the next attempt starts from 0. If hashing
					// throws, the error is only logged and the file is accepted.
					if(!Utils.isBlank(strCheckSum)){
						Log.i(Tag, "check file md5");
						try
						{
							String fileMd5=Utils.getFileMD5(file.getAbsolutePath());
							Log.i(Tag, "file md5 is:"+fileMd5);
							if(!fileMd5.equals(strCheckSum)){
								Log.i(Tag, "md5 not match,need redownload");
								file.delete();
								return null;
							}
						}catch (Exception e){
							Log.e(Tag, "check file md5 error",e);
						}
					}
					// Renamed in the same directory; the returned path points at update.zip.
					File newfile = new File(file.getParent(), "update.zip");
					file.renameTo(newfile);					
					filePath = newfile.getAbsolutePath();
					publishProgress(100);
				}catch (Exception e) {
					Log.e(Tag, "Error: "+e.toString());
					e.printStackTrace();
					errorFile = filePath;
					return null;
				}
			return filePath;
		}
		
		@Override
		protected  void  onProgressUpdate(Integer...value) {
			int progress=value[0];
			if(progress>100)
				progress=100;
			sendMsgToActivity(
					SoftwareUpdateClient.UPDATE_PROGRESS, progress, 0);
			mNBuilder.setProgress(100, progress, false);
			mNBuilder.setWhen(System.currentTimeMillis());
			Notification mNotification = mNBuilder.build();
			startForeground(R.string.software_update, mNotification);
	    }

        @Override
        protected void onCancelled(String value) {
			if (SUS_DBG) Log.d(Tag, "onCancelled\t\t");
			App.stopDownload();
			saveDownloadState(SUS_DOWN_STATE_STOPPED);
			sendMsgToActivity(SoftwareUpdateClient.DOWNLOAD_STOPPED, SUS_USER_STOPPED_DOWNLOAD, 0);
			localHandler.sendEmptyMessage(SUS_STOP_SELF);
        }

	    @Override
		protected void onPostExecute(String filePath) {
			App.stopDownload();
			if (SUS_DBG) Log.d(Tag, "onPostExecute \t\t**");
	    	if (filePath != null) {
				if (SUS_DBG) Log.d(Tag, "file size: " + downPacSize +"==" +filePath);
				progressCount = 100;
				saveDownloadState(SUS_DOWN_STATE_COMPLETED);
				saveDownloadPath(filePath);
				mNotimgr.cancel(R.string.software_update);
				AlarmManager alarmManager = (AlarmManager) SUCService.this.getSystemService(Context.ALARM_SERVICE);
				Intent mIntent = new Intent(SUCService.this,SUCBroadcastReceiver.class);
				mIntent.setAction("com.android.settings.suc.forcecheck");
				PendingIntent pIntent = PendingIntent.getBroadcast(SUCService.this, 0, mIntent, 0);
				alarmManager.cancel(pIntent);
				// Auto-install needs the auto_update flag and the client UI hidden. The battery
				// check then hands off to mBatteryHandler, which decides whether to install or
				// just notify.
				boolean isAutoUpdate = sharedPref.getBoolean(BUILD_AUTO_UPDATE, false);
				if(isAutoUpdate && !App.isClientShow()){
					String destFile = sharedPref.getString("suc.package.downloadpath", null);
					File f = new File(destFile);
			        if(f.exists()) {
			        	SUCCheck.checkBatteryState(SUCService.this, mBatteryHandler);
			        }else{
			        	showDownloadCompleted(true); //Notify download completion
						sendMsgToActivity(SoftwareUpdateClient.DOWNLOAD_COMPLETED, 0, 0);
						localHandler.sendEmptyMessage(SUS_STOP_SELF);
			        }
				}else{
					showDownloadCompleted(true); //Notify download completion
					sendMsgToActivity(SoftwareUpdateClient.DOWNLOAD_COMPLETED, 0, 0);
					localHandler.sendEmptyMessage(SUS_STOP_SELF);
				}
	    	} else {
	    		saveDownloadState(SUS_DOWN_STATE_STOPPED);
	    		mNotimgr.cancel(R.string.software_update);
	    		showDownloadCompleted(false); // Notify download stopped
				sendMsgToActivity(SoftwareUpdateClient.DOWNLOAD_STOPPED, SUS_ERROR_STOPPED_DOWNLOAD, 0);
				localHandler.sendEmptyMessage(SUS_STOP_SELF);
	    	}
		}
	}			
			
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mNotimgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		extStorageDirectory = Environment.getExternalStorageDirectory().toString();
		mUpdateDownload = null;
		localHandler = new susHandler();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (SUS_DBG) Log.d(Tag, "onStartCommand\t\t**");
		if(intent != null) {
		    if(intent.getAction()!=null){
				//Check for Update  
			    if(intent.getAction().equalsIgnoreCase(SUCService.ACTION_START_PERIODIC_UPDATE_CHECK)) { 
					Log.i(Tag, "start periodic update check");
					mBIDown = new BuildInfoDownload();
					mBIDown.execute();
				}
				// Download the package
			    else if(intent.getAction().equalsIgnoreCase(SUCService.ACTION_START_UPDATE_DOWNLOAD)) {
				    if (SUS_DBG) Log.d(Tag, "start update download\t\t**");
				    String downPacInfo = intent.getStringExtra(SUCService.DOWN_PACKAGE_INFO_PATH);
					String downPacSize = intent.getStringExtra(SUCService.DOWN_PACKAGE_INFO_SIZE);
					String downPacDstPath = intent.getStringExtra(SUCService.DOWN_PACKAGE_DEST_PATH);
					String downPacUrl = intent.getStringExtra(SUCService.DOWN_PACKAGE_DOWNLOAD_URL);
					if(!App.isDownloading()) {
							mUpdateDownload = new UpdateDownload();
							mUpdateDownload.execute(downPacInfo,downPacSize,downPacDstPath,downPacUrl);
					}
				}	
			}
	    }
		// If the process is killed, the system restarts the service with the same intent, so an
		// interrupted download starts again and resumes from the part file.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		if (SUS_DBG) Log.d(Tag, "onDestroy\t\t**");
		instance = null;
	}
		
	@Override
	public IBinder onBind(Intent arg0) {
		return mMessenger.getBinder();
	}	
	
	@Override
	public boolean onUnbind(Intent intent){
		mSUCMessanger = null;
		return false;
	}
 
    /**
     * Main-thread dispatcher for the internal codes 4 to 6, posted by the tasks and
     * mBatteryHandler.
     */
    private class susHandler extends Handler {
    	@Override
    	public void handleMessage(Message msg) {
    		if (SUS_DBG) Log.d(Tag, "susHandler \t\t**");
    		switch(msg.what) {
    		case SUS_BUILD_INFO_AVAILABLE:
    			if (SUS_DBG) Log.d(Tag, "new update available");
    			saveNewUpdateState(SUS_PERIODIC_CHECK_NEW_UPDATE_AVAILABLE);
    			// update available dialog
    			showUpdatePackageAvailable();
    			localHandler.sendEmptyMessage(SUS_STOP_SELF);
    			break;
    		case SUS_BUILD_INFO_CHINA_AVAILABLE:
    			if (SUS_DBG) Log.d(Tag, "CN_FOTA_AVAILABLE");
    			saveNewUpdateState(SUS_PERIODIC_CHECK_NEW_UPDATE_AVAILABLE);
    			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(SUCService.this);
    			boolean isWifiDownload = p.getBoolean(BUILD_WIFI_DOWNLOAD, false);
    			// Starts downloading without asking only if the reply allowed Wi-Fi download,
    			// Wi-Fi is the current connection and the client UI is not showing. Otherwise it
    			// just shows the notification.
    			if(isWifiDownload
    					&&Utils.getConnectType(SUCService.this)==ConnectivityManager.TYPE_WIFI
    					&&!App.isClientShow()){
    				// Two storage roots chosen by platform; the first one with enough free space
    				// becomes the destination.
    				String destPath1 = "",destPath2 = "";
    				if (Utils.isMTKPlatform(SUCService.this)) {
    					destPath1 = "/mnt/sdcard";
    					destPath2 = "/mnt/sdcard2";
    				}
    				else {
    					destPath1 = "/storage/sdcard0";
    					destPath2 = "/storage/sdcard1";
    				}
    				String buildinfo = p.getString(BUILD_INFO_PREF, null);
					String fileSize="",path="";
					if(buildinfo!=null){
						// Splits the stored info at the first colon. For example, "abc:2048" gives
						// path "abc" and size "2048".
						int index = buildinfo.indexOf(":");
						path = buildinfo.substring(0, index);
						fileSize = buildinfo.substring(index+1);
					}
					String downloadPath = p.getString(BUILD_PATH, "");
					// Requires 2.5 times the package size, truncated to whole bytes. A size of
					// 1001 gives 2502.
					long requiredMemory = (long) (Double.valueOf(fileSize) * 2.5);
					String downPacDstPath="";
					if(SUCCheck.isEnoughMemoryAvailable(destPath1, requiredMemory)){
						downPacDstPath=destPath1;
						if (SUS_DBG) Log.d(Tag, "\t\t\t package destination path: " + destPath1);
					}else	if(SUCCheck.isEnoughMemoryAvailable(destPath2, requiredMemory)){
						downPacDstPath=destPath2;
						if (SUS_DBG) Log.d(Tag, "\t\t\t package destination path: " + destPath2);
					}else{
						// not enough space
						if (SUS_DBG) Log.d(Tag, "\t\t\t not enough memory");
		    			showUpdatePackageAvailable();
		    			localHandler.sendEmptyMessage(SUS_STOP_SELF);
		    			break;
					}
				
					if(!App.isDownloading()) {
						
							mUpdateDownload = new UpdateDownload();
							mUpdateDownload.execute(path,fileSize,downPacDstPath,downloadPath);
					}
    			}else{
    				showUpdatePackageAvailable();
					localHandler.sendEmptyMessage(SUS_STOP_SELF);
    			}
    			break;
    		// Stops the service with stopSelf(), which is not tied to a start id.
    		case SUS_STOP_SELF:
    			if (SUS_DBG) Log.d(Tag, "stop service self");
    			stopSelf();
    		}
    	}
    }
        
	
	/**
	 * Receives the result of SUCCheck.checkBatteryState. If the battery is fine, it records
	 * UPDATING and the fingerprint, and when arg1 is 0 it broadcasts the install action with the
	 * path from Utils.getInstallPath. A low battery is handled like a normal completion notice.
	 */
	private Handler mBatteryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SoftwareUpdateClient.BATTERY_STATE_OK:
				saveDownloadState(SUS_DOWN_STATE_UPDATING);
				saveCurrentFp();
				String destFile = sharedPref.getString("suc.package.downloadpath", null);
				if(msg.arg1==0){
					if(SUS_DBG) Log.d(Tag, "initiate software update, with package: "+ destFile);
					destFile = Utils.getInstallPath(SUCService.this, destFile);
					Intent i = new Intent();
					i.setAction("com.android.suc.startupdate");
					i.putExtra("filePath", destFile);
					sendBroadcast(i);					
				}
				break;
			case SoftwareUpdateClient.BATTERY_STATE_LOW:
				showDownloadCompleted(true); //Notify download completion
				sendMsgToActivity(SoftwareUpdateClient.DOWNLOAD_COMPLETED, 0, 0);
				localHandler.sendEmptyMessage(SUS_STOP_SELF);
				break;
			}
		}
	};	
	
	/* Send Message to the SoftwareUpdateClient Activity */
	private void sendMsgToActivity(int msgID, int arg1, int arg2) {
        Message msg = null;
	  	if(mSUCMessanger != null) {
	  		try {// Send back the response to the activity
			    msg = Message.obtain(null, msgID, arg1,arg2);		        				
				mSUCMessanger.send(msg);
			} catch (RemoteException e) 	{
				e.printStackTrace();
			}
		}
	}
		
	/* Method to show download completed (or) stopped */
	private void showDownloadCompleted(boolean Completed) {
		// Posted under its own id, so it stays visible after onPostExecute cancels the progress
		// notification. Only the completed variant is ongoing.
		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentTitle(getResources().getString(R.string.su_downloading));
		if(Completed) {
			builder.setContentText(getResources().getString(R.string.su_download_completed))
			.setTicker(getResources().getString(R.string.su_download_completed))
			.setOngoing(true);
		} else {				
			builder.setContentText(getResources().getString(R.string.su_download_stopped))
			.setTicker(getResources().getString(R.string.su_download_stopped));
		}
		builder.setSmallIcon(R.drawable.ic_tab_selected_download)
		   .setWhen(System.currentTimeMillis())
		   .setAutoCancel(false);
		Intent newintent = new Intent(this, SoftwareUpdateClient.class);
		PendingIntent pi = PendingIntent.getActivity(this, 0, newintent, 0); 
		builder.setContentIntent(pi);
		Notification mNotification = builder.build();
		NotificationManager notimgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notimgr.notify(R.string.su_download_completed, mNotification);
	}

	/* Shows the update available notification and dialog,
	*  unless a download is running or already completed		*/
    private void showUpdatePackageAvailable() {
    	// -1 is the default when no state was ever saved; it passes the test, so the notification
    	// and dialog are shown.
    	int state = sharedPref.getInt(DOWNLOAD_STATE_PREFERENCE, -1);
    	if(state != SUCService.SUS_DOWN_STATE_DOWNLOADING
    	&& state != SUCService.SUS_DOWN_STATE_COMPLETED) {
			/* Showing notification about update available */
			Notification.Builder builder = new Notification.Builder(this);
			builder.setContentTitle(getResources().getString(R.string.su_periodic_check_update_available))
			   .setSmallIcon(R.drawable.ic_tab_selected_download)
			   .setWhen(System.currentTimeMillis())
			   .setAutoCancel(false)
			   .setOngoing(true);
			Intent newintent = new Intent(this, SoftwareUpdateClient.class);
			PendingIntent pi = PendingIntent.getActivity(this, 0, newintent, 0);
			builder.setContentIntent(pi);
			Notification mNotification = builder.getNotification();
			NotificationManager notimgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notimgr.notify(R.string.su_periodic_check_update_available, mNotification);
			App.showUpdateAvailableDialog(this,false);
		}
	}
	private void removenotifications() {
		// Cancels by the same ids that showUpdatePackageAvailable and showDownloadCompleted post
		// under.
		mNotimgr.cancel(R.string.su_periodic_check_update_available);
		mNotimgr.cancel(R.string.su_download_completed);
	}

	/* True unless exactly one storage volume is mounted */
	public boolean haveExternelSD(){
		// Calls StorageManager.from, getVolumePaths and getVolumeState through reflection and
		// counts the mounted volumes. Any exception is swallowed, leaving the count as it stood,
		// so a failure before counting gives 0 and the method returns true.
		boolean ret = false;
		int available_number = 0;
		try {
			Class<?> cStorageManager = Class.forName("android.os.storage.StorageManager");  
			Method from = cStorageManager.getDeclaredMethod("from", Context.class);  
			mStorageManager = (StorageManager) from.invoke(null, this);  
			Method getVolumePathsMethod = cStorageManager.getDeclaredMethod("getVolumePaths");  
			String[] mPathList = (String[]) getVolumePathsMethod.invoke(mStorageManager);  
			for (int i=0;i<mPathList.length;i++) {
				Method getVolumeStateMethod = cStorageManager.getDeclaredMethod("getVolumeState", String.class); 
				String mState = (String) getVolumeStateMethod.invoke(mStorageManager, mPathList[i]); 
				if(Environment.MEDIA_MOUNTED.equals(mState)){
					available_number+=1;
				}
			}
		}
		catch (Exception e) {
			
		}
		ret = (available_number != 1);
		return ret;
	}
}
