/*
 * Drives the settings screens end to end under Robolectric. Each screen test opens the month
 * screen, taps its settings button, opens one entry of the settings list, and then acts through
 * helpers that click preferences, pick list items and answer dialogs, running the main looper
 * after each step. Results are read back from the month and edit screens (after the list's result
 * is returned to the month screen), from scheduled alarms, from posted notifications and started
 * intents, and from a workbook written through a content provider declared here. The last two
 * tests write shared preferences directly and call the language helpers.
 */
package com.elsania.relatorios;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.elsania.relatorios.preferences.LanguagePreference;
import com.elsania.relatorios.preferences.MainPreferencesBase;
import com.elsania.relatorios.preferences.PreferenceBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 11, 13 and 15: Settings › General, Language and About, opened from the month screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Gives each test a fresh folder that JUnit deletes afterwards; the export test writes its
	 * workbook into a file made here.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set by openSettings, so a test can return results to the month screen and to the settings
	 * list after it has drilled down.
	 */
	private ActivityMain main;
	private MainPreferencesBase list;

	/** The month screen's settings button, then the screen's entry in the list of five. */
	private MainPreferencesBase openSettings(String screen) {
		// setup() runs the activity through create, start and resume, so the month screen's button
		// exists before it is clicked.
		main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.BtnMenus).performClick();
		// getNextStartedActivity consumes the recorded intent, so each started screen can be built
		// from it only once.
		list = Robolectric.buildActivity(MainPreferencesBase.class, shadowOf(main).getNextStartedActivity()).setup().get();
		click(list, screen);
		return Robolectric.buildActivity(MainPreferencesBase.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	static Preference pref(MainPreferencesBase screen, String key) {
		return screen.mPreference.findPreference(key);
	}

	static void click(MainPreferencesBase screen, String key) {
		// Clicking through the preference screen runs the preference's own click handling; idling
		// afterwards lets posted work such as dialogs and started activities happen before a test
		// reads them.
		pref(screen, key).performClick(screen.mPreference.getPreferenceScreen());
		idle();
	}

	/** Picks an item of a list setting; the host would dismiss its dialog from the window's queue. */
	static void choose(MainPreferencesBase screen, String key, int item) {
		click(screen, key);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The item click only reports the choice to the list setting, so the dialog is dismissed
		// here by hand.
		shadowOf(dialog).clickOnItem(item);
		dialog.dismiss();
		idle();
	}

	static void answer(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	static void idle() {
		// Runs every task already due on the main looper; delayed tasks wait until the clock
		// passes their time.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search that returns the first EditText in child order, or null when the tree has
	 * none; a view that is not a group skips the loop entirely.
	 */
	static EditText findEdit(View view) {
		if (view instanceof EditText) return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText edit = findEdit(((ViewGroup) view).getChildAt(i));
			if (edit != null) return edit;
		}
		return null;
	}

	/** Another app with a launcher screen, as the package manager would list it. */
	static void install(String packageName) throws Exception {
		// The main-plus-launcher filter makes the package show up as a launchable app, so the
		// app's launch-intent lookup for it succeeds; addActivityIfNotPresent keeps a second call
		// from adding a duplicate.
		ComponentName app = new ComponentName(packageName, packageName + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	static String store(String packageName) {
		// Store page address for a package, compared against the data string of the intents the
		// about screen starts.
		return "https://play.google.com/store/apps/details?id=" + packageName;
	}

	@Test
	public void generalSettingsChangeTheMonthAndEditScreens() {
		MainPreferencesBase general = openSettings(PreferenceBase.ACTION_PREFS_GENERAL);
		// Before any change the month screen hides its new-report button and its list holds one
		// row.
		assertEquals(View.GONE, main.findViewById(R.id.BtnNew).getVisibility());
		assertEquals(1, main.getListAdapter().getCount());
		click(general, "prefConfNewItem");
		click(general, "prefConfMiles");
		click(general, "prefConfRBC");
		// Turning on the separate-hours setting opens a naming dialog; the typed name is taken
		// only on the positive button, after which the box stays checked.
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		findEdit(name.getWindow().getDecorView()).setText("Bethel");
		answer(name, AlertDialog.BUTTON_POSITIVE);
		assertTrue(((CheckBoxPreference) pref(general, "prefConfRBC")).isChecked());

		// Returning the list's result to the month screen makes it re-read the settings; with them
		// applied the list is empty and the new button, miles row and named row show.
		shadowOf(main).receiveResult(list.getIntent(), Activity.RESULT_CANCELED, null);
		assertEquals(0, main.getListAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.BtnNew).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutMiles).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutRBC).getVisibility());
		assertEquals("Bethel", ((TextView) main.findViewById(R.id.txtRBCCaption)).getText().toString());

		// The edit screen's separate checkbox carries the name typed in the dialog.
		main.findViewById(R.id.BtnNew).performClick();
		ActivityEdit edit = Robolectric.buildActivity(ActivityEdit.class, shadowOf(main).getNextStartedActivity()).setup().get();
		CheckBox separate = edit.findViewById(R.id.ChkRBC);
		assertEquals(View.VISIBLE, separate.getVisibility());
		assertEquals("Bethel", separate.getText().toString());
	}

	@Test
	public void reminderSwitchCancelsOrSetsTheAlarmAndTheBatteryNoticeCanBeSilenced() {
		// Registers a vendor's autostart settings screen as installed, so turning the reminder on
		// also shows the battery notice.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(new ComponentName(
				"com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"));
		MainPreferencesBase general = openSettings(PreferenceBase.ACTION_PREFS_GENERAL);
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		// Opening the app already scheduled one reminder alarm; switching the reminder off removes
		// it without any dialog.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		click(general, "prefConfRemindReport");
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		click(general, "prefConfRemindReport");
		Calendar due = Calendar.getInstance();
		due.setTimeInMillis(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
		// Switching it on again schedules the alarm for the 1st of a month at 12:00.
		assertEquals(1, due.get(Calendar.DAY_OF_MONTH));
		assertEquals(12, due.get(Calendar.HOUR_OF_DAY));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) notice.findViewById(android.R.id.checkbox)).setChecked(true);
		answer(notice, AlertDialog.BUTTON_NEGATIVE);

		// Clears the record of the last dialog, so the null check below shows that the notice did
		// not return after another off and on.
		ShadowAlertDialog.reset();
		click(general, "prefConfRemindReport");
		click(general, "prefConfRemindReport");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The media store the export writes to (the host's part): one file on disk. */
	public static class MediaStore extends ContentProvider {
		static ContentValues inserted;
		static File file;

		@Override public boolean onCreate() { return true; }
		/**
		 * An empty cursor with the asked-for columns.
		 */
		@Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return new MatrixCursor(columns); }
		/**
		 * Keeps the inserted values and hands back a row URI with id 1.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { inserted = values; return ContentUris.withAppendedId(uri, 1); }
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	@Test
	public void translationExportWritesTheAppStringsToAWorkbookAndSharesIt() throws Exception {
		MediaStore.file = folder.newFile();
		// Registers the provider under the authority that media-store URIs use.
		Robolectric.setupContentProvider(MediaStore.class, "media");
		MainPreferencesBase language = openSettings(PreferenceBase.ACTION_PREFS_LANGUAGES);
		// First the translate list's item, then a target-language dialog whose item is chosen and
		// confirmed.
		choose(language, "prefLanguageTranslate", 1);
		AlertDialog target = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(target).clickOnItem(1);
		answer(target, AlertDialog.BUTTON_POSITIVE);

		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The export finishes off the main thread, so this polls every 25 ms for up to 400 rounds,
		// about 10 seconds, until a notification appears.
		for (int i = 0; i < 400 && shadowOf(manager).getAllNotifications().isEmpty(); i++) Thread.sleep(25);
		assertEquals("Strings_from_en_to_pt.xlsx", MediaStore.inserted.getAsString("_display_name"));
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Português", shown.extras.getString(Notification.EXTRA_TEXT));
		// The notification's first action holds a chooser whose wrapped intent shares the same URI
		// the language screen opened.
		Intent share = shadowOf(shown.actions[0].actionIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri file = shadowOf(language).getNextStartedActivity().getData();
		assertEquals(file, share.getParcelableExtra(Intent.EXTRA_STREAM));

		// An xlsx file is a zip archive; the strings live in the shared-strings part and the rows
		// in the first sheet.
		try (ZipFile xlsx = new ZipFile(MediaStore.file)) {
			String strings = new String(xlsx.getInputStream(xlsx.getEntry("xl/sharedStrings.xml")).readAllBytes(), "UTF-8");
			String sheet = new String(xlsx.getInputStream(xlsx.getEntry("xl/worksheets/sheet1.xml")).readAllBytes(), "UTF-8");
			assertTrue(strings.contains("<t>app_name</t>"));
			assertTrue(strings.contains("<t>" + main.getString(R.string.app_name) + "</t>"));
			// Counts the app's string resources, leaving out those whose names start with "ref_".
			long keys = Arrays.stream(R.string.class.getFields()).filter(f -> !f.getName().startsWith("ref_")).count();
			// Splitting on the row tag gives one piece more than there are rows, e.g. three rows
			// split into four pieces.
			assertEquals(7 + 1 + keys + 1, sheet.split("<row ").length - 1);
			// Spreadsheet rows are numbered from 1, so a row numbered 0 would mean an off-by-one
			// in the writer.
			assertFalse(sheet.contains("<row r=\"0\""));
		}
	}

	@Test
	public void chosenLanguageRestartsTheScreensInIt() {
		MainPreferencesBase language = openSettings(PreferenceBase.ACTION_PREFS_LANGUAGES);
		// Choosing a language finishes the language screen and starts it again with the same
		// action.
		choose(language, "prefConflanguage", 2);
		assertTrue(language.isFinishing());
		assertEquals(language.getIntent().getAction(), shadowOf(language).getNextStartedActivity().getAction());

		// Each restart starts its own intent again, which replaces Robolectric's record of the
		// request code, so the results go back under the codes the screens were opened with.
		shadowOf(list).callOnActivityResult(PreferenceBase.RESULT_INTENT_PREFERENCE, Activity.RESULT_OK, null);
		// The settings list passes the restart on by finishing, then the month screen does the
		// same and starts itself again.
		assertTrue(list.isFinishing());
		shadowOf(main).callOnActivityResult(2, Activity.RESULT_OK, null);
		assertTrue(main.isFinishing());
		ActivityMain again = Robolectric.buildActivity(ActivityMain.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The new month screen runs in Portuguese.
		assertEquals("pt", again.getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void aboutEntriesOpenTheStoreOrTheAppAndWriteEmails() throws Exception {
		MainPreferencesBase about = openSettings(PreferenceBase.ACTION_PREFS_ABOUT);
		// The version entry shows the app's version name as its summary.
		assertEquals("7.06", pref(about, "PrefAboutVersion").getSummary());
		// Without the donation app installed the entry opens its store page; once installed it
		// launches the app itself.
		click(about, "PrefAppDonation");
		assertEquals(store("com.service.contribution"), shadowOf(about).getNextStartedActivity().getDataString());
		install("com.service.contribution");
		click(about, "PrefAppDonation");
		assertEquals("com.service.contribution", shadowOf(about).getNextStartedActivity().getComponent().getPackageName());
		click(about, "PrefAboutRate");
		assertEquals(store(main.getPackageName()), shadowOf(about).getNextStartedActivity().getDataString());

		click(about, "PrefAboutDeveloper");
		// The developer entry starts a chooser wrapping the email intent, whose subject is the app
		// name followed by its version in parentheses.
		Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"developer@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(main.getString(R.string.app_name) + " (7.06)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		click(about, "PrefAboutRecommend");
		mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The recommend email's text carries the app's store page.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(store(main.getPackageName())));
	}

	@Test
	public void dateChoicesReachTheMonthPickerAndTheEditScreen() {
		MainPreferencesBase language = openSettings(PreferenceBase.ACTION_PREFS_LANGUAGES);
		// The first-day item 0 gives Sunday in the month picker, and format item 2 gives
		// year/month/day dates on the edit screen.
		choose(language, "prefDateFirstDay", 0);
		choose(language, "prefDateFormat", 2);
		shadowOf(main).receiveResult(list.getIntent(), Activity.RESULT_CANCELED, null);
		main.findViewById(R.id.BtnMesAno).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Calendar.SUNDAY, ((DatePicker) picker.findViewById(R.id.datePicker)).getFirstDayOfWeek());

		// Row 0 of the month list opens a new record dated today.
		main.getListView().performItemClick(null, 0, -1);
		ActivityEdit edit = Robolectric.buildActivity(ActivityEdit.class, shadowOf(main).getNextStartedActivity()).setup().get();
		String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
		assertEquals(today, ((TextView) edit.findViewById(R.id.TxtData)).getText().toString());
	}

	@Test
	public void dateFormatChoicesGiveTheirPatternsAndTheSystemOneAFourDigitYear() {
		Context context = RuntimeEnvironment.getApplication();
		Date christmas = AppUtils.makeDate(2024, Calendar.DECEMBER, 25);
		// Choices 0 and 3 give the same text: choice 0 has no pattern, and the formatter then
		// still prints a four-digit year under the test's locale.
		String[] shown = {"12/25/2024", "25/12/2024", "2024/12/25", "12/25/2024"};
		for (int choice = 0; choice < shown.length; choice++) {
			setPref("prefDateFormat", "" + choice);
			assertEquals(shown[choice], AppUtils.getDateFormatter(context).format(christmas));
		}
		setPref("prefDateFormat", "0");
		assertNull(LanguagePreference.getDateFormatPattern(context));
	}

	@Test
	public void firstDayOfTheWeekIsMondayUnlessAnotherValidDayIsStored() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(Calendar.MONDAY, LanguagePreference.getFirstDayOfWeek(context));
		setPref("prefDateFirstDay", "1");
		// Stored "1" is Sunday, matching Calendar's numbering from 1 (Sunday) to 7 (Saturday).
		assertEquals(Calendar.SUNDAY, LanguagePreference.getFirstDayOfWeek(context));
		// 0 and 8 fall outside that range and "x" is no number, so each falls back to Monday.
		for (String stored : new String[] {"0", "8", "x"}) {
			setPref("prefDateFirstDay", stored);
			assertEquals(Calendar.MONDAY, LanguagePreference.getFirstDayOfWeek(context));
		}
	}

	private static void setPref(String key, String value) {
		// commit writes synchronously, so the next read sees the value.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
	}
}
