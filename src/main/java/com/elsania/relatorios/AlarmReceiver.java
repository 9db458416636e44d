/*
 * Receives the monthly report reminder, the alarms behind it, and an import request. Boot
 * broadcasts re-arm the alarm. The notify action re-arms it for next month and posts a
 * notification with a one-day delay action, and the delay action cancels that notification and
 * re-arms the same alarm for tomorrow. Scheduling, cancelling and the pending check all build the
 * identical PendingIntent, so they act on one alarm. The import action exports the database to a
 * cache file and returns its content URI as the broadcast result, but only to a package whose
 * signature matches this app's.
 */
package com.elsania.relatorios;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.elsania.relatorios.compatibility.ChannelCompat;
import com.elsania.relatorios.preferences.GeneralPreference;

import java.io.File;
import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	// Alarms set through AlarmManager are cleared on reboot, so each boot action re-arms the
    	// reminder.
    	if (action.equals(Intent.ACTION_REBOOT) || action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals("com.htc.intent.action.QUICKBOOT_POWERON")) {
    		AlarmReceiver.scheduleReminder(context);
    	} else if (action.equals("com.elsania.report.delay"))
    		AlarmReceiver.delayReminder(context);
    	else if (action.equals("com.elsania.report.notify"))
    		AlarmReceiver.showReminderNotification(context);
    	else if (action.equals("com.service.import"))
    		sendImportResult(context, intent);
    }
    
    private void sendImportResult(Context context, Intent intent) {
    	// Stays empty when the signature check or the export fails, and the caller receives that
    	// empty string.
    	String resultData = "";
    	
    	try {
			File file = new File(context.getCacheDir(), "ImportData.imp");
			String fromPackage = intent.getStringExtra("fromPackage");
			
			// Only a package signed with this app's certificate is given the data
			if (context.getPackageManager().checkSignatures(context.getPackageName(), fromPackage) == PackageManager.SIGNATURE_MATCH
					&& exportDataToFile(context, file)) {
				Uri fileUri = FileUtils.getFileUri(context, file);
				
			    resultData = fileUri.toString();
			    
			    // Read access to the URI is granted only to the requesting package.
			    context.grantUriPermission(fromPackage,
			    		fileUri,
					    Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}  
    	
    	// setResult carries the URI back only when the broadcast was sent as an ordered broadcast.
    	setResult(Activity.RESULT_OK, resultData, null);
    }
    
    // Exports the data to the given file; returns whether it succeeded
    private static boolean exportDataToFile(Context context, File file) { 
    	// Stays false when opening or backing up throws; the datasource is closed either way.
    	boolean result = false;
        RecordDatabase datasource = new RecordDatabase(context, true);
		
	    try {	        
	    	datasource.open();
	    	
	    	result = datasource.backupTo(file);
	    	
        } catch (Exception e) {
        	AppUtils.logException(e);
        } finally {
        	datasource.close();
        } 
        
    	return result;
    }
    
    private static void cancelAlarm(Context context, PendingIntent alarmIntent) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(alarmIntent);
    }
    
    public static void cancelReminder(Context context) {
    	cancelAlarm(context, getAlarmIntent(context));
    }
    
    /**
     * Arms the alarm only on first creation, when the preference is on, and when no reminder is
     * already pending, so an existing alarm keeps its time.
     */
    public static void scheduleReminderOnCreate(Activity activity, Bundle savedInstanceState) {
    	if (savedInstanceState == null && GeneralPreference.getRemindReport(activity) && !isReminderScheduled(activity)) 
        	scheduleReminder(activity);
    }
    
    private static boolean isReminderScheduled(Context context) {
    	// With FLAG_NO_CREATE, getBroadcast returns null when no matching PendingIntent exists,
    	// which makes this a pending-alarm check.
    	return getReminderIntent(context, PendingIntent.FLAG_NO_CREATE) != null;
    }
    
    /**
     * Removes the posted reminder and re-arms the same alarm for this time tomorrow, replacing the
     * monthly one. When it fires, showReminderNotification restores the monthly schedule.
     */
    private static void delayReminder(Context context) {
    	NotificationManager notificationManager =
    		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	notificationManager.cancel(getNotificationId());
    	
    	Calendar calendar = Calendar.getInstance();
    	calendar.add(Calendar.DAY_OF_MONTH, 1);
    	
    	setAlarm(context, calendar, getAlarmIntent(context));
    }
    
    /**
     * Shared by the notification and by the reminder PendingIntent's request code.
     */
    private static int getNotificationId() {
    	return 737;
    }
    
    private static PendingIntent getAlarmIntent(Context context) {   
    	return getReminderIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * Request code, action and category fix the PendingIntent's identity, so every caller reaches
     * the same alarm.
     */
    private static PendingIntent getReminderIntent(Context context, int flags) {
    	Intent intent = new Intent(context, AlarmReceiver.class);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.setAction("com.elsania.report.notify");
    	
    	return PendingIntent.getBroadcast(context, getNotificationId(), intent, flags);
    }
    
    /**
     * Opens ActivityMain with SENDING_REPORT set; request code 2 keeps it apart from the broadcast
     * intents.
     */
    private static PendingIntent getReportIntent(Context context) {
    	Intent intent = new Intent(context, ActivityMain.class);
    	intent.putExtra("SENDING_REPORT", true);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	return PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    public static void showReminderNotification(Context context) {
    	// Re-arms next month's alarm before posting, so scheduling happens even if building the
    	// notification throws.
    	scheduleReminderFromPrefs(context);
    	
    	Intent i = new Intent(context, AlarmReceiver.class);
    	i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setAction("com.elsania.report.delay");

        PendingIntent pi = PendingIntent.getBroadcast(context, 1, i, 0);
        
        ChannelCompat.CompatAction action = new ChannelCompat.CompatAction(R.drawable.ic_plus_white, context.getString(R.string.rpt_delayed_1day), pi);
        
        NotificationChannel channel = ChannelCompat.createChannel(context, "remind_channel", R.string.rpt_prefConfRemindReportTitle);
                        
        ChannelCompat.CompatBuilder builder = new ChannelCompat.CompatBuilder(context, channel)
			.setContentTitle(context.getString(R.string.Report))
			.setContentText(context.getString(R.string.rpt_tapToSend))
			.setTicker(context.getString(R.string.Report))
			.setSmallIcon(R.drawable.ic_send_report)
			.setColor(context.getResources().getColor(R.color.primary))
			.addAction(action)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true)
			.setContentIntent(getReportIntent(context));
        
        if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
        	builder.setCategory(Notification.CATEGORY_ALARM);
        
        NotificationManager notificationManager =
    		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	// Uses the same id that delayReminder cancels.
    	notificationManager.notify(getNotificationId(), builder.build());
    }
    
    public static void scheduleReminder(Context context) {
    	scheduleReminderFromPrefs(context);
    }
    
    private static void scheduleReminderFromPrefs(Context context) {
    	scheduleReminderSetting(context, GeneralPreference.getRemindReport(context));
    }
    
    /**
     * Example: called on 15 March, adding a month gives 15 April, and setting day 1 gives 1 April
     * at 12:00:00.000. Called on 31 January, the month add clamps to the end of February, then day
     * 1 gives 1 February. When remind is false, the alarm is cancelled instead.
     */
    public static void scheduleReminderSetting(Context context, boolean remind) {
    	if (remind) {
    		// First day of next month at noon
	    	Calendar calendar = Calendar.getInstance();
	    	calendar.add(Calendar.MONTH, 1);
	    	calendar.set(Calendar.DAY_OF_MONTH, 1);
	    	calendar.set(Calendar.HOUR_OF_DAY, 12);
	    	calendar.set(Calendar.MINUTE, 0);
	    	calendar.set(Calendar.SECOND, 0);
	    	calendar.set(Calendar.MILLISECOND, 0);
			
	    	setAlarm(context, calendar, getAlarmIntent(context));
    	} else
    		cancelReminder(context);
    }
    
    private static void setAlarm(Context context, Calendar calendar, PendingIntent alarmIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at that wall-clock time, and set replaces any alarm already
        // holding the same PendingIntent.
        alarmManager.set(AlarmManager.RTC_WAKEUP,
        		calendar.getTimeInMillis(),
                alarmIntent);
    }
}
