/*
 * Sets up the about screen. Four entries get click handlers: one opens another app's package or
 * its store page, one starts an email to the developer, one opens this app's store page, and one
 * shares a recommendation by email. The version entry shows a fixed version string as its summary.
 * Both constructors run the same setup right after the base class is built, so the preferences
 * must already be inflated when either one is called.
 */
package com.elsania.relatorios.preferences;

import android.content.Intent;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.elsania.relatorios.AppUtils;
import com.elsania.relatorios.R;

public class AboutPreference extends PreferenceBase {
	public AboutPreference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	public AboutPreference(PreferenceFragment preferenceFragment) {
		super(preferenceFragment);
		LoadPreferences();
	}

	/**
	 * Each handler returns true to mark the click as handled.
	 */
	private void LoadPreferences() {
		((PreferenceScreen) findPreference("PrefAppDonation"))
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Launches the other package when a launch intent exists for it, reusing
						// the activity if it is already on top through FLAG_ACTIVITY_SINGLE_TOP.
						// When no launch intent exists, its store listing is opened instead.
						Intent app = mActivity.getPackageManager()
								.getLaunchIntentForPackage("com.service.contribution");
						if (app == null)
							AppUtils.openStoreListing(mActivity, "com.service.contribution");
						else {
							app.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							mActivity.startActivity(app);
						}
						return true;
					}
				});

		((PreferenceScreen) findPreference("PrefAboutDeveloper"))
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						// The subject is the app name followed by the version in parentheses.
						AppUtils.sendEmailShare(mContext, R.string.com_PrefAboutDeveloperTitle_2, getAppName().concat(" (").concat(getVersionName()).concat(")"), "", null,
                                "developer@mail.example");

						return true;
					}
				});

		((PreferenceScreen) findPreference("PrefAboutRate"))
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						AppUtils.openOwnStoreListing(mActivity);
						return true;
					}
				});

		((PreferenceScreen) findPreference("PrefAboutRecommend"))
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						// The message body is a newline followed by a store link built from this
						// app's package name.
						AppUtils.sendEmailShare(mContext, R.string.com_PrefAboutRecommendTitle_2,
                                getAppName(), "\nhttps://play.google.com/store/apps/details?id=" + mActivity.getPackageName(), null);

						return true;
					}
				});

		((PreferenceScreen) findPreference("PrefAboutVersion"))
				.setSummary(getVersionName());
    }

    private String getAppName() {
        return mContext.getResources().getText(R.string.app_name).toString();
    }

	private String getVersionName() {
        return "7.06";
	}
}
