/*
 * Lets the user pick the app language, a date format and a first day of the week, and exports the
 * app's strings to a spreadsheet for translators. LoadPreferences wires each list preference to a
 * change listener. The static getters read the saved date settings back for other code. An export
 * runs in this order: the translate list opens a chooser dialog, ExportTranslation asks for
 * storage permission, and a background thread calls ExportResources, which reads every string in
 * the source and target locales and passes them to ExportResourcesToXlsx. The chosen languages sit
 * in two fields, so an export can resume after the permission callback.
 */
package com.elsania.relatorios.preferences;

import app.xml.XlsxWorkbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.ListView;

import com.elsania.relatorios.AppUtils;
import com.elsania.relatorios.FileUtils;
import com.elsania.relatorios.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressWarnings("deprecation")
public class LanguagePreference extends PreferenceBase {

	/**
	 * Keys of the two settings in the default shared preferences, shared by the static getters and
	 * the list preferences.
	 */
	private static final String KeyPrefDateFormat = "prefDateFormat";
	private static final String KeyPrefDateFirstDay = "prefDateFirstDay";

	/**
	 * Each value is also the index of its label in getEntries, and getDateFormatPattern relies on
	 * that match.
	 */
	private static final String DateFormatSystem = "0";
	private static final String DateFormatDDMMYYYY = "1";
	private static final String DateFormatYYYYMMDD = "2";
	private static final String DateFormatMMDDYYYY = "3";
	private ListPreference prefDateFormat;
	private ListPreference prefDateFirstDay;

	/**
	 * Request code that routes the storage permission result back to ExportTranslation.
	 */
	private static final int PERMISSION_OPENRECORDS_EXPORT = 8460;
	/**
	 * Set by the chooser dialog and read by ExportTranslation, so a retry after a permission grant
	 * reuses the same choice.
	 */
	private String exportTranslationFrom;
	private int exportTranslationTo;
	private final String coma = ",";

	public LanguagePreference(PreferenceActivity activity){
		super(activity);
		LoadPreferences();
	}

	public LanguagePreference(PreferenceFragment fragment){
		super(fragment);
		LoadPreferences();
	}

	/**
	 * One exported string: its key and resource id, its text in the source language, its text in
	 * the target language, and a note for translators.
	 */
	private static class ResourceItem {
		public String Key;
		public String ValueFrom;
		public String ValueTo;
		public String Obs;
		public int Quantity;
		public int Id;
		public int Index;
		public ResourceItem(int id, String key, String value) {
			Id = id;
			Key = key;
			ValueFrom = escapeLineBreaks(value);
			Quantity = 0;
			Index = -1;
			StringBuilder obs = new StringBuilder();
			// Builds the note from key suffixes and placeholders. For example, key "x_plural" with
			// "%d items" gives "plural; %d is a parameter; ".
			if (key.endsWith("_plural")) { obs.append("plural; ");
			} else if (key.endsWith("_short")) { obs.append("if too long use shorter word; ");
			} else if (key.endsWith("_abrev")) { obs.append("abbreviated; "); }
			// Tests for the two-character text backslash-n, which escapeLineBreaks has already
			// produced from real line breaks.
			if (ValueFrom.contains("\\n")) { obs.append("\\n is a break line; "); }
			if (ValueFrom.contains("%d")) { obs.append("%d is a parameter; "); }
			if (ValueFrom.contains("%s")) { obs.append("%s is a parameter; "); }
			if (obs.length()>0 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				// The insert runs before obs.length() is read, so the cut of two characters
				// removes the trailing "; " and gives "(plural; %d is a parameter)". Obs stays
				// null when nothing applies.
				Obs = obs.insert(0, "(").substring(0,obs.length()-2).concat(")");
			}
		}

		/**
		 * Mantem o codigo entre as linhas para efeito de translacao
		 */
		private String escapeLineBreaks(String value) {
			return value.replace("\n", "\\n");
		}

