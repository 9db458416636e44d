/*
 * Tests the edit screen's timer together with ServiceChronos and its foreground notification. A
 * test opens a record from the month list, presses the chrono button, builds the service from the
 * intent the app started, and moves time with pass, which advances Robolectric's clock and runs
 * the looper tasks that come due. Notification actions are fired by sending their pending intents;
 * the first test checks their titles as pause or start, add placement and add video, in that
 * order. Several tests destroy the screens while the service keeps running, then reopen the app to
 * check that time and counts were kept.
 */
package com.elsania.relatorios;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import com.elsania.relatorios.widgets.EditTextNumberUpDown;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
// The timer keeps its start in wall-clock time; the app's System.currentTimeMillis follows
// Robolectric's clock (as it follows SystemClock on a device) only in instrumented classes.
@Config(instrumentedPackages = "com.elsania.relatorios")
public class TimerTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void timerFillsTheTimeAndItsNotificationCountsPausesAndCloses() throws Exception {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Row 0 of the month list opens a new record.
		shadowOf(main.getListView()).performItemClick(0);
		ActivityEdit edit = openRecord(main);
		ImageButton chrono = edit.findViewById(R.id.BtnChrono);
		chrono.performClick();
		assertEquals(app.getString(R.string.rpt_toPause), chrono.getContentDescription());
		ServiceChronos service = startedService();
		pass(65);
		assertEquals("1:05", time(edit));

		Notification shown = shown(service);
		// The notification's channel is registered with the notification manager.
		assertNotNull(notifications().getNotificationChannel(shown.getChannelId()));
		assertEquals(app.getString(R.string.rpt_timeStarted), title(shown));
		assertArrayEquals(new String[] {app.getString(R.string.rpt_toPause),
				"+ " + app.getString(R.string.reportPlacementsShort),
				"+ " + app.getString(R.string.reportVideosShort)}, actions(shown));

