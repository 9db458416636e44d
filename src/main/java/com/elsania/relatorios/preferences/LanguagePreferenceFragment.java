/*
 * Settings screen for language and date options, backed by LanguagePreference.
 */
package com.elsania.relatorios.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.elsania.relatorios.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LanguagePreferenceFragment extends PreferenceFragmentBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The XML must be loaded first, because the LanguagePreference constructor looks up its
        // preferences at once.
        addPreferencesFromResource(R.xml.com_preferences_language);
        setPreferenceBase(new LanguagePreference(this));
    }

}
