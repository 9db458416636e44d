/*
 * Input for an e-mail address, with suggestions drawn from the device contacts and a search button
 * that opens the system contact picker. When READ_CONTACTS is granted, a cursor adapter queries
 * e-mail rows matching the typed text and inserts the chosen address. A successful pick is
 * returned to the activity with request code 30003, and the hosting dialog is cancelled so the
 * result path takes over.
 */
package com.elsania.relatorios.widgets;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FilterQueryProvider;

import com.elsania.relatorios.AppUtils;
import android.widget.SimpleCursorAdapter;

public class EmailSearchLayout extends AutoCompleteSearchLayout {
  private SimpleCursorAdapter contactAdapter;
  private Activity             activity;

  public EmailSearchLayout(Activity activity, AttributeSet attrs) {
    super(activity, attrs);
    this.activity = activity;
    // The search button gets a listener only when initContactAdapter returns true.
    if (initContactAdapter()) {
      this.setOnClickSearchListener(new View.OnClickListener() {
        public void onClick(View view) {
          if (launchEmailPicker()) dismissDialog();
        }
      });
    }
  }

  /**
   * Returns false only when READ_CONTACTS is missing on a release older than M; from M on, the
   * button stays so it can still launch the picker, but no suggestions are attached.
   */
  private boolean initContactAdapter() {
    autoCompleteView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    if (AppUtils.hasPermission(this.context, android.Manifest.permission.READ_CONTACTS)) {
      // The adapter starts with no cursor; each filter run supplies one through queryEmails.
      contactAdapter = new SimpleCursorAdapter(this.context, 
          android.R.layout.simple_list_item_2, null,
          new String[] { ContactsContract.Contacts.DISPLAY_NAME, 
            ContactsContract.CommonDataKinds.Email.DATA }, 
            new int[] { android.R.id.text1, android.R.id.text2 });
      contactAdapter.setFilterQueryProvider(new FilterQueryProvider() { 
        public Cursor runQuery(CharSequence constraint) {
          return queryEmails(constraint);
        }
      });
      contactAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() { 
        public CharSequence convertToString(Cursor cursor) {
          // Choosing a suggestion puts the address, not the display name, into the field.
          return cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
        }
      });
      this.setAdapter(contactAdapter);
    } else if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) { 
      // without runtime permissions the contacts cannot be searched at all
      this.hideSearchButton();
      return false;
    }
    return true;
  }
  
  public static Intent getIntentPickEmail() {
    Intent result;
    // From ECLAIR on, the picker lists e-mail rows; older releases fall back to picking a person.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
      result = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
      result.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
    } else result = new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
    return result;
  }

  public boolean launchEmailPicker() {
    boolean result;
    try {
      // Code 30003 is the one the settings screen treats as an e-mail pick.
      activity.startActivityForResult(getIntentPickEmail(), 30003);
      result = true;
    } catch (Exception e) {
      AppUtils.showException(e, activity);
      result = false;
    }
    return result;
  }

  @TargetApi(Build.VERSION_CODES.ECLAIR)
  public Cursor queryEmails(CharSequence constraint) {
    // GLOB compares case-sensitively, so both columns are upper-cased to match the upper-cased
    // query.
    StringBuilder where = new StringBuilder();
    where.append("UPPER(");
    where.append(ContactsContract.CommonDataKinds.Email.DATA);
    where.append(") GLOB ?");
    where.append(" OR UPPER(");
    where.append(ContactsContract.Contacts.DISPLAY_NAME);
    where.append(") GLOB ?");

    // Typing "ann" gives "ANN*", which matches addresses starting with ANN, and "*ANN*", which
    // matches names containing ANN anywhere.
    String query = constraint.toString().toUpperCase();
    String argumentStart = query + '*';
    String argumentAny = '*' + query + '*';
    String[] selectionArgs = new String[] { argumentStart, argumentAny };

    final String[] PROJECTION = new String[] { ContactsContract.Contacts._ID,
      ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA };

    // Null sort order leaves the row order to the contacts provider.
    return context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, where.toString(), selectionArgs, null);
  }
}
