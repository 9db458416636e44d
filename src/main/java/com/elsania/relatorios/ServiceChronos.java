/*
 * Runs a foreground service that keeps an ongoing notification showing a report timer, with
 * pause/resume, +placements and +videos actions. handleCommand rebuilds all state from the start
 * intent's extras, or from saved record preferences after a sticky restart, into chronoIntent.
 * chronoIntent both holds the counters and is the activity intent the notification opens.
 * ChronoReceiver handles the action broadcasts: it changes state, rebuilds the content
 * PendingIntent and refreshes the notification, and it persists changes only when no record id was
 * supplied. From Lollipop the notification's own chronometer shows elapsed time; older releases
 * redraw the text each second with a Timer.
 */
package com.elsania.relatorios;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.elsania.relatorios.compatibility.ChannelCompat;

import java.util.Timer;
import java.util.TimerTask;

public class ServiceChronos extends Service {
	
	private PendingIntent contentIntent;

	private CharSequence tickerText;

	/**
	 * Elapsed time frozen at the last pause, or restored from extras. It is shown while paused,
	 * and resumeChrono uses it to rebuild chronoBase.
	 */
	private AppUtils.TimeSpan timeSpan;

	private ChannelCompat.CompatAction pauseAction;

	private ChannelCompat.CompatAction placementsAction;

	private ChannelCompat.CompatAction videoAction;

	/**
	 * Set to !isRbc each time showNotification runs. refreshNotification compares it with isRbc to
	 * detect that the action set is out of date.
	 */
	private boolean counterActionsShown = false;

	private ChannelCompat.CompatBuilder notificationBuilder = null;

	/**
	 * Assigned only below Lollipop, in startTimer. Its being non-null is how buildStatusText,
	 * updateChronoState and refreshNotification tell the Timer mode from the chronometer mode.
	 * Cancelling it does not reset it to null.
	 */
	private Timer timer = null;

	private ChronoReceiver localReceiver;

	private boolean paused = false;

	private SharedPreferences.Editor prefsEditor = null;

	/**
	 * The Intent used to start the activity of the main Chrono window
	 */
	private Intent chronoIntent;

	private Context appContext;

	/**
	 * The SystemClock.elapsedRealtime() value at which an unpaused timer would have started.
	 * Elapsed time is always computed as now minus this base.
	 */
	private long chronoBase;

	/**
	 * Adds one inbox line for the int extra only when it is above zero. For example, Placements 3
	 * adds the long placements label with "3", while 0 adds nothing. The return value lets
	 * buildInboxStyle count the lines added.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private boolean addCountLine(Notification.InboxStyle inboxStyle, String extraKey,
			int resId) {

		boolean added = false;
		int count = chronoIntent.getIntExtra(extraKey, 0);
		if (count > 0) {
			added = true;
			inboxStyle.addLine(AppUtils.formatResLabelDetail(this, resId,
					String.valueOf(count)));
		}
		return added;
	}

	private class ChronoReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Chrono toggles pause and persists the new state. The Update* actions change state
			// from outside, and UpdatePause and UpdateStart do not write preferences.
			if (action.equals("Chrono")) {
				if (paused) {
					resumeChrono();
					saveRunningState();
				} else {
					pauseChrono();
					saveStoppedState();
				}
			} else if (action.equals("Placements")) {
				// The counter lives only in chronoIntent: 2 becomes 3. contentIntent is then
				// rebuilt so the activity opened from the notification sees the new count.
				chronoIntent
						.putExtra("Placements", getPlacementsCount() + 1);
				contentIntent = createContentIntent(true);
				refreshNotification();
				savePlacements();
			} else if (action.equals("Videos")) {
				// The Videos action stores its count under the "Video" key, which is what
				// getVideoCount and buildInboxStyle read.
				chronoIntent.putExtra("Video", getVideoCount() + 1);
				contentIntent = createContentIntent(true);
				refreshNotification();
				saveVideos();
			} else if (action.equals("UpdateNotification")) {
				Bundle extras = intent.getExtras();
				chronoIntent.putExtras(extras);
				// restoreState re-reads chronoBase, timeSpan and isRbc from the new extras. A
				// change of isRbc makes refreshNotification rebuild the action set.
				restoreState(extras);
				contentIntent = createContentIntent(true);
				refreshNotification();
				// While paused below Lollipop the Timer may already be cancelled, so the task runs
				// once on this thread to redraw the frozen text.
				if (paused && timer != null) {
					createTimerTask().run();
				}
			} else if (action.equals("CloseNotification")) {
				dismissNotification();
			} else if (action.equals("UpdatePause")) {
				pauseChrono();
			} else if (action.equals("UpdateStart")) {
				resumeChrono();
			}
		}

	}

	/**
	 * Removes the notification and leaves the foreground state, but does not stop the service; the
	 * receiver stays registered.
	 */
	private void dismissNotification() {
		notificationBuilder.cancel(notificationId);
		notificationBuilder.stopForeground(ServiceChronos.this);
	}