		/**
		 * A target text equal to the source text is stored as empty, so untranslated strings show
		 * a blank target cell.
		 */
		public void setValueTo(String valueTo) {
			this.ValueTo = escapeLineBreaks(valueTo);
			if (ValueTo.equals(ValueFrom)) {
				ValueTo = "";
			}
		}
	}

	/**
	 * Strings whose names start with "ref_" are left out of the export.
	 */
	private boolean translateResource(String key) {
		return !key.startsWith("ref_");
	}

	/**
	 * Gives the day, month and year order for the saved format. For example, "2" gives y, M, d. An
	 * empty, system or unknown value falls back to the platform order.
	 */
	public static char[] getDateFormatOrder(Context context) {
		String format = PreferenceManager.getDefaultSharedPreferences(context).getString(KeyPrefDateFormat, DateFormatSystem);
			if(AppUtils.isEmptyString(format) || format.equals(LanguagePreference.DateFormatSystem)) {
				return DateFormat.getDateFormatOrder(context);
			} else switch (format) {
				case LanguagePreference.DateFormatDDMMYYYY:
					return new char[]{ 'd','M','y' };
				case LanguagePreference.DateFormatYYYYMMDD:
					return new char[]{ 'y','M','d' };
				case LanguagePreference.DateFormatMMDDYYYY:
					return new char[]{ 'M','d','y' };
				default:
					return DateFormat.getDateFormatOrder(context);
		}
	}

	/**
	 * Turns the saved value into a pattern by using it as an index into the labels. For example,
	 * "1" picks "DD/MM/YYYY", which becomes "dd/MM/yyyy". Returns null for the system choice, an
	 * empty value or an index past the end.
	 */
	public static String getDateFormatPattern(Context context) {
		String format = PreferenceManager.getDefaultSharedPreferences(context).getString(KeyPrefDateFormat, DateFormatSystem);
		if(!AppUtils.isEmptyString(format) && !format.equals(LanguagePreference.DateFormatSystem)) {
			CharSequence[] items = getEntries(context);
			int index = AppUtils.parseIntOrZero(format);
			if(index < items.length) {
				String pattern = items[index].toString();
				return pattern.replaceAll("Y{4}", "yyyy").replaceAll("D{2}", "dd");
			}
		}
		return null;
	}

	private static CharSequence[] getEntries(Context context) {
		return new CharSequence[] { context.getString(R.string.com_dateformat_system), "DD/MM/YYYY", "YYYY/MM/DD", "MM/DD/YYYY" };
	}

	/**
	 * Returns a Calendar day constant, where Sunday is 1 and Monday is 2. Any parsed value outside
	 * 1 to 7 becomes Monday.
	 */
	public static int getFirstDayOfWeek(Context context) {
		String firstDay = PreferenceManager.getDefaultSharedPreferences(context).getString(KeyPrefDateFirstDay, "");
		int day = AppUtils.parseIntOrDefault(firstDay, Calendar.MONDAY);
		if (day < 1 || day > 7) {
			return Calendar.MONDAY;
		}
		return day;
	}

	private static CharSequence[] getEntriesFirstDay(Context context) {
		return new CharSequence[] { context.getString(R.string.com_WeekDaysSunday_2), context.getString(R.string.com_WeekDaysMonday_2)};
	}

