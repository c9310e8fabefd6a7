/*
 * Keeps process-wide static flags for whether the confirm dialog is on screen, whether the client
 * UI is showing and whether a download is running, which activities such as ConfirmDialog set from
 * their lifecycle callbacks. It also maps each storage volume's update.zip path to a label built
 * from the volume description, read through reflection on StorageManager. getVolumeName fills the
 * map on first use, clearPath rebuilds it and addVolumePath adds aliases. Being static, one map is
 * shared by every caller.
 */
package com.android.softwareupdateclient;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.storage.StorageManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

public class App extends Application {

	private static final String TAG = "App";
	private static boolean dialogShow = false;
	private static boolean isInSoftwareUpdateServer = false;
	private static boolean isDownloading = false;
	/**
	 * Keys look like "<volume path>/update.zip" and values like "<volume description>/update.zip";
	 * addVolumePath can store a null value.
	 */
	private static HashMap<String, String> mPathMap = new HashMap<String, String>();

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * 通过反射读取存储卷，建立 update.zip 路径到卷描述名的映射
	 */
	private void initVolumeName () {
		try {
			// Cleared first, so if reflection throws part way, the map holds only the volumes read
			// before the failure.
			mPathMap.clear();
			StorageManager mStorageManager =
				(StorageManager)getSystemService(Context.STORAGE_SERVICE);
			@SuppressWarnings("rawtypes")
			Class volumeClass = Class.forName("android.os.storage.StorageManager");
			Method getVolumes = volumeClass.getMethod("getVolumeList");
			Object[] volumes = (Object[])getVolumes.invoke(mStorageManager);

			for (int i = 0; i < volumes.length; i++) {
				Object volume = volumes[i];
				@SuppressWarnings("rawtypes")
				Class storageVolumeClass = Class.forName("android.os.storage.StorageVolume");
				Method getDescription = storageVolumeClass.getDeclaredMethod("getDescription",
					new Class[] {Context.class});
				Method getPath = storageVolumeClass.getDeclaredMethod("getPath");
				mPathMap.put(getPath.invoke(volume) + "/update.zip",    // key
					getDescription.invoke(volume, this) + "/update.zip");  // value
			}
		} catch (Exception e) {
			Log.e(TAG, "initVolumeName failed", e);
		}
	}

	public void clearPath () {
		initVolumeName();
	}

	/**
	 * If oldPath has no entry, it takes newPath's label, which is null when newPath is unknown
	 * too; otherwise an unknown newPath takes oldPath's label; when both are known nothing
	 * changes.
	 */
	public void addVolumePath (String oldPath, String newPath) {
		String oldName = mPathMap.get(oldPath);
		String newName = mPathMap.get(newPath);

		if (oldName == null) {
			mPathMap.put(oldPath, newName);
		} else if (newName == null) {
			mPathMap.put(newPath, oldName);
		}
	}

	public String getVolumeName (String path) {
		// Built lazily; if reflection finds no volumes the map stays empty and the path comes back
		// unchanged.
		if (mPathMap.size() == 0) {
			initVolumeName();
		}

		// 如果这个地址包含下列地址的任意一个在里面的话，就替换为volumename
		for (String key : mPathMap.keySet()) {
			// Only the first key contained in path is replaced, in HashMap iteration order; e.g.
			// key "/v/update.zip" mapped to "D/update.zip" turns "/v/update.zip" into
			// "D/update.zip", while a null value leaves the key text as is.
			if (path.contains(key)) {
				path = path.replace(key, mPathMap.get(key) == null ? key : mPathMap.get(key));
				break;
			}
		}
		return path;
	}

	/**
	 * 显示提示对话框
	 */
	public static void showUpdateAvailableDialog(Context context,
			boolean isManual) {
		Intent i = new Intent();
		i.setClass(context, ConfirmDialog.class);
		i.putExtra("manual", isManual);
		// NEW_TASK lets a non-Activity context start it; REORDER_TO_FRONT brings an existing
		// ConfirmDialog forward instead of stacking another.
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
		Log.i(TAG, "showUpdateAvailableDialog");
	}

	/**
	 * 显示提示对话框
	 */
	public static void showUpdateAvailableDialogForResult(Activity context,
			boolean isManual, Intent i, int requestCode) {
		context.startActivityForResult(i, requestCode);
		Log.i(TAG, "showUpdateAvailableDialog");
	}

	/**
	 * 标记提示对话框已隐藏
	 */
	public static void hideConfirmDialogStatus() {
		dialogShow = false;
		Log.i(TAG, "hideDialog");
	}

	/**
	 * 标记提示对话框已显示
	 */
	public static void showConfirmDialogStatus() {
		dialogShow = true;
		Log.i(TAG, "showDialog");
	}

	/**
	 * 标记客户端界面已显示
	 */
	public static void showClientStatus() {
		isInSoftwareUpdateServer = true;
		Log.i(TAG, "showClientStatus");
	}

	/**
	 * 标记客户端界面已隐藏
	 */
	public static void hideClientStatus() {
		isInSoftwareUpdateServer = false;
		Log.i(TAG, "hideClientStatus");
	}

	/**
	 * 标记下载已开始
	 */
	public static void startDownload() {
		isDownloading = true;
		Log.i(TAG, "startDownload");
	}

	/**
	 * 标记下载已停止
	 */
	public static void stopDownload() {
		isDownloading = false;
		Log.i(TAG, "stopDownload");
	}

	/**
	 * 获取对话框显示状态
	 */
	public static boolean isConfirmDialogShow() {
		return dialogShow;
	}

	/**
	 * 获取客户端界面显示状态
	 */
	public static boolean isClientShow() {
		return isInSoftwareUpdateServer;
	}

	/**
	 * 获取下载状态
	 */
	public static boolean isDownloading() {
		return isDownloading;
	}
}
