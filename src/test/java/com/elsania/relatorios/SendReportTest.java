/*
 * Tests sending the month's report. Settings screens are opened through BtnMenus and their
 * preference rows tapped to store channels and message parts; then the send button or an intent
 * action builds the email, SMS, WhatsApp or companion-app intent, which the tests read from the
 * activity's shadow. Other cases follow the monthly reminder from the scheduled alarm to its
 * notification and back to the send dialog, and across a boot broadcast. Records go straight into
 * RecordDatabase, and dialogs are answered through the latest alert dialog, idling the main looper
 * after each click.
 */
package com.elsania.relatorios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elsania.relatorios.preferences.MainPreferencesBase;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 8 (send the report), 12 (Settings › Reports) and 16 (monthly reminder). */
@RunWith(RobolectricTestRunner.class)
public class SendReportTest {
	/**
	 * The opening that every message body in these checks starts with.
	 */
	private static final String HELLO = "Hello, here is my field service report.\n\n";

	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager alarms = app.getSystemService(AlarmManager.class);

	@Test
	public void emailSetInTheSettingsThenTheReportGoesByEmail() {
		// Ten hours and three placements today; the other counts stay zero and are left out of the
		// body.
		record(Calendar.getInstance(), 10, 0, 0, 3, 0, 0);
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		Activity reports = openSettings(main, "PREFS_REPORTS");
		CheckBoxPreference email = (CheckBoxPreference) click(reports, "prefReportsSendEmail");
		assertFalse(email.isChecked());
		// Checking the email box first asks for the address in a field typed for email input; OK
		// checks the box and shows the address as its summary.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
				SettingsTest.findEdit(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).getInputType());
		answer("sec@example.org");
		assertTrue(email.isChecked());
		assertEquals("sec@example.org", email.getSummary());
		click(reports, "prefReportsMessageEnd");
		answer("Regards, Ana");
		assertEquals("Regards, Ana", find(reports, "prefReportsMessageEnd").getSummary());

		// Main's last start for a result is answered cancelled, as when the user returns from
		// settings.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		main.findViewById(R.id.viewSend).performClick();
		AlertDialog channels = ShadowAlertDialog.getLatestAlertDialog();
		// Two channels are offered; item 0 gives a chooser whose wrapped intent is the email.
		assertEquals(2, channels.getListView().getCount());
		choose(0);
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Calendar now = Calendar.getInstance();
		String month = monthName(now);
		assertEquals("sec@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(app.getString(R.string.reportSubject, month, "" + now.get(Calendar.YEAR)),
				mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Only nonzero counts appear, placements before hours, and the saved ending closes the
		// body after a blank line.
		assertEquals(HELLO + "Month: " + month + " " + now.get(Calendar.YEAR) + "\nPlacements: 3\nHours: 10:00\n\nRegards, Ana",
				mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void reminderAlarmPostsTheNotificationThatDelaysOrOpensTheSendDialog() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefReportsSendEmail", true).commit();
		Robolectric.buildActivity(ActivityMain.class).setup();
		Calendar noon = Calendar.getInstance();
		// The reminder fires at noon on the first day of next month.
		noon.add(Calendar.MONTH, 1);
		noon.set(Calendar.DAY_OF_MONTH, 1);
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 0);
		noon.set(Calendar.SECOND, 0);
		noon.set(Calendar.MILLISECOND, 0);
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(noon.getTimeInMillis(), alarm.triggerAtTime);

		// Firing the alarm's pending intent posts notification 737 with a tap action and a one-day
		// delay action.
		alarm.operation.send();
		idle();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		Notification n = shadowOf(nm).getNotification(737);
		assertEquals(app.getString(R.string.Report), shadowOf(n).getContentTitle());
		assertEquals(app.getString(R.string.rpt_tapToSend), shadowOf(n).getContentText());
		assertEquals(app.getString(R.string.rpt_delayed_1day), n.actions[0].title);

		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// The delay action removes the notification and schedules the alarm again about a day from
		// now, within a minute.
		n.actions[0].actionIntent.send();
		idle();
		assertNull(shadowOf(nm).getNotification(737));
		assertTrue(Math.abs(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - tomorrow.getTimeInMillis()) < 60000);

		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		ActivityMain sending = Robolectric.buildActivity(ActivityMain.class, tap).setup().get();
		Calendar sent = Calendar.getInstance();
		// Tapping opens main on last month up to the 15th and on this month after it, with the
		// two-channel dialog already shown.
		if (sent.get(Calendar.DAY_OF_MONTH) <= 15)
			sent.add(Calendar.MONTH, -1);
		assertEquals(monthName(sent) + " " + sent.get(Calendar.YEAR),
				((Button) sending.findViewById(R.id.BtnMesAno)).getText().toString());
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
	}

