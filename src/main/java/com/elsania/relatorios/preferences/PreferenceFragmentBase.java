/*
 * Base fragment for a settings section that forwards result, permission and destroy callbacks to
 * its PreferenceBase helper, once a subclass supplies one through setPreferenceBase.
 */
package com.elsania.relatorios.preferences;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferenceFragmentBase extends PreferenceFragment {

	private PreferenceBase mPreference;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (mPreference != null) {
			mPreference.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onDestroy() {
		if (mPreference != null) {
			mPreference.close();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		if (mPreference != null) {
			mPreference.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	/**
	 * This is not a framework override, so subclasses must call it and onSaveInstanceStateBase
	 * themselves to pass state to the helper.
	 */
	protected void onRestoreInstanceStateBase(Bundle savedInstanceState) {
		if (mPreference != null) {
			mPreference.onRestoreInstanceState(savedInstanceState);
		}
	}
	
	public void onSaveInstanceStateBase(Bundle outState) {
		if (mPreference != null) {
			mPreference.onSaveInstanceState(outState);
		}
	}
	
	/**
	 * Also registers the helper on a MainPreferencesBaseHeader host, so that activity's forwarded
	 * callbacks and its onDestroy close reach the same helper. This happens only if getActivity()
	 * already returns that host.
	 */
	public void setPreferenceBase(PreferenceBase preference) {
		mPreference = preference;
		
		if (getActivity() instanceof MainPreferencesBaseHeader) {
			((MainPreferencesBaseHeader) getActivity()).mPreference = preference;
		}
	}
	
}
