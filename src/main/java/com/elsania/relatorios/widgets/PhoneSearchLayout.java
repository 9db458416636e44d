/*
 * Input for a phone number, with suggestions drawn from the device contacts and a search button
 * that opens the system phone picker. When READ_CONTACTS is granted, a cursor adapter queries
 * phone rows matching the typed text and inserts the chosen number. Picker results come back with
 * request code 30005 plus requestOffset, which lets two callers share this widget and still be
 * told apart.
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

public class PhoneSearchLayout extends AutoCompleteSearchLayout {
  private Activity             activity;
  private SimpleCursorAdapter contactAdapter;
  /**
   * Added to 30005 when the picker is launched: 0 gives 30005 and 1 gives 30006.
   */
  public int                   requestOffset = 0;

  public PhoneSearchLayout(Activity activity, AttributeSet attrs) {
    super(activity, attrs);
    this.activity = activity;
    // The search button gets a listener only when initContactAdapter returns true.
    if (this.initContactAdapter()) {
      this.setOnClickSearchListener(new OnClickListener() {
        public void onClick(View v) {
          if (launchPhonePicker()) dismissDialog();
        }
      });
    }
  }

  /**
   * Returns false only when READ_CONTACTS is missing on a release older than M; from M on, the
   * button stays for the picker without suggestions.
   */
  private boolean initContactAdapter() {
    autoCompleteView.setInputType(InputType.TYPE_CLASS_PHONE);
    if (AppUtils.hasPermission(this.context, android.Manifest.permission.READ_CONTACTS)) {
      contactAdapter = new SimpleCursorAdapter(this.context, 
          android.R.layout.simple_list_item_2, null,
          new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
          new int[] { android.R.id.text1, android.R.id.text2 });
      contactAdapter.setFilterQueryProvider(new FilterQueryProvider() { 
        public Cursor runQuery(CharSequence constraint) {
          return queryPhones(constraint);
        }
      });
      contactAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
        public CharSequence convertToString(Cursor cursor) {
          // Choosing a suggestion puts the number, not the display name, into the field.
          return cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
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

  public static Intent getIntentPickPhone() {
    // From ECLAIR on, the picker lists phone rows; older releases pick a person.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
      return new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
    } else {
      return new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
    }
  }

  public boolean launchPhonePicker() {
    try {
      activity.startActivityForResult(getIntentPickPhone(), requestOffset + 30005);
    } catch (Exception e) {
      AppUtils.showException(e, activity);
      return false;
    }
    return true;
  }

  @TargetApi(Build.VERSION_CODES.ECLAIR)
  public Cursor queryPhones(CharSequence constraint) {
    // execute the phone query statement
    StringBuilder where = new StringBuilder();
    where.append("data1");
    where.append(" GLOB ?");
    where.append(" OR UPPER(");
    where.append(ContactsContract.Contacts.DISPLAY_NAME);
    where.append(") GLOB ?");

    // Typing "12" gives "12*", which matches numbers starting with 12, and "*12*", which matches
    // names containing 12.
    String query = constraint.toString().toUpperCase();
    String argumentStart = query + '*';
    String argumentAny = '*' + query + '*';
    String[] selectionArgs = new String[] { argumentStart, argumentAny };

    final String[] PROJECTION = new String[] { ContactsContract.Contacts._ID,
      ContactsContract.Contacts.DISPLAY_NAME,
      ContactsContract.CommonDataKinds.Phone.NUMBER };
    // The projection includes _ID because the cursor adapter requires that column.
    return context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, where.toString(), selectionArgs, null);
  }
}
