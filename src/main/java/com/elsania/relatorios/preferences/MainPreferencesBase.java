/*
 * Hosts one settings fragment, chosen by the action of the launching intent. It forwards
 * permission results, activity results and saved state to that fragment. The fragment is kept in
 * mPreference, and each forward checks it for null.
 */
package com.elsania.relatorios.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.elsania.relatorios.AppUtils;
import com.elsania.relatorios.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainPreferencesBase extends PreferenceActivity {

    /**
     * The fragment shown in android.R.id.content. It stays null when the action is not recognised.
     */
    public PreferenceFragmentBase mPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the saved language before any string, such as the title, is loaded.
        AppUtils.applySavedLanguage(this);
        setTitle(R.string.com_menu_settings_2);
        String action = this.getIntent().getAction();
        mPreference = getFragment(action);
        getFragmentManager().beginTransaction().replace(android.R.id.content, mPreference).commit();
    }

    /**
     * No action gives the main list. Each known action gives its section, and any other action
     * returns null.
     */
    private PreferenceFragmentBase getFragment(String action) {
        PreferenceFragmentBase fragment = null;
        if (action == null) {
            fragment = new MainPreferencesBaseFragment();
        } else if (action.equals("PREFS_LANGUAGES")) {
            fragment = new LanguagePreferenceFragment();
        } else if (action.equals("PREFS_GENERAL")) {
            fragment = new GeneralPreferenceFragment();
        } else if (action.equals("PREFS_REPORTS")) {
            fragment = new ReportsPreferenceFragment();
        } else if (action.equals("PREFS_LOCALBD")) {
            fragment = new LocalBDPreferenceFragment();
        } else if (action.equals("PREFS_ABOUT")) {
            fragment = new AboutPreferenceFragment();
        }
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // The action bar's home button acts as the back button.
            case android.R.id.home:
                onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The platform handler runs first, then the fragment gets the same result, as
        // LanguagePreference needs to resume its export.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mPreference != null) {
            mPreference.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the request code is PreferenceBase.RESULT_INTENT_PREFERENCE and the result is
        // RESULT_OK, this screen recreates itself with the same intent and passes RESULT_OK to its
        // own caller. Any other request code goes to the fragment.
        if (requestCode == PreferenceBase.RESULT_INTENT_PREFERENCE) {
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = getIntent();
                setResult(Activity.RESULT_OK);
                finish();
                startActivity(intent);
            }
        } else {
            if (mPreference != null) {
                mPreference.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The fragment's own save and restore hooks run after the activity's.
        super.onSaveInstanceState(outState);
        if (mPreference != null) {
            mPreference.onSaveInstanceStateBase(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (mPreference != null) {
            mPreference.onRestoreInstanceStateBase(savedInstanceState);
        }
    }
}
