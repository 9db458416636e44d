/*
 * Sets up the general settings screen. It offers a student list editor backed by RecordDatabase,
 * checkboxes that notify backup of changes, a reminder toggle that schedules or cancels the
 * reminder alarm, and a checkbox that turns on only after a name is entered in a dialog. The class
 * is its own dialog callback and group listener, so the dialog result and the picker's add, edit
 * and delete events all come back to methods here. Each of those methods opens and closes its own
 * database connection.
 */
package com.elsania.relatorios.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.elsania.relatorios.AlarmReceiver;
import com.elsania.relatorios.AppUtils;
import com.elsania.relatorios.DialogHelper;
import com.elsania.relatorios.R;
import com.elsania.relatorios.RecordDatabase;

public class GeneralPreference extends PreferenceBase implements
        DialogHelper.DialogCallback, AppUtils.GroupListener {
	private PreferenceScreen prefEstudos;
    private static final String KEY_prefConfRemindReport = "prefConfRemindReport";
    public static final String KEY_prefTPUser = "prefTPUser";
    private CheckBoxPreference LDCPref;

    /**
     * Defaults to true when the setting has never been saved.
     */
    public static boolean getRemindReport(Context context) {
        return getRemindReport(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public static boolean getRemindReport(SharedPreferences prefs) {
        return prefs.getBoolean(KEY_prefConfRemindReport, true);
    }

    public GeneralPreference(PreferenceActivity activity) {
        super(activity);
        LoadPreferences();
    }

    public GeneralPreference(PreferenceFragment preferenceFragment) {
        super(preferenceFragment);
        LoadPreferences();
    }

	private void LoadPreferences() {
        // Categoria "Estudos"
        prefEstudos = (PreferenceScreen) findPreference("prefConfEstudos");
		prefEstudos
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The helper is closed in finally even when the query or the picker call
						// throws.
						RecordDatabase localDb = new RecordDatabase(mContext, true);
						try {
							localDb.open();

							Cursor cursor = localDb.getStudentsList(false, true);
									AppUtils.showUserPicker(cursor,
											prefEstudos.getTitle(), true,
                                            mActivity,
                                            GeneralPreference.this,
                                            "estudantes");
						} finally {
							localDb.closeHelper();
                        }
                        return true;
                    }
                });

        // Shared by the plain checkboxes: it only tells backup that data changed and then accepts
        // the new value.
        Preference.OnPreferenceChangeListener cbChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                backupManagerDataChanged();
                return true;
            }

        };

        // Categoria "Configurações"
        CheckBoxPreference pref = (CheckBoxPreference) findPreference("prefConfNewItem");
        // On older SDKs this checkbox is removed from its category instead of being given
        // summaries.
        if (AppUtils.isModernSdk()) {
            pref.setSummaryOn(R.string.prefConfNewItemOn);
            pref.setSummaryOff(R.string.prefConfNewItemOff);
        } else {
            ((PreferenceCategory)findPreference("prefConf")).removePreference(pref);
        }
        pref.setOnPreferenceChangeListener(cbChangeListener);

        pref = (CheckBoxPreference) findPreference(KEY_prefConfRemindReport);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                // Enabling schedules the reminder and shows the background-apps prompt, and
                // disabling cancels the reminder; returning true lets the new value be stored.
                if (newValue.equals(Boolean.TRUE)) {
                    AlarmReceiver.scheduleReminderSetting(mContext, true);
                    AppUtils.showBackgroundAppsPrompt(mContext);
                } else {
                    AlarmReceiver.cancelReminder(mContext);
                }
                backupManagerDataChanged();
                return true;
            }
        });
        LDCPref = (CheckBoxPreference) findPreference("prefConfRBC");
        setSummaryRBCPref();
        LDCPref.setOnPreferenceChangeListener(cbChangeListener);
        LDCPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                // Turning the box on is refused here, since returning false keeps it unchecked,
                // and a dialog asks for the name instead. onOkClicked then saves the name and
                // checks the box. Turning the box off is accepted directly.
                if (newValue.equals(Boolean.TRUE)) {
                    String tpName = AppUtils.getTpUserName(mContext);
                    DialogHelper.createCapWordsDialog(tpName,
                            R.string.rpt_TheocraticProjects_pref, R.string.tp_usernamerequest, mActivity, 0, GeneralPreference.this);
                    return false;
                }
                backupManagerDataChanged();
                return true;
            }
        });
        pref = (CheckBoxPreference) findPreference("prefConfMiles");
        pref.setOnPreferenceChangeListener(cbChangeListener);
	}

    /**
     * The checked summary includes the currently stored name, so it has to be refreshed after a
     * new name is saved.
     */
    private void setSummaryRBCPref() {
        LDCPref.setSummaryOn(mContext.getString(R.string.rpt_TheocraticProjects_prefOn,
                AppUtils.getTpUserName(mContext)));
    }

    @Override
    public void close() {
        dispose();
    }

    /**
     * The group tag is not used. Each of the three student callbacks opens the database, applies
     * one change by id or by name, and closes the database in finally.
     */
    @Override
    public void onDeleteGroup(String groupTag, long studentID) {
        RecordDatabase localDb = new RecordDatabase(mContext, false);
        try {
            localDb.open();

            localDb.deleteStudent(studentID);
        } finally {
            localDb.close();
        }
    }

    @Override
    public void onEditGroup(String groupTag, long studentID, String newName,
            boolean isActive) {
        RecordDatabase localDb = new RecordDatabase(mContext, false);
        try {
            localDb.open();

            localDb.updateStudent(studentID, newName, isActive);
        } finally {
            localDb.close();
        }
    }

    @Override
    public void onNewGroup(String groupTag, String name, boolean isActive) {
        RecordDatabase localDb = new RecordDatabase(mContext, false);
        try {
            localDb.open();

            localDb.insertStudent(name, isActive);
        } finally {
            localDb.close();
        }
    }

    @Override
    public void onOkClicked(int DialogId, String inputResult) {
        saveSettings(KEY_prefTPUser, inputResult);
        LDCPref.setChecked(true);
        setSummaryRBCPref();
    }
}
