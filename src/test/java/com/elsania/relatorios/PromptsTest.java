/*
 * Tests the weekly prompts of the month screen by steering shared preferences: each case
 * back-dates the install time, removes the week marker when a new week should start, builds
 * ActivityMain and inspects the latest alert dialog. The cases expect a backup offer after seven
 * days, then a rating request, then a companion app offer, and no prompt on a second start within
 * one week.
 */
package com.elsania.relatorios;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 18: the weekly prompts shown when the month screen starts. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

	/**
	 * The activity of the latest start, kept for its strings and for the intents and results its
	 * shadow records.
	 */
	private ActivityMain main;

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts the app as first installed `days` ago; returns the prompt it shows, if any. */
	private AlertDialog startAfterDays(int days) {
		// The long literal keeps the product in long, so eight days puts FirstInstall 691200
		// seconds back; it is committed before the build so the start reads it.
		prefs().edit().putLong("FirstInstall", AppUtils.nowSeconds() - days * 86400L).commit();
		// Without the reset an older dialog would still be the latest, and a start that shows
		// nothing would not return null.
		ShadowAlertDialog.reset();
		main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The week recorded at the last start is forgotten, as when the next week comes. */
	private static void nextWeek() {
		// A start while this key is still set counts as the same week and shows nothing, as the
		// second eight-day start checks.
		prefs().edit().remove("LastWeekNews").commit();
	}

	@Test
	public void backupPromptComesAfterSevenDaysAndNotAgainThatWeek() {
		Robolectric.buildActivity(ActivityMain.class).setup();
		assertEquals(AppUtils.nowSeconds(), prefs().getLong("FirstInstall", 0), 5);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		nextWeek();
		assertNull(startAfterDays(6));
		nextWeek();
		SettingsTest.answer(startAfterDays(8), BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean("PrefDBBackupAutoRecord", false));
		assertNull(startAfterDays(8));
		nextWeek();
		assertEquals(main.getString(R.string.com_PrefAboutRateTitle_2), shadowOf(startAfterDays(31)).getTitle().toString());
	}

	@Test
	public void backupNoStopsAskingAndRatingNoPostponesItFifteenDays() {
		// The first answer declines the backup offer; next week the rating request comes, and
		// declining it stores a time fifteen days ahead.
		SettingsTest.answer(startAfterDays(31), BUTTON_NEGATIVE);
		nextWeek();
		SettingsTest.answer(startAfterDays(31), BUTTON_NEGATIVE);
		assertEquals(AppUtils.nowSeconds() + 15 * 86400L, prefs().getLong("RatedPrefLastTime", 0), 5);
		nextWeek();
		assertNull(startAfterDays(31));

		prefs().edit().putLong("RatedPrefLastTime", AppUtils.nowSeconds()).commit();
		nextWeek();
		SettingsTest.answer(startAfterDays(31), BUTTON_POSITIVE);
		ShadowActivity.IntentForResult store = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SettingsTest.store(main.getPackageName()), store.intent.getDataString());
		// A cancelled return at once is not taken as rated, but after RatedPrefIntent is set eight
		// seconds back the same cancelled return is.
		shadowOf(main).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
		assertFalse(prefs().getBoolean("RatedPrefOk2", false));
		prefs().edit().putLong("RatedPrefIntent", AppUtils.nowSeconds() - 8).commit();
		shadowOf(main).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
		assertTrue(prefs().getBoolean("RatedPrefOk2", false));
	}

	@Test
	public void companionAppIsOfferedAfterItsDaysUnlessInstalled() throws Exception {
		prefs().edit().putBoolean("VerifyAutoBackup", true).putBoolean("RatedPrefOk2", true).commit();
		AlertDialog offer = startAfterDays(41);
		assertEquals(main.getString(R.string.ShowReportsPlus1), ((TextView) offer.findViewById(android.R.id.text1)).getText().toString());

		// Once the reports companion is installed, the next start records ReportsPlus1 and offers
		// the other app instead, whose store page opens on OK.
		SettingsTest.install("com.service.reports");
		nextWeek();
		offer = startAfterDays(61);
		assertTrue(prefs().getBoolean("ReportsPlus1", false));
		assertEquals(main.getString(R.string.com_ShowTerritoryApp_2), ((TextView) offer.findViewById(android.R.id.text1)).getText().toString());
		SettingsTest.answer(offer, BUTTON_POSITIVE);
		assertEquals(SettingsTest.store("com.elsania.territorios"), shadowOf(main).getNextStartedActivity().getDataString());
		nextWeek();
		assertNull(startAfterDays(61));
	}
}
