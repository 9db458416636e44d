/*
 * Inflates the about preferences and then attaches an AboutPreference to them; inflation has to
 * come first because that constructor looks up the entries by key straight away.
 */
package com.elsania.relatorios.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.elsania.relatorios.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AboutPreferenceFragment extends PreferenceFragmentBase {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.com_preferences_about);
		setPreferenceBase(new AboutPreference(this));
	}


}