	/**
	 * The first-day setting is offered only on Lollipop and later. Older versions remove it from
	 * the screen.
	 */
	public static boolean FirstDayOfWeekAvailable() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
	}

	private void LoadPreferences() {
		ListPreference prefConflanguage = (ListPreference)findPreference("prefConflanguage");
		// With no stored value the entry is null, so the first language is selected so that the
		// summary has text.
		if (prefConflanguage.getEntry() == null) {
			prefConflanguage.setValueIndex(0);
		}
		prefConflanguage.setSummary(prefConflanguage.getEntry());
		prefConflanguage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			@SuppressWarnings("deprecation")
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Stores the new locale, then finishes the activity and restarts it with the same
				// intent so the screens reload in that language. RESULT_OK is set before
				// finishing.
				backupManagerDataChanged();
				AppUtils.setAppLocale(mActivity, (String) newValue);
				Intent intent = mActivity.getIntent();
				mActivity.setResult(Activity.RESULT_OK);
				mActivity.finish();
				startActivity(intent);
				return true;
			}
		});
		final ListPreference prefLanguageTranslate = (ListPreference)findPreference("prefLanguageTranslate");
		prefLanguageTranslate.setEntries(R.array.LanguagesName);
		prefLanguageTranslate.setEntryValues(R.array.LanguagesValues);
		// Clears any stored value so the list works as an action, not a saved setting.
		prefLanguageTranslate.setValue(null);
		prefLanguageTranslate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			@SuppressWarnings("deprecation")
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final String From = (String)newValue;
				String[] names = mContext.getResources().getStringArray(R.array.LanguagesName);
				// Shifts the names left by one, dropping the first entry, and puts "Other" in the
				// last slot. Dialog position i therefore matches LanguagesName[i + 1], which
				// getLanguage and getLanguageName also use. "Other" is preselected.
				for (int i = 0; i<names.length-1; i++) {
					names[i] = names[i+1];
				}
				names[names.length-1] = "Other";
				new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.export_translation, prefLanguageTranslate.getEntries()[prefLanguageTranslate.findIndexOfValue(From)]))
						.setSingleChoiceItems(names, names.length-1, null)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ListView listView = ((AlertDialog)dialog).getListView();
								exportTranslationFrom = From;
								// The checked position is a dialog index, not an index into
								// LanguagesValues.
								exportTranslationTo = listView.getCheckedItemPosition();
								ExportTranslation();
							}
						}).setCancelable(true).setNegativeButton(android.R.string.cancel, null).show();
				return true;
			}
		});
		prefDateFormat = (ListPreference)findPreference(KeyPrefDateFormat);
		LoadPrefDateFormatEntries();
		setSummaryPrefDateFormat();

		prefDateFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				setSummaryPrefDateFormat((String)newValue);
				backupManagerDataChanged();
				return true;
			}
		});
		prefDateFirstDay = (ListPreference)findPreference(KeyPrefDateFirstDay);

		if(FirstDayOfWeekAvailable()){
			LoadPrefDateFirstDayEntries();
			setSummaryPrefDateFirstDay();
			prefDateFirstDay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					setSummaryPrefDateFirstDay((String) newValue);
					backupManagerDataChanged();
					return true;
				}
			});
		}else{
			// The first-day preference lives in the category "prefDate" and is removed from it
			// when the feature is unavailable.
			PreferenceCategory prefDateFormatGroup = (PreferenceCategory) findPreference("prefDate");
			prefDateFormatGroup.removePreference(prefDateFirstDay);
		}
	}

	private void LoadPrefDateFormatEntries() {
		prefDateFormat.setEntries(getEntries(mContext));
		CharSequence[] values = {DateFormatSystem, DateFormatDDMMYYYY, DateFormatYYYYMMDD, DateFormatMMDDYYYY};
		prefDateFormat.setEntryValues(values);
	}

	private void LoadPrefDateFirstDayEntries() {
		prefDateFirstDay.setEntries(getEntriesFirstDay(mContext));
		CharSequence[] values = {String.valueOf(Calendar.SUNDAY), String.valueOf(Calendar.MONDAY)};
		prefDateFirstDay.setEntryValues(values);
	}

	private void setSummaryPrefDateFirstDay() {
		setSummaryPrefDateFirstDay(prefDateFirstDay.getValue());
	}

	private void setSummaryPrefDateFirstDay(String value) {
		setSummaryPrefDate(value, prefDateFirstDay);
	}

	private void setSummaryPrefDateFormat() {
		setSummaryPrefDateFormat(prefDateFormat.getValue());
	}

	private void setSummaryPrefDateFormat(String value) {
		setSummaryPrefDate(value, prefDateFormat);
	}



	/**
	 * Shared by both list preferences; an unknown value shows the first entry.
	 */
	private static void setSummaryPrefDate(String value, ListPreference prefDate) {
		// A value that is not found gives -1, which becomes 0. The length check keeps an empty
		// entry list from throwing.
		int index = prefDate.findIndexOfValue(value);
		if (index < 0) { index = 0; }
		if (index < prefDate.getEntries().length) {
			prefDate.setSummary(prefDate.getEntries()[index]);
		}
	}

	/**
	 * Runs on a worker thread. Any failure is shown, not thrown, and the sheet is shared only when
	 * a URI came back.
	 */
	private Runnable GetRunnableExport(final Activity activity, final String From, final int index) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					String subject = activity.getString(R.string.com_prefLanguageTranslateTitle_2);
					Uri uri = ExportResources(activity, From, index);
					if (uri != null) {
						AppUtils.shareSpreadsheet(activity, uri, subject, getLanguageName(index));
					}
				} catch (Exception ex) {
					AppUtils.showException(ex, activity);
				}
			}
		};
	}

	private Uri ExportResources(Activity activity, String From, int index) {
		try {
			// Declared outside the inner try so the last key and id read are logged if reading a
			// string fails.
			String Key = null;
			int Id = 0;
			try {
				Configuration configuration = new Configuration();
				configuration.locale = AppUtils.parseLocale(From);
				Resources res = mContext.getResources();
				// Switches the shared Resources to the source locale. The finally block below
				// restores the user's language whether the export succeeds or fails.
				res.updateConfiguration(configuration, null);
				List<ResourceItem> list = new ArrayList<ResourceItem>();
				// Reads every public static field of R.string by reflection. getInt ignores its
				// argument for static fields.
				Field[] fields = R.string.class.getFields();
				for (Field field : fields) {
					Key = field.getName();
					if (translateResource(Key)) {
						Id = field.getInt(R.string.class);
						String Value = res.getString(Id);
						list.add(new ResourceItem(Id, Key, Value));
					}
				}
				String toLanguage = getLanguage(index);
				// For "Other" no target locale exists, so ValueTo stays null in every item and the
				// target column is left blank.
				if (!isOtherLanguage(index)){
					configuration.locale = AppUtils.parseLocale(toLanguage);
					res.updateConfiguration(configuration, null);
					for (ResourceItem item : list) {
						// Quantity chooses how the target text is read: -1 reads item Index of a
						// string array, 0 reads a plain string, and any other value reads a
						// quantity string.
						if (item.Quantity == -1) {
							item.setValueTo(res.getStringArray(item.Id)[item.Index]);
						} else if (item.Quantity == 0) {
							item.setValueTo(res.getString(item.Id));
						} else {
							item.setValueTo(res.getQuantityString(item.Id, item.Quantity));
						}
					}
				}
				return ExportResourcesToXlsx(activity, From, toLanguage, list);
			} catch(Exception ex) {
				Log.e("Error", "Key=" + Key);
				Log.e("Error", "Id=" + Id);
				AppUtils.showException(ex, mActivity);
				return null;
			}
		} finally {
			AppUtils.applyLanguagePreference(mActivity);
		}
	}

	/**
	 * Writes one sheet named "Strings": seven preset top rows, a header row, one row per string,
	 * and a footer. Returns the written URI, or null after showing any error.
	 */
	private Uri ExportResourcesToXlsx(Activity activity, String FromLanguage, String ToLanguage, List<ResourceItem> list) {
		try {
			XlsxWorkbook xls = new XlsxWorkbook();
			final XlsxWorkbook.Sheet sheet = xls.newNamedSheet("Strings");
			final XlsxWorkbook.CellFormat error = xls.createDefaultFormat();
			error.alignment = new XlsxWorkbook.CellAlignment(XlsxWorkbook.CellAlignment.HorizontalAlignment.Automatic);
			error.alignment.indent = 1;
			XlsxWorkbook.Font font = xls.copyFont();
			font.bold = true;
			font.color = new XlsxWorkbook.Color(XlsxWorkbook.Color.IndexedColor.Red);
			XlsxWorkbook.CellFormat header = xls.createFormat(font);
			header.alignment = new XlsxWorkbook.CellAlignment(XlsxWorkbook.CellAlignment.HorizontalAlignment.Center);
			// Preset rows 0 to 6: rows 1 to 3 are 32 points tall with the indented style, rows 0,
			// 4, 5 and 6 are hidden, and row 5 also gets the red bold centred style.
			rowAt(sheet, 0, 0).hidden = 1;
			setRowStyle(rowAt(sheet, 1, 32), error);
			setRowStyle(rowAt(sheet, 2, 32), error);
			setRowStyle(rowAt(sheet, 3, 32), error);
			rowAt(sheet, 4, 0).hidden = 1;
			XlsxWorkbook.Sheet.Row changesRow = rowAt(sheet, 5, 0);
			changesRow.hidden = 1;
			setRowStyle(changesRow, header);
			rowAt(sheet, 6, 0).hidden = 1;
			XlsxWorkbook.Font fontb = xls.copyFont();
			fontb.bold = true;
			XlsxWorkbook.CellBorder border = xls.newBorder();
			border.left.style = border.right.style = border.top.style = border.bottom.style = XlsxWorkbook.BorderSide.BorderStyle.thin;
			XlsxWorkbook.CellFormat header2 = xls.createFormat(fontb);
			header2.border = border;
			// Columns: A key, B source text, C target text, D note, E a copy of the target text, F
			// a change marker, G a ready XML line.
			XlsxWorkbook.Sheet.Row headerRow = sheet.addRow();
			headerRow.addSharedString(0, "Key").setStyle(header2);
			headerRow.addSharedString(1, FromLanguage).setStyle(header2);
			headerRow.addSharedString(2, ToLanguage).setStyle(header2);
			headerRow.addSharedString(3, activity.getString(R.string.com_notes_2)).setStyle(header2);
			headerRow.addSharedString(4, "Original String").setStyle(header2);
			headerRow.addSharedString(5, "Changes").setStyle(header2);
			headerRow.addSharedString(6, "Key String").setStyle(header2);
			headerRow.addSharedString(7, "to submit, please send to translations@mail.example");

			for (ResourceItem item : list) {
				XlsxWorkbook.Sheet.Row row = sheet.addRow();
				row.addSharedString(0, item.Key);
				row.addSharedString(1, item.ValueFrom).setStyle(error);
				row.addSharedString(2, item.ValueTo).setStyle(error);
				row.addSharedString(3, item.Obs).setStyle(error);
				row.addSharedString(4, item.ValueTo);
				// F shows "X" when the translator has edited C away from the copy kept in E. For
				// example, rowIndex 9 gives IF(C9=E9, "", "X").
				row.addFormula(5, "IF(C" + row.rowIndex + "=E" + row.rowIndex + ", \"\", \"X\")");
				// Doubled quotes are the spreadsheet escape for one quote, so G produces <string
				// name="key">text</string> when C is not empty.
				row.addFormula(6, "IF(C" + row.rowIndex + "=\"\", \"\", CONCATENATE(\"<string name=\"\"\", A" + row.rowIndex + ", \"\"\">\", C" + row.rowIndex + ", \"</string>\"))");
			}
			XlsxWorkbook.Sheet.Row footer = sheet.addRow();
			footer.addSharedString(7, "to submit, please send to translations@mail.example");
			// Sets the sheet's last row index five rows past the footer.
			sheet.lastRowIndex = footer.rowIndex+5;
			// For example, "pt" to "en" gives Strings_from_pt_to_en.xlsx, and "Other" gives
			// Strings_from_pt_to_Other.xlsx.
			String fileName = "Strings_from_".concat(FromLanguage).concat("_").concat("to_").concat(ToLanguage).concat(".xlsx");
			Uri uri = getUri(this.mContext, fileName);
			xls.write(this.mContext, this.mContext.getContentResolver().openOutputStream(uri));
			return uri;
		} catch (Exception ex) {
			AppUtils.showException(ex, mActivity);
			return null;
		}
	}

	// A sheet row at the zero-based index (XlsxWorkbook numbers rows from 1), with its height in
	// points when above 0.
	private static XlsxWorkbook.Sheet.Row rowAt(XlsxWorkbook.Sheet sheet, int index, float height) {
		XlsxWorkbook.Sheet.Row row = sheet.addRowAt(index + 1);
		if (height > 0) {
			row.height = height;
			row.customHeight = 1;
		}
		return row;
	}

	private static void setRowStyle(XlsxWorkbook.Sheet.Row row, XlsxWorkbook.CellFormat style) {
		row.rowStyle = style;
		row.customFormat = 1;
	}

	private String getLanguageName(int index) {
		if (isOtherLanguage(index)) {
			return "Other";
		} else {
			String[] languages = mContext.getResources().getStringArray(R.array.LanguagesName);
			// The offset of one matches the shifted dialog list built in LoadPreferences.
			return languages[index + 1];
		}
	}

	/**
	 * The last dialog position is the slot that was overwritten with "Other".
	 */
	private boolean isOtherLanguage(int index) {
		return index == (mContext.getResources().getStringArray(R.array.LanguagesValues).length-1);
	}

	private String getLanguage(int index) {
		if (isOtherLanguage(index)) {
			return "Other";
		} else {
			String[] languages = mContext.getResources().getStringArray(R.array.LanguagesValues);
			return languages[index + 1];
		}
	}

	/**
	 * On Android R and later, reuses an existing MediaStore entry with this name so the file is
	 * overwritten, and otherwise inserts a new one under Downloads. Earlier versions use a file in
	 * the download directory.
	 */
	private static Uri getUri(Context context, String fileName) {
		if (FileUtils.isROrLater()) {
			Cursor cursor = null;
			try {
				String[] projection;
				projection = new String[]{"_id"};
				String where = "_display_name Like ?";
				// Each dot becomes "%.", so "a.xlsx" matches "a.xlsx" and also "a (1).xlsx". Rows
				// are sorted by date_added, so the oldest match is reused.
				String[] whereArgs = {fileName.replace(".", "%.")};
				cursor = context.getContentResolver().query(FileUtils.getFilesContentUri(), projection, where, whereArgs, "date_added");
				if (cursor != null && cursor.moveToFirst()) {
					return ContentUris.withAppendedId(FileUtils.getFilesContentUri(), cursor.getInt(0));
				}
			} catch (Exception ex) {
				AppUtils.showException(ex, context);
			} finally {
				FileUtils.closeQuietly(cursor);
			}

			// Reached when the query fails or finds nothing.
			ContentValues values = FileUtils.buildContentValues(context, fileName, "xlsx");
			values.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
			return context.getContentResolver().insert(FileUtils.getFilesContentUri(), values);
		}
		else {
			File filePath = new File(FileUtils.getDownloadDirectory(), fileName);
			return FileUtils.getFileUri(context, filePath);
		}
	}

	private void ExportTranslation() {
		// Starts the export only if the permission is already held. Otherwise the result comes
		// back through onRequestPermissionsResult, which calls this again.
		if (AppUtils.requestStoragePermission(mActivity, PERMISSION_OPENRECORDS_EXPORT)) {
			new Thread(GetRunnableExport(mActivity, exportTranslationFrom, exportTranslationTo)).start();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the export request code is handled, and only when the grant check passes.
		if (AppUtils.checkPermissionResult(mActivity, grantResults)) {
			switch (requestCode) {
				case PERMISSION_OPENRECORDS_EXPORT:
					ExportTranslation();
					break;
			}
		}
	}
}
