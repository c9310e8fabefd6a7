/*
 * Reacts to boot, the periodic-check alarm, connectivity changes, reset requests and force-check
 * requests, and drives the update client's scheduling from default shared preferences. State is
 * shared through the keys "sus.periodicheck", "suc.package.download", "suc.fingerprint",
 * NEXT_PERIODIC_CHECK_TIME and LAST_SHOW_DIALOG_TIME. On each path the receiver compares the
 * stored fingerprint with Build.FINGERPRINT to decide whether an update has been applied: it
 * either posts an ongoing notification or reports completion through updateComplete. It then
 * reschedules itself: saveNextAlarmTime writes a time seven days ahead, and setPeriodicAlarm reads
 * that value back to arm a one-shot alarm.
 */
package com.android.softwareupdateclient;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.softwareupdateclient.data.DataConnection;

import java.io.File;
import java.util.Calendar;

public final class SUCBroadcastReceiver extends BroadcastReceiver {
    /**
     * Set at the start of every onReceive; the private helpers that take no Context rely on this
     * field, so they must only run after it is assigned.
     */
    private Context nContext;
    private final boolean SUCB_DBG = true;
    private SharedPreferences sPref;
    private static final String Tag = "SUCB";
    public static final String NEXT_PERIODIC_CHECK_TIME = "nextPeriodicCheckTime";
    public static final String LAST_SHOW_DIALOG_TIME = "lastShowDialogTime";
    /**
     * Fallback returned when no fingerprint is stored; both onReceive and updateComplete treat it
     * as "nothing to compare".
     */
    private static final String NONE = "NotSet";
    private final int TIME_STRING_SPLIT_LIMIT = 6;
    private final int PERIODIC_CHECK_REPEAT_INTERVAL = 7;
    public static final String ACTION_PERIODIC_UPDATE_CHECK =
            "com.android.settings.suc.periodiccheck";
    public static final String ACTION_RESET_PERIODIC_UPDATE_CHECK =
            "com.android.settings.suc.resetperiodiccheck";
    public static final String ACTION_NEED_FORCE_CHECK = "com.android.settings.suc.forcecheck";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(Tag, "onReceive:" + intent);
        nContext = context;
        sPref = PreferenceManager.getDefaultSharedPreferences(nContext);
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            SharedPreferences.Editor e = sPref.edit();
            // Read before the default is written, so on first boot the rest of this branch still
            // sees -1 and takes none of the periodicCheck == 1 paths.
            int periodicCheck = sPref.getInt("sus.periodicheck", -1);
            if (periodicCheck == -1)
            {
                e.putInt("sus.periodicheck", SUCService.SUS_PERIODIC_CHECK_NONE);
                // Commits through its own editor; the following e.commit only writes the flag put
                // above.
                saveNextAlarmTime();
                e.commit();
            }
            int downState = sPref.getInt("suc.package.download", -1);
            Log.i(Tag, "downState:" + downState);
            Log.i(Tag, "periodicCheck:" + periodicCheck);
            // A download still at state 0 at boot is moved to state 3.
            if (downState == SUCService.SUS_DOWN_STATE_DOWNLOADING)
            {
                e.putInt("suc.package.download", SUCService.SUS_DOWN_STATE_NONE);
                e.commit();  
            } 
            else if (downState == SUCService.SUS_DOWN_STATE_COMPLETED)
            {
                Log.i(Tag, "SUS_DOWN_STATE_COMPLETED");
                String oldFp = sPref.getString("suc.fingerprint", NONE);
                // An unchanged (or never recorded) fingerprint means no new build was installed,
                // so the downloaded package is still pending and the ongoing notification is
                // re-posted.
                if (oldFp.equals(NONE) || oldFp.equals(Build.FINGERPRINT))
                {
                   Log.i(Tag, "oldFp->Should not be here...1");
                   showUpdatePackageDownloaded(nContext);
                }
                else 
                {
                   updateComplete(context,periodicCheck,e);
                }
            }else if (downState == SUCService.SUS_DOWN_STATE_UPDATING)
            {
                updateComplete(context,periodicCheck,e);
            }
            else if (periodicCheck == SUCService.SUS_PERIODIC_CHECK_NEW_UPDATE_AVAILABLE)
            {
                String oldFp = sPref.getString("suc.fingerprint", NONE);
                if (oldFp.equals(NONE) || oldFp.equals(Build.FINGERPRINT))
                {
                    Log.i(Tag, "oldFp->Should not be here...2");
                    showUpdatePackageAvailable();
                }
                else
                {
                   updateComplete(context,periodicCheck,e); 
                }  
            }
            // Runs on every boot whatever branch was taken, because alarms do not survive a
            // reboot.
            setPeriodicAlarm();
        } 
        else if( intent.getAction().equals(ACTION_PERIODIC_UPDATE_CHECK) 
                || intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE"))
        {

            if (SUCB_DBG) Log.d(Tag, "periodic update check" + intent.getAction());
            if (SUCCheck.isConnectivityAvailable(context))
            {
                DataConnection.requestMessage(context);
            } 
            // Reads the same default preferences that sPref points to.
            int downState = PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt("suc.package.download", -1);
            if (downState == SUCService.SUS_DOWN_STATE_DOWNLOADING
                    || downState == SUCService.SUS_DOWN_STATE_COMPLETED)
            {
                String oldFp = sPref.getString("suc.fingerprint", NONE);
                if (oldFp.equals(NONE) || oldFp.equals(Build.FINGERPRINT)) 
                {
                    Log.i(Tag, "oldFp->Should not be here...3");
                    showUpdatePackageDownloaded(nContext);
                }
                else
                {
                    int periodicCheck = sPref.getInt("sus.periodicheck", -1);
                    SharedPreferences.Editor e = sPref.edit();
                    if (periodicCheck == -1)
                    {
                        e.putInt("sus.periodicheck", SUCService.SUS_PERIODIC_CHECK_NONE);
                        saveNextAlarmTime();
                        e.commit();
                    }
                    updateComplete(context,periodicCheck,e);
                }
            }
            else
            {
                if (SUCCheck.isConnectivityAvailable(context)) 
                {
                    long lastCheckTime = sPref.getLong(LAST_SHOW_DIALOG_TIME, -1);
                    long gap = SettingActivity.getAutoCheckTime(context);
                    // An unset LAST_SHOW_DIALOG_TIME reads as -1, so the elapsed value is roughly
                    // the current epoch time and the check normally runs on first use. Otherwise
                    // it waits until at least gap has passed since the last time it ran.
                    if ((System.currentTimeMillis() - lastCheckTime) >= gap){
                        SharedPreferences.Editor editor = sPref.edit();
                        editor.putLong(LAST_SHOW_DIALOG_TIME, System.currentTimeMillis());
                        editor.commit();
                        // The new time must be saved before setPeriodicAlarm, which reads it back
                        // from preferences to arm the alarm.
                        saveNextAlarmTime();
                        setPeriodicAlarm();
                        startPeriodicCheckService();
                    }
                }else {
                    // Without a network the periodic alarm is dropped. A later CONNECTIVITY_CHANGE
                    // broadcast re-enters this branch and can arm it again.
                    cancelAlarm();
                }
            }
        }
        else if (intent.getAction().equals(ACTION_RESET_PERIODIC_UPDATE_CHECK))
        {
            if (SUCB_DBG) Log.d(Tag, "reset periodic check");
            saveNextAlarmTime();
            setPeriodicAlarm();
        }
        else if (intent.getAction().equals(ACTION_NEED_FORCE_CHECK)){
            int periodicCheck = sPref.getInt("sus.periodicheck", -1);
            int downState = sPref.getInt("suc.package.download", -1);
            Log.i(Tag, "downState:" + downState);
            Log.i(Tag, "periodicCheck:" + periodicCheck);
            // Force checks only act while "sus.periodicheck" is 1; in every other case the
            // force-check alarm is cancelled.
            if (periodicCheck == SUCService.SUS_PERIODIC_CHECK_NEW_UPDATE_AVAILABLE){
                if (SUCCheck.isConnectivityAvailable(context)){
                    if (!App.isConfirmDialogShow() && !App.isDownloading() 
                        && downState != SUCService.SUS_DOWN_STATE_COMPLETED
                        && downState != SUCService.SUS_DOWN_STATE_UPDATING){
                        // show the confirm dialog in the client if it is visible, else the update dialog
                        if (App.isClientShow()){
                            Intent i = new Intent();
                            i.setAction("android.action.showConfirmDialog");
                            context.sendBroadcast(i);
                        } else {
                            App.showUpdateAvailableDialog(context, false);
                        }
                    } else if ((downState == SUCService.SUS_DOWN_STATE_COMPLETED
                            || downState == SUCService.SUS_DOWN_STATE_UPDATING)){
                        cancelAlarm(context);
                    }
                }
            } else {
                cancelAlarm(context);
            }
        }
    }

    /**
     * Cancels the force-check alarm. The PendingIntent is rebuilt with the same component, action
     * and request code 0 so that it matches the one that was scheduled.
     */
    private void cancelAlarm(Context context){
        AlarmManager am = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
        Intent i = new Intent(context,SUCBroadcastReceiver.class);
        i.setAction(ACTION_NEED_FORCE_CHECK);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        am.cancel(pi);
    }

    /**
     * Acts only when a fingerprint was recorded and differs from the running build, which means a
     * different build is now running. In that case it removes the partial download on both storage
     * roots, starts SUCUserInfoService with action "Notify", and resets the fingerprint and the
     * download state to 3. Independently, a periodicCheck of 1 is always reset to 0.
     */
    private void updateComplete(Context context, int periodicCheck, SharedPreferences.Editor e){
        String oldFp = sPref.getString("suc.fingerprint", NONE);
        if (oldFp.equals(NONE))
        {
           Log.i(Tag, "Should not be here...");
        } 
        else if (oldFp.equals(Build.FINGERPRINT))
        {
           Log.i(Tag, "SW update has probably failed");
        }
        else 
        {
            Log.i(Tag, "Notify the server of the update"); 
            try {
                File sd = null;
                File sd2 = null;
                // isMTKPlatform picks between the /mnt and /storage roots; both roots are tried
                // because the partial file may be on either.
                if(Utils.isMTKPlatform(context)) {
                    sd = new File("/mnt/sdcard","update.zip.part");
                    sd2 = new File("/mnt/sdcard2","update.zip.part");
                } else {
                    sd = new File("/storage/sdcard0","update.zip.part");
                    sd2 = new File("/storage/sdcard1","update.zip.part");
                }
                if(sd.exists()) {
                    sd.delete();
                }
                if(sd2.exists()) {
                    sd2.delete();
                }
            } catch (Exception ex) {
                Log.e(Tag, "删除文件失败", ex);
            }

            Log.i(Tag, "发送升级成功信息");
            Intent notify = new Intent();
            notify.setClass(context, SUCUserInfoService.class);
            notify.setAction("Notify");
            context.startService(notify);
            // Uses the caller's editor, so any puts the caller left pending on e are committed
            // here as well.
            e.putString("suc.fingerprint", NONE).commit();
            e.putInt("suc.package.download", SUCService.SUS_DOWN_STATE_NONE).commit();
        }
        if (periodicCheck == SUCService.SUS_PERIODIC_CHECK_NEW_UPDATE_AVAILABLE)
        {
            e.putInt("sus.periodicheck", SUCService.SUS_PERIODIC_CHECK_NONE);
            e.commit();  
        }
    }

    private void startPeriodicCheckService() {
        Log.i(Tag, "startPeriodicCheckService");
        if(SUCService.isMyServiceRunning()) {
            Log.i(Tag, "service already running");
        } else {
            Intent i = new Intent(nContext, SUCService.class);
            i.setAction("com.android.settings.suc.periodicupdatecheck");
            nContext.startService(i);
        }
    }

    /**
     * Cancels any pending periodic alarm, then arms a single RTC alarm, which does not wake the
     * device, at the stored next-check time. There is no repeating alarm: each delivery
     * reschedules itself.
     */
    private void setPeriodicAlarm()
    {
        Log.d(Tag, "setPeriodicAlarm");
        Intent intent = new Intent(nContext, SUCBroadcastReceiver.class);
        intent.setAction(ACTION_PERIODIC_UPDATE_CHECK);
        PendingIntent nPi = PendingIntent.getBroadcast(nContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) nContext.getSystemService(nContext.ALARM_SERVICE);
        // If the computed time is already past, AlarmManager delivers the alarm right away.
        alarm.cancel(nPi);
        Calendar cal = getNextPeriodicAlarmTime();
        long time = cal.getTimeInMillis();
        alarm.set(AlarmManager.RTC, time , nPi); 
    }

    private void cancelAlarm()
    {
        Intent intent = new Intent(nContext, SUCBroadcastReceiver.class);
        intent.setAction(ACTION_PERIODIC_UPDATE_CHECK);
        PendingIntent nPi = PendingIntent.getBroadcast(nContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) nContext.getSystemService(nContext.ALARM_SERVICE);
        alarm.cancel(nPi);
    }

    /**
     * Parses the six slash-separated fields written by saveNextAlarmTime. The month is stored
     * zero-based from Calendar.MONTH and Calendar.set also expects it zero-based, so a stored 11
     * means December. Milliseconds are not cleared by set and keep the current value.
     */
    private Calendar getNextPeriodicAlarmTime() {
        Log.d(Tag, "getNextPeriodicAlarmTime");
        Calendar cal = Calendar.getInstance();
        // next interval (yyyy/MM/dd/HH/mm/ss):
        String nextTime = sPref.getString(NEXT_PERIODIC_CHECK_TIME, null);

        if (nextTime == null ) {
            // next interval not set, set it one repeat interval from now
            cal.add(Calendar.DATE, PERIODIC_CHECK_REPEAT_INTERVAL );
        } else {
            Log.d(Tag, "\t next interval: " + nextTime);
            String[] time = nextTime.split("/", TIME_STRING_SPLIT_LIMIT);
            cal.set(Integer.valueOf(time[0]), Integer.valueOf(time[1]), Integer.valueOf(time[2]),
                    Integer.valueOf(time[3]), Integer.valueOf(time[4]), Integer.valueOf(time[5]));
        }
        return cal;
    }

    /**
     * Stores now plus seven days as year/month/day/hour/minute/second, for example a month field 0
     * for January and an hour on the 24-hour clock. Commits immediately.
     */
    private void saveNextAlarmTime() {
        Log.d(Tag, "saveNextAlarmTime");
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, PERIODIC_CHECK_REPEAT_INTERVAL );
        String time = new StringBuilder().append(cal.get(Calendar.YEAR)).append("/")
                .append(cal.get(Calendar.MONTH)).append("/").append(cal.get(Calendar.DAY_OF_MONTH))
                .append("/").append(cal.get(Calendar.HOUR_OF_DAY)).append("/")
                .append(cal.get(Calendar.MINUTE)).append("/").append(cal.get(Calendar.SECOND))
                .toString();
        Log.d(Tag, "\t\t next alarm time is: " + time);
        SharedPreferences.Editor e = sPref.edit();
        e.putString(NEXT_PERIODIC_CHECK_TIME, time);
        e.commit();
    }

    /**
     * Static so callers outside this receiver can post it too. The notification is ongoing and
     * never auto-cancels, so it stays until cancelled by id; tapping it opens
     * SoftwareUpdateClient.
     */
    public static void showUpdatePackageDownloaded (Context context) 
    {
        Log.i(Tag, "showUpdatePackageDownloaded");
        Notification.Builder mBuilder = new Notification.Builder(context);
        mBuilder.setContentTitle(
                 context.getResources().getString(R.string.su_update_package_available));
        mBuilder.setSmallIcon(R.drawable.ic_tab_selected_download);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(false); 
        mBuilder.setOngoing(true);
        Intent intent = new Intent(context, SoftwareUpdateClient.class);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
        mBuilder.setContentIntent(pi);
        Notification mNotification = mBuilder.getNotification();
        NotificationManager notimgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is R.string.su_download_completed, which differs from the title string, so code
        // that cancels this notification must use that id.
        notimgr.notify(R.string.su_download_completed, mNotification);
    }

    /**
     * Uses the same builder setup as showUpdatePackageDownloaded but a different title and id, so
     * both notifications can be shown at once.
     */
    private void showUpdatePackageAvailable() 
    {
        Log.i(Tag, "showUpdatePackageAvailable");
        Notification.Builder mBuilder = new Notification.Builder(nContext);
        mBuilder.setContentTitle(
                                nContext.getResources()
                                .getString(R.string.su_periodic_check_update_available));
        mBuilder.setSmallIcon(R.drawable.ic_tab_selected_download);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(false); 
        mBuilder.setOngoing(true);
        Intent intent = new Intent(nContext, SoftwareUpdateClient.class);
        PendingIntent pi = PendingIntent.getActivity(nContext, 0, intent, 0);
        mBuilder.setContentIntent(pi);
        Notification mNotification = mBuilder.getNotification();
        NotificationManager notimgr =
                (NotificationManager) nContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notimgr.notify(R.string.su_periodic_check_update_available, mNotification);
    }
}
