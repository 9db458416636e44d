/*
 * Top settings screen, built in code instead of from XML.
 */
package com.elsania.relatorios.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainPreferencesBaseFragment extends PreferenceFragmentBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        // Hands PreferenceBase.buildPreferenceScreen an empty screen, the activity and
        // MainPreferencesBase's class, then installs the screen it returns.
        setPreferenceScreen(PreferenceBase.buildPreferenceScreen(
                getPreferenceManager().createPreferenceScreen(activity),
                activity, MainPreferencesBase.class));
    }

}
