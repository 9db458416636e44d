/*
 * Exercises the month list and the record editor as a user would: helpers tap rows and buttons,
 * follow the intent that ActivityMain starts into a built ActivityEdit, and pass the editor's
 * result back by hand. Checks read what the screens show (header, rows, totals bar, counters) and
 * what RecordDatabase holds for a month. Dates come from the current clock, so month headers, the
 * last day of the month and the next month vary with the day the tests run; the December case sets
 * its month explicitly.
 */
package com.elsania.relatorios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-5 and 7: the month screen, adding, editing, deleting, students and rounding. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
	/**
	 * Read once per test instance; year and month are the current Calendar values, with month
	 * zero-based as Calendar keeps it.
	 */
	private final Calendar now = Calendar.getInstance();
	private final int year = now.get(Calendar.YEAR);
	private final int month = now.get(Calendar.MONTH);
	private ActivityMain main;
	/**
	 * The intent of the last editor start, needed again to deliver that editor's result to main.
	 */
	private Intent request;

	// ---- the user's steps

	private void openMain() {
		main = Robolectric.buildActivity(ActivityMain.class).setup().get();
	}

	private ActivityEdit follow() {
		// Robolectric records started activities instead of launching them, so the editor is built
		// from the recorded intent.
		request = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(ActivityEdit.class, request).setup().get();
	}

	private ActivityEdit tapRow(int position) {
		ListView list = main.getListView();
		// A fresh row view with no recycled one is enough for the click listener, which gets the
		// adapter's id for the position; with the new-record row shown, position 0 opens a new
		// record and records follow newest day first.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		return follow();
	}

	private void returnFrom(ActivityEdit edit) {
		// Results are not routed between built activities, so the editor's code and data go to
		// main against the saved request.
		shadowOf(main).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}

	/** A new record from the "new record" row: date, hours and minutes by the buttons, OK. */
	private void addRecord(int day, int hours, int fives, int placements) {
		// Each minutes press adds five, so fives of 7 gives 35 minutes, and hours 2 with fives 7
		// shows as 2:35.
		ActivityEdit edit = tapRow(0);
		setDate(edit, year, month, day);
		press(edit, R.id.colocacaoHoras, R.id.btnPlus, hours, false);
		press(edit, R.id.colocacaoMinutos, R.id.btnPlus, fives, false);
		press(edit, R.id.colocacaoPlacements, R.id.btnPlus, placements, false);
		edit.findViewById(R.id.BtnOk).performClick();
		returnFrom(edit);
	}

	private static void idle() {
		// Runs the main looper's pending tasks, so work posted by dialog clicks finishes before
		// the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void press(Activity a, int counter, int button, int times, boolean longPress) {
		// Counters share child ids, so the button is looked up inside the given counter's layout.
		View b = a.findViewById(counter).findViewById(button);
		for (int i = 0; i < times; i++) {
			if (longPress)
				b.performLongClick();
			else
				b.performClick();
		}
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void answer(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	private static void pick(int item) {
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	private static void setDate(Activity a, int year, int month, int day) {
		// The month screen opens its picker from the month button, the editor from its date
		// button; both dialogs hold a date picker with the same id.
		a.findViewById(a instanceof ActivityMain ? R.id.BtnMesAno : R.id.BtnData).performClick();
		((DatePicker) dialog().findViewById(R.id.datePicker)).updateDate(year, month, day);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	private static void type(String name) {
		// The name field is found in the dialog's decor view, and OK then saves it.
		SettingsTest.findEdit(dialog().getWindow().getDecorView()).setText(name);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	// ---- what the screens show

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The number a counter shows ("" for a hidden zero). */
	private static String value(Activity a, int counter) {
		return ((TextView) a.findViewById(counter).findViewById(R.id.txtNumber)).getText().toString();
	}

	private int rows() {
		return main.getListView().getAdapter().getCount() - 1; // less the footer
	}

	private View rowView(int position) {
		ListView list = main.getListView();
		return list.getAdapter().getView(position, null, list);
	}

	private String row(int position, int id) {
		return ((TextView) rowView(position).findViewById(id)).getText().toString();
	}

	/** The totals bar as shown: time, placements, videos, return visits, studies. */
	private String totals() {
		return text(main, R.id.txtTotHours) + " " + text(main, R.id.txtTotPlacements) + " " + text(main, R.id.txtTotVideos) + " "
				+ text(main, R.id.txtTotRevisitas) + " " + text(main, R.id.txtTotEstudos);
	}

	private String header(int year, int month) {
		return main.getResources().getStringArray(R.array.array_Months)[month] + " " + year;
	}

	/** The stored records of a month, newest first, as "column=value" joined by commas. */
	private static String stored(int year, int month, String... columns) {
		// Opens its own connection and closes it in finally, so a failing read does not leave it
		// open.
		RecordDatabase db = new RecordDatabase(RuntimeEnvironment.getApplication(), true).open();
		StringBuilder out = new StringBuilder();
		try (Cursor c = db.getReportsForMonth(month, year)) {
			while (c.moveToNext()) {
				// Rows whose first column is -1 are skipped; a month with no records yields an
				// empty string.
				if (c.getLong(0) == -1)
					continue;
				for (String column : columns)
					out.append(column).append('=').append(c.getString(c.getColumnIndexOrThrow(column))).append(' ');
				out.append("| ");
			}
		} finally {
			db.close();
		}
		return out.toString();
	}

	// ---- the jobs

	@Test
	public void opensOnTheCurrentMonthWithNewRecordRowAndZeroTotals() {
		openMain();
		assertEquals(header(year, month), text(main, R.id.BtnMesAno));
		assertEquals(1, rows());
		// With no records the only row is the new-record row, so the separate new button stays
		// hidden and the totals read zero.
		assertEquals(main.getString(R.string.menu_insert_s), ((TextView) rowView(0)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.BtnNew).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layoutMiles).getVisibility());
		assertEquals("0:00 0 0 0 0", totals());
	}

	@Test
	public void opensTheRecordsOfADatabaseFromAnOlderVersion() {
		// A database named data at version 14 with the older relatorios columns exists before the
		// app opens it.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("data"), null);
		old.execSQL("create table relatorios (_id integer primary key autoincrement, data TIMESTAMP not null, NumHoras integer not null,"
				+ " NumMinutos integer not null, revistas integer null, brochuras integer null, livros integer null, revisitas integer null,"
				+ " observacoes text not null)");
		old.execSQL("insert into relatorios (data, NumHoras, NumMinutos, revistas, livros, revisitas, observacoes) values (?, 2, 30, 1, 2, 4, '')",
				new Object[] {AppUtils.toUnixSeconds(year, month, 1)});
		old.setVersion(14);
		old.close();
		openMain();
		assertEquals(2, rows());
		// revistas 1 and livros 2 show together as 3 placements, with brochuras null, and
		// revisitas 4 stays as return visits.
		assertEquals("2:30 3 0 4 0", totals());
	}

	@Test
	public void movesThroughMonthsWithListAndTotals() {
		openMain();
		addRecord(1, 2, 7, 3);
		Calendar next = (Calendar) now.clone();
		next.add(Calendar.MONTH, 1);
		// A click moves one month, and the new month lists only the new-record row.
		main.findViewById(R.id.BtnNext).performClick();
		assertEquals(header(next.get(Calendar.YEAR), next.get(Calendar.MONTH)), text(main, R.id.BtnMesAno));
		assertEquals(1, rows());
		assertEquals("0:00", text(main, R.id.txtTotHours));
		main.findViewById(R.id.BtnPrevious).performClick();
		assertEquals(header(year, month), text(main, R.id.BtnMesAno));
		assertEquals(2, rows());
		assertEquals("2:35", text(main, R.id.txtTotHours));
		// A long press moves a whole year, keeping the month.
		main.findViewById(R.id.BtnPrevious).performLongClick();
		assertEquals(header(year - 1, month), text(main, R.id.BtnMesAno));
		assertEquals(1, rows());
		main.findViewById(R.id.BtnNext).performLongClick();
		assertEquals("2:35", text(main, R.id.txtTotHours));
		// The month button opens a picker that jumps straight to any month.
		setDate(main, 2020, Calendar.MARCH, 1);
		assertEquals(header(2020, Calendar.MARCH), text(main, R.id.BtnMesAno));
		assertEquals("0:00", text(main, R.id.txtTotHours));
	}

	@Test
	public void addsRecordsWithTheCountersAndTotalsThem() {
		openMain();
		ActivityEdit edit = tapRow(0);
		setDate(edit, year, month, 1);
		press(edit, R.id.colocacaoHoras, R.id.btnPlus, 2, false);
		// A long press on minutes gives 30, then one click adds 5, so with 2 hours the record is
		// 2:35.
		press(edit, R.id.colocacaoMinutos, R.id.btnPlus, 1, true);
		press(edit, R.id.colocacaoMinutos, R.id.btnPlus, 1, false);
		press(edit, R.id.colocacaoPlacements, R.id.btnPlus, 3, false);
		press(edit, R.id.colocacaoVideos, R.id.btnPlus, 1, false);
		press(edit, R.id.colocacaoRevisitas, R.id.btnPlus, 2, false);
		((EditText) edit.findViewById(R.id.TxtObs)).setText("door to door");
		edit.findViewById(R.id.BtnOk).performClick();
		returnFrom(edit);
		assertEquals("2:35", row(1, R.id.txtHoras));
		assertEquals("door to door", row(1, R.id.txtObservacoes));
		assertEquals("Day=1 NumHoras=2 NumMinutos=35 Placements=3 Video=1 revisitas=2 observacoes=door to door | ",
				stored(year, month, "Day", "NumHoras", "NumMinutos", "Placements", "Video", "revisitas", "observacoes"));

		main.findViewById(R.id.BtnNew).performClick();
		edit = follow();
		setDate(edit, year, month, 2);
		// One long press on hours then a minus leaves 9, and two long presses then a minus on
		// minutes leave 55, for 9:55.
		press(edit, R.id.colocacaoHoras, R.id.btnPlus, 1, true);
		press(edit, R.id.colocacaoHoras, R.id.btnMinus, 1, false);
		press(edit, R.id.colocacaoMinutos, R.id.btnPlus, 2, true);
		press(edit, R.id.colocacaoMinutos, R.id.btnMinus, 1, false);
		press(edit, R.id.colocacaoPlacements, R.id.btnPlus, 1, false);
		edit.findViewById(R.id.BtnOk).performClick();
		returnFrom(edit);
		// Rows run newest day first below the new-record row; totals are 2:35 plus 9:55 = 12:30,
		// placements 3 + 1 = 4, one video and 2 return visits.
		assertEquals(3, rows());
		assertEquals("02", row(1, R.id.txtData));
		assertEquals("9:55", row(1, R.id.txtHoras));
		assertEquals("01", row(2, R.id.txtData));
		assertEquals("12:30 4 1 2 0", totals());
	}

	@Test
	public void theAddReportActionOpensOneNewRecordThoughTheScreenTurns() {
		ActivityController<ActivityMain> adding = Robolectric.buildActivity(ActivityMain.class,
				new Intent("servico.intent.action.ADDREPORT")).setup();
		assertEquals(ActivityEdit.class.getName(), shadowOf(adding.get()).getNextStartedActivity().getComponent().getClassName());
		adding.recreate();
		assertNull(shadowOf(adding.get()).getNextStartedActivity());
	}

	@Test
	public void editsAndDeletesRecords() {
		openMain();
		addRecord(1, 2, 7, 3);
		ActivityEdit edit = tapRow(0);
		// Saving from the new-record row with day 2 and a note adds a second record above the
		// first.
		setDate(edit, year, month, 2);
		((EditText) edit.findViewById(R.id.TxtObs)).setText("study");
		edit.findViewById(R.id.BtnOk).performClick();
		returnFrom(edit);

		// Position 2 is now the day-1 record, and its counters load its stored values.
		edit = tapRow(2);
		assertEquals(AppUtils.getDateFormatter(edit).format(AppUtils.makeDate(year, month, 1)), text(edit, R.id.TxtData));
		assertEquals("2", value(edit, R.id.colocacaoHoras));
		assertEquals("35", value(edit, R.id.colocacaoMinutos));
		assertEquals("3", value(edit, R.id.colocacaoPlacements));
		assertEquals(View.VISIBLE, edit.findViewById(R.id.BtnDelete).getVisibility());
		press(edit, R.id.colocacaoPlacements, R.id.btnPlus, 1, false);
		edit.findViewById(R.id.BtnOk).performClick();
		returnFrom(edit);
		assertEquals("4", text(main, R.id.txtTotPlacements));
		// Counters left at zero store null, as the day-2 record's placements show.
		assertEquals("Day=2 Placements=null | Day=1 Placements=4 | ", stored(year, month, "Day", "Placements"));

		ListView list = main.getListView();
		// A long press on the first record's child view opens a menu: item 0 edits it, item 1
		// deletes it after a confirmation.
		list.getChildAt(1).performLongClick();
		pick(0);
		edit = follow();
		assertEquals("study", text(edit, R.id.TxtObs));
		list.getChildAt(1).performLongClick();
		pick(1);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, rows());
		assertEquals("2:35", text(main, R.id.txtTotHours));

		edit = tapRow(1);
		// Delete inside the editor also asks for confirmation before the editor's result reaches
		// main.
		edit.findViewById(R.id.BtnDelete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		returnFrom(edit);
		assertEquals(1, rows());
		assertEquals("0:00", text(main, R.id.txtTotHours));
		assertEquals("", stored(year, month, "Day"));
	}

	@Test
	public void picksStudentsAndManagesThem() {
		openMain();
		ActivityEdit edit = tapRow(0);
		View studies = edit.findViewById(R.id.colocacaoEstudos);
		studies.findViewById(R.id.btnPlus).performClick();
		// With no students yet the list holds only the new-student row.
		assertEquals(1, dialog().getListView().getCount());
		pick(0);
		type("Ann");
		studies.findViewById(R.id.btnPlus).performClick();
		pick(0);
		type("Bob");
		assertEquals("Ann, Bob", text(edit, R.id.txtEstudosNomes));
		// Each chosen student also counts as a return visit.
		assertEquals("2", value(edit, R.id.colocacaoEstudos));
		assertEquals("2", value(edit, R.id.colocacaoRevisitas));
		studies.findViewById(R.id.btnPlus).performClick();
		assertEquals(3, dialog().getListView().getCount());
		// Choosing a student already in this record shows a notice and adds nothing.
		pick(1);
		assertEquals(edit.getString(R.string.EstudoJaregistrado), ShadowToast.getTextOfLatestToast());
		assertEquals("2", value(edit, R.id.colocacaoEstudos));

		// One minus press clears every name and both counters, not just one student.
		studies.findViewById(R.id.btnMinus).performClick();
		assertEquals("", text(edit, R.id.txtEstudosNomes));
		assertEquals("", value(edit, R.id.colocacaoEstudos));
		assertEquals("", value(edit, R.id.colocacaoRevisitas));
		studies.findViewById(R.id.btnPlus).performClick();
		// Rows 1 and 2 are the two existing students, added back without typing.
		pick(1);
		studies.findViewById(R.id.btnPlus).performClick();
		pick(2);
		edit.findViewById(R.id.BtnOk).performClick();
		returnFrom(edit);
		assertEquals("0:00 0 0 2 2", totals());
		assertEquals("estudosNomes=Ann, Bob | ", stored(year, month, "estudosNomes"));

		edit = tapRow(0);
		// The students button manages the list; renaming here changes the name already stored in
		// the record, without pressing OK.
		edit.findViewById(R.id.BtnStudents).performClick();
		pick(1);
		type("Anna");
		assertEquals("estudosNomes=Anna, Bob | ", stored(year, month, "estudosNomes"));
		edit.findViewById(R.id.BtnStudents).performClick();
		pick(2);
		((CheckBox) dialog().findViewById(R.id.ChkEnabled)).setChecked(false);
		answer(DialogInterface.BUTTON_POSITIVE);
		edit.findViewById(R.id.colocacaoEstudos).findViewById(R.id.btnPlus).performClick();
		assertEquals(2, dialog().getListView().getCount());
		answer(DialogInterface.BUTTON_NEGATIVE);
		edit.findViewById(R.id.BtnStudents).performClick();
		pick(2);
		// The neutral button, then OK on the follow-up dialog, leaves the managing list with two
		// rows.
		answer(DialogInterface.BUTTON_NEUTRAL);
		answer(DialogInterface.BUTTON_POSITIVE);
		edit.findViewById(R.id.BtnStudents).performClick();
		assertEquals(2, dialog().getListView().getCount());
	}

	@Test
	public void roundsTheMonthUpAndDown() {
		openMain();
		main.findViewById(R.id.viewRound).performClick();
		// With no time in the month there is nothing to round, and only a notice shows.
		assertEquals(main.getString(R.string.TempoJaArredondado), ShadowToast.getTextOfLatestToast());
		addRecord(1, 2, 7, 0);
		main.findViewById(R.id.viewRound).performClick();
		// Item 1 rounds 2:35 up to 3:00.
		pick(1);
		assertEquals("3:00", text(main, R.id.txtTotHours));
		int last = AppUtils.daysInMonth(year, month);
		Calendar next = (Calendar) now.clone();
		next.add(Calendar.MONTH, 1);
		String note = main.getString(R.string.rpt_Rounding);
		// Rounding up adds a 25-minute record with the rounding note on the month's last day, and
		// takes the same 25 minutes as a negative rounding record on day 1 of the next month.
		assertEquals("Day=" + last + " NumMinutos=25 observacoes=" + note + " | Day=1 NumMinutos=35 observacoes= | ",
				stored(year, month, "Day", "NumMinutos", "observacoes"));
		main.findViewById(R.id.BtnNext).performClick();
		assertEquals("-0:25", text(main, R.id.txtTotHours));
		assertEquals("-0:25", row(1, R.id.txtHoras));
		assertEquals("01", row(1, R.id.txtData));
		assertEquals("Day=1 NumMinutos=-25 IsRounding=1 | ", stored(next.get(Calendar.YEAR), next.get(Calendar.MONTH), "Day", "NumMinutos", "IsRounding"));
	}

	// ---- the rules they rest on

	@Test
	public void asksBeforeSavingInAnotherMonthAndBeforeDiscarding() {
		openMain();
		ActivityEdit edit = tapRow(0);
		// Cancelling an untouched new record closes without asking.
		edit.findViewById(R.id.BtnCancel).performClick();
		assertTrue(edit.isFinishing());

		edit = tapRow(0);
		press(edit, R.id.colocacaoHoras, R.id.btnPlus, 1, false);
		edit.findViewById(R.id.BtnCancel).performClick();
		assertEquals(edit.getString(R.string.com_cancelRecord_2), shadowOf(dialog()).getMessage());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(edit.isFinishing());
		// A date in another month makes OK ask first; declining keeps the editor open, while
		// accepting saves into that month and main stays on the current one.
		setDate(edit, year - 1, month, 1);
		edit.findViewById(R.id.BtnOk).performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(edit.isFinishing());
		edit.findViewById(R.id.BtnOk).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		returnFrom(edit);
		assertEquals(1, rows());
		assertEquals("NumHoras=1 | ", stored(year - 1, month, "NumHoras"));

		edit = tapRow(0);
		press(edit, R.id.colocacaoVideos, R.id.btnPlus, 1, false);
		edit.findViewById(R.id.BtnCancel).performClick();
		// Confirming the discard closes the editor and stores nothing.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		assertEquals("", stored(year, month, "Video"));
	}

	@Test
	public void separateCategoryKeepsNoCountsButMiles() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("prefConfRBC", true).putBoolean("prefConfMiles", true).commit();
		openMain();
		ActivityEdit edit = tapRow(0);
		setDate(edit, year, month, 1);
		press(edit, R.id.colocacaoHoras, R.id.btnPlus, 3, false);
		press(edit, R.id.colocacaoPlacements, R.id.btnPlus, 2, false);
		press(edit, R.id.colocacaoMiles, R.id.btnPlus, 12, false);
		CheckBox box = edit.findViewById(R.id.ChkRBC);
		assertEquals(View.VISIBLE, box.getVisibility());
		// Checking the separate category disables the placements counter; the record keeps its
		// miles but stores placements as null, though two were pressed.
		box.performClick();
		assertFalse(edit.findViewById(R.id.colocacaoPlacements).findViewById(R.id.btnPlus).isEnabled());
		edit.findViewById(R.id.BtnOk).performClick();
		returnFrom(edit);
		assertEquals("IsRBC=1 Placements=null miles=12 | ", stored(year, month, "IsRBC", "Placements", "miles"));
		// Its time shows in its own column and total, not in the hours of the totals bar.
		assertEquals("", row(1, R.id.txtHoras));
		assertEquals("3:00", row(1, R.id.txtRBC));
		assertEquals(View.VISIBLE, rowView(1).findViewById(R.id.linearLayoutMiles).getVisibility());
		assertEquals("3:00", text(main, R.id.txtTotRbc));
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutRBC).getVisibility());
		assertEquals("12", text(main, R.id.txtTotMiles));
		assertEquals("0:00 0 0 0 0", totals());
	}

	@Test
	public void monthCountsEachStudentOnce() {
		openMain();
		for (int day = 1; day <= 2; day++) {
			ActivityEdit edit = tapRow(0);
			setDate(edit, year, month, day);
			edit.findViewById(R.id.colocacaoEstudos).findViewById(R.id.btnPlus).performClick();
			pick(day - 1); // the "new student" row, then Ann
			if (day == 1)
				type("Ann");
			edit.findViewById(R.id.BtnOk).performClick();
			returnFrom(edit);
		}
		// Two records with the same student count two return visits but one study.
		assertEquals("0:00 0 0 2 1", totals());
	}

	@Test
	public void roundingDownInDecemberMovesTheMinutesIntoJanuaryAndKeepsTheirSign() {
		openMain();
		setDate(main, year, Calendar.DECEMBER, 1);
		ActivityEdit edit = tapRow(0);
		setDate(edit, year, Calendar.DECEMBER, 10);
		press(edit, R.id.colocacaoHoras, R.id.btnPlus, 2, false);
		press(edit, R.id.colocacaoMinutos, R.id.btnPlus, 7, false);
		edit.findViewById(R.id.BtnOk).performClick();
		returnFrom(edit);
		main.findViewById(R.id.viewRound).performClick();
		// Item 0 rounds down: 2:35 becomes 2:00 by a -35 minute record on December 31.
		pick(0);
		assertEquals("2:00", text(main, R.id.txtTotHours));
		assertEquals("-0:35", row(1, R.id.txtHoras));
		ActivityEdit rounding = tapRow(1);
		// The editor shows the rounding minutes without their sign and hides BtnChrono; saving
		// keeps them negative.
		assertEquals("35", value(rounding, R.id.colocacaoMinutos));
		assertEquals(View.GONE, rounding.findViewById(R.id.BtnChrono).getVisibility());
		rounding.findViewById(R.id.BtnOk).performClick();
		returnFrom(rounding);
		assertEquals("-0:35", row(1, R.id.txtHoras));
		assertEquals("Day=31 NumMinutos=-35 | Day=10 NumMinutos=35 | ", stored(year, Calendar.DECEMBER, "Day", "NumMinutos"));
		main.findViewById(R.id.BtnNext).performClick();
		assertEquals(header(year + 1, Calendar.JANUARY), text(main, R.id.BtnMesAno));
		// The 35 minutes taken off reappear as a positive record on 1 January of the next year.
		assertEquals("0:35", text(main, R.id.txtTotHours));
		assertEquals("Day=1 NumMinutos=35 | ", stored(year + 1, Calendar.JANUARY, "Day", "NumMinutos"));
	}

	@Test
	public void withoutTheNewRecordRowTheButtonAdds() {
		// With the new-record row turned off, the list starts empty, the new button shows, and the
		// first record sits at position 0.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("prefConfNewItem", false).commit();
		openMain();
		assertEquals(0, rows());
		assertEquals(View.VISIBLE, main.findViewById(R.id.BtnNew).getVisibility());
		main.findViewById(R.id.BtnNew).performClick();
		ActivityEdit edit = follow();
		press(edit, R.id.colocacaoHoras, R.id.btnPlus, 1, false);
		edit.findViewById(R.id.BtnOk).performClick();
		returnFrom(edit);
		assertEquals(1, rows());
		assertEquals("1:00", row(0, R.id.txtHoras));
	}
}
