/*
 * Hosts the settings screens in two modes chosen by API level. From Honeycomb on, onBuildHeaders
 * lists five headers whose fragment names come from getPreferenceFragmentName, and isValidFragment
 * admits only those five classes. Below Honeycomb, the intent action picks the content: no action
 * shows a root list whose entries relaunch this activity for result with one action each, and a
 * known action loads that section's XML and creates its PreferenceBase helper. The helper in
 * mPreference, which PreferenceFragmentBase can also set, receives the forwarded result,
 * permission, state and destroy callbacks.
 */
package com.elsania.relatorios.preferences;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.elsania.relatorios.R;
import com.elsania.relatorios.AppUtils;

import java.util.List;

@SuppressLint("NewApi")
public class MainPreferencesBaseHeader extends PreferenceActivity {
	
	/**
	 * Only fragment and titleRes are set, so for an unknown action the header's fragment is null.
	 */
	public static Header getHeader(int resourceHeader, String action, Context context) {
		Header header = new Header();
		header.fragment = getPreferenceFragmentName(action, context);
		header.titleRes = resourceHeader;
		return header;
	}
	
	/**
	 * Maps an action constant to a fragment class name. Any other string returns null, and a null
	 * action throws.
	 */
	public static String getPreferenceFragmentName(String action, Context context) {
		Class<?> instanceClass = null;
		
		if (action.equals(PreferenceBase.ACTION_PREFS_LANGUAGES))
			instanceClass = LanguagePreferenceFragment.class;
		else if (action.equals(PreferenceBase.ACTION_PREFS_GENERAL))
			instanceClass = GeneralPreferenceFragment.class;
		else if (action.equals(PreferenceBase.ACTION_PREFS_REPORTS))
			instanceClass = ReportsPreferenceFragment.class;
		else if (action.equals(PreferenceBase.ACTION_PREFS_LOCALBD))
			instanceClass = LocalBDPreferenceFragment.class;
		else if (action.equals(PreferenceBase.ACTION_PREFS_ABOUT))
			instanceClass = AboutPreferenceFragment.class;
		
		if (instanceClass != null) {
			return instanceClass.getName();
		}
		
		return null;
	}

	/**
	 * Helper for the section currently shown. It is null on the root list, for an unknown action,
	 * or until a fragment registers one. It is public so PreferenceFragmentBase.setPreferenceBase
	 * can set it.
	 */
	public PreferenceBase mPreference;
	
	/**
	 * Builds the pre-Honeycomb root list in code: an empty screen from the preference manager is
	 * filled with five entries that each point back at this class with their own action.
	 */
	private void addMainPreferencesMain7() {
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		
		root = PreferenceBase.buildPreferenceScreen(root, MainPreferencesBaseHeader.this, MainPreferencesBaseHeader.class);
		
		setPreferenceScreen(root);
	}
	
	/**
	 * Each known action adds its XML before creating the helper, so the preferences already exist
	 * when the helper is constructed. An unknown action returns early, leaving the screen empty
	 * and mPreference unchanged.
	 */
	private void addPreferences7(String action) {
		PreferenceBase preference = null;
		
		if (action == null) {
			addMainPreferencesMain7();
		} else if (action.equals(PreferenceBase.ACTION_PREFS_LANGUAGES)) {
			addPreferencesFromResource(R.xml.com_preferences_language);
			preference = new LanguagePreference(MainPreferencesBaseHeader.this);
		} else if (action.equals(PreferenceBase.ACTION_PREFS_GENERAL)) {
			addPreferencesFromResource(R.xml.preferences_general);
			preference = new GeneralPreference(MainPreferencesBaseHeader.this);
		} else if (action.equals(PreferenceBase.ACTION_PREFS_REPORTS)) {
			addPreferencesFromResource(R.xml.preferences_reports);
			preference = new ReportsPreference(MainPreferencesBaseHeader.this);
		} else if (action.equals(PreferenceBase.ACTION_PREFS_LOCALBD)) {
			addPreferencesFromResource(R.xml.com_preferences_localbd);
			preference = new LocalBDPreference(MainPreferencesBaseHeader.this);
		} else if (action.equals(PreferenceBase.ACTION_PREFS_ABOUT)) {
			addPreferencesFromResource(R.xml.com_preferences_about);
			preference = new AboutPreference(MainPreferencesBaseHeader.this);
		} else {
			return;
		}
		
		mPreference = preference;
	}
	
	/**
	 * PreferenceActivity asks this before it creates a fragment named by a header or intent. Any
	 * other name, including null, is refused.
	 */
	@Override
	public boolean isValidFragment(String fragmentName) {
		return LanguagePreferenceFragment.class.getName().equals(fragmentName)
				|| GeneralPreferenceFragment.class.getName().equals(fragmentName)
				|| ReportsPreferenceFragment.class.getName().equals(fragmentName)
				|| LocalBDPreferenceFragment.class.getName().equals(fragmentName)
				|| AboutPreferenceFragment.class.getName().equals(fragmentName);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 96 comes from the root list's click listener in buildPreferenceScreen.
		if (requestCode == PreferenceBase.RESULT_INTENT_PREFERENCE) {
			// A sub-screen reported a change: restart this screen
			if (resultCode == RESULT_OK) {
				// Restarts this screen with its same intent so it is rebuilt. setResult(RESULT_OK)
				// comes first so that a screen that opened this one for result restarts in turn.
				// Any other result code is ignored, and the helper never sees request 96.
				Intent intent = getIntent();
				setResult(RESULT_OK);
				finish();
				startActivity(intent);
			}
		} else if (mPreference != null) {
			// Other request codes go to the current section helper, if there is one.
			mPreference.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<Header> target) {
		// Same five titles and actions, in the same order, as the pre-Honeycomb root list in
		// buildPreferenceScreen.
		Context c = getApplicationContext();
		target.add(getHeader(R.string.com_prefLanguageCategory_2, PreferenceBase.ACTION_PREFS_LANGUAGES, c));
		target.add(getHeader(R.string.com_prefConfCategory_2, PreferenceBase.ACTION_PREFS_GENERAL, c));
		target.add(getHeader(R.string.prefConfReportCategory, PreferenceBase.ACTION_PREFS_REPORTS, c));
		target.add(getHeader(R.string.PrefDBCategory, PreferenceBase.ACTION_PREFS_LOCALBD, c));
		target.add(getHeader(R.string.com_PrefAboutCategory_2, PreferenceBase.ACTION_PREFS_ABOUT, c));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppUtils.applySavedLanguage(MainPreferencesBaseHeader.this);
		setTitle(R.string.com_menu_settings_2);
		
		// Honeycomb and later get headers plus an up button; older versions build the screen here
		// from the intent action.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(true);
		} else {
			addPreferences7(getIntent().getAction());
		}
	}
	
	@Override
	public void onDestroy() {
		// Closing the helper before super drops its references to this activity.
		if (mPreference != null) {
			mPreference.close();
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The up button behaves like back.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		if (mPreference != null) {
			mPreference.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		if (mPreference != null) {
			mPreference.onRestoreInstanceState(savedInstanceState);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The helper's entries go into the same Bundle, after the framework's own.
		if (mPreference != null) {
			mPreference.onSaveInstanceState(outState);
		}
	}
	
}