	@Test
	public void bootSetsTheReminderAgainAndTurningItOffCancelsIt() {
		// The boot broadcast schedules the reminder without any activity started; tapping the
		// reminder preference then cancels it.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		click(openSettings(main, "PREFS_GENERAL"), "prefConfRemindReport");
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void oneChannelIsUsedDirectlyAfterTheRoundingAndZeroCountsAreLeftOut() {
		// With plain text off and SMS on, one channel is left, so after the rounding choice the
		// SMS starts without a channel list.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefReportsSendText", false)
				.putBoolean("prefReportsSendSMS", true).putString("prefReportsSMS", "555-0101").commit();
		Calendar now = Calendar.getInstance();
		record(now, 1, 25, 0, 0, 0, 2);
		record(now, 2, 0, 1, 0, 0, 0);
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.viewSend).performClick();
		AlertDialog rounding = ShadowAlertDialog.getLatestAlertDialog();
		// The rounding dialog puts the month's 1:25 in its title and offers three choices; item 0
		// sends 1:00.
		assertEquals(app.getString(R.string.ArredondarTempo) + " 1:25", shadowOf(rounding).getTitle().toString());
		assertEquals(3, rounding.getListView().getCount());
		choose(0);
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals("smsto:555-0101", sms.getDataString());
		// The rbc argument of the second record makes its 2 hours count as LDC time, not hours,
		// and the SMS month line carries no year.
		assertEquals(HELLO + "Month: " + monthName(now) + "\nHours: 1:00\nReturn visits: 2\nLDC time: 2:00\nThank you.",
				sms.getStringExtra("sms_body"));
	}

