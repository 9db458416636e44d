/*
 * Inflates the general preferences XML and then wraps the screen in a GeneralPreference, which
 * looks up its entries by key as soon as it is built.
 */
package com.elsania.relatorios.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.elsania.relatorios.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GeneralPreferenceFragment extends PreferenceFragmentBase {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_general);
		setPreferenceBase(new GeneralPreference(this));
	}
}
