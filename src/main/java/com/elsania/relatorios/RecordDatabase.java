/*
 * Stores and queries a field-service record book in an SQLite file named "data": daily reports in
 * relatorios, students in estudantes, older settings in configuracoes, and monthly or yearly goals
 * in Objectivos. A caller builds an instance with a read-only flag and calls open() before
 * anything else, which makes the helper create or upgrade the schema and return the database. The
 * caller then runs reads and writes and finishes with close(). On a fresh install the nested
 * helper creates the version-53 layout directly; otherwise it replays upgradeStep once for each
 * version between the stored number and the current one. Every write path calls notifyBackup,
 * which forwards to an automatic backup helper that exists only on writable instances.
 */
package com.elsania.relatorios;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.elsania.relatorios.compatibility.ChannelCompat;
import com.elsania.relatorios.preferences.LocalBDPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RecordDatabase {
	/**
	 * Null until open() runs and again after close(); every query method dereferences it, so all
	 * of them need an opened instance.
	 */
	private SQLiteDatabase database = null;
	private DatabaseHelper dbHelper;
	/**
	 * Set only by the constructor, for writable instances when BackupHelper.isBackupAvailable() is
	 * true; otherwise it stays null and notifyBackup does nothing.
	 */
	private BackupHelper autoBackup;
	private final Context context;
	private boolean readOnly;

	/**
	 Initializes a new instance of the RecordDatabase class using the specified context and read-only flag.
	 @param ctx application context.
	 @param readOnly true to open the database in read-only mode, false to open for writing.
	 */
	public RecordDatabase(Context ctx, boolean readOnly) {
		context = ctx;
		this.readOnly = readOnly;

		// Read-only instances get no backup helper, so their notifyBackup calls are no-ops.
		if (!readOnly && BackupHelper.isBackupAvailable()) {
			this.autoBackup = new BackupHelper(ctx);
		}
	}

	/**
	 * Opens the file named "data" at schema version 53. SQLiteOpenHelper calls onCreate when the
	 * file is new and onUpgrade when the stored version is lower, both during the first
	 * getReadableDatabase or getWritableDatabase call made by open().
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		private final Context context;

		DatabaseHelper(Context context) {
			super(context, "data", null, 53);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Create relatorios table
			try {
				// Builds the final column layout directly, so a fresh install never runs
				// upgradeStep; every relatorios, estudantes and Objectivos column that the outer
				// class reads is created here.
				String createSQL =
						"create table relatorios (_id integer primary key autoincrement" + // id
								", data TIMESTAMP  not null" +
								", Day int not null" + // day
								",Month int not null" + // month
								",Year int not null" + // year
								",NumHoras integer not null" +
								", NumMinutos integer not null" +
								", revisitas integer null" +
								", estudos integer null" +
								", estudosIds text null" +
								", estudosNomes text null" +
								", Placements integer null" +
								", Video integer null" +
								", observacoes text not null" +
								", IsRounding integer null" +
								", IsRBC integer null" +
								", miles integer null" + "); ";
				db.execSQL(createSQL);

				// Create estudantes table
				createSQL =
						"create table estudantes (_id integer primary key autoincrement" +
								", Nome text not null" +
								",Activo integer null);";
				db.execSQL(createSQL);

				// Create configuracoes table
				createSQL =
						"create table configuracoes (_id integer primary key autoincrement" +
								", EmailPermitir integer null" +
								", EmailPara text null" +
								", EmailAssunto text null" +
								", EmailCorpo text null" +
								", SMSPermitir integer null" +
								", SMSPara text null" +
								", SMSCorpo text null" +
								", SharePermitir integer null" +
								", ShareCorpo text null);";
				db.execSQL(createSQL);

				// Create Objectivos table
				createSQL =
						"create table Objectivos (" +
						"NumMonth integer not null" +
						", NumYear integer not null" +
						", NumHoras integer not null" +
						", Tipo integer not null" +
						", IncludeLDC integer null" +
						", Sunday integer null" +
						",Monday integer null" +
						",Tuesday integer null" +
						",Wednesday integer null" +
						",Thursday integer null" +
						",Friday integer null" +
						",Saturday integer null" +
						",SundayHours real null" +
						",MondayHours real null" +
						",TuesdayHours real null" +
						",WednesdayHours real null" +
						",ThursdayHours real null" +
						",FridayHours real null" +
						",SaturdayHours real null" +
						",observacoes text not null" +
						",PRIMARY KEY (NumMonth, NumYear)); ";
				// The composite key allows one goal per NumMonth and NumYear pair; NumMonth -1 is
				// the yearly goal that monthFilter pairs with individual months.
				db.execSQL(createSQL);

			} catch (SQLException e) {
				// All four CREATE statements share one try block, so an SQLException on one table
				// skips the tables after it, is printed, and the backup restore below still runs.
				e.printStackTrace();
			}

			// Restore from backup
			restoreBackupIfNeeded();
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			Log.w("RelatoriosDbAdapter",
					"Upgrading database from version " + oldVersion + " to "
							+ newVersion + ", which will ???");

			// The pre-increment starts at the first version above the stored one, so each step
			// runs once; going from 50 to 53 calls upgradeStep with 51, 52 and 53, and versions
			// with no case do nothing.
			for (int i = ++oldVersion; i <= newVersion; ++i) {
				upgradeStep(db, i);
			}
		}

		private void copySettingsToPreferences(SQLiteDatabase db) {
			// Migrate email and SMS settings to preferences.
			Cursor cur = db.query(false, "configuracoes", new String[]{
							"EmailPara",
							"EmailPermitir",
							"SMSPara",
							"SMSPermitir",
							"SharePermitir"
					},
					null, null, null, null,
					null, null);
			// Only the first configuracoes row is read, and with no row the preferences are left
			// untouched. Each flag becomes true only when the stored integer is exactly 1, so NULL
			// or 0 gives false.
			if (cur.moveToFirst()) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("prefReportsSendEmail", cur.getInt(cur.getColumnIndex("EmailPermitir")) == 1);
				editor.putBoolean("prefReportsSendSMS", cur.getInt(cur.getColumnIndex("SMSPermitir")) == 1);
				editor.putBoolean("prefReportsSendText", cur.getInt(cur.getColumnIndex("SharePermitir")) == 1);
				editor.putString("prefReportsEmail", cur.getString(cur.getColumnIndex("EmailPara")));
				editor.putString("prefReportsSMS", cur.getString(cur.getColumnIndex("SMSPara")));
				AppUtils.saveEditor(editor);
			}
			cur.close();
		}

		/**
		 * Each case applies the change that brings the schema to that version. Every case catches
		 * and prints its own SQLException, so a failing step does not stop the later steps in
		 * onUpgrade's loop.
		 */
		private void upgradeStep(SQLiteDatabase db, int version) {
			switch (version) {
				// Hours and minutes columns
				case 12:
					try {
						// SQLite accepts a NOT NULL column added by ALTER TABLE only when it has a
						// non-null default, so existing rows receive 0.
						db.execSQL("ALTER TABLE relatorios ADD NumHoras integer DEFAULT 0 not null");
						db.execSQL("ALTER TABLE relatorios ADD NumMinutos integer DEFAULT 0 not null");
					} catch(SQLException e) {
						e.printStackTrace();
					}
					break;

				// Rebuild relatorios table through a temporary copy
				case 15:
					try {
						// Renames the table, recreates it with only the listed columns and copies
						// those columns across; _id is left out of the insert, so copied rows
						// receive newly assigned ids.
						db.execSQL("  ALTER TABLE relatorios RENAME TO tmp; ");
						db.execSQL("create table relatorios (_id integer primary key autoincrement, data TIMESTAMP  not null, NumHoras integer not null, NumMinutos integer not null, revistas integer null, brochuras integer null, livros integer null, revisitas integer null, observacoes text not null); ");
						db.execSQL("INSERT INTO relatorios\t   (data, \t\tNumHoras, \t\tNumMinutos, \t\trevistas, \t\tbrochuras, \t\tlivros, \t\trevisitas, \t\tobservacoes)  SELECT  \t\tdata, \t\tNumHoras, \t\tNumMinutos, \t\trevistas, \t\tbrochuras, \t\tlivros, \t\trevisitas, \t\tobservacoes  FROM tmp; ");
						db.execSQL("  DROP TABLE tmp; ");
					} catch(SQLException e) {
						e.printStackTrace();
					}
					break;

				// Drop the temporary table
				case 16:
					try {
						// Drops a leftover tmp table; when none exists, the error is printed and
						// the upgrade continues.
						db.execSQL("  DROP TABLE tmp; ");
					} catch(SQLException e) {
						e.printStackTrace();
					}
					break;

				// Add IsRounding column
				case 17:
					try {
						db.execSQL("ALTER TABLE relatorios ADD IsRounding integer null");
					} catch(SQLException e) {
						e.printStackTrace();
					}
					break;

				// Create estudantes table
				case 18:
					try {
						db.execSQL("create table estudantes (_id integer primary key autoincrement, Nome text not null,Activo integer null);");
					} catch(SQLException e) {
						e.printStackTrace();
					}
					break;

				// Add studies columns
				case 19:
					try {
						db.execSQL("ALTER TABLE relatorios ADD estudos integer null");
						db.execSQL("ALTER TABLE relatorios ADD\testudosIds text null");
						db.execSQL("ALTER TABLE relatorios ADD estudosNomes text null");
					} catch(SQLException e) {
						e.printStackTrace();
					}
					break;

				// Recreate estudantes table
				case 20:
					try {
						// Dropping and recreating the table discards every stored student row.
						db.execSQL("DROP TABLE estudantes");
						db.execSQL("create table estudantes (_id integer primary key autoincrement, Nome text not null,Activo integer null);");
					} catch(SQLException e) {
						e.printStackTrace();
					}
					break;

				// Add IsRBC column
				case 21:
				// Versions 21 and 33 run the same statement. An upgrade that passes both reaches
				// the second ALTER on a column that already exists, and the duplicate-column error
				// is printed and skipped; the same holds for 23 and 34.
				case 33:
					try {
						db.execSQL("ALTER TABLE relatorios ADD IsRBC integer null");
					} catch(SQLException e) {
						e.printStackTrace();
					}
					break;

				// Add miles column
				case 23:
				case 34:
					try {
						db.execSQL("ALTER TABLE relatorios ADD miles integer null");
					} catch(SQLException e) {
						e.printStackTrace();
					}
					break;

				// Create Objectivos table
				case 26:
					try {
						String createSQL =
								"create table Objectivos (" +
										"NumMonth integer not null" +
										", NumYear integer not null" +
										", NumHoras integer not null" +
										", Tipo integer not null" +
										", IncludeLDC integer null" +
										", Sunday integer null" +
										",Monday integer null" +
										",Tuesday integer null" +
										",Wednesday integer null" +
										",Thursday integer null" +
										",Friday integer null" +
										",Saturday integer null" +
										",SundayHours real null" +
										",MondayHours real null" +
										",TuesdayHours real null" +
										",WednesdayHours real null" +
										",ThursdayHours real null" +
										",FridayHours real null" +
										",SaturdayHours real null" +
										",observacoes text not null" +
										",PRIMARY KEY (NumMonth, NumYear)); ";
						db.execSQL(createSQL);
					} catch(SQLException e) {
						e.printStackTrace();
					}
					break;

				// Add tratados to relatorios
				case 36:
					try {
						db.execSQL("ALTER TABLE relatorios ADD tratados integer null");
					} catch(SQLException e) {
						e.printStackTrace();
					}
					break;

				// Merge brochuras into tratados
				case 41:
					try {
						// Adds brochuras into tratados, treating NULL as 0: tratados NULL and
						// brochuras 3 gives 3. Rows where both are NULL are left untouched.
						String updateSQL = "UPDATE relatorios Set " +
								"tratados = ifnull(tratados, 0) + ifnull(brochuras, 0) " +
								"Where not tratados is null or not brochuras is null ";
						db.execSQL(updateSQL);
					} catch(SQLException e) {
						e.printStackTrace();
					}
					break;

				// Share fields
				case 42:
					try {
						db.execSQL("ALTER TABLE configuracoes ADD SharePermitir integer null");
						db.execSQL("ALTER TABLE configuracoes ADD ShareCorpo text null");
						// There is no WHERE clause, so every configuracoes row gets sharing
						// enabled and its share text copied from the email body.
						String updateSQL = "UPDATE configuracoes Set " +
								"SharePermitir=1, " +
								"ShareCorpo = EmailCorpo";
						db.execSQL(updateSQL);
					} catch(SQLException e) {
						e.printStackTrace();
					}
					break;

				// Add placements and video columns
				case 44:
					try {
						db.execSQL("ALTER TABLE relatorios ADD Placements integer null");
						db.execSQL("ALTER TABLE relatorios ADD Video integer null");
					} catch(SQLException e) {
						e.printStackTrace();
					}
					break;

				// Migrate settings from db to preferences
				case 45:
					try {
						copySettingsToPreferences(db);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;

				// Sum older publication counts into Placements
				case 46:
					try {
						// Folds the older counts into Placements, treating NULL as 0: a row with
						// Placements NULL, tratados 2 and revistas 5 ends with 7.
						String updateSQL = "Update relatorios Set Placements = " +
								"ifnull(Placements, 0) " +
								" + ifnull(tratados, 0) " +
								" + ifnull(brochuras, 0) " +
								" + ifnull(revistas, 0) " +
								" + ifnull(livros, 0) ";
						db.execSQL(updateSQL);
					} catch(SQLException e) {
						e.printStackTrace();
					}
					break;

					// Objective days
				case 48:
					try {
						// Add columns for each day
						db.execSQL("ALTER TABLE Objectivos ADD Sunday integer null");
						db.execSQL("ALTER TABLE Objectivos ADD Monday integer null");
						db.execSQL("ALTER TABLE Objectivos ADD Tuesday integer null");
						db.execSQL("ALTER TABLE Objectivos ADD Wednesday integer null");
						db.execSQL("ALTER TABLE Objectivos ADD Thursday integer null");
						db.execSQL("ALTER TABLE Objectivos ADD Friday integer null");
						db.execSQL("ALTER TABLE Objectivos ADD Saturday integer null");
						// And hours for each day
						db.execSQL("ALTER TABLE Objectivos ADD SundayHours real null");
						db.execSQL("ALTER TABLE Objectivos ADD MondayHours real null");
						db.execSQL("ALTER TABLE Objectivos ADD TuesdayHours real null");
						db.execSQL("ALTER TABLE Objectivos ADD WednesdayHours real null");
						db.execSQL("ALTER TABLE Objectivos ADD ThursdayHours real null");
						db.execSQL("ALTER TABLE Objectivos ADD FridayHours real null");
						db.execSQL("ALTER TABLE Objectivos ADD SaturdayHours real null");

					} catch(SQLException e) {
						e.printStackTrace();
					}

					break;

					// Yearly objectives of type 2 get 840 hours
				case 49:
					try {
						ContentValues updateValues = new ContentValues();
						// Only yearly rows (NumMonth -1) whose Tipo is 2 are set to 840 hours; all
						// other goals keep their hours.
						updateValues.put("NumHoras", 840);
						db.update("Objectivos", updateValues,
								"NumMonth=? And Tipo=? ",
								new String[] {String.valueOf(-1), String.valueOf(2)});

					} catch(SQLException e) {
						e.printStackTrace();
					}
					break;

					// Include LDC on objectives
				case 50:
					try {
						db.execSQL("ALTER TABLE Objectivos ADD IncludeLDC integer null");
					} catch(SQLException e) {
						e.printStackTrace();
					}
					break;

				// Delete timer channel
				case 51:
					try {
						// Deletes a notification channel rather than changing a table; the catch
						// covers only SQLException.
						ChannelCompat.deleteChannel(this.context, "timer_channel");
					} catch(SQLException e) {
						e.printStackTrace();
					}
					break;

				// Add year, month and day columns
				case 52:
					try {
						// The new columns start at 0 on every row, and fillDateColumns then
						// derives real values from data. This must finish before step 53 filters
						// on Year.
						db.execSQL("ALTER TABLE relatorios ADD Year int not null Default 0");
						db.execSQL("ALTER TABLE relatorios ADD Month int not null Default 0 ");
						db.execSQL("ALTER TABLE relatorios ADD Day int not null Default 0 ");
						fillDateColumns(db);
					} catch(SQLException e) {
						e.printStackTrace();
					}
					break;

				// Recompute Placements for reports before 2016
				case 53:
					try {
						// Unlike step 46, the current Placements value is not part of the sum, so
						// rows before 2016 get exactly tratados + brochuras + revistas + livros: 1
						// + 0 + 4 + 2 gives 7 whatever Placements held. On any upgrade that
						// crosses both steps, step 52 runs first and fills Year.
						String updateSQL = "Update relatorios Set Placements = " +
								" + ifnull(tratados, 0) " +
								" + ifnull(brochuras, 0) " +
								" + ifnull(revistas, 0) " +
								" + ifnull(livros, 0) " +
								" Where Year < 2016";
						db.execSQL(updateSQL);
					} catch(SQLException e) {
						e.printStackTrace();
					}
					break;
			}
		}

		/**
		 * Walks every report in data order and writes the Year, Month and Day taken from the
		 * stored timestamp, issuing one UPDATE per row keyed by _id.
		 */
		private void fillDateColumns(SQLiteDatabase db) {
			Cursor cur = null;
			try {
				cur = db.query(false, "relatorios", new String[]{
								"_id",
								"data"
						},
						null, null, null, null,
						"data", null);
				long id;
				long stamp;
				int year;
				int month;
				int day;
				if (cur.moveToFirst()) {
					int idIndex = cur.getColumnIndex("_id");
					int dateIndex = cur.getColumnIndex("data");
					do {
						id = cur.getLong(idIndex);
						stamp = cur.getLong(dateIndex);
						// data holds Unix seconds, so it is scaled to milliseconds for Date; the
						// split into fields uses the device's default time zone.
						long jmils = stamp * 1000;
						Date aDate = new Date(jmils);
						// Date.getYear counts from 1900 and getMonth counts from 0, so January is
						// stored as 0 and September as 8, the same form that dateToArgs binds
						// later.
						year = aDate.getYear() + 1900;
						month = aDate.getMonth();
						day = aDate.getDate();

						ContentValues cv = new ContentValues();
						cv.put("Year", year);
						cv.put("Month", month);
						cv.put("Day", day);
						db.update("relatorios", cv, "_id=" + id, null);

					} while (cur.moveToNext());
				}
			} finally {
				if (cur != null)
					cur.close();
			}

		}

		private void restoreBackupIfNeeded() {

			// RestoreFile needs an Activity, so a helper built with any other context skips the
			// restore entirely.
			if (context instanceof Activity) {

				LocalBDPreference.BackupResult backupFile = LocalBDPreference.GetRestoreUri(context);

				if (backupFile.exists()) {
					LocalBDPreference.RestoreFile((Activity) context, 11, backupFile);
				}
			}
		}
	}

	/**
	 * Resolves the same "data" name that DatabaseHelper opens, so the backup methods copy the live
	 * database file.
	 */
	public static File getDatabaseFile(Context context) {
		return context.getDatabasePath("data");
	}

	/**
	 * Produces the projection shared by getReport and getReportsForMonth; the hour separator read
	 * from resources is pasted into the SQL as a string literal.
	 */
	private String reportColumns() {
		String txtHora = context.getString(R.string.com_sepHour_2);
		// For RBC rows horasTXT is empty and horasTXTRBC holds the text; for other rows the
		// reverse, so exactly one of them is filled. Minutes are zero-padded by prefixing '0' and
		// cutting from position length(Abs(minutes)): 5 gives substr('05', 1) = '05', and 45 gives
		// substr('045', 2) = '45'. Negative minutes add a leading '-'. The constant Tipo of 1 lets
		// getReportsForMonth's placeholder row, whose Tipo is 0, sort first.
		return "_id" +

				"," + "Case When " + "IsRBC" + " Then '' Else " +
				"Case When " + "NumMinutos" + " < 0 Then '-' Else '' End " +
				"|| Cast(" + "NumHoras" + " AS text) || '" + txtHora + "' || " +
				"substr('0' || Cast(Abs(" + "NumMinutos" + ") AS text), length(Abs(" + "NumMinutos" + "))) End" +
				" AS " + "horasTXT" +

				"," + "Case When " + "IsRBC" + " Then Cast(" + "NumHoras" + " AS text)" +
				" || '" + txtHora + "' || substr('0' || Cast(Abs(" + "NumMinutos" + ") AS text), length(Abs(" + "NumMinutos" + ")))" +
				" Else '' End AS " + "horasTXTRBC" +

				"," + "Year" +
				"," + "Month" +
				"," + "Day" +
				"," + "NumHoras" +
				"," + "NumMinutos" +
				"," + "IsRBC" +
				"," + "0" + " AS " + "LDCField" +
				"," + "Placements" +
				"," + "Video" +
				"," + "revisitas" +
				"," + "estudos" +
				"," + "estudosIds" +
				"," + "estudosNomes" +
				"," + "observacoes" +
				"," + "miles" +
				"," + "IsRounding" +
				"," + "1" + " AS " + "Tipo";
	}

	private ContentValues buildStudentValues(String nome, boolean activo) {
		ContentValues values = new ContentValues();
		values.put("Nome", nome);
		values.put("Activo", activo ? 1 : 0);
		return values;
	}

	/**
	 * Expresses "date operator given date" over the split Year, Month and Day columns as a
	 * lexicographic test: a greater year, or the same year with a greater month, or the same year
	 * and month with a greater day. The six placeholders take year, year, month, year, month, day
	 * in that order, matching dateToArgs. includeStartDay adds '=' to the day test only.
	 */
	private static StringBuilder buildDateRangeClause(String tableName, String operator, boolean includeStartDay) {
		StringBuilder clause = new StringBuilder();
		String yearField = tableName + "." + "Year";
		String monthField = tableName + "." + "Month";
		String dayField = tableName + "." + "Day";

		clause.append(" (")
				.append(yearField).append(operator).append("?")
				.append(" Or (").append(yearField).append("=?").append(" And ").append(monthField).append(operator).append("?)")
				.append(" Or (").append(yearField).append("=?").append(" And ").append(monthField).append("=?")
				.append(" And ").append(dayField).append(operator).append(includeStartDay ? "=" : "").append("?)")
				.append(")");

		return clause;
	}

	protected static StringBuilder dateAfterClause(String tableName) {
		// Inclusive lower bound: with a start of year 2023, month 8, day 1, a report on that exact
		// day passes through the Day>=? branch.
		return buildDateRangeClause(tableName, ">", true);
	}

	protected static StringBuilder dateBeforeClause(String tableName) {
		// Exclusive upper bound: a report on the bound day itself fails Day<?, so a range built
		// from both clauses is half-open.
		return buildDateRangeClause(tableName, "<", false);
	}

	/**
	 * The argument order must follow the placeholder order of buildDateRangeClause; two ranges are
	 * joined with concatArrays into twelve arguments.
	 */
	protected static String[] dateToArgs(Date date) {
		return new String[]{
				String.valueOf(date.getYear() + 1900),
				String.valueOf(date.getYear() + 1900),
				String.valueOf(date.getMonth()),
				String.valueOf(date.getYear() + 1900),
				String.valueOf(date.getMonth()),
				String.valueOf(date.getDate()),
		};
	}

	/**
	 * Must run before the student row changes, because getStudentName reads the name still stored;
	 * updateStudent calls it first. When the name is unchanged, nothing is written.
	 */
	private void renameStudentInReports(long rowId, String newName) {
		String oldName = getStudentName(rowId);
		if (!newName.equals(oldName)) {
			// Replace the name wherever the ID appears in the studies list: alone, first, last or in the middle
			String idStr = ", " + rowId + " ";

			// The ID list is handled as ", id " pieces. A report whose whole estudosIds equals
			// idStr lists only this student, so its name list is overwritten outright.
			ContentValues values = new ContentValues();
			values.put("estudosNomes", newName);
			database.update("relatorios", values,
					"estudosIds" + "=? ",
					new String[]{idStr});

			// The three REPLACE passes cover the student being first (ids start with idStr), last
			// (ids end with idStr) and in between. Each pass swaps the name together with the
			// neighbouring ", " separator.
			database.execSQL("UPDATE relatorios Set " +
					"estudosNomes= REPLACE(estudosNomes,?,?) WHERE estudosIds like ?",
					new Object[]{oldName + ", ", newName + ", ", idStr + "%"});
			database.execSQL("UPDATE relatorios Set " +
					"estudosNomes= REPLACE(estudosNomes,?,?) WHERE estudosIds like ?",
					new Object[]{", " + oldName, ", " + newName, "%" + idStr});
			database.execSQL("UPDATE relatorios Set " +
					"estudosNomes= REPLACE(estudosNomes,?,?) WHERE estudosIds like ?",
					new Object[]{", " + oldName + ", ", ", " + newName + ", ", "%" + idStr + "%"});
		}
	}

	/**
	 * When one side is null, returns the other array itself without copying; when both are
	 * present, the result holds a's elements followed by b's.
	 */
	public static String[] concatArrays(String[] a, String[] b) {
		if (b == null)
			return a;
		else if (a == null)
			return b;
		int aLen = a.length;
		int bLen = b.length;
		String[] c = new String[aLen + bLen];
		System.arraycopy(a, 0, c, 0, aLen);
		System.arraycopy(b, 0, c, aLen, bLen);
		return c;
	}

	private void notifyBackup() {
		if (autoBackup != null)
			autoBackup.notifyDataChanged();
	}

	/**
	 * monthFilter can match both the month's row and the yearly row (NumMonth -1), and sorting
	 * NumMonth descending puts the monthly goal first when it exists. With no match the type is 0.
	 */
	public int getObjectiveType(Integer year, Integer month) {
		int tipo = 0;
		String selection = monthFilter(year, month);

		String orderBy = "NumMonth" + " DESC";
		Cursor c = database.query(
				false,
				"Objectivos",
				new String[]{"Tipo"},
				selection,
				null, null, null, orderBy, null);

		if (c != null) {
			try {
				if (c.moveToFirst()) tipo = c.getInt(0);
			} finally {
				c.close();
			}
		}
		return tipo;
	}

	/**
	 * Takes two placeholders: the first is the year whose months from 8 upward belong to the
	 * range, the second is the following year whose months below 8 do; getMonthlySummaries binds
	 * ano - 1 and ano.
	 */
	public String serviceYearFilter(String table) {
		String y = table + "." + "Year";
		String m = table + "." + "Month";

		return " ((" + y + "=? AND " + m + ">=8  ) OR (" + y + "=? AND " + m + "<8       ))";
	}

	/**
	 * Returns null when the id has no row, or when the query throws, after logging the exception.
	 */
	public String getStudentName(long id) {
		String nome = null;
		Cursor cur = null;
		try {

			cur = database.query(
					"estudantes",
					new String[]{"Nome"},
					"_id" + "=?",
					new String[]{String.valueOf(id)},
					null, null, null);

			if (cur != null) {
				if (cur.moveToFirst())
					nome = cur.getString(0);
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		} finally {
			if (cur != null)
				cur.close();
		}
		return nome;
	}

	/**
	 * Each call creates a fresh helper, and the first database request runs onCreate or onUpgrade
	 * as needed. Returns this so that construction and opening can chain.
	 */
	public RecordDatabase open() {
		dbHelper = new DatabaseHelper(context);
		database = readOnly ? dbHelper.getReadableDatabase() : dbHelper.getWritableDatabase();
		return this;
	}

	public void saveObjective(
			boolean isNew,
			int ano,
			int mes,
			int horas,
			int tipo,
			int monday,
			int tuesday,
			int wednesday,
			int thursday,
			int friday,
			int saturday,
			int sunday,
			float mondayHours,
			float tuesdayHours,
			float wednesdayHours,
			float thursdayHours,
			float fridayHours,
			float saturdayHours,
			float sundayHours,
			String observacoes) {

		// A goal with no working day selected is treated as covering all seven days.
		if (sunday == 0 && monday == 0 && tuesday == 0 && wednesday == 0 && thursday == 0 && friday == 0 && saturday == 0) {
			sunday = 1;
			monday = 1;
			tuesday = 1;
			wednesday = 1;
			thursday = 1;
			friday = 1;
			saturday = 1;
		}

		ContentValues values = new ContentValues();
		values.put("NumYear", ano);
		values.put("NumMonth", mes);
		values.put("NumHoras", horas);
		values.put("Tipo", tipo);
		values.put("Sunday", sunday);
		values.put("Monday", monday);
		values.put("Tuesday", tuesday);
		values.put("Wednesday", wednesday);
		values.put("Thursday", thursday);
		values.put("Friday", friday);
		values.put("Saturday", saturday);
		// A zero hour figure is stored as NULL rather than 0.
		if (sundayHours == 0)
			values.putNull("SundayHours");
		else
			values.put("SundayHours", sundayHours);
		if (mondayHours == 0)
			values.putNull("MondayHours");
		else
			values.put("MondayHours", mondayHours);
		if (tuesdayHours == 0)
			values.putNull("TuesdayHours");
		else
			values.put("TuesdayHours", tuesdayHours);
		if (wednesdayHours == 0)
			values.putNull("WednesdayHours");
		else
			values.put("WednesdayHours", wednesdayHours);
		if (thursdayHours == 0)
			values.putNull("ThursdayHours");
		else
			values.put("ThursdayHours", thursdayHours);
		if (fridayHours == 0)
			values.putNull("FridayHours");
		else
			values.put("FridayHours", fridayHours);
		if (saturdayHours == 0)
			values.putNull("SaturdayHours");
		else
			values.put("SaturdayHours", saturdayHours);

		values.put("observacoes", observacoes);

		// New goals are inserted, and SQLiteDatabase.insert returns -1 if a row for the same month
		// and year already exists because of the composite key; edits update the row with that key
		// instead.
		if (isNew)
			database.insert("Objectivos", null, values);
		else
			database.update("Objectivos", values,
					monthYearClause(ano, mes), null);

		notifyBackup();
	}

	/**
	 * Recomputes data from the given date so that the timestamp and the split columns agree;
	 * IsRounding is not changed here. Returns true only when a row with this id was updated, but
	 * notifies the backup helper either way.
	 */
	public boolean updateReport(long id, int year, int month, int day, Integer horas, Integer minutos, Integer isRbc, Integer placements, Integer video, Integer revisitas, Integer estudos, String estudosIds, String estudosNomes, Integer miles, String observacoes) {

		ContentValues values = new ContentValues();
		values.put("data", AppUtils.toUnixSeconds(year, month, day));
		values.put("Year", year);
		values.put("Month", month);
		values.put("Day", day);
		values.put("NumHoras", horas);
		values.put("NumMinutos", minutos);
		values.put("IsRBC", isRbc);
		values.put("Placements", placements);
		values.put("Video", video);
		values.put("revisitas", revisitas);
		values.put("estudos", estudos);
		values.put("estudosIds", estudosIds);
		values.put("estudosNomes", estudosNomes);
		values.put("miles", miles);
		values.put("observacoes", observacoes);
		boolean success = database.update("relatorios", values, "_id=" + id, null) > 0;
		notifyBackup();
		return success;
	}

	/**
	 * Reports are renamed first because that step reads the name still stored in estudantes.
	 */
	public boolean updateStudent(long id, String nome, boolean activo) {
		renameStudentInReports(id, nome);
		ContentValues values = buildStudentValues(nome, activo);
		boolean success = database.update(
				"estudantes", values,
				"_id" + "=?",
				new String[] {String.valueOf(id)}) > 0;
		notifyBackup();
		return success;
	}

	/**
	 * Copies the live database file to the backup target chosen in preferences and returns true
	 * only when the copy completed. An empty report table or a missing target shows a toast and
	 * returns false.
	 */
	public boolean saveBackup(Activity activity, int requestCode, boolean quiet, boolean showMessage) {
		if (!hasNoReports()) {
			LocalBDPreference.BackupResult backupFile = LocalBDPreference.GetBackupUri(activity);

			if (backupFile.existsBackup(activity)) {
				try {
					File databaseFile = RecordDatabase.getDatabaseFile(activity);
					// A false result from either the storage permission request or the copy ends
					// the method with false and skips the success toast.
					if (backupFile.backupFile != null) {
						// Need to use older style permissions
						if (!AppUtils.requestStoragePermission(activity, requestCode)
								|| !FileUtils.copyFile(databaseFile, backupFile.backupFile, activity)) {
							return false;
						}
					} else if (backupFile.backupUri != null) {
						if (!FileUtils.copyFileToUri(databaseFile, backupFile.backupUri, activity)) {
							return false;
						}
						// Refresh the modification date of the MediaStore entry
						if (backupFile.fromMediaStore && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
							values.put(MediaStore.MediaColumns.IS_FAVORITE, 0);
							activity.getContentResolver().update(backupFile.backupUri, values, null);
						}
					}
					// Let user know that database was backed up
					if (showMessage)
						AppUtils.showToastOnUi(AppUtils.joinWithNewline(activity.getString(R.string.com_BackupSaved_2), backupFile.getPath()), activity, !quiet);
					return true;
				} catch (Exception e) {
					AppUtils.logException(e);
					return false;
				}
			} else {
				Toast.makeText(activity, AppUtils.joinWithNewline(activity.getString(R.string.com_NoBackupFound_2), backupFile.getPath()), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(context, context.getString(R.string.com_PrefDBBackupSummaryEmpty_2), Toast.LENGTH_SHORT).show();
		}

		return false;
	}

	/**
	 Determines whether there are no reports.
	 @return true if there are no reports; otherwise, false.
	 */
	private boolean hasNoReports() {
		// A null cursor counts as empty; an exception leaves the result false, so callers carry on
		// as if reports existed.
		boolean empty = false;
		String empty_check_sql =
				"SELECT Count(*) FROM " + "relatorios";
		Cursor cur = database.rawQuery(empty_check_sql, null);
		try {
			int count = 0;
			if (cur != null && cur.moveToFirst()) count = cur.getInt(0);
			if (count == 0)
				empty = true;
		} catch (Exception e) {
			AppUtils.logException(e);
		} finally {
			if (cur != null)
				cur.close();
		}

		return empty;
	}


	/**
	 * Uses the same empty check as saveBackup, but copies to a plain File with no permission
	 * request and no success message.
	 */
	public boolean backupTo(File destination) {
		boolean result = false;

		if (!hasNoReports()) {
			try {
				File source = RecordDatabase.getDatabaseFile(context);
				result = FileUtils.copyFile(source, destination, context);
			} catch (Exception e) {
				AppUtils.logException(e);
			}
		} else {
			Toast.makeText(context, context.getString(R.string.com_PrefDBBackupSummaryEmpty_2), Toast.LENGTH_SHORT).show();
		}

		return result;
	}

	/**
	 Counts the number of distinct students in reports for a given year and month.
	 @param year the year
	 @param month the month
	 @return the number of distinct students
	 */
	public int countDistinctStudents(int year, int month) {
		// Rows without student IDs are filtered out in SQL, so only real lists are joined.
		String selection =
				"Year" + "=?" +
						"   AND " + "Month" + "=?" +
						"   AND Not " + "estudosIds" + " Is Null";

		String[] selectionArgs = new String[]{String.valueOf(year), String.valueOf(month)};

		Cursor cur = database.rawQuery(
				"SELECT " + "estudosIds" + " FROM " + "relatorios" + " WHERE " +
						selection, selectionArgs);

		// All ID lists are joined without a separator and then split on commas; empty pieces are
		// dropped and the rest are deduplicated by exact text. Lists ", 3 " and ", 5 , 3 " join to
		// ", 3 , 5 , 3 ", giving pieces " 3 ", " 5 ", " 3 " and a count of 2.
		String studies = "";
		try {
			if (cur.moveToFirst()) {
				do {
					String str = cur.getString(0);
					if (str != null) {
						studies += str;
					}
				} while (cur.moveToNext());
			}
		} finally {
			cur.close();
		}

		ArrayList<String> distinctStudents = new ArrayList<>();
		if (!studies.equals("")) {
			for (String id : studies.split(",")) {
				if (!id.equals("") && !distinctStudents.contains(id)) {
					distinctStudents.add(id);
				}
			}
		}

		return distinctStudents.size();
	}

	/**
	 * Sums minutes from the start of the service year up to, but not including, the given month.
	 */
	public int getTotalMinutes(int year, int month, boolean restringirLimiteRBC) {
		int minutos = 0;
		String sqlStr;
		Cursor cur = null;
		try {
			// Get start of service year
			Date start;
			// The start year is AppUtils.incrementIfAfterAugust minus one, and the start date uses
			// month 8 and day 1. The end is the first day of the requested month, used as an
			// exclusive bound.
			int startYear = AppUtils.incrementIfAfterAugust(year, month) - 1;
			start = AppUtils.makeDate(startYear, 8, 1);

			// First day of the given month
			Date end;
			end = AppUtils.makeDate(year, month, 1);

			// Without the limit RBC reports are left out; with it they only count up to 70/75 hours per month
			if (!restringirLimiteRBC) {
				sqlStr = "SELECT " +
						"Sum(" + "NumHoras" + ") * 60 " +
						"+ " +
						"Sum(" + "NumMinutos" + ") " +
						"AS TotalMinutos " +

						" FROM " + "relatorios" +
						" WHERE " + RecordDatabase.dateAfterClause("relatorios") +
						"   AND " + RecordDatabase.dateBeforeClause("relatorios") +
						"   AND IfNull(" + "IsRBC" + ",0)= 0";

				// The twelve arguments are six for the start bound followed by six for the end
				// bound.
				cur = database.rawQuery(sqlStr, RecordDatabase.concatArrays(RecordDatabase.dateToArgs(start), RecordDatabase.dateToArgs(end)));

				if (cur != null && cur.moveToFirst())
					minutos += cur.getInt(0);
			} else {
				// Returns one row per month of non-RBC reports with their hour and minute sums. A
				// correlated subquery adds that month's RBC minutes as a separate column.
				sqlStr = "SELECT " +
						"Sum(" + "NumHoras" + ") " + "AS " + "NumHoras" +
						"," + "Sum(" + "NumMinutos" + ") " + "AS " + "NumMinutos" +
						"," +
						"(SELECT " +
						"Sum(RBC." + "NumHoras" + ") * 60 " +
						"+ Sum(RBC." + "NumMinutos" + ")" +

						" FROM " + "relatorios" + " AS RBC " +
						" WHERE RBC." + "Month" + "=" + "relatorios" + "." + "Month" +
						"   AND RBC." + "Year" + "=" + "relatorios" + "." + "Year" +
						"   AND " + "IsRBC" + "= 1" +

						") " + "AS " + "NumMinutos" + "RBC" +

						" FROM " + "relatorios" +
						" WHERE " + RecordDatabase.dateAfterClause("relatorios") +
						"   AND " + RecordDatabase.dateBeforeClause("relatorios") +
						"   AND IfNull(" + "IsRBC" + ",0)= 0" +

						" GROUP BY " + "relatorios" + "." + "Year" +
						"," + "relatorios" + "." + "Month";

				cur = database.rawQuery(sqlStr, concatArrays(dateToArgs(start), dateToArgs(end)));

				if (cur != null && cur.moveToFirst()) {

					int hColIndex = cur.getColumnIndexOrThrow("NumHoras");
					int mColIndex = cur.getColumnIndexOrThrow("NumMinutos");
					int rColIndex = cur.getColumnIndexOrThrow("NumMinutos" + "RBC");

					// The monthly cap is 75 hours when incrementIfAfterAugust yields 2020 or
					// later, and 70 otherwise.
					int maximoHoras = AppUtils.incrementIfAfterAugust(year, month) >= 2020 ? 75 : 70;

					do {
						int h = cur.getInt(hColIndex);
						int m = cur.getInt(mColIndex);
						int r = cur.getInt(rColIndex);

						// Only count RBC until limit is reached
						int minutosMes = (h * 60) + m;
						minutos += minutosMes;

						// RBC minutes fill only the gap below the cap. With 60 non-RBC hours (3600
						// minutes), a 70-hour cap (4200) and 900 RBC minutes, min(600, 900) = 600
						// is added, giving 4200; a month already at or above the cap adds nothing.
						// A month with only RBC reports yields no group row and contributes
						// nothing.
						if (minutosMes < maximoHoras * 60) {
							int rbcNaMargem = Math.min((maximoHoras * 60) - minutosMes, r);
							minutos += rbcNaMargem;
						}
					} while (cur.moveToNext());
				}
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return minutos;
	}

	/**
	 Determines whether there is a report on the specified day.
	 @param ano The year.
	 @param mes The month.
	 @param dia The day.
	 @return true if there is a report on the specified day; otherwise, false.
	 */
	public boolean hasReportOnDay(Integer ano, Integer mes, Integer dia) {

		boolean exists = false;

		// The date is matched on the split Year, Month and Day columns, not on data; one or more
		// matching reports give true.
		Cursor cur = database.rawQuery("SELECT Count(" + "_id" + ")" +
				" FROM " + "relatorios" +
				" WHERE " + "Year" + "=?" +
				"   AND " + "Month" + "=?" +
				"   AND " + "Day" + "=?"
				, new String[] {String.valueOf(ano), String.valueOf(mes), String.valueOf(dia)});
		try {

			if (cur.moveToFirst()) {
				long count = cur.getLong(0);

				if (count > 0) exists = true;
			}

		} finally {
			cur.close();
		}

		return exists;
	}

	/**
	 * Closes only the helper and keeps both the dbHelper and database references.
	 */
	public void closeHelper() {
		dbHelper.close();
	}

	/**
	 * Unlike updateReport, this also writes IsRounding. Returns the new row id, or -1 when
	 * SQLiteDatabase.insert fails.
	 */
	public long insertReport(int year, int month, int day, Integer horas, Integer minutos, Integer isRbc, Integer placements, Integer video, Integer revisitas, Integer estudos, String estudosIds, String estudosNomes, Integer miles, String observacoes, Integer isRounding) {

		ContentValues values = new ContentValues();
		values.put("data", AppUtils.toUnixSeconds(year, month, day));
		values.put("Year", year);
		values.put("Month", month);
		values.put("Day", day);
		values.put("NumHoras", horas);
		values.put("NumMinutos", minutos);
		values.put("IsRBC", isRbc);
		values.put("Placements", placements);
		values.put("Video", video);
		values.put("revisitas", revisitas);
		values.put("estudos", estudos);
		values.put("estudosIds", estudosIds);
		values.put("estudosNomes", estudosNomes);
		values.put("miles", miles);
		values.put("observacoes", observacoes);
		values.put("IsRounding", isRounding);
		long id = database.insert("relatorios", null, values);
		notifyBackup();
		return id;
	}

	public long insertStudent(String nome, boolean activo) {
		ContentValues values = buildStudentValues(nome, activo);
		// Returns the new row id, or -1 when the insert fails.
		long id = database.insert("estudantes", null, values);
		notifyBackup();
		return id;
	}

	public boolean deleteReport(long rowId) {

		// The id is written into the SQL text; the backup helper is notified even when no row
		// matched.
		boolean success = database.delete("relatorios", "_id" +
				"=" + rowId, null) > 0;
		notifyBackup();

		return success;
	}

	public boolean deleteStudent(long rowId) {

		// Removes only the estudantes row; reports that list this id keep it in estudosIds and
		// estudosNomes.
		boolean success = database.delete("estudantes", "_id" +
				"=" + rowId, null) > 0;
		notifyBackup();

		return success;
	}

	public boolean deleteObjective(Integer ano, Integer mes) {
		// Uses the same inline year and month clause as saveObjective, so passing mes -1 deletes
		// the yearly goal.
		boolean success = database.delete("Objectivos",
				monthYearClause(ano, mes), null) > 0;

		notifyBackup();

		return success;
	}

	/**
	 * Nulls both references, so repeated calls do nothing; open() must run again before further
	 * queries.
	 */
	public void close() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}

		if (database != null) {
			database.close();
			database = null;
		}
	}

	/**
	 * Builds the WHERE clause that selects a month's goal together with its yearly goal. The
	 * yearly row (NumMonth -1) shares NumYear with months below 8, while months 8 and above look
	 * for it in the next NumYear. For ano 2023, mes 9 gives (NumYear=2023 AND NumMonth=9) OR
	 * (NumYear=2024 AND NumMonth=-1); mes 3 gives NumYear=2023 AND NumMonth IN (-1,3).
	 */
	private String monthFilter(Integer ano, Integer mes) {
		StringBuilder selection;

		if (mes < 8) {
			selection = new StringBuilder("NumYear")
					.append("=")
					.append(ano)
					.append(" AND ")
					.append("NumMonth")
					.append(" IN (-1,").append(mes);
		} else {
			selection = new StringBuilder("(")
					.append(monthYearClause(ano, mes))
					.append(") OR (")
					.append(monthYearClause(ano + 1, -1));
		}

		// In the first branch this closes the IN list; in the second it closes the last
		// parenthesised group.
		selection.append(")");

		return selection.toString();
	}

	/**
	 * Year and month are written into the SQL text directly rather than bound as arguments.
	 */
	private String monthYearClause(Integer ano, Integer mes) {
		StringBuilder selection = new StringBuilder("NumYear")
				.append("=")
				.append(ano)
				.append(" AND ")
				.append("NumMonth")
				.append("=")
				.append(mes);
		return selection.toString();
	}

	public Cursor getReport(long rowId) {
		// The cursor is positioned on its first row; an unknown id yields an empty cursor.
		Cursor cur = database.query(false, "relatorios", reportColumns().split(","),
				"_id" + "=" + rowId, null, null, null, null, null);
		if (cur != null)
			cur.moveToFirst();
		return cur;
	}

	public Cursor getMonthlySummaries(int ano) {
		// Returns one row per month of the service year that spans ano - 1 and ano, with the month
		// exposed as _id and the year as NumYear. RBC reports are excluded from the sums but come
		// back per month as NumMinutosRBC, and the month's goal notes come from Objectivos. Months
		// containing only RBC reports produce no row. Rows are ordered newest month first.
		return database.rawQuery("SELECT " +
						// Group by month
						"Month AS _id,Year AS NumYear," +
						"Sum(NumHoras) AS NumHoras," +
						"Sum(NumMinutos) AS NumMinutos," +
						"IfNull(Sum(Placements),0) AS Placements," +
						"IfNull(Sum(Video),0) AS Video," +
						"IfNull(Sum(miles),0) AS miles," +
						"IfNull(Sum(revisitas),0) AS revisitas," +
						"0 AS estudos," +
						"(SELECT " +
						" Sum(RBC.NumHoras) * 60 " +
						" + Sum(RBC.NumMinutos) " +
						"FROM relatorios AS RBC " +
						" WHERE RBC.Month=relatorios.Month" +
						"   AND RBC.Year=relatorios.Year" +
						"   AND IsRBC= 1" +
						") AS NumMinutosRBC," +
						"0 AS IsRBC," +
						"0 AS LDCField," +

						"(SELECT observacoes FROM Objectivos WHERE NumMonth=relatorios.Month" +
						"   AND NumYear=relatorios.Year) AS observacoes" +
						// From
						" FROM relatorios" +
						" WHERE " + serviceYearFilter("relatorios") +
						"   AND IfNull(IsRBC,0)= 0" +
						" GROUP BY relatorios.Year,relatorios.Month" +
						" ORDER BY NumYear DESC,_id DESC;",
				new String[]{String.valueOf(ano - 1), String.valueOf(ano)});
	}

	public Cursor getReportsForMonth(int mes, int ano) {

		// Arguments are bound year first and month second, despite the parameter order.
		StringBuilder sStr = new StringBuilder("SELECT ").append(reportColumns())
				.append(" FROM ").append("relatorios")

				.append(" WHERE ").append("Year").append("=?")
				.append("   AND ").append("Month").append("=?");

		if (AppUtils.isNewItemEnabled(context)) {
			// UNION ALL requires this placeholder to supply exactly as many columns as
			// reportColumns; its _id is -1 and its last column, Tipo, is 0.
			sStr.append(" UNION ALL SELECT ")
					.append(" -1, Null, Null, Null, Null, Null, Null, Null, Null, Null, Null, Null, Null, Null, Null, Null, Null, Null, Null, 0 ");
		}

		// The placeholder row (Tipo 0) sorts before the reports
		sStr.append(" ORDER BY ")
				.append("Tipo")
				.append(", ").append("Year").append(" Desc")
				.append(", ").append("Month").append(" Desc")
				.append(", ").append("Day").append(" Desc")
				.append(", ").append("_id").append(" Desc;");

		return database.rawQuery(sStr.toString(), new String[] {String.valueOf(ano), String.valueOf(mes)});
	}

	public Cursor getObjectives(Integer ano, Integer mes) {
		String selection = monthFilter(ano, mes);
		String orderBy = "NumMonth" + " DESC";

		// Returns the month's goal and the yearly goal chosen by monthFilter, with the monthly row
		// first because of NumMonth DESC, positioned on the first row.
		Cursor c = database.query(false, "Objectivos", new String[]{
				"NumMonth",
				"NumHoras",
				"Tipo",
				"observacoes",
				"Sunday",
				"Monday",
				"Tuesday",
				"Wednesday",
				"Thursday",
				"Friday",
				"Saturday",
				"SundayHours",
				"MondayHours",
				"TuesdayHours",
				"WednesdayHours",
				"ThursdayHours",
				"FridayHours",
				"SaturdayHours",
		}, selection, null, null, null, orderBy, null);

		if (c != null)
			c.moveToFirst();

		return c;
	}

	public Cursor getStudentsList(boolean onlyActives, boolean allStudentsRecord) {

		// Real students carry Grupo 1, so the synthetic row below, with Grupo 0, sorts first.
		StringBuilder sStr = new StringBuilder("SELECT ")
				.append("_id")
				.append(",").append("Nome")
				.append(",").append("Activo")
				.append(",").append(" 1 AS Grupo ")
				.append(" FROM ").append("estudantes");

		if (onlyActives)
			sStr.append(" WHERE ").append("Activo").append(">0");

		if (allStudentsRecord) {

			// Appends a row with _id -1, the NovoEstudante text embedded in single quotes, Activo
			// 1 and Grupo 0.
			sStr.append(" UNION ALL SELECT ").append(-1)
					.append(",").append(" '").append(context.getText(R.string.NovoEstudante)).append("'")
					.append(",").append(" 1")
					.append(",").append(" 0 ");
		}

		sStr.append(" ORDER BY ").append(" Grupo, ");

		// When inactive students are included, active ones come first, then each group is sorted
		// by name.
		if (!onlyActives) sStr.append("Activo").append(" Desc, ");

		sStr.append("Nome").append(";");

		return database.rawQuery(sStr.toString(), new String[] {});

	}

	public Cursor getObjectiveRow(Integer ano, Integer mes) {
		String selection = monthYearClause(ano, mes);
		String orderBy = null;
		// Matches only the exact month and year row, with no yearly fallback unlike getObjectives;
		// the unique key makes ordering unnecessary.
		Cursor cur = database.query(
				false,
				"Objectivos",
				new String[]{
						"NumMonth",
						"NumHoras",
						"Tipo",
						"observacoes",
						"Sunday",
						"Monday",
						"Tuesday",
						"Wednesday",
						"Thursday",
						"Friday",
						"Saturday",
						"SundayHours",
						"MondayHours",
						"TuesdayHours",
						"WednesdayHours",
						"ThursdayHours",
						"FridayHours",
						"SaturdayHours",
				}, selection, null, null, null, orderBy, null);

		if (cur != null)
			cur.moveToFirst();
		return cur;
	}

	public Cursor getStudentsByIds(String studies) {
		// studies is placed into the IN list as raw SQL, so it must be a comma-separated list of
		// ids, such as an estudosIds value.
		return database.query("estudantes", new String[]{"Nome"},
				"_id" +
						" IN (" + studies + ")"
				, null, null, null, null);
	}

}
