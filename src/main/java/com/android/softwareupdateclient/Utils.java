/*
 * Static helpers the update client shares: the active network's type, the network operator and
 * the two SIM slots' IMEI sent with the version check, blank-string and file md5 checks for the
 * downloaded package, the platform test that picks the storage roots, and the path under which
 * the installer reads a package saved on /storage.
 */
package com.android.softwareupdateclient;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class Utils {
	private static final String TAG = "Utils";

	/**
	 * The active network's ConnectivityManager.TYPE_*, or -1 when there is none.
	 */
	public static int getConnectType(Context context) {
		ConnectivityManager cm = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info == null ? -1 : info.getType();
	}

	public static String getNetworkOperator(Context context) {
		return telephony(context).getNetworkOperator();
	}

	public static String getImei1(Context context) {
		return getImei(context, 0);
	}

	public static String getImei2(Context context) {
		return getImei(context, 1);
	}

	/**
	 * The IMEI of the given SIM slot, or "" where the system does not give it.
	 */
	private static String getImei(Context context, int slot) {
		try {
			String imei = telephony(context).getImei(slot);
			return imei == null ? "" : imei;
		} catch (Exception e) {
			Log.e(TAG, "getImei failed", e);
			return "";
		}
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * The file's md5 in lower-case hex, 32 digits, as the server's checksum header gives it.
	 */
	public static String getFileMD5(String path) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(path);
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				md5.update(buf, 0, len);
			}
		} finally {
			in.close();
		}
		return String.format("%032x", new BigInteger(1, md5.digest()));
	}

	/**
	 * Where the platform is not MTK, the path under which the installer reads a package saved on
	 * /storage/sdcard0 or /storage/sdcard1: /mnt/sdcard0 or /mnt/sdcard-ext. Other paths are
	 * returned unchanged.
	 */
	public static String getInstallPath(Context context, String destFile) {
		if (!isMTKPlatform(context) && destFile != null) {
			if (destFile.startsWith("/storage/sdcard0/")) {
				return "/mnt/sdcard0" + destFile.substring("/storage/sdcard0".length());
			}
			else if (destFile.startsWith("/storage/sdcard1/")) {
				return "/mnt/sdcard-ext" + destFile.substring("/storage/sdcard1".length());
			}
		}
		return destFile;
	}

	/**
	 * Returns true when getSystemService("phone1") yields null, and false when such a service
	 * exists.
	 */
	public static boolean isMTKPlatform(Context context) {
		Object phone1 = context.getSystemService("phone1");
		if(phone1 == null) {
			return true;
		}
		return false;
	}
}