	/**
	 * Converts a realtime base into a wall-clock start time. For example, with realtime now at
	 * 500000 and a base of 200000, elapsed is 300000 ms, so the result is the current time minus
	 * five minutes.
	 */
	public static long computeStartMillis(long chronoBase) {
		final long currentRealtime = SystemClock.elapsedRealtime();
		final long elapsed = currentRealtime - chronoBase;
		return System.currentTimeMillis() - elapsed;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * From Jelly Bean it builds a back stack of ActivityEdit's parents with chronoIntent on top,
	 * using request code 0 and FLAG_UPDATE_CURRENT, so each rebuild refreshes the extras of the
	 * same PendingIntent. Older releases use a request code taken from the current time.
	 */
	private PendingIntent createContentIntent(boolean replace) {
		PendingIntent intent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			TaskStackBuilder stackBuilder = TaskStackBuilder
					.create(getApplicationContext());
			stackBuilder.addParentStack(ActivityEdit.class);
			stackBuilder.addNextIntent(chronoIntent);

			int flags = PendingIntent.FLAG_UPDATE_CURRENT;

			intent = stackBuilder.getPendingIntent(0, flags);
		} else {
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			int requestCode = (int) System.currentTimeMillis();
			intent = PendingIntent.getActivity(getApplicationContext(),
					requestCode, chronoIntent, flags);
		}
		return intent;
	}

	private static int notificationId = -1;

	@Override
	public void onCreate() {

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("Chrono");
		intentFilter.addAction("Placements");
		intentFilter.addAction("Videos");
		intentFilter.addAction("UpdateNotification");
		intentFilter.addAction("CloseNotification");
		intentFilter.addAction("UpdatePause");
		intentFilter.addAction("UpdateStart");

		// Each action is a broadcast with its own action string, which the receiver registered
		// below picks up.
		PendingIntent pauseIntent = PendingIntent.getBroadcast(this, 0,
				new Intent("Chrono"), 0);

		PendingIntent placementsIntent = PendingIntent.getBroadcast(this, 0,
				new Intent("Placements"), 0);

		PendingIntent videoIntent = PendingIntent.getBroadcast(this, 0,
				new Intent("Videos"), 0);

		pauseAction = new ChannelCompat.CompatAction(R.drawable.ic_pause,
				getString(R.string.rpt_toPause), pauseIntent);

		final String plusPlacements;
		final String plusVideo;
		// From Nougat the short labels get a "+ " prefix; older releases show them as is.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			plusPlacements = "+ " + getString(R.string.reportPlacementsShort);
			plusVideo = "+ " + getString(R.string.reportVideosShort);
		} else {
			plusPlacements = getString(R.string.reportPlacementsShort);
			plusVideo = getString(R.string.reportVideosShort);
		}

		placementsAction = new ChannelCompat.CompatAction(
				R.drawable.ic_plus_white,
				plusPlacements,
				placementsIntent);

		videoAction = new ChannelCompat.CompatAction(R.drawable.ic_plus_white,
				plusVideo, videoIntent);

		localReceiver = new ChronoReceiver();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(localReceiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(localReceiver, intentFilter);
		}
		
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Stops the Timer thread and the receiver before broadcasting "destroy", so no redraw or
		// action runs after that notice.
		if (timer != null) {
			timer.cancel();
		}

		unregisterChronoReceiver();