	@Test
	public void whatsAppShowsOnlyWhenInstalledAndGetsTheDialingCodeOnce() throws Exception {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// The WhatsApp row is absent until its package is installed.
		assertNull(find(openSettings(main, "PREFS_REPORTS"), "prefReportsSendWhatsApp"));

		SettingsTest.install("com.whatsapp");
		// Network country br, the contacts permission and the Contacts provider below let the
		// dialog add the dialing code and search contacts.
		shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("br");
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Activity reports = openSettings(main, "PREFS_REPORTS");
		CheckBoxPreference wa = (CheckBoxPreference) click(reports, "prefReportsSendWhatsApp");
		answer("11 98765-4321");
		// A number without the code gets +55 in front; one that already starts with 55 only gets
		// the plus.
		assertEquals("+5511 98765-4321", wa.getSummary());
		// Two taps bring the number dialog back.
		click(reports, "prefReportsSendWhatsApp");
		click(reports, "prefReportsSendWhatsApp");
		answer("5511 91234-5678");
		assertEquals("+5511 91234-5678", wa.getSummary());

		click(reports, "prefReportsSendWhatsApp");
		click(reports, "prefReportsSendWhatsApp");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The search button starts the contact picker for a result with request code 30006, and
		// the picked contact's number fills the field.
		dialog.findViewById(R.id.BtnSearch).performClick();
		IntentForResult pick = shadowOf(reports).getNextStartedActivityForResult();
		assertEquals(30006, pick.requestCode);
		shadowOf(reports).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7")));
		assertEquals(Contacts.NUMBER, SettingsTest.findEdit(dialog.getWindow().getDecorView()).getText().toString());
		// OK with the filled field keeps its text and checks the row.
		answer(null);
		assertEquals("+55" + Contacts.NUMBER, wa.getSummary());
		assertTrue(wa.isChecked());

		click(reports, "prefReportsSendWhatsApp");
		click(reports, "prefReportsSendWhatsApp");
		// An empty number is stored as an empty string; with text off, sending then shares to the
		// WhatsApp package with ACTION_SEND instead of opening a chat.
		answer("");
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("prefReportsWhatsApp", null));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefReportsSendText", false).commit();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		main.findViewById(R.id.viewSend).performClick();
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("com.whatsapp", share.getPackage());
	}

	@Test
	public void whatsAppMarksTheMonthInBold() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefReportsSendText", false)
				.putBoolean("prefReportsSendWhatsApp", true).putString("prefReportsWhatsApp", "+5511 98765-4321").commit();
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.viewSend).performClick();
		Uri chat = shadowOf(main).getNextStartedActivity().getData();
		// With a number set, sending opens a chat link whose phone drops spaces and dashes, and
		// the month line is wrapped in asterisks.
		assertTrue(chat.toString().startsWith("https://api.whatsapp.com/send?phone=+5511987654321&"));
		assertEquals(HELLO + "*Month: " + monthName(Calendar.getInstance()) + "*\nHours: 0:00\nThank you.",
				chat.getQueryParameter("text"));
	}

	@Test
	public void sendReportActionSendsTheMonthBeforeUntilThe15thAndTheSecretaryGetsTheTotals() throws Exception {
		Calendar month = Calendar.getInstance();
		// Up to the 15th the action sends the month before, so the record date follows that rule.
		if (month.get(Calendar.DAY_OF_MONTH) <= 15)
			month.add(Calendar.MONTH, -1);
		record(month, 5, 0, 0, 4, 1, 0);
		SettingsTest.install("com.service.secretary");
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class,
				new Intent("servico.intent.action.SENDREPORT")).setup().get();
		// With the secretary package installed, item 1 starts it with ReportArgs holding the month
		// as Calendar's zero-based value, the year and the counts.
		choose(1);
		Intent secretary = shadowOf(main).getNextStartedActivity();
		assertEquals("com.service.secretary", secretary.getComponent().getPackageName());
		Bundle args = secretary.getBundleExtra("ReportArgs");
		assertEquals(month.get(Calendar.MONTH), args.getInt("Month"));
		assertEquals(month.get(Calendar.YEAR), args.getInt("Year"));
		assertEquals(5, args.getInt("Hours"));
		assertEquals(4, args.getInt("Placements"));
		assertEquals(1, args.getInt("Video"));
	}

	/** The contacts provider of the host: every contact has one number. */
	public static class Contacts extends ContentProvider {
		/**
		 * Returned for every requested column of every query, so the picked contact's number is
		 * this value.
		 */
		static final String NUMBER = "11 3333-4444";

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] columns, String s, String[] a, String o) {
			// One row only, whatever the uri and selection; the other operations do nothing.
			MatrixCursor c = new MatrixCursor(columns);
			Object[] row = new Object[columns.length];
			Arrays.fill(row, NUMBER);
			c.addRow(row);
			return c;
		}
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private void record(Calendar day, int hours, int minutes, int rbc, int placements, int videos, int visits) {
		// Writes straight to the database; the arguments after visits are left at zero, null or
		// empty.
		RecordDatabase db = new RecordDatabase(app, false).open();
		try {
			db.insertReport(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), hours, minutes,
					rbc, placements, videos, visits, 0, null, null, 0, "", 0);
		} finally {
			db.close();
		}
	}

	private String monthName(Calendar c) {
		return app.getResources().getStringArray(R.array.array_Months)[c.get(Calendar.MONTH)];
	}

	/** BtnMenus, then the given screen of the settings list. */
	private static Activity openSettings(Activity main, String screen) {
		main.findViewById(R.id.BtnMenus).performClick();
		Activity list = Robolectric.buildActivity(MainPreferencesBase.class, shadowOf(main).getNextStartedActivity()).setup().get();
		click(list, screen);
		// Each settings screen is started by the one before, so both are built from the intents
		// recorded by the shadow.
		return Robolectric.buildActivity(MainPreferencesBase.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	private static Preference find(Activity settings, String key) {
		// findPreference gives null for a key not on this screen, which the WhatsApp check relies
		// on.
		return ((MainPreferencesBase) settings).mPreference.findPreference(key);
	}

	/** Taps the row of the preference in the settings list. */
	private static Preference click(Activity settings, String key) {
		ListView list = ((MainPreferencesBase) settings).mPreference.getView().findViewById(android.R.id.list);
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (key.equals(((Preference) rows.getItem(i)).getKey())) {
				// A null view is enough for the list's click handling; a key with no row fails the
				// test with the key as its message.
				list.performItemClick(null, i, rows.getItemId(i));
				return (Preference) rows.getItem(i);
			}
		}
		throw new AssertionError(key);
	}

	/** Types the text (null: leaves it) in the dialog shown and presses OK. */
	private static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null)
			SettingsTest.findEdit(dialog.getWindow().getDecorView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void choose(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
