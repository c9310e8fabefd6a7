/*
 * Static checks the update client runs before acting: whether Wi-Fi or mobile data is connected,
 * whether a path has more free space than required, and a one-shot battery check.
 * checkBatteryState registers a BatteryState receiver for ACTION_BATTERY_CHANGED. Because that
 * broadcast is sticky, the receiver gets the current state at once, sends message 6 or 7 to the
 * stored handler, and then unregisters itself.
 */
package com.android.softwareupdateclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.util.Log;

import java.io.File;

public class SUCCheck {
        private static String Tag = "SUCH";
        private static boolean SUCH_DBG = true;
        public static final int SUC_THRESHOLD_BATTERY_LEVEL = 20;
        private static BroadcastReceiver mBatteryStateRec;
        private static boolean isBatteryStateRec = false;
        /**
         * Belongs to the throwaway SUCCheck instance that encloses each BatteryState, not to any
         * caller's instance.
         */
        private boolean mIsPowerPlugged = false;
        private static Handler mHandler;


    public static boolean isConnectivityAvailable(Context context) {
        boolean bRet = false;

        if (SUCH_DBG)
            Log.d(Tag, "isConnectivityAvailable");

        ConnectivityManager cm = (ConnectivityManager) 
                                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Only Wi-Fi and mobile are checked; a missing radio and other network types count as
        // unavailable.
        if ((wifi != null && wifi.isConnected()) || 
            (mobile != null && mobile.isConnected())) 
        {
            if (SUCH_DBG)
                Log.d(Tag, "Connectivity is available");
            bRet = true;
        }

        return bRet;
    }

  public static boolean isEnoughMemoryAvailable(String f, long minReqMem) {
        boolean bRet = false;
        if (SUCH_DBG)  Log.d(Tag, "isEnoughMemoryAvailable on path: " + f);

        File pkgPath = new File(f);
        // A missing path yields false, and free space must be strictly greater than minReqMem.
        if (pkgPath.exists() && pkgPath.getFreeSpace() > minReqMem) {
            if (SUCH_DBG)  Log.d(Tag, "enough space available");
            bRet = true;
        } 
        return bRet;
    }


    public static void checkBatteryState(Context context, Handler handler) {
        if (SUCH_DBG) Log.d(Tag, "checkBatteryState");

        // Every call replaces the handler, so the result goes to the most recent caller.
        mHandler = handler;
        // The flag prevents a second registration until the receiver has fired and unregistered.
        // It is set first, as a host may deliver the sticky broadcast inside registerReceiver.
        if (!isBatteryStateRec) {
            isBatteryStateRec = true;
            mBatteryStateRec =  new SUCCheck().new BatteryState();
            context.registerReceiver(mBatteryStateRec, 
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            
        }
    }


    private class BatteryState extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            if (SUCH_DBG) Log.d(Tag, "initialStateBatteryReceiver, onReceive");

            // A missing level reads as 0, which counts as low unless the device is plugged in.
            int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0); 
            mIsPowerPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;

            if (SUCH_DBG) Log.d(Tag, "\t\t batteryLevel: " + batteryLevel 
                    + "\n\t\t plugged: " + mIsPowerPlugged);

    
            // Strict comparison: unplugged at level 20 sends 7, at level 21 sends 6; being plugged
            // in always sends 6.
            if (mIsPowerPlugged || SUC_THRESHOLD_BATTERY_LEVEL < batteryLevel ) 
            {
                if (SUCH_DBG) Log.d(Tag, "\t battery level is ok or charging");
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(SoftwareUpdateClient.BATTERY_STATE_OK);
                }
            } 
            else 
            {
                if (SUCH_DBG) Log.d(Tag, "\t battery level is below threshold and not charging");
                if (mHandler != null) { 
                    mHandler.sendEmptyMessage(SoftwareUpdateClient.BATTERY_STATE_LOW);
                }
            }
            // Unregistering after the first delivery makes each checkBatteryState call report
            // once.
            if (isBatteryStateRec)
            {
                if (SUCH_DBG) Log.d(Tag, "startBatteryFunc, unregister BatteryState"
                                                        + " \t\t**\t\t**");
                context.unregisterReceiver(mBatteryStateRec);
                isBatteryStateRec = false;
            }

        }
    }

}