		// The add actions raise the open edit screen's placements and videos to 1 each.
		tap(service, 1);
		tap(service, 2);
		assertEquals(1, field(edit, R.id.colocacaoPlacements).getValue());
		assertEquals(1, field(edit, R.id.colocacaoVideos).getValue());
		String placements = AppUtils.formatResLabelDetail(app, R.string.reportPlacementsLong, "1");
		// The main text shows the placement line, while the expanded lines list both counts.
		assertEquals(placements, text(shown(service)));
		assertArrayEquals(new CharSequence[] {placements,
				AppUtils.formatResLabelDetail(app, R.string.reportVideosLong, "1")},
				shown(service).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));

		// While paused, 20 minutes pass without counting, so after resuming and 10 more the 65
		// minutes become 75, shown as 1:15.
		tap(service, 0);
		pass(20);
		assertEquals("1:05", time(edit));
		assertEquals(paused("1:05"), title(shown(service)));
		assertEquals(app.getString(R.string.rpt_toStart), actions(shown(service))[0]);
		assertEquals(app.getString(R.string.rpt_toStart), chrono.getContentDescription());
		tap(service, 0);
		pass(10);
		assertEquals("1:15", time(edit));

		// The screen's own button also pauses the timer, as the notification title shows.
		chrono.performClick();
		idle();
		assertEquals(paused("1:15"), title(shown(service)));

		// Saving stops the service and removes every notification.
		edit.findViewById(R.id.BtnOk).performClick();
		idle();
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		// Handing the edit screen's result back puts the saved time and counts into the month
		// totals.
		shadowOf(main).receiveResult(edit.getIntent(),
				shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		LayoutTotal total = main.findViewById(R.id.layoutTotal);
		assertEquals("1:15", total.getHoursText());
		assertEquals(1, total.getPlacements());
		assertEquals(1, total.getVideos());
	}

	@Test
	public void aTurnedEditScreenCountsEachNotificationTapOnce() throws Exception {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		shadowOf(main.getListView()).performItemClick(0);
		ActivityController<ActivityEdit> edit = Robolectric.buildActivity(ActivityEdit.class,
				shadowOf(main).getNextStartedActivity()).setup();
		edit.get().findViewById(R.id.BtnChrono).performClick();
		ServiceChronos service = startedService();
		// Recreating the screen, as a rotation does, must not leave two listeners, so one
		// placement tap counts once.
		edit.recreate();
		tap(service, 1);
		assertEquals(1, field(edit.get(), R.id.colocacaoPlacements).getValue());
	}

	@Test
	public void timingAStoredRecordAfterAStoppedDraftLeavesTheDraftAlone() throws Exception {
		Calendar today = Calendar.getInstance();
		RecordDatabase db = new RecordDatabase(app, false).open();
		// Stores a record for the current month, so it appears in the month list beside the
		// new-record row.
		db.insertReport(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 1, 1, 0, 0, 4, 0, 0, 0, "", "", 0, "", 0);
		db.close();
		ServiceChronos service = startTimerAndCloseApp(30);
		tap(service, 0);

		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		shadowOf(main.getListView()).performItemClick(1);
		openRecord(main).findViewById(R.id.BtnChrono).performClick();
		// The second record's timer sends a new start to the running service, delivered here as
		// start id 2.
		service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
		tap(service, 1);
		// The placement tap goes to the record being timed, leaving the draft's stored count at 0.
		assertEquals(0, ActivityEdit.getRecordPrefs(app).getInt("Placements", 0));
	}

	@Test
	public void runningDraftReopensWithTheTimeKeptThroughPauseAndResumeWhileTheAppWasClosed()
			throws Exception {
		ServiceChronos service = startTimerAndCloseApp(30);
		tap(service, 1);
		tap(service, 0);
		pass(20);
		tap(service, 0);
		pass(10);

		ActivityEdit edit = openRecord(Robolectric.buildActivity(ActivityMain.class).setup().get());
		// 30 running minutes, 20 paused and 10 more running give 0:40, and the placement tapped
		// while closed is kept.
		assertEquals("0:40", time(edit));
		assertEquals(1, field(edit, R.id.colocacaoPlacements).getValue());
		pass(5);
		// The reopened chronometer keeps counting: 5 more minutes give 0:45.
		assertEquals("0:45", time(edit));
	}

	@Test
	public void serviceRestartedBySystemWithThePausedDraftShowsItsTimeStill() throws Exception {
		ServiceChronos service = startTimerAndCloseApp(30);
		tap(service, 0);
		ServiceChronos restarted = Robolectric.buildService(ServiceChronos.class).create().get();
		// A null intent is what Android passes when it restarts a sticky service on its own.
		restarted.onStartCommand(null, 0, 1);
		assertEquals(paused("0:30"), title(shown(restarted)));
		// A paused timer shows its fixed time without a running chronometer.
		assertFalse(shown(restarted).extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
	}

	@Test
	public void stoppedDraftReopensFromAddReportWithItsTimeUntilStartedAgain() throws Exception {
		ServiceChronos service = startTimerAndCloseApp(30);
		tap(service, 0);
		pass(60);

		ActivityEdit edit = openRecord(Robolectric.buildActivity(ActivityMain.class,
				new Intent("servico.intent.action.ADDREPORT")).setup().get());
		ImageButton chrono = edit.findViewById(R.id.BtnChrono);
		assertEquals(app.getString(R.string.rpt_toStart), chrono.getContentDescription());
		pass(10);
		assertEquals("0:30", time(edit));
		chrono.performClick();
		pass(5);
		assertEquals("0:35", time(edit));
	}

	/** Starts the timer of a new record, lets it run, then closes the app's screens. */
	private ServiceChronos startTimerAndCloseApp(int minutes) {
		// The returned service stays running after both screens are destroyed, as after closing
		// the app.
		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
		shadowOf(main.get().getListView()).performItemClick(0);
		ActivityController<ActivityEdit> edit = Robolectric.buildActivity(ActivityEdit.class,
				shadowOf(main.get()).getNextStartedActivity()).setup();
		edit.get().findViewById(R.id.BtnChrono).performClick();
		ServiceChronos service = startedService();
		pass(minutes);
		// The edit screen goes first, then the month screen, the order in which closing unwinds
		// them.
		edit.pause().stop().destroy();
		main.pause().stop().destroy();
		return service;
	}

	private static ActivityEdit openRecord(ActivityMain main) {
		ActivityEdit edit = Robolectric.buildActivity(ActivityEdit.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// Robolectric keeps windows hidden; Android shows them, and a chronometer ticks only then.
		edit.findViewById(R.id.chronometer1).dispatchWindowVisibilityChanged(View.VISIBLE);
		return edit;
	}

	/** The service as Android runs it: created, then given the intent the activity started. */
	private static ServiceChronos startedService() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Flags 0 and start id 1, as for the first start after creation.
		return Robolectric.buildService(ServiceChronos.class, started).create().startCommand(0, 1)
				.get();
	}

	private static void tap(ServiceChronos service, int action) throws Exception {
		// Sending the pending intent reaches the service as a tap would; idling lets the resulting
		// updates run.
		shown(service).actions[action].actionIntent.send();
		idle();
	}

	private static Notification shown(ServiceChronos service) {
		// The notification most recently passed to startForeground, so each call reads the current
		// state.
		return shadowOf(service).getLastForegroundNotification();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static String title(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private static String[] actions(Notification n) {
		String[] titles = new String[n.actions.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = n.actions[i].title.toString();
		}
		return titles;
	}

	private String paused(String time) {
		// The expected paused title: label, separator, a space, then the time.
		return app.getString(R.string.rpt_timePaused) + app.getString(R.string.com_sep) + " " + time;
	}

	private static EditTextNumberUpDown field(ActivityEdit edit, int id) {
		return edit.findViewById(id);
	}

	private static String time(ActivityEdit edit) {
		// Formats hours and minutes as H:MM, e.g. 1 and 5 give "1:05".
		return String.format("%d:%02d", field(edit, R.id.colocacaoHoras).getValue(),
				field(edit, R.id.colocacaoMinutos).getValue());
	}

	private static void pass(int minutes) {
		// Advancing Robolectric's clock moves SystemClock and, in the instrumented app classes,
		// System.currentTimeMillis; idling then runs the ticks that came due.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes));
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
