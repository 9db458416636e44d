/*
 * Hosts the report settings in a preference fragment. onCreate inflates the preferences XML before
 * constructing ReportsPreference, because that constructor looks the preferences up by key at
 * once.
 */
package com.elsania.relatorios.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.elsania.relatorios.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ReportsPreferenceFragment extends PreferenceFragmentBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_reports);
		setPreferenceBase(new ReportsPreference(this));
	}
}
