/*
 * Base for one settings section that can be hosted by either a PreferenceActivity or a
 * PreferenceFragment. Static helpers define the five section actions and build Preference entries
 * whose click starts that section's screen for result with code 96. An instance wraps whichever
 * host it was built with. findPreference, removePreference and the start methods try the activity
 * first, then the fragment, and return null or do nothing once dispose has cleared both. Setting
 * writes go to the default SharedPreferences and then notify the backup helper, which is created
 * only when BackupHelper reports backup as available.
 */
package com.elsania.relatorios.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.elsania.relatorios.AppUtils;
import com.elsania.relatorios.BackupHelper;
import com.elsania.relatorios.R;

public abstract class PreferenceBase {
	
	public static final String ACTION_PREFS_GENERAL = "PREFS_GENERAL";
	public static final String ACTION_PREFS_REPORTS = "PREFS_REPORTS";
	public static final String ACTION_PREFS_LOCALBD = "PREFS_LOCALBD";
	public static final String ACTION_PREFS_LANGUAGES = "PREFS_LANGUAGES";
	public static final String ACTION_PREFS_ABOUT = "PREFS_ABOUT";
	
	/**
	 * Used by buildPreferenceScreen's listener and checked in
	 * MainPreferencesBaseHeader.onActivityResult.
	 */
	public static final int RESULT_INTENT_PREFERENCE = 96;
	
    /**
     * An explicit intent to clazz that carries the section action, which MainPreferencesBaseHeader
     * reads back through getIntent().getAction().
     */
    public static Intent getIntentPreference(String action, Context context, Class<?> clazz) {
        final Intent intent = new Intent(context, clazz);
        intent.setAction(action);
        return intent;
	}
    
