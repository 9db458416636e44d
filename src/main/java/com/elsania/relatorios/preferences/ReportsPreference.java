/*
 * Backs the report-sending settings screen. It finds the e-mail, SMS, WhatsApp and plain-text
 * checkboxes and the two message-text screens, shows stored values as summaries, and saves edits
 * through saveSettings. Checking e-mail, SMS or WhatsApp opens an input dialog instead of checking
 * the box. The box is checked only when a value comes back through onOkClicked (typed) or through
 * onActivityResult / onRequestPermissionsResult (picked from contacts). Codes 30003, 30005 and
 * 30006 route e-mail, SMS and WhatsApp values, and 2 and 3 route the begin and end messages; the
 * static getters let other code read the stored values with their defaults.
 */
package com.elsania.relatorios.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.elsania.relatorios.AppUtils;
import com.elsania.relatorios.CountryCodeHelper;
import com.elsania.relatorios.DialogHelper;
import com.elsania.relatorios.R;
import com.elsania.relatorios.widgets.AutoCompleteSearchLayout;

public class ReportsPreference extends PreferenceBase implements DialogHelper.DialogCallback {
  /**
   * Dialog request codes for the two message texts; they must stay distinct from the contact codes
   * 30003–30006, since onOkClicked switches on all of them together.
   */
  public static final int KEY_MESSAGEBEGIN = 2;
  public static final int KEY_MESSAGEEND = 3;
  public static final String KeyEmail = "prefReportsEmail";
  public static final String KeyEmailCheck = "prefReportsSendEmail";
  public static final String KeyMessageBegin = "prefReportsMessageBegin";
  public static final String KeyMessageEnd = "prefReportsMessageEnd";
  public static final String KeySMS = "prefReportsSMS";
  public static final String KeySMSCheck = "prefReportsSendSMS";
  public static final String KeyTextCheck = "prefReportsSendText";
  public static final String KeyWhatsApp = "prefReportsWhatsApp";
  public static final String KeyWhatsAppCheck = "prefReportsSendWhatsApp";
  /**
   * Passed along when the WhatsApp input dialog opens. PhoneSearchLayout launches its picker with
   * requestOffset + 30005, so an offset of 1 yields 30006, the code handled as WhatsApp here.
   */
  public static final int requestCodeWhatsapp = 1;
  /**
   * Bundle key under which data is stored as a string by onSaveInstanceState.
   */
  public static final String Key_Data = "data";
  /**
   * URI of the last contact picked. It is kept in a field so onRequestPermissionsResult can read
   * it again after a grant, and so it survives recreation through the instance state.
   */
  private Uri data;
  /**
   * Input widget of the dialog most recently opened by a checkbox listener. The SaveSend methods
   * offer a picked value to it first.
   */
  private AutoCompleteSearchLayout editText;
  private PreferenceScreen prefReportsMessageBegin;
  private PreferenceScreen prefReportsMessageEnd;
  private CheckBoxPreference prefReportsSendEmail;
  private CheckBoxPreference prefReportsSendSMS;
  private CheckBoxPreference prefReportsSendWhatsApp;

  public ReportsPreference(PreferenceActivity activity) {
    super(activity);
    // Runs findPreference on every key, so the preferences must already be inflated before this
    // object is built.
    LoadPreferences();
  }

  public ReportsPreference(PreferenceFragment fragment) {
    super(fragment);
    LoadPreferences();
  }

  /**
   * Returns an empty string when no address was ever stored.
   */
  public static String GetDefaultSendEmail(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(
        KeyEmail, "");
  }

  public static String GetDefaultSendSMS(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(
        KeySMS, "");
  }

  public static String GetDefaultSendWhatsApp(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(
        KeyWhatsApp, "");
  }

  /**
   * Falls back to the localized default text when the user has not edited the opening message.
   */
  public static String GetMessageBegin(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(
        KeyMessageBegin, context.getString(R.string.rpt_prefReportsMessageBeginDefault));
  }

  public static String GetMessageEnd(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(
        KeyMessageEnd, context.getString(R.string.rpt_prefReportsMessageEndDefault));
  }

