/*
 * Tests goals and service-year totals across the month, year and goal screens and the database.
 * Records are inserted straight into the database, and screens are opened by a click and built
 * from the intent it started. returnTo passes a result back under the intent kept in started, so
 * each returnTo must follow the follow that opened that screen. Expected times go through the
 * TimeSpan formatting LayoutTotal uses, so checks compare the same text.
 */
package com.elsania.relatorios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GoalYearTest {
	/**
	 * Weekday rows of the schedule dialog, Monday first; twoHoursEveryDay fills all seven.
	 */
	private static final int[] DAYS = { R.id.goalMonday, R.id.goalTuesday, R.id.goalWednesday, R.id.goalThursday,
			R.id.goalFriday, R.id.goalSaturday, R.id.goalSunday };

	private final Calendar now = Calendar.getInstance();
	/**
	 * Taken when the test starts, so expected values vary with the day the tests run.
	 */
	private final int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH), today = now.get(Calendar.DAY_OF_MONTH);
	private final int monthDays = now.getActualMaximum(Calendar.DAY_OF_MONTH);
	/**
	 * Intent of the screen follow opened last; returnTo delivers that screen's result under it.
	 */
	private Intent started;

	private static void record(int y, int m, int d, int h, int min, int rbc, int placements, String studies) {
		RecordDatabase db = new RecordDatabase(RuntimeEnvironment.getApplication(), false).open();
		// Each call opens the database, writes one record and closes it again.
		db.insertReport(y, m, d, h, min, rbc, placements, 0, 0, 0, studies, null, 0, "", 0);
		db.close();
	}

	private <T extends Activity> T follow(Activity from, int viewId, Class<T> type) {
		from.findViewById(viewId).performClick();
		started = shadowOf(from).getNextStartedActivity();
		// Fails at once if the click started a different screen from the one expected.
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(type, started).setup().get();
	}

	private void returnTo(Activity caller, Activity done) {
		// The screen must have finished itself before its result is handed to the caller.
		assertTrue(done.isFinishing());
		shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String time(int minutes) {
		return new AppUtils.TimeSpan(0, minutes).formatText(RuntimeEnvironment.getApplication(), true);
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the click posted, so the dialog's handling is done before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The schedule dialog with every day ticked (a long press on Monday) and 2 h typed for each. */
	private static AlertDialog twoHoursEveryDay(ActivityGoal goal) {
		goal.findViewById(R.id.btnSchedule).performClick();
		AlertDialog schedule = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// getChildAt(1) below is the hours box, which EditGoal adds after its check box.
		schedule.findViewById(R.id.goalMonday).performLongClick();
		for (int day : DAYS)
			((EditText) ((EditGoal) schedule.findViewById(day)).getChildAt(1)).setText("2");
		return schedule;
	}

	@Test
	public void monthGoalIsSavedShownWithWhatIsLeftReopenedAndDeleted() {
		// 3 h today, the month's only record.
		record(year, month, today, 3, 0, 0, 0, null);
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ActivityGoal goal = follow(main, R.id.viewGoal, ActivityGoal.class);
		((EditText) goal.findViewById(R.id.txtHours)).setText("50");
		goal.findViewById(R.id.rdoPioneerAux).performClick();
		AlertDialog schedule = twoHoursEveryDay(goal);
		// 2 h on each of 7 days makes 14 h a week; the month total is 2 h times its number of
		// days.
		assertEquals(AppUtils.formatResLabelDetail(goal, R.string.com_Week_2, time(14 * 60)),
				((TextView) schedule.findViewById(R.id.txtTotalValueWeek)).getText().toString());
		assertEquals(AppUtils.formatResLabelDetail(goal, R.string.rpt_perMonth, time(2 * monthDays * 60)),
				((TextView) schedule.findViewById(R.id.txtTotalValuePeriod)).getText().toString());
		ok(schedule);
		((EditText) goal.findViewById(R.id.TxtObs)).setText("Holidays");
		goal.findViewById(R.id.BtnOk).performClick();
		returnTo(main, goal);

		// 3 h done against the plan up to today: 50 h less the 2 h a day still to come
		int falta = 3 * 60 - 60 * (50 - 2 * (monthDays - today));
		assertEquals(main.getString(falta < 0 ? R.string.rpt_timeDelayed : R.string.rpt_timeAhead), text(main, R.id.txtTotFaltaCaption));
		assertEquals(time(Math.abs(falta)), text(main, R.id.txtTotFalta));
		assertEquals("Holidays", text(main, R.id.txtTotObservacoes));

		goal = follow(main, R.id.viewGoal, ActivityGoal.class);
		assertEquals("50", text(goal, R.id.txtHours));
		assertTrue(((RadioButton) goal.findViewById(R.id.rdoPioneerAux)).isChecked());
		assertEquals("Holidays", text(goal, R.id.TxtObs));
		goal.findViewById(R.id.BtnDelete).performClick();
		ok((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		returnTo(main, goal);
		// Deleting the goal hides both the remaining-time row and the notes row.
		assertEquals(View.GONE, main.findViewById(R.id.layoutTotFalta).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layoutTotObservacoes).getVisibility());
	}

	@Test
	public void serviceYearListsItsMonthsWithTotalsAndAveragesAndOpensOne() {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// The year screen is moved back twice to reach sy. Months are counted from 0, so 7 is
		// August and 8 September.
		int sy = AppUtils.incrementIfAfterAugust(year, month) - 2; // September sy-1 to August sy
		// August of sy-1 and September of sy fall outside the service year; only the three
		// September records of sy-1 and August of sy count.
		record(sy - 1, 7, 31, 9, 0, 0, 9, null);
		record(sy - 1, 8, 1, 10, 0, 0, 2, ", 1 ");
		record(sy - 1, 8, 15, 5, 30, 0, 1, ", 1 , 2 ");
		record(sy - 1, 8, 20, 4, 0, 1, 0, null);
		record(sy, 7, 31, 20, 0, 0, 0, ", 3 ");
		record(sy, 8, 1, 7, 0, 0, 9, null);
		ActivityYear yearScreen = follow(main, R.id.viewYear, ActivityYear.class);
		yearScreen.findViewById(R.id.BtnPrevious).performClick();
		yearScreen.findViewById(R.id.BtnPrevious).performClick();
		assertEquals((sy - 1) + " - " + sy, text(yearScreen, R.id.BtnMesAno));

		ListView list = yearScreen.getListView();
		View september = list.getAdapter().getView(1, null, list);
		assertEquals(yearScreen.getResources().getStringArray(R.array.array_Months)[8],
				((TextView) september.findViewById(R.id.textViewday)).getText().toString());
		// 10 h plus 5 h 30 make 15:30. The 4 h record has its separate-time flag set and shows in
		// txtRBC instead.
		assertEquals("15:30", ((TextView) september.findViewById(R.id.txtHoras)).getText().toString());
		assertEquals("3", ((TextView) september.findViewById(R.id.txtPlacements)).getText().toString());
		assertTrue(((TextView) september.findViewById(R.id.txtEstudosCount)).getText().toString().endsWith("2"));
		assertEquals("4:00", ((TextView) september.findViewById(R.id.txtRBC)).getText().toString());

		LayoutTotal total = yearScreen.findViewById(R.id.layoutTotal);
		// The year total is September's 15:30 plus August's 20 h; the separate 4 h stays out of
		// it.
		assertEquals("35:30", total.getHoursText());
		assertEquals("4:00", total.getRbcText());
		assertEquals(3, total.getPlacements());
		assertEquals(3, total.getStudies());
		LayoutTotal average = yearScreen.findViewById(R.id.layoutMedia);
		// Averages divide by the 2 months with records: 35:30 / 2 = 17:45, and 3 placements / 2 =
		// 1.5, shown with one decimal by LayoutTotal.
		assertEquals("17:45", average.getHoursText());
		assertEquals("1.5", ((TextView) average.findViewById(R.id.txtTotPlacements)).getText().toString());

		// Opening September closes the year screen, and the month screen then shows that month.
		list.performItemClick(september, 1, 8);
		returnTo(main, yearScreen);
		assertEquals(main.getResources().getStringArray(R.array.array_Months)[8] + " " + (sy - 1), text(main, R.id.BtnMesAno));
		assertEquals("15:30", ((LayoutTotal) main.findViewById(R.id.layoutTotal)).getHoursText());

		// Back on the month screen reopens the year screen for the service year of the month
		// shown, sy.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent again = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityYear.class.getName(), again.getComponent().getClassName());
		assertEquals(sy, again.getIntExtra("NumYear", 0));
	}

	@Test
	public void yearlyRegularGoalFromTheYearScreenCountsTheServiceYearFromSeptember() {
		record(year, month, today, 10, 0, 0, 0, null);
		int serviceYear = AppUtils.incrementIfAfterAugust(year, month);
		// 100 h on the August before the current service year, which must not count toward the
		// yearly goal.
		record(serviceYear - 1, 7, 31, 100, 0, 0, 0, null); // last August: the year before
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ActivityYear yearScreen = follow(main, R.id.viewYear, ActivityYear.class);
		Intent toYear = started;
		ActivityGoal goal = follow(yearScreen, R.id.viewGoal, ActivityGoal.class);
		// Opened from the year screen, the goal screen gets MesActual -1.
		assertEquals(-1, started.getIntExtra("MesActual", 0));
		goal.findViewById(R.id.rdoPioneerReg).performClick();
		// The regular yearly goal fills in 840 h per year.
		assertEquals("840", text(goal, R.id.txtHours));
		assertEquals(goal.getString(R.string.rpt_perYear), text(goal, R.id.txtHourBase));
		AlertDialog schedule = twoHoursEveryDay(goal);
		// The schedule's period total is 2 h times the days of the service year, 366 in a leap
		// year.
		int yearDays = new GregorianCalendar().isLeapYear(serviceYear) ? 366 : 365;
		assertEquals(AppUtils.formatResLabelDetail(goal, R.string.com_yearly_2, time(2 * 60 * yearDays)),
				((TextView) schedule.findViewById(R.id.txtTotalValuePeriod)).getText().toString());
		// Cancelling drops the schedule, so what is left is split evenly per day.
		schedule.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		goal.findViewById(R.id.BtnOk).performClick();
		returnTo(yearScreen, goal);

		// today has a record: 840 h less the 10 h done, over the days from tomorrow to 31 August
		Calendar end = new GregorianCalendar(serviceYear, Calendar.AUGUST, 31);
		// now carries a time of day and end is midnight, so the loop counts the days from tomorrow
		// to 31 August. On 29 August that gives 2.
		int left = 0;
		for (Calendar day = (Calendar) now.clone(); day.before(end); day.add(Calendar.DAY_OF_MONTH, 1))
			left++;
		// 600 minutes are the 10 h done. The rest is rounded up per day, with at least 1 as the
		// divisor.
		String perDay = time((int) Math.ceil((840 * 60 - 600) / (double) Math.max(left, 1))) + " ("
				+ main.getString(R.string.rpt_everyDay) + ")";
		assertEquals(perDay, text(yearScreen, R.id.txtTotFalta));

		yearScreen.findViewById(R.id.viewBack).performClick();
		// Puts back the intent that opened the year screen so its result reaches the month screen.
		started = toYear;
		returnTo(main, yearScreen);
		assertEquals(perDay, text(main, R.id.txtTotFalta));
	}

	@Test
	public void serviceYearMinutesStartInSeptemberAndCountSeparateTimeUpToTheMonthCap() {
		// Fixed dates: the 2025 service year runs September 2024 to August 2025, so this August
		// 2024 record is outside it.
		record(2024, 7, 31, 9, 0, 0, 0, null);
		record(2024, 8, 1, 70, 0, 0, 0, null);
		record(2024, 8, 2, 10, 0, 1, 0, null);
		record(2024, 9, 10, 5, 0, 0, 0, null);
		record(2024, 9, 11, 1, 0, 1, 0, null);
		record(2025, 1, 28, 1, 0, 0, 0, null);
		record(2025, 2, 1, 3, 0, 0, 0, null);
		RecordDatabase db = new RecordDatabase(RuntimeEnvironment.getApplication(), true).open();
		// Without separate time: September 70 h, October 5 h and February 1 h. The March record,
		// month 2, is not counted.
		assertEquals((70 + 5 + 1) * 60, db.getTotalMinutes(2025, 2, false));
		// With separate time, September counts 75 h (70 h plus 5 of its 10) and October 6 h, both
		// separate hours included.
		assertEquals((75 + 6 + 1) * 60, db.getTotalMinutes(2025, 2, true));
		db.close();
	}

	/** Hours planned from the 1st to the given day: 1 h a day, 2 h on Sundays. */
	private int plan(int to) {
		// Walks days 1 to the given day of the current month, adding 2 h for each Sunday and 1 h
		// for any other day.
		Calendar day = (Calendar) now.clone();
		int hours = 0;
		for (int d = 1; d <= to; d++) {
			day.set(Calendar.DAY_OF_MONTH, d);
			hours += day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 2 : 1;
		}
		return hours;
	}

	private String shownFalta(int goalHours, float weekdayHours, boolean isNew) {
		RecordDatabase db = new RecordDatabase(RuntimeEnvironment.getApplication(), false).open();
		float h = weekdayHours;
		db.saveObjective(isNew, year, month, goalHours, 1, 1, 1, 1, 1, 1, 1, 1, h, h, h, h, h, h, 0, "");
		db.close();
		// Built after the goal is saved, so the month screen reads the new goal when it starts.
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		return text(main, R.id.txtTotFaltaCaption) + " " + text(main, R.id.txtTotFalta);
	}

	@Test
	public void remainingTimeIsSplitOverTheActiveDaysLeftOrFollowsTheWeekdayPlan() {
		String caption = RuntimeEnvironment.getApplication().getString(R.string.Falta) + " ";
		String everyDay = " (" + RuntimeEnvironment.getApplication().getString(R.string.rpt_everyDay) + ")";
		// no hours per day: 50 h over the days left, today included while it has no record
		assertEquals(caption + time((int) Math.ceil(3000.0 / (monthDays - today + 1))) + everyDay, shownFalta(50, 0, true));
		// A record today takes today out of the days left and its 1 h off the goal: 3000 - 60 =
		// 2940 minutes.
		record(year, month, today, 1, 0, 0, 0, null);
		// Worked example: with 30 days and today the 10th, 2940 / 20 = 147 minutes a day.
		assertEquals(caption + time((int) Math.ceil(2940.0 / Math.max(monthDays - today, 1))) + everyDay, shownFalta(50, 0, false));

		// 1 h Monday to Saturday, Sundays blank: they share what the goal leaves (2 h each)
		int falta = 60 - 60 * plan(today);
		// The goal equals the month's full plan, so by today plan(today) hours are expected
		// against the 1 h done. On the 3rd with no Sunday yet, falta is 60 - 180 = -120, shown as
		// 2 h delayed.
		String state = RuntimeEnvironment.getApplication().getString(falta < 0 ? R.string.rpt_timeDelayed : R.string.rpt_timeAhead);
		assertEquals(state + " " + time(-falta), shownFalta(plan(monthDays), 1, false));
	}
}