    public static PreferenceScreen buildPreferenceScreen(PreferenceScreen root, final Activity activity, final Class<?> clazz) {
		// Returning true stops the Preference from starting its own intent as well. The listener
		// starts that same intent for result instead, so the host's onActivityResult sees code 96.
		Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				activity.startActivityForResult(preference.getIntent(), RESULT_INTENT_PREFERENCE);
				return true;
			}
		};
		
		root.addPreference(getPreference(R.string.com_prefLanguageCategory_2, ACTION_PREFS_LANGUAGES, activity, clazz, listener));
		root.addPreference(getPreference(R.string.com_prefConfCategory_2, ACTION_PREFS_GENERAL, activity, clazz, listener));
		root.addPreference(getPreference(R.string.prefConfReportCategory, ACTION_PREFS_REPORTS, activity, clazz, listener));
		root.addPreference(getPreference(R.string.PrefDBCategory, ACTION_PREFS_LOCALBD, activity, clazz, listener));
		root.addPreference(getPreference(R.string.com_PrefAboutCategory_2, ACTION_PREFS_ABOUT, activity, clazz, listener));
		
		return root;
    }
    
	public static Preference getPreference(int titleRes, String key, Activity activity, Class<?> clazz, Preference.OnPreferenceClickListener listener) {
		return getPreference(activity.getString(titleRes), key, activity, clazz, listener);
	}
	
	/**
	 * The key doubles as the intent action, so each entry's key equals its section constant.
	 */
	public static Preference getPreference(String title, String key, Activity activity, Class<?> clazz, Preference.OnPreferenceClickListener listener) {
		Preference preference = new Preference(activity);
		preference.setKey(key);
		preference.setTitle(title);
		preference.setIntent(getIntentPreference(key, activity, clazz));
		preference.setOnPreferenceClickListener(listener);
		return preference;
	}

    public Activity mActivity;
    public Context mContext;
    
    /**
     * Null unless BackupHelper.isBackupAvailable() was true at construction; the no-arg
     * constructor never creates it.
     */
    private BackupHelper backupManager;
    
    /**
     * Each constructor sets at most one of aPreference and fPreference, and in every dispatch the
     * activity is checked first.
     */
    private PreferenceActivity aPreference;
	
    protected PreferenceFragment fPreference;
    
	/**
	 * Leaves every reference null and skips initialize, so findPreference returns null and the
	 * start and remove methods do nothing.
	 */
	public PreferenceBase() {
	}
	
	public PreferenceBase(PreferenceActivity preferences) {
		aPreference = preferences;
		
		mActivity = preferences;
		mContext = preferences;
		
		initialize();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public PreferenceBase(PreferenceFragment preferences) {
		fPreference = preferences;
		
		mActivity = preferences.getActivity();
		mContext = mActivity;
		
		initialize();
	}
	
	private void initialize() {
		if (BackupHelper.isBackupAvailable()) {
			backupManager = new BackupHelper(mContext);
		}
	}
    
    protected void backupManagerDataChanged() {
    	if (backupManager != null) {
    		backupManager.notifyDataChanged();
    	}
    }
    
	public void close() {
		dispose();
	}
	
	/**
	 * Afterwards findPreference returns null and the start and remove methods do nothing.
	 */
	public void dispose() {
		mActivity = null;
		mContext = null;
		aPreference = null;
		fPreference = null;
	}
	
	public Preference findPreference(CharSequence key) {
		Preference preference = null;
		
		if (aPreference != null) {
			preference = aPreference.findPreference(key);
		} else if (fPreference != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			preference = fPreference.findPreference(key);
		}
		
		return preference;
	}
    
    private String getSummaryTip(int message_tip, int icon_tip) {
    	return getTipSummary(message_tip, icon_tip, R.string.com_tip_2);
    }
    
    protected String getSummaryTip(String message_tip, String icon_tip) {
    	return getTipSummary(message_tip, icon_tip, R.string.com_tip_2);
    }
    
    private String getSummaryWarning(int message_tip, int icon_tip) {
    	return getTipSummary(message_tip, icon_tip, R.string.com_Warning_2);
    }
    
    protected String getSummaryWarning(String message_tip, String icon_tip) {
    	return getTipSummary(message_tip, icon_tip, R.string.com_Warning_2);
    }
    
    /**
     * Resolves both string resources with mContext, then formats them like the String overload.
     */
    private String getTipSummary(int message_tip, int icon_tip, int icon) {
		return getTipSummary(mContext.getString(message_tip), mContext.getString(icon_tip), icon);
	}
	
    /**
     * Nests two AppUtils.joinWithNewline calls, so the order is message_tip, then the label of the
     * icon resource, then icon_tip. For example, getSummaryWarning passes com_Warning_2 as icon.
     */
    private String getTipSummary(String message_tip, String icon_tip, int icon) {
		return AppUtils.joinWithNewline(message_tip, 
				AppUtils.joinWithNewline(AppUtils.getResLabel(mContext, icon), icon_tip));
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}
	
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean openPreference(String actionPreference) {
		Class<?> clazz = MainPreferencesBaseHeader.class;
		if (AppUtils.useHeaderPreferences(mContext)) {
			clazz = MainPreferencesBase.class;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return false;
		}
		
		startActivity(getIntentPreference(actionPreference, mContext, clazz));
		return true;
	}

	public void removePreference(final Preference preference) {
		PreferenceScreen root;
		
		if (aPreference != null) {
			root = aPreference.getPreferenceScreen();
		} else if (fPreference != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			root = fPreference.getPreferenceScreen();
		} else {
			// Without a host there is no screen to remove from.
			return;
		}
		
		root.removePreference(preference);
	}
	
	/**
	 * Written through AppUtils.saveEditor; afterwards the backup helper, if any, is told the data
	 * changed.
	 */
	protected void saveSettings(String KEY, int value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		editor.putInt(KEY, value);
		AppUtils.saveEditor(editor);
		
		backupManagerDataChanged();
	}
	
	protected void saveSettings(String KEY, String value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		editor.putString(KEY, value);
		AppUtils.saveEditor(editor);
		
		backupManagerDataChanged();
	}
	
	public void startActivity(Intent intent) {
		if (aPreference != null) {
			aPreference.startActivity(intent);
		} else if (fPreference != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			fPreference.startActivity(intent);
		}
	}
	
	public void startActivityForResult(Intent intent, int requestCode) {
		// Any exception from launching, such as ActivityNotFoundException, is shown through
		// AppUtils.showException instead of propagating; startActivity above has no such catch.
		try {
			if (aPreference != null) {
				aPreference.startActivityForResult(intent, requestCode);
			} else if (fPreference != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				fPreference.startActivityForResult(intent, requestCode);
			}
		} catch (Exception e) {
			AppUtils.showException(e, mActivity);
		}
	}

}