		Intent destroyIntent = new Intent();
		destroyIntent.setAction("destroy");
		sendBroadcast(destroyIntent);

		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		handleCommand(intent);
		return START_STICKY;
	}

	/**
	 * Every start command rebuilds the whole state. A null intent means the system restarted the
	 * sticky service, so extras come from saved preferences instead.
	 */
	private void handleCommand(Intent intent) {
		appContext = getApplicationContext();

		Bundle extras;
		if (intent == null) {
			Log.w("*** SERVICE CHRONOS ***", "handleCommand: START_STICKY");
			extras = readSavedExtras();
		} else {
			extras = intent.getExtras();
		}

		if (extras == null) {
			extras = new Bundle();
		}

		// A new chronoIntent is created for each command, so counters from an earlier command
		// survive only if they are in the new extras.
		chronoIntent = new Intent(this, ActivityEdit.class);
		restoreState(extras);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			chronoIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		} else {
			chronoIntent
					.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		}

		// A missing ChronoStarted reads as false, so the timer starts paused.
		boolean started = extras.getBoolean("ChronoStarted");
		paused = !started;

		long id = extras.getLong("_id", -1);
		// The prefs editor is opened only when there is no record id, so only that case writes
		// through to preferences; with an id it is dropped and the save* methods do nothing.
		if (id == -1) {
			openPrefsEditor();
		} else {
			prefsEditor = null;
		}

		contentIntent = createContentIntent(false);

		tickerText = appContext.getText(R.string.app_name);

		showNotification();

		// From API 21 the notification's own chronometer counts while running; older versions
		// redraw the text every second with a Timer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			notificationBuilder.setUsesChronometer(!paused).setShowWhen(!paused);
			refreshNotification();
		} else {
			startTimer();
		}
	}

	/**
	 * Redraws the text and inbox style and re-posts the foreground notification. Exceptions are
	 * logged rather than thrown, because an uncaught exception in a TimerTask ends the Timer's
	 * thread.
	 */
	@SuppressLint("NewApi")
	private TimerTask createTimerTask() {
		return new TimerTask() {

			@Override
			public void run() {
				try {
					notificationBuilder.setContentText(buildStatusText());
					updateInboxStyle();
					startForegroundNotification();

				} catch (Exception e) {
					AppUtils.logException(e);
				}
			}
		};
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showNotification() {
		// Creates a new builder on each call, so the action list starts empty. pauseAction always
		// comes first, and the counter actions are added only when not in RBC mode.
		notificationBuilder = new ChannelCompat.CompatBuilder(appContext,
				ChannelCompat.createLowChannel(appContext, "timer_channel2",
						R.string.rpt_Timer));
		notificationBuilder
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.ic_timer)
				.setWhen(System.currentTimeMillis())
				.setOngoing(true)
				.setColor(getResources().getColor(R.color.primary))
				.addAction(pauseAction);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
		}

		// Below Nougat the app name is the title. From Oreo the channel id from createTimerChannel
		// replaces the builder's initial channel.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			notificationBuilder.setContentTitle(tickerText);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationBuilder.setChannelId(AppUtils
					.createTimerChannel(appContext));
		}

		if (!isRbc) {
			notificationBuilder.addAction(placementsAction);
			if (useVideoAction()) {
				notificationBuilder.addAction(videoAction);
			}
		}

		counterActionsShown = !isRbc;
	}

	private boolean useVideoAction(){
		return appContext.getResources().getBoolean(
				R.bool.useActionVideo);
	}

	@SuppressLint("CommitPrefEdits")
	private void openPrefsEditor() {
		prefsEditor = ActivityEdit.getRecordPrefs(appContext).edit();
	}

	private void pauseChrono() {
		// pauseChrono freezes the elapsed time, and the seconds and millis are merged into
		// miliSeconds: for example, 30 s and 250 ms give 30250.
		timeSpan = getElapsedTime();
		chronoIntent.putExtra("NumHoras", timeSpan.hours);
		chronoIntent.putExtra("NumMinutos", timeSpan.minutes);
		chronoIntent.putExtra("miliSeconds", timeSpan.seconds * 1000
				+ timeSpan.millis);

		paused = true;

		updateChronoState();
	}

	private void commitPrefs() {
		AppUtils.saveEditor(prefsEditor);
	}

	/**
	 * A cancelled Timer cannot take new tasks, so a new one is created. The first redraw comes
	 * after 100 ms, then one every 1000 ms.
	 */
	private void startTimer() {
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();

		long delay = 100;
		timer.schedule(createTimerTask(), delay, 1000);
	}

	private String buildStatusText() {
		StringBuilder statusText = new StringBuilder();

		int statusRes;
		// In Timer mode the status is paused or started plus the clock. Without a Timer, only the
		// paused state appends the clock, because while running the notification's chronometer
		// already shows it.
		if (timer != null) {
			statusRes = paused ? R.string.rpt_timePaused : R.string.rpt_timeStarted;
		} else if (paused) {
			statusRes = R.string.rpt_timePaused;
		} else {
			// Without the timer and while running only the status is shown
			return statusText.append(getString(R.string.rpt_timeStarted)).toString();
		}

		statusText.append(getString(statusRes));

		statusText.append(getString(R.string.com_sep));

		statusText.append(" ");

		statusText.append(getElapsedText());
		return statusText.toString();
	}

	private String getElapsedText() {
		// While paused the frozen span is shown; while running the elapsed time is recomputed from
		// chronoBase.
		AppUtils.TimeSpan span = paused ? timeSpan : getElapsedTime();
		return span.formatClock();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private Notification.InboxStyle buildInboxStyle() {
		Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
		// Below Nougat the status text becomes the first inbox line, but it is not counted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			inboxStyle.addLine(buildStatusText());
		}
		int lineCount = 0;

		if (addCountLine(inboxStyle, "miles", R.string.reportDistanceLong)) {
			lineCount += 1;
		}

		if (addCountLine(inboxStyle, "Placements",
				R.string.reportPlacementsLong)) {
			lineCount += 1;
		}

		if (addCountLine(inboxStyle, "Video", R.string.reportVideosLong)) {
			lineCount += 1;
		}

		if (addCountLine(inboxStyle, "revisitas",
				R.string.reportReturnVisitsLong)) {
			lineCount += 1;
		}

		if (addCountLine(inboxStyle, "estudos", R.string.reportBibleStudiesLong)) {
			lineCount += 1;
		}

		// Returns null when no count line was added, even if the status line is present.
		return lineCount == 0 ? null : inboxStyle;
	}

	private int getVideoCount() {
		return chronoIntent.getIntExtra("Video", 0);
	}

	private int getPlacementsCount() {
		return chronoIntent.getIntExtra("Placements", 0);
	}

	private String getPlacementsText() {
		final String text;
		final int count = getPlacementsCount();
		if (count > 0) {
			text = AppUtils.formatResLabelDetail(this,
					R.string.reportPlacementsLong, String.valueOf(count));
		} else {
			text = null;
		}
		return text;
	}

	private Bundle readSavedExtras() {
		Bundle extras = new Bundle();
		SharedPreferences sharedPref = ActivityEdit.getRecordPrefs(appContext);
		ActivityEdit.migratePrefs(sharedPref, extras);

		return extras;
	}

	private void unregisterChronoReceiver() {
		if (localReceiver != null) {
			unregisterReceiver(localReceiver);
			localReceiver = null;
		}
	}

	private void updateChronoState() {
		// Records the running state in chronoIntent and rebuilds the content intent, so the opened
		// activity sees it. The pause button then switches to the play or pause icon and label.
		chronoIntent.putExtra("ChronoStarted", !paused);

		contentIntent = createContentIntent(true);
		notificationBuilder.setContentIntent(contentIntent);

		if (paused) {
			pauseAction.update(R.drawable.ic_play,
					getString(R.string.rpt_toStart));
		} else {
			pauseAction.update(R.drawable.ic_pause,
					getString(R.string.rpt_toPause));
		}

		// Timer mode cancels and draws once when paused, and restarts the Timer when resumed.
		// Otherwise the notification's chronometer is switched on or off.
		if (timer != null) {
			if (paused) {
				timer.cancel();
				createTimerTask().run();
			} else {
				startTimer();
			}
		} else {
			notificationBuilder.setUsesChronometer(!paused).setShowWhen(!paused);
			if (!paused) {
				// Backdating "when" by the frozen span makes the chronometer continue from it: a
				// span of 90000 ms shows 1:30 right away.
				notificationBuilder.setWhen(System.currentTimeMillis()
						- timeSpan.toMillis());
			}
			updateNotificationText();
			startForegroundNotification();
		}
	}

	private void refreshNotification() {
		// counterActionsShown == isRbc means the RBC flag changed since the last build, so the
		// notification is rebuilt with the right actions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && (counterActionsShown == isRbc)) {
			showNotification();
			if (timer == null) {
				notificationBuilder.setUsesChronometer(!paused).setShowWhen(
						!paused);
			}
		}

		// Sets "when" to now minus the elapsed time, so a running chronometer shows the true
		// elapsed time.
		notificationBuilder.setWhen(System.currentTimeMillis()
				- getElapsedTime().toMillis());
		notificationBuilder.setContentIntent(contentIntent);

		updateNotificationText();
		startForegroundNotification();
	}

	private void updateNotificationText() {
		String placementsText;
		// From Nougat the status is the title and the placements line is the text, which is null
		// when the count is 0. Older releases put the status in the text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			notificationBuilder.setContentTitle(buildStatusText());
			placementsText = getPlacementsText();
		} else {
			placementsText = buildStatusText();
		}
		notificationBuilder.setContentText(placementsText);
		updateInboxStyle();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void updateInboxStyle() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notificationBuilder.setStyle(buildInboxStyle());
		}
	}

	private void startForegroundNotification() {
		notificationBuilder.startForeground(this, notificationId);
	}

	/**
	 * Stores the wall-clock start derived from chronoBase, not the realtime base itself.
	 */
	private void saveRunningState() {
		if (prefsEditor != null) {
			prefsEditor.putLong("ChronoStartTime", computeStartMillis(chronoBase));
			prefsEditor.putBoolean("ChronoStarted", true);
			commitPrefs();
		}
	}

	private void savePlacements() {
		if (prefsEditor != null) {
			prefsEditor.putInt("Placements", getPlacementsCount());

			commitPrefs();
		}
	}

	private void saveVideos() {
		if (prefsEditor != null) {
			prefsEditor.putInt("Video", getVideoCount());

			commitPrefs();
		}
	}

	/**
	 * Missing keys read as 0. miliSeconds is passed as the millis part with 0 seconds, matching
	 * how pauseChrono merges them. IsRBC equal to 1 turns RBC mode on.
	 */
	private void restoreState(Bundle extras) {
		chronoIntent.putExtras(extras);
		chronoBase = extras.getLong("ChronoBase");
		timeSpan = new AppUtils.TimeSpan(extras.getInt("NumHoras"),
				extras.getInt("NumMinutos"), 0, extras.getInt("miliSeconds"));
		isRbc = extras.getInt("IsRBC", 0) == 1;
	}

	private boolean isRbc;

	private void resumeChrono() {
		// The base is moved back by the frozen span so counting resumes from it. For example, a
		// span of 90000 ms puts the base 90 s before now.
		chronoBase = SystemClock.elapsedRealtime() - timeSpan.toMillis();
		chronoIntent.putExtra("ChronoBase", chronoBase);

		paused = false;

		updateChronoState();
	}

	/**
	 * Copies the values that pauseChrono just wrote into chronoIntent, so it must run after
	 * pauseChrono.
	 */
	private void saveStoppedState() {
		if (prefsEditor != null) {
			prefsEditor.putInt("NumHoras", chronoIntent.getIntExtra("NumHoras", 0));
			prefsEditor.putInt("NumMinutos", chronoIntent.getIntExtra("NumMinutos", 0));
			prefsEditor.putInt("miliSeconds", chronoIntent.getIntExtra("miliSeconds", 0));
			prefsEditor.putBoolean("ChronoStarted", false);

			commitPrefs();
		}
	}

	/**
	 * The whole elapsed time is passed as milliseconds, with hours, minutes and seconds at 0.
	 */
	private AppUtils.TimeSpan getElapsedTime() {
		final long currentRealtime = SystemClock.elapsedRealtime();
		final long millis = currentRealtime - chronoBase;
		final int ms = (int) millis;
		return new AppUtils.TimeSpan(0, 0, 0, ms);
	}
}
