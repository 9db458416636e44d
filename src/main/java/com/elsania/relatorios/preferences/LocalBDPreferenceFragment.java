/*
 * Settings screen for the local database options, backed by LocalBDPreference.
 */
package com.elsania.relatorios.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.elsania.relatorios.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LocalBDPreferenceFragment extends PreferenceFragmentBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads the XML before the helper is built, so the helper can find the preferences.
        addPreferencesFromResource(R.xml.com_preferences_localbd);
        setPreferenceBase( new LocalBDPreference(this));
    }

}