  private void LoadPreferences() {
    prefReportsSendEmail = (CheckBoxPreference) findPreference(KeyEmailCheck);
    SetSummarySendEmail();
    prefReportsSendEmail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() { 
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (newValue.equals(Boolean.TRUE)) {
          // checking is confirmed only after an address was entered in the dialog
          editText = DialogHelper.createEmailWidget(GetDefaultSendEmail(mContext),
              R.string.rpt_prefReportsSend, R.string.rpt_email, mActivity, ReportsPreference.this);
          // Returning false rejects the change, so the box stays unchecked until
          // SaveSendEmail(String) calls setChecked(true).
          return false;
        }
        // Unchecking only notifies the backup manager; the stored address is kept, so it reappears
        // as the default next time.
        backupManagerDataChanged();
        return true;
      }
    });
    prefReportsSendSMS =  (CheckBoxPreference) findPreference(KeySMSCheck);
    SetSummarySendSMS();
    prefReportsSendSMS.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (newValue.equals(Boolean.TRUE)) {
          editText = DialogHelper.createPhoneWidget(GetDefaultSendSMS(mContext), R.string.rpt_prefReportsSend,
              R.string.rpt_SMS, mActivity, ReportsPreference.this);
          // Rejected for the same reason as e-mail; SaveSendSMS(String) checks the box later.
          return false;
        }
        backupManagerDataChanged();
        return true;
      }
    });
    prefReportsSendWhatsApp = (CheckBoxPreference) findPreference(KeyWhatsAppCheck);
    // The WhatsApp option is offered only when WhatsApp is installed; otherwise the checkbox is
    // removed from the "prefReportsSend" category and gets no listener.
    if (AppUtils.isWhatsAppInstalled(mContext)) {
      SetSummarySendWhatsApp();
      prefReportsSendWhatsApp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          if (newValue.equals(Boolean.TRUE)) {
            editText = DialogHelper.createPhoneWidget(GetDefaultSendWhatsApp(mContext),
                R.string.rpt_prefReportsSend, R.string.WhatsApp, mActivity, requestCodeWhatsapp, ReportsPreference.this);
            return false;
          }
          backupManagerDataChanged();
          return true;
        }
      });
    } else
      ((PreferenceCategory) findPreference("prefReportsSend")).removePreference(prefReportsSendWhatsApp);
    ((CheckBoxPreference) findPreference(KeyTextCheck)).setOnPreferenceChangeListener(
        new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The plain-text option needs no extra input, so the change is accepted at once and only
        // the backup is notified.
        backupManagerDataChanged();
        return true;
      }
    });
    prefReportsMessageBegin = (PreferenceScreen) findPreference(KeyMessageBegin);
    SetSummaryMessageBegin();
    prefReportsMessageBegin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
      @Override
      public boolean onPreferenceClick(Preference preference) {
        DialogHelper.createTextDialogRes(GetMessageBegin(mContext),
            R.string.rpt_prefReportsMessageBeginTitle, R.string.rpt_prefReportsMessageBeginTitle, mActivity,
            KEY_MESSAGEBEGIN, ReportsPreference.this);
        // Returning true marks the click as handled; the new text arrives later in onOkClicked
        // with KEY_MESSAGEBEGIN.
        return true;
      }
    });
    prefReportsMessageEnd = (PreferenceScreen) findPreference(KeyMessageEnd);
    SetSummaryMessageEnd();
    prefReportsMessageEnd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // KEY_MESSAGEEND routes the result to saveMessageEnd.
        DialogHelper.createTextDialogRes(GetMessageEnd(mContext),
          R.string.rpt_prefReportsMessageEndTitle, R.string.rpt_prefReportsMessageEndTitle, mActivity,
          KEY_MESSAGEEND, ReportsPreference.this);
        return true;
      }
    });
  }

  
  /**
   * Reads the address from the picked contact. It goes into the input widget while that is shown;
   * otherwise it is saved when non-empty.
   */
  private void SaveSendEmail() {
    String value = DialogHelper.getContactEmail(mActivity, data);
    if ((!DialogHelper.updateIfShown(editText, value)) && (!AppUtils.isEmptyString(value))) SaveSendEmail(value);
  }

  /**
   * setChecked does not go through the change listener, so checking the box here does not reopen
   * the dialog. The summary, checked state and stored value change together.
   */
  private void SaveSendEmail(String Email) {
    prefReportsSendEmail.setSummary(Email);
    prefReportsSendEmail.setChecked(true);
    saveSettings(KeyEmail, Email);
  }

  /**
   * Same flow as SaveSendEmail(), but it reads a phone number from the picked contact.
   */
  private void SaveSendSMS() {
    String phone = DialogHelper.getContactPhone(mActivity, data);
    if ((!DialogHelper.updateIfShown(editText, phone)) && (!AppUtils.isEmptyString(phone))) this.SaveSendSMS(phone);
  }

  private void SaveSendSMS(String phone) {
    prefReportsSendSMS.setSummary(phone);
    prefReportsSendSMS.setChecked(true);
    saveSettings(KeySMS, phone);
  }

  private void SaveSendWhatsApp() {
    String phone = DialogHelper.getContactPhone(mActivity, data);
    if ((!DialogHelper.updateIfShown(editText, phone)) && (!AppUtils.isEmptyString(phone))) SaveSendWhatsApp(phone);
  }

  private void SaveSendWhatsApp(String phone) {
    // store the number in international form, adding the country dialing code when missing; an
    // empty number stays empty, so the report goes as a text share where the user picks the chat
    if (!AppUtils.isEmptyString(phone) && !phone.startsWith("+")) {
      // Example with dialing code "44": "7700900123" becomes "+447700900123", and "447700900123"
      // becomes "+447700900123". A number that already begins with the code's digits is taken to
      // include it.
      String dialingCode = new CountryCodeHelper().getDialingCode(mContext);
      if (!phone.startsWith(dialingCode)) phone = '+' + dialingCode.concat(phone);
      else phone = '+' + phone;
    }
    prefReportsSendWhatsApp.setSummary(phone);
    prefReportsSendWhatsApp.setChecked(true);
    saveSettings(KeyWhatsApp, phone);
  }

  /**
   * Shows the stored opening message, or its default, as the summary.
   */
  private void SetSummaryMessageBegin() {
    prefReportsMessageBegin.setSummary(GetMessageBegin(mContext));
  }

  private void SetSummaryMessageEnd() {
    prefReportsMessageEnd.setSummary(GetMessageEnd(mContext));
  }

  /**
   * Shows the stored address; an empty summary means none was stored.
   */
  private void SetSummarySendEmail() {
    prefReportsSendEmail.setSummary(GetDefaultSendEmail(mContext));
  }

  private void SetSummarySendSMS() {
    prefReportsSendSMS.setSummary(GetDefaultSendSMS(mContext));
  }

  private void SetSummarySendWhatsApp() {
    prefReportsSendWhatsApp.setSummary(GetDefaultSendWhatsApp(mContext));
  }

  /**
   * Updates the visible summary before saving, so the screen matches the stored text without a
   * reload.
   */
  private void saveMessageBegin(String message) {
    prefReportsMessageBegin.setSummary(message);
    saveSettings(KeyMessageBegin, message);
  }

  private void saveMessageEnd(String message) {
    prefReportsMessageEnd.setSummary(message);
    saveSettings(KeyMessageEnd, message);
  }

  // 30003: e-mail contact pick, 30005: phone contact pick, 30006: WhatsApp phone contact pick
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Cancelled pickers are ignored, and data keeps any earlier value.
    if (resultCode == Activity.RESULT_OK) {
      try {
        switch (requestCode) {
          case 30003:
            data = intent.getData();
            SaveSendEmail();
            break;
          case 30005:
            data = intent.getData();
            SaveSendSMS();
            break;
          case 30006:
            data = intent.getData();
            SaveSendWhatsApp();
            break;
        }
      } catch (Exception err) {
        // Any failure while reading the picked contact is shown to the user instead of crashing
        // the screen.
        AppUtils.showException(err, mActivity);
      }
    }
  }

  @Override
  public void onOkClicked(int requestCode, String inputResult) {
    // Typed values from the contact dialogs and edited texts from the message dialogs all arrive
    // here. A code not listed is ignored.
    switch (requestCode) {
      case 30003:
        SaveSendEmail(inputResult);
        break;
      case 30005:
        SaveSendSMS(inputResult);
        break;
      case 30006:
        SaveSendWhatsApp(inputResult);
        break;
      case KEY_MESSAGEBEGIN:
        saveMessageBegin(inputResult);
        break;
      case KEY_MESSAGEEND:
        saveMessageEnd(inputResult);
        break;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // When permission is granted, the contact read is repeated with the URI already held in data;
    // a denial leaves the settings unchanged.
    if (AppUtils.checkPermissionResult(mActivity, grantResults)) switch (requestCode) {
      case 30003:
        SaveSendEmail();
        break;
      case 30005:
        SaveSendSMS();
        break;
      case 30006:
        SaveSendWhatsApp();
        break;
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Only a non-empty stored string replaces data.
    String value = savedInstanceState.getString(Key_Data);
    if (!AppUtils.isEmptyString(value))
      this.data = Uri.parse(value);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Without a picked contact nothing is written, so restore leaves data untouched.
    Uri uri = this.data;
    if (uri != null)
      outState.putString(Key_Data, uri.toString());
  }
}
