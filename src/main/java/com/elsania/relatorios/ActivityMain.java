/*
 * Shows one month of activity records in a list with running totals and goal progress, and lets
 * the user change months, edit records, round the month's time and send its report. The navigation
 * handlers change month and year and then call updateHeader, which sets the caption and calls
 * reloadData. reloadData queries RecordDatabase, binds ReportCursorAdapter, sums the rows into
 * LayoutTotal and passes the result to fillTotals for the goal display. The edit, year and goal
 * screens are started for a result, and onActivityResult reloads, deletes, backs up or recreates
 * according to the request and result codes. The report senders read their figures from the
 * LayoutTotal state that the last reload left behind.
 */
package com.elsania.relatorios;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.elsania.relatorios.preferences.LocalBDPreference;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressWarnings("deprecation")
public class ActivityMain extends ListActivity implements AppUtils.Callback {

	private Context context;
	private Button monthYearButton;
	private ImageButton newButton;
	private ImageButton menusButton;
	private LayoutTotal total;
	private View bottomBar;

	/**
	 * Result of the last getReportsForMonth query. It is shared by the adapter, list clicks and
	 * the totals loop, and is closed before each new query and in onDestroy.
	 */
	private Cursor cursor;
	/**
	 * invalidateAdapter sets this to null so that the next reloadData builds a new
	 * ReportCursorAdapter instead of swapping its cursor.
	 */
	private SimpleCursorAdapter adapter;
	/**
	 * Zero-based Calendar month and the year of the shown month. Together they pick the query, the
	 * header text and every report that is sent.
	 */
	private int month;
	private int year;
	/**
	 * Month shown before the last date pick or year view. The date picker opens here, and a
	 * cancelled year view restores it.
	 */
	private int lastMonth;
	private int lastYear;
	/**
	 * Month chosen in the year view. A non-zero annualYear makes Back reopen the year view instead
	 * of leaving.
	 */
	private int annualMonth;
	private int annualYear;
	private Boolean milesEnabled = false;
	private Boolean rbcEnabled = false;
	/**
	 * Whether the separate-category column is shown. reloadData sets it, and landscape rows use it
	 * instead of their own row flag.
	 */
	private Boolean rbcVisible = false;
	private String rbcCaption;
	private Boolean autoBackup;
	/**
	 * Set once in onCreate. The row binder hides empty notes and study names in landscape and
	 * formats them differently in portrait.
	 */
	private Boolean landscape = false;

	/**
	 * One entry of the send dialog: performSend switches on actionCode, and title and subtitle
	 * fill the two text lines.
	 */
	private static class SendOption {
		int actionCode;
		String title;
		String subtitle;

		public SendOption(int actionCode, String title, String subtitle) {
			this.actionCode = actionCode;
			this.title = title;
			this.subtitle = subtitle;
		}

		@Override
		public String toString() {
			// ArrayAdapter first writes this text into text1, and createSendAdapter then
			// overwrites it with the title.
			return subtitle;
		}
	}

	/**
	 * The month arrives zero-based, which matches the Calendar values kept in month.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Reseta o seletor para a data anterior
			view.updateDate(ActivityMain.this.year, ActivityMain.this.month, 1);

			// The shown month is saved before the pick is applied, so the next picker opens at the
			// month that was seen before this one.
			lastYear = ActivityMain.this.year;
			lastMonth = ActivityMain.this.month;

			ActivityMain.this.month = month;
			// setYear rebuilds the adapter only when the year changes; updateHeader then reloads
			// the list and totals.
			ActivityMain.this.setYear(year);
			updateHeader();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// The language is applied before any layout or string is loaded, so that they use it.
			AppUtils.applyLanguagePreference(this);

			setTitle(R.string.app_name);

			AlarmReceiver.scheduleReminderOnCreate(this, savedInstanceState);

			boolean sendingReport = false;

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_main);

			context = this;

			checkRestoreIntent();

			// A recreated screen restores its months from the bundle written by
			// onSaveInstanceState, and sendingReport stays false.
			if (savedInstanceState != null) {
				year = savedInstanceState.getInt("mYear");
				month = savedInstanceState.getInt("mMonth");
				lastYear = savedInstanceState.getInt("LastYear");
				lastMonth = savedInstanceState.getInt("LastMonth");
				annualYear = savedInstanceState.getInt("AnualYear");
				annualMonth = savedInstanceState.getInt("AnualMonth");
			} else {
				// The screen is sending a report when it has the SENDING_REPORT extra or the send
				// action. && binds tighter than ||, so the action alone is enough.
				Bundle b = getIntent().getExtras();
				if (b != null && b.getBoolean("SENDING_REPORT", false)
						|| "servico.intent.action.SENDREPORT".equals(getIntent().getAction())) {
					sendingReport = true;
				}
				// Example: a send request on day 10 of March shows February, while one on day 16
				// shows March. Calendar.add turns January back into December of the year before.
				Calendar c = Calendar.getInstance();
				// ao enviar o relatorio ate o dia 15, usa o mes anterior
				if (sendingReport && c.get(Calendar.DAY_OF_MONTH) <= 15)
					c.add(Calendar.MONTH, -1);
				month = c.get(Calendar.MONTH);
				year = c.get(Calendar.YEAR);
				lastYear = year;
				lastMonth = month;
			}
			// The adapter is cleared so that the first updateHeader builds it. total and the
			// button must be found before loadPreferences and updateHeader, because both use them.
			invalidateAdapter();
			monthYearButton = (Button) findViewById(R.id.BtnMesAno);
			total = (LayoutTotal) this.findViewById(R.id.layoutTotal);
			loadPreferences();
			updateHeader();
			final ListView listView = getListView();
			// Long-press menus come from onCreateContextMenu and onContextItemSelected.
			registerForContextMenu(listView);

			// Linha em branco no rodape da lista
			{
				LayoutInflater inf = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View footer = inf.inflate(R.layout.com_row_bottom, null);
				// The footer is added with isSelectable false, so tapping it never reaches
				// onListItemClick.
				listView.addFooterView(footer, null, false);
			}
			// NAVEGACAO
			final ImageButton BtnBack = (ImageButton) findViewById(R.id.BtnPrevious);
			// Moving back from January goes to December of the previous year and drops the
			// adapter. Within a year, the existing adapter receives the new cursor.
			BtnBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Volta pro mes anterior
					if (month == Calendar.JANUARY) {
						year--;
						month = Calendar.DECEMBER;
						invalidateAdapter();
					} else {
						month--;
					}
					updateHeader();
				}
			});
			// NAVEGACAO PRA TRAS, ANO INTEIRO
			BtnBack.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// A long press keeps the month and moves one whole year back.
					year--;
					invalidateAdapter();
					updateHeader();
					return true;
				}
			});

			final ImageButton BtnForward = (ImageButton) findViewById(R.id.BtnNext);
			// Mirrors the back button: December wraps to January of the next year.
			BtnForward.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Avanca pro mes seguinte
					if (month == Calendar.DECEMBER) {
						year++;
						month = Calendar.JANUARY;
						invalidateAdapter();
					} else {
						month++;
					}
					updateHeader();
				}
			});
			// NAVEGACAO PRA FRENTE, ANO INTEIRO
			BtnForward.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					year++;
					invalidateAdapter();
					updateHeader();
					return true;
				}
			});
			monthYearButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The picker opens at lastYear/lastMonth rather than at the shown month.
					// Before Lollipop a separate legacy picker is used.
					if (AppUtils.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
						AppUtils.showLegacyDatePicker(ActivityMain.this, dateSetListener, lastYear, lastMonth, 1);
					} else {
						AppUtils.showDatePicker(ActivityMain.this, dateSetListener, lastYear, lastMonth, 1);
					}
				}
			});
			// NOVO RELATORIO
			newButton = (ImageButton) findViewById(R.id.BtnNew);
			newButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startNewRecord();
				}
			});
			if (AppUtils.isNewItemEnabled(this)) {
				newButton.setVisibility(View.GONE);
			}
			menusButton = (ImageButton) findViewById(R.id.BtnMenus);
			menusButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onMenusClick();
				}
			});

			setupButtons();

			this.landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

			// A recreated screen has already acted on its intent's action
			boolean addingReport = savedInstanceState == null && "servico.intent.action.ADDREPORT".equals(getIntent().getAction());
			// A running chronometer flag in ActivityEdit's record preferences also opens a new
			// record, even when the screen is recreated.
			if (addingReport || ActivityEdit.getRecordPrefs(this).getBoolean("ChronoStarted", false)) {
				// cronometro em andamento: abre um novo registro
				addingReport = true;
			}
			// Sending takes priority over adding; the startup prompts appear only when neither
			// applies.
			if (sendingReport) {
				reportShortcutUsed("sendReport");

				showSendDialog();
			} else if (addingReport) {
				reportShortcutUsed("addRecord");

				startNewRecord();
			} else {
				AppUtils.showStartupPrompts(this);
			}
		} catch (Exception ex) {
			AppUtils.showException(ex, this);
		}
	}

	/**
	 * Request code 0 brings the result back to onActivityResult, where RESULT_OK reloads the month
	 * and runs the auto backup.
	 */
	private void startNewRecord() {
		Intent i = new Intent(this, ActivityEdit.class);
		i.putExtra("MesActual", month);
		i.putExtra("AnoActual", year);
		i.putExtra("ChronoStarted", false);
		startActivityForResult(i, 0);
	}

	private void closeCursor() {
		if (this.cursor != null)
			this.cursor.close();
	}

	/**
	 * Passes the launch intent to LocalBDPreference.RestoringFile before any month is loaded, so
	 * the first query runs after it. Errors are shown rather than thrown.
	 */
	private void checkRestoreIntent() {
		try {
			Intent intent = getIntent();
			if (intent != null)
				LocalBDPreference.RestoringFile(this, intent);
		} catch (Exception ex) {
			AppUtils.showException(ex, this);
		}
	}

	/*
	 * @see com.elsania.relatorios.AppUtils.Callback#onComplete()
	 */
	@Override
	public void onComplete() {
		// Any AppUtils operation that reports completion through this callback leads to a fresh
		// query and new totals for the shown month.
		reloadData();
	}

	/**
	 * Code 12 is the request that onRequestPermissionsResult answers with enableAutoBackup(true).
	 * When the call returns true, backup is enabled right away.
	 */
	public void enableBackupAfterPermission() {
		if (AppUtils.requestStoragePermission(this, 12))
			enableAutoBackup(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// This switch handles request codes. Codes 2 and 3 then continue to the result-code switch
		// below, while 20 returns before it.
		switch (requestCode) {
		case 2:
			// For code 2, RESULT_OK finishes and restarts this screen. Any other result rereads
			// the preferences, rebuilds the adapter, reloads, and then shows or hides the new
			// button.
			if (resultCode == RESULT_OK) {
				// Recria a activity
				finish();
				startActivity(new Intent(this, ActivityMain.class));
			} else {
				loadPreferences();
				invalidateAdapter();
				reloadData();

				newButton.setVisibility(AppUtils.isNewItemEnabled(this) ? View.GONE : View.VISIBLE);
			}
			break;
		case 3:
			// A month chosen in the year view is shown and stored in annualYear/annualMonth, so
			// Back reopens the year view at it.
			if (resultCode == RESULT_OK) {
				// SAIU SELECIONANDO UM MES NA VISAO ANUAL
				// Le o novo ano/mes selecionado
				Bundle extras = data.getExtras();
				month = extras.getInt("MesActual");
				setYear(extras.getInt("AnoActual"));
				// Atualiza o ultimo mes/ano visto
				this.annualYear = year;
				this.annualMonth = month;
				updateHeader();
			} else if (resultCode == RESULT_CANCELED) {
				// BACK KEY PRESSED ON ActivityYear - RESTORE LAST YEAR/MONTH
				annualYear = 0;
				annualMonth = 0;
				// Cancelling clears the year-view memory and returns to the month that was shown
				// before the year view opened.
				month = lastMonth;
				setYear(lastYear);
				updateHeader();
			}
			break;
		case 20:
			// RatedPrefOk2 is set only if at least 8 seconds have passed since the RatedPrefIntent
			// time. Example: a stored 100 with now at 107 leaves it unset; now at 108 sets it.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			Long last = prefs.getLong("RatedPrefIntent", 0);
			Long secs = AppUtils.nowSeconds();
			if (secs - last >= 8) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("RatedPrefOk2", true);
				AppUtils.saveEditor(edit);
			}
			return;
		}
		switch (resultCode) {

		// Result code 2 re-runs setupButtons, whatever the request code.
		case 2:
			setupButtons();
			break;

		case RESULT_OK:
			// RESULT_OK reloads only for new records (0), edits (1) and goals (4). The year view's
			// RESULT_OK was already handled above.
			if (requestCode == 0 || requestCode == 1 || requestCode == 4) {
				reloadData();

				runAutoBackup();
			}
			break;

		case 1:
			// A exclusao pedida na edicao e feita aqui
			final Long rowId = data.getExtras().getLong("_id");

			RecordDatabase db = new RecordDatabase(this, false);
			try {
				db.open();
				db.deleteReport(rowId);
			} finally {
				db.close();
			}
			reloadData();
			runAutoBackup();
			break;
		}
	}

	private void onMenusClick() {
		openOptions();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The shared cursor is moved to the tapped row before its _id is read. An _id of -1 marks
		// the placeholder row that newView draws with the new-record layout.
		cursor.moveToPosition(position);
		long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		if (rowId == -1L) {
			// NOVO RELATORIO
			startNewRecord();
		} else {
			// The adapter's id, not the cursor's _id, is passed on as the record id.
			openEditRecord(cursor, id);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Runs only when AppUtils.checkPermissionResult accepts the grants. Code 11 restores the
		// backup file and then enables auto backup silently, 12 enables it with a message, and 13
		// retries runAutoBackup.
		if (AppUtils.checkPermissionResult(this, grantResults)) {
			boolean showMsg;
			switch (requestCode) {
			case 11:
				LocalBDPreference.RestoreBackupFile(this, requestCode);
				showMsg = false;
				break;
			case 12:
				showMsg = true;
				break;
			case 13:
				runAutoBackup();
				return;
			default:
				return;
			}
			enableAutoBackup(showMsg);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// gravar o mes/ano selecionado
		outState.putSerializable("mYear", year);
		// The ints are stored as Integer objects, which the getInt calls in onCreate read back.
		// The keys must match the ones read there.
		outState.putSerializable("mMonth", month);
		outState.putSerializable("LastYear", lastYear);
		outState.putSerializable("LastMonth", lastMonth);

		outState.putSerializable("AnualYear", annualYear);
		outState.putSerializable("AnualMonth", annualMonth);

		// consome o intent original
		getIntent().setData(null);

	}

	@Override
	protected void onDestroy() {
		// The list cursor is closed here because reloadData leaves it open while the adapter shows
		// it.
		closeCursor();
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Id -1 is the new-record row, which gets no menu.
		if (info.id == -1L)
			return;

		super.onCreateContextMenu(menu, v, menuInfo);

		Cursor c = null;
		// The header is read from a separate cursor: the weekday name, the day padded to two
		// digits and the stored hours text of the pressed record. For example, day 5 becomes 05.
		RecordDatabase db = new RecordDatabase(this, true);
		try {
			db.open();
			c = db.getReport(info.id);
			if (c != null) {
				String horas = c.getString(c.getColumnIndexOrThrow("horasTXT"));
				int colYear = c.getColumnIndex("Year");
				int colMonth = c.getColumnIndex("Month");
				int colDay = c.getColumnIndex("Day");
				String sDay = AppUtils.padNumber(c.getInt(colDay), 2);
				String weekDay = (String) AppUtils.formatWeekday(context, AppUtils.makeDate(c.getInt(colYear), c.getInt(colMonth), c.getInt(colDay)));
				menu.setHeaderTitle(new StringBuilder(weekDay).append(" ").append(sDay).append(":  ").append(horas).toString());
			}
		} finally {
			if (c != null)
				c.close();
			db.close();
		}
		// Item ids 2 and 3 are the cases handled in onContextItemSelected.
		menu.add(0, 2, 0, R.string.menu_edit);
		menu.add(0, 3, 0, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case 2:
			Cursor c = null;
			// Edit reads the record into a new cursor and passes it straight to openEditRecord
			// without moving it, as the header code above does.
			RecordDatabase db = new RecordDatabase(this, true);
			try {
				db.open();
				c = db.getReport(info.id);
				openEditRecord(c, info.id);
			} finally {
				if (c != null)
					c.close();
				db.close();
			}
			break;
		case 3:
			// Delete waits for confirmation. The dialog callback then deletes, runs the backup and
			// reloads.
			AppUtils.showDeleteConfirm(this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// context holds this activity and is used here because the code runs inside
					// the listener.
					RecordDatabase db = new RecordDatabase(context, false);
					try {
						db.open();
						db.deleteReport(info.id);
					} finally {
						db.close();
					}
					runAutoBackup();
					reloadData();
				}
			});
			// Returns true for delete at once, before the user answers.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Copies every column the edit screen needs from c's current row, plus the shown month and
	 * year, so c must already be positioned. Request code 1 returns a save as RESULT_OK and a
	 * delete as result code 1.
	 */
	private void openEditRecord(Cursor c, long rowId) {

		Intent i = new Intent(this, ActivityEdit.class);
		i.putExtra("_id", rowId);
		i.putExtra("Year", c.getInt(c.getColumnIndex("Year")));
		i.putExtra("Month", c.getInt(c.getColumnIndex("Month")));
		i.putExtra("Day", c.getInt(c.getColumnIndex("Day")));
		i.putExtra("NumHoras", c.getInt(c.getColumnIndexOrThrow("NumHoras")));
		i.putExtra("NumMinutos", c.getInt(c.getColumnIndexOrThrow("NumMinutos")));
		i.putExtra("IsRBC", c.getInt(c.getColumnIndexOrThrow("IsRBC")));
		i.putExtra("Placements", c.getInt(c.getColumnIndexOrThrow("Placements")));
		i.putExtra("Video", c.getInt(c.getColumnIndexOrThrow("Video")));
		i.putExtra("revisitas", c.getInt(c.getColumnIndexOrThrow("revisitas")));
		i.putExtra("estudos", c.getInt(c.getColumnIndexOrThrow("estudos")));
		i.putExtra("estudosIds", c.getString(c.getColumnIndexOrThrow("estudosIds")));
		i.putExtra("estudosNomes", c.getString(c.getColumnIndexOrThrow("estudosNomes")));
		i.putExtra("observacoes", c.getString(c.getColumnIndexOrThrow("observacoes")));
		i.putExtra("miles", c.getInt(c.getColumnIndexOrThrow("miles")));
		i.putExtra("IsRounding", c.getInt(c.getColumnIndexOrThrow("IsRounding")));
		i.putExtra("MesActual", month);
		i.putExtra("AnoActual", year);
		startActivityForResult(i, 1);
	}

	private String getMonthName() {
		return (String) AppUtils.getMonthName(month, this);
	}

	private void setupButtons() {

		try {
			bottomBar = findViewById(R.id.bottombar);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			// CALL RECORDS "SHOW ROUND / MORE"
			{
				final View viewRound = findViewById(R.id.viewRound);
				viewRound.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showRoundDialog();
					}
				});
			}

			// CALL RECORDS "SHOW RESEND/SHARE"
			{
				final View viewSend = findViewById(R.id.viewSend);

				// The send view stays only when some send channel is enabled or WhatsApp is
				// installed; otherwise it is removed from the layout.
				AppUtils.ReportSendSettings rs = AppUtils.getReportSendSettings(this);

				if (rs.isAnyEnabled() || AppUtils.isWhatsAppInstalled(this)) {
					viewSend.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							showSendDialog();
						}
					});
				} else {
					viewSend.setVisibility(View.GONE);
				}
			}

			// CALL YEAR OVERVIEW
			{
				final View viewYear = findViewById(R.id.viewYear);
				viewYear.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openYearView();
					}
				});
			}

			// CALL THE PAGE OBJECTIVES
			{
				final View viewGoal = findViewById(R.id.viewGoal);
				viewGoal.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openGoal();
					}
				});
			}

		} catch (Exception ex) {
			AppUtils.showException(ex, this);
		}
	}

	// ================================================
	// Load a list layout with the result of the query.
	// Carrega um layout listView com o resultado da consulta
	//
	private void reloadData() {
		// Runs after month changes and edits. It queries the shown month, binds the cursor,
		// recomputes every total and then the goal progress.
		RecordDatabase db = new RecordDatabase(this, true);
		try {
			db.open();

			// Here we regenerate the records of the month selected
			// Aqui regeneramos os registros do mês selecionado
			this.closeCursor();
			// The old cursor is closed before the query. When the adapter still exists,
			// changeCursor gives it the new cursor.
			cursor = db.getReportsForMonth(month, year);
			if (cursor != null) {
				// A null adapter, left by invalidateAdapter, leads to a new ReportCursorAdapter
				// and setListAdapter. listFields and layoutFields pair by position; for example,
				// horasTXT fills txtHoras.
				if (adapter == null) {
					String[] listFields = new String[] { "Month", "Day", "horasTXT", "horasTXTRBC", "IsRBC", "LDCField", "Placements",
							"Video", "revisitas", "estudosNomes", "miles", "observacoes" };
					int[] layoutFields = new int[] { R.id.textViewday, R.id.txtData, R.id.txtHoras, R.id.txtRBC, R.id.linearLayoutRBC,
							R.id.txtRBCCaption, R.id.txtPlacements, R.id.txtVideos, R.id.txtRevisitas, R.id.txtEstudosCaption, R.id.txtMiles,
							R.id.txtObservacoes };

					adapter = new ReportCursorAdapter(this, R.layout.row_detail, cursor, listFields, layoutFields);

					setListAdapter(adapter);
				} else {
					adapter.changeCursor(cursor);
					adapter.notifyDataSetChanged();
				}

				int tHoras = 0, tMinutes = 0, tRBCHoras = 0, tRBCMinutes = 0, tPlacements = 0, tVideos = 0, tRevisitas = 0;
				int tMiles = 0;
				String estIds = "";
				{
					// Rows with IsRBC 1 add only to the separate hours. Other rows add hours,
					// placements, videos, visits and study ids, and every row adds its miles.
					if (cursor != null && cursor.moveToFirst()) {
						int colHoras = cursor.getColumnIndexOrThrow("NumHoras");
						int colMinutes = cursor.getColumnIndexOrThrow("NumMinutos");
						int colRBC = cursor.getColumnIndexOrThrow("IsRBC");
						int colPlacements = cursor.getColumnIndexOrThrow("Placements");
						int colVideos = cursor.getColumnIndexOrThrow("Video");
						int colRevisitas = cursor.getColumnIndexOrThrow("revisitas");
						int colEstIds = cursor.getColumnIndexOrThrow("estudosIds");
						int colMiles = cursor.getColumnIndexOrThrow("miles");

						do {
							if (cursor.getInt(colRBC) == 1) {
								tRBCHoras += cursor.getInt(colHoras);
								tRBCMinutes += cursor.getInt(colMinutes);
							} else {
								tHoras += cursor.getInt(colHoras);
								tMinutes += cursor.getInt(colMinutes);
								tPlacements += cursor.getInt(colPlacements);
								tVideos += cursor.getInt(colVideos);
								tRevisitas += cursor.getInt(colRevisitas);
								// Each row's study ids are appended as stored and split on commas
								// afterwards.
								String ids = cursor.getString(colEstIds);
								if (ids != null)
									estIds = estIds.concat(ids);
							}
							tMiles += cursor.getInt(colMiles);
						} while (cursor.moveToNext());
					}
				}

				// estudos
				ArrayList<String> listaEstudos = new ArrayList<String>();
				// Distinct trimmed ids are counted. Example: rows holding 3,5, and 5,7, join into
				// 3,5,5,7, which counts three studies (3, 5 and 7).
				if (!estIds.equals("")) {
					String[] tokens = estIds.split(",");
					for (String id : tokens) {
						if (!id.equals("") && !listaEstudos.contains(id.trim()))
							listaEstudos.add(id.trim());
					}
				}

				// The separate column is shown when the month has any such time or the preference
				// is on. It is hidden only when both are absent.
				int rbcSum = tRBCHoras + tRBCMinutes;
				if (rbcSum > 0) {
					setRbcVisible(true);
				} else if (!rbcEnabled) {
					setRbcVisible(false);
				}

				this.rbcVisible = rbcSum > 0 || rbcEnabled;

				total.setHoursValue(tHoras, tMinutes);
				total.setRbcValue(tRBCHoras, tRBCMinutes, this.rbcVisible);
				total.setPlacements(tPlacements);
				total.setVideos(tVideos);
				total.setRevisitas(tRevisitas);
				total.setEstudos(listaEstudos.size());
				total.setMiles(tMiles);

				// Total minutes outside the separate category. Any separate-category minutes count
				// only up to the monthly threshold. Example with a threshold of 4500: 4000 regular
				// minutes and 900 separate minutes give rbcMinutes = min(500, 900) = 500. At or
				// above the threshold, rbcMinutes is 0.
				int totalMinutes = tHoras * 60 + tMinutes;
				int rbcMinutes = tRBCHoras * 60 + tRBCMinutes;
				// The threshold depends on the service year that AppUtils.incrementIfAfterAugust
				// computes: 4500 minutes (75 h) from 2020 on, and 4200 (70 h) before that.
				int serviceYear = AppUtils.incrementIfAfterAugust(year, month);
				int thresholdMinutes = serviceYear >= 2020 ? 4500 : 4200;
				if (totalMinutes < thresholdMinutes) {
					rbcMinutes = Math.min(thresholdMinutes - totalMinutes, rbcMinutes);
				} else {
					rbcMinutes = 0;
				}
				// The capped value is passed to fillTotals as rbcMinutes, so only the portion
				// below the threshold can be added to the goal progress.
				updateTotals(totalMinutes, rbcMinutes, db);
			}

		} catch (Exception e) {
			AppUtils.showException(e, this);
		} finally {
			// The cursor is left open for the adapter; it is closed at the next reload or in
			// onDestroy.
			db.closeHelper();
		}
	}

	/**
	 * Reads the goal row for the shown year and month and passes it to fillTotals. Errors are
	 * shown rather than thrown, and the goal cursor is closed in every case.
	 */
	private void updateTotals(int totalMinutes, int rbcMinutes, RecordDatabase db) {
		Cursor c = null;
		try {
			c = db.getObjectives(year, month);
			fillTotals(totalMinutes, rbcMinutes, c, year, month, db, total);
		} catch (Exception e) {
			AppUtils.showException(e, this);
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Counts the minutes recorded in the service year before month through
	 * RecordDatabase.getTotalMinutes, passing includeRbc through.
	 */
	private static int getMinutesBeforeMonth(RecordDatabase db, int year, int month, boolean includeRbc) {
		// setembro (mes 8) abre o ano de servico: nada a somar antes dele
		if (month == Calendar.SEPTEMBER)
			return 0;
		return db.getTotalMinutes(year, month, includeRbc);
	}

	/**
	 * Calcula quanto falta para o objetivo do mes ou do ano de servico e
	 * mostra no total inferior.
	 */
	public static void fillTotals(int totalMinutes, int rbcMinutes, Cursor c, int year, int month, RecordDatabase db, LayoutTotal total) {
		// falta stays null unless the weekday-hours branch computes it, and extra is set only by
		// the branch without weekday hours.
		Integer falta = null;
		int extra = 0;

		String observacoes = "";
		// The notes and the remaining-time display are cleared first, so every early return leaves
		// an empty display.
		total.setObservacoes(observacoes);

		total.setFalta(extra, falta);
		// If the goal cursor is not on its first row, there is no goal for this period. The
		// remaining-time display is cleared and goalType is reset to 0.
		if (!c.isFirst()) {
			total.goalType = 0;
			total.setFalta(extra, falta);
			return;
		}

		// A Tipo 0 goal with empty notes shows the default goal note.
		int tipo = c.getInt(c.getColumnIndexOrThrow("Tipo"));
		observacoes = c.getString(c.getColumnIndexOrThrow("observacoes"));
		if (AppUtils.isEmptyString(observacoes) && tipo == 0)
			observacoes = total.context.getString(R.string.ObsChangedDefault);
		total.setObservacoes(observacoes);

		// objVal is the goal in whole hours; it is turned into minutes with * 60 below.
		int objVal = c.getInt(c.getColumnIndexOrThrow("NumHoras"));
		// A goal with zero hours gives nothing to count down. The goal type is still published
		// through goalType.
		if (objVal == 0) {
			total.goalType = tipo;
			total.setFalta(extra, falta);
			return;
		}

		int numMonth = c.getInt(c.getColumnIndexOrThrow("NumMonth"));

		// wholeYear marks a type-2 goal whose NumMonth is -1. Such a goal covers the whole school
		// year, starting on day 1 of month 8, instead of a single month.
		boolean wholeYear = tipo == 2 && numMonth == -1;
		// Type 2 goals also count the capped separate-category minutes.
		boolean isRBC = tipo == 2;

		AppUtils.SimpleDate now = AppUtils.newToday();
		int schoolYear;
		// month == -1 asks for the yearly total. It is only computed for a year-wide goal of the
		// current school year (year - 1). Every other case returns with the cleared display.
		if (month == -1) {
			// do ano
			if (!wholeYear)
				return;
			schoolYear = year - 1;
			if (schoolYear != now.schoolYear())
				return;
			if (isRBC)
				totalMinutes += rbcMinutes;
		} else {
			schoolYear = new AppUtils.SimpleDate(year, month, 1).schoolYear();
			// A single-month goal is evaluated only when month and year are today's. Past and
			// future months return with the cleared display.
			if (month != now.month || year != now.year) {
				// nao soma o mes
				return;
			}
			if (isRBC)
				totalMinutes += rbcMinutes;
			// A whole-year goal shown for the current month also adds the minutes already recorded
			// earlier in the school year. September adds none.
			if (wholeYear)
				totalMinutes += getMinutesBeforeMonth(db, year, month, isRBC);

		}
		// The arrays are read Sunday first and indexed by SimpleDate.dayOfWeek(), so this order
		// must match its numbering. valueDays marks the active weekdays and hourDays holds their
		// planned hours.
		boolean[] valueDays = new boolean[] { //
		c.getInt(c.getColumnIndex("Sunday")) == 1, //
				c.getInt(c.getColumnIndex("Monday")) == 1, //
				c.getInt(c.getColumnIndex("Tuesday")) == 1, //
				c.getInt(c.getColumnIndex("Wednesday")) == 1, //
				c.getInt(c.getColumnIndex("Thursday")) == 1, //
				c.getInt(c.getColumnIndex("Friday")) == 1, //
				c.getInt(c.getColumnIndex("Saturday")) == 1 };

		float[] hourDays = new float[] { //
		c.getFloat(c.getColumnIndex("SundayHours")), //
				c.getFloat(c.getColumnIndex("MondayHours")), //
				c.getFloat(c.getColumnIndex("TuesdayHours")), //
				c.getFloat(c.getColumnIndex("WednesdayHours")), //
				c.getFloat(c.getColumnIndex("ThursdayHours")), //
				c.getFloat(c.getColumnIndex("FridayHours")), //
				c.getFloat(c.getColumnIndex("SaturdayHours")) };

		// calculates the total number of activity days
		// calcula o numero total de dias de atividade
		int numDays = 0;
		int numDaysWithValue = 0;
		// numDays counts the active weekdays and numDaysWithValue those with planned hours. When
		// none have hours, the else branch spreads the goal over the remaining days instead.
		for (int i = 0; i < 7; i++) {
			if (valueDays[i]) {
				numDays++;
				if (hourDays[i] > 0)
					numDaysWithValue++;
			}
		}

		if (numDaysWithValue > 0) {
			// Active weekdays without hours share whatever the fixed days leave of the goal.
			// Example: a 50 h goal (3000 min) in a month with four Mondays at 3 h and four active
			// Saturdays at 0 h leaves 3000 - 720 = 2280, and 2280 / 4 = 570 min, so Saturdays get
			// 9.5 h.
			if (numDaysWithValue < numDays) {
				//
				// has some hours set, but not all
				//
				int totalHorasMinutos = objVal * 60;
				int numDaysNull = 0;
				AppUtils.SimpleDate d;
				if (wholeYear) {
					d = new AppUtils.SimpleDate(schoolYear, Calendar.SEPTEMBER, 1);
					// Walks every day of the school year from the first of September; the month
					// branch walks from day 1 to the end of the month.
					while (d.schoolYear() == schoolYear) {
						int weekDay = d.dayOfWeek();
						if (valueDays[weekDay]) {
							if (hourDays[weekDay] > 0) {
								totalHorasMinutos -= (hourDays[weekDay] * 60);
							} else {
								numDaysNull++;
							}
						}
						d.addDays(1);
					}
				} else {
					for (d = new AppUtils.SimpleDate(year, month, 1); d.month == month; d.addDays(1)) {
						int weekDay = d.dayOfWeek();
						if (valueDays[weekDay]) {
							if (hourDays[weekDay] > 0) {
								totalHorasMinutos -= (hourDays[weekDay] * 60);
							} else {
								numDaysNull += 1;
							}
						}
					}
				}
				int delta;
				// delta is in whole minutes, because integer division drops the remainder; for
				// example, 2290 / 4 gives 572.
				delta = totalHorasMinutos / numDaysNull;
				for (int i = 0; i < 7; i++) {
					if (valueDays[i] && hourDays[i] == 0)
						hourDays[i] = delta / 60f;
				}
			}
			// d restarts at the start of the period for the progress count.
			AppUtils.SimpleDate d;
			if (wholeYear) {
				d = new AppUtils.SimpleDate(schoolYear, Calendar.SEPTEMBER, 1);
			} else {
				d = new AppUtils.SimpleDate(year, month, 1);
			}
			float HorasObj = 0;
			// HorasObj adds the weekday hours for each day in the loop, advancing from the period
			// start while now.isOnOrAfter(d) holds.
			for (; now.isOnOrAfter(d); d.addDays(1)) {
				int weekDay = d.dayOfWeek();
				if (valueDays[weekDay]) {
					HorasObj += hourDays[weekDay];
				}
			}
			// horasTotal continues from where d stopped (the day after today) to the end of the
			// period, which gives the plan's total hours.
			float horasTotal = HorasObj;
			if (wholeYear) {
				while (d.schoolYear() == schoolYear) {
					int weekDay = d.dayOfWeek();
					if (valueDays[weekDay]) {
						horasTotal += hourDays[weekDay];
					}
					d.addDays(1);
				}
			} else {
				while (d.month == month) {
					int weekDay = d.dayOfWeek();
					if (valueDays[weekDay]) {
						horasTotal += hourDays[weekDay];
					}
					d.addDays(1);
				}

			}
			// diff is the gap between the goal and the hours the weekday plan schedules. It is
			// added to HorasObj before the comparison. Example: a 50 h goal, a 48 h plan and
			// HorasObj 20 give an expected 22 h = 1320 min, so falta = totalMinutes - 1320.
			float diff = objVal - horasTotal;
			// falta is the recorded minutes minus the minutes expected up to today, so a positive
			// value means the records exceed the plan.
			falta = totalMinutes - (int) ((HorasObj + diff) * 60);
		} else {
			//
			// No hours per weekday: divide the remaining time among the
			// days left, skipping today if it already has a record
			AppUtils.SimpleDate dateCursor = AppUtils.newToday();
			// Today is skipped when it already has a record, so the remaining time is spread over
			// later days only.
			if (db.hasReportOnDay(dateCursor.year, dateCursor.month, dateCursor.day)) {
				dateCursor.addDays(1);
			}

			int days = 0;
			if (wholeYear) {
				while (dateCursor.schoolYear() == schoolYear) {
					int week = dateCursor.dayOfWeek();
					if (valueDays[week]) {
						days++;
					}
					dateCursor.addDays(1);
				}
			} else {
				while (dateCursor.month == month) {
					int week = dateCursor.dayOfWeek();
					if (valueDays[week]) {
						days++;
					}
					dateCursor.addDays(1);
				}
			}
			// With no active day left, the divisor is 1. Example: a 50 h goal (3000 min) with 1800
			// min done and 8 active days left gives ceil(1200 / 8) = 150 minutes per day; 1201
			// minutes would give 151.
			int vDiv = days == 0 ? 1 : days;
			extra = (int) Math.ceil((objVal * 60 - totalMinutes) / (double) vDiv);
			falta = null;
		}

		// goalType is published here and at the zero-hour return, and launchSecretaryApp sends it
		// as PioneerReport.
		total.goalType = tipo;
		total.setFalta(extra, falta);
	}

	/**
	 * With no number, the text is shared through ACTION_SEND limited to the WhatsApp package. With
	 * a number, its separators are stripped and a WhatsApp send web address carrying the number
	 * and the encoded text is opened.
	 */
	private static void sendWhatsApp(Context context, String number, String textoSMS) {
		if (AppUtils.isEmptyString(number)) {
			Intent whatsappIntent = new Intent();
			whatsappIntent.setAction(Intent.ACTION_SEND);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT)
				whatsappIntent.setPackage("com.whatsapp");
			whatsappIntent.putExtra(Intent.EXTRA_TEXT, textoSMS);
			whatsappIntent.setType("text/plain");
			context.startActivity(whatsappIntent);
			return;
		} else {
			number = PhoneNumberUtils.stripSeparators(number);
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_VIEW);
			sendIntent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + number + "&text=" + Uri.encode(textoSMS)));
			context.startActivity(sendIntent);
		}
	}

	/**
	 * Request code 4 makes a RESULT_OK from the goal screen reload the month, so new goals show at
	 * once.
	 */
	private void openGoal() {
		Intent i = new Intent(this, ActivityGoal.class);
		i.putExtra("MesActual", month);
		i.putExtra("AnoActual", year);
		i.putExtra("Caption", monthYearButton.getText().toString());
		startActivityForResult(i, 4);
	}

	/**
	 * annualYear/annualMonth are cleared while the year view is open and set again only if it
	 * returns a month. NumYear is AppUtils.incrementIfAfterAugust of the month the view was opened
	 * from.
	 */
	private void openAnnualView(int year, int month) {
		try {
			this.annualYear = 0;
			this.annualMonth = 0;

			Intent i = new Intent(this, ActivityYear.class);

			i.putExtra("NumYear", AppUtils.incrementIfAfterAugust(year, month));
			startActivityForResult(i, 3);
		} catch (Exception ex) {
			AppUtils.showException(ex, this);
		}
	}

	/**
	 * The shown month is remembered so that a cancelled year view can restore it.
	 */
	private void openYearView() {
		// Open the annual calendar
		lastYear = year;
		lastMonth = month;
		openAnnualView(lastYear, lastMonth);
	}

	private void openOptions() {
		AppUtils.startPreferencesDefault(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			openOptions();
			return true;
		// Back reopens the year view while a month picked there is shown; otherwise it goes to the
		// default handling, like other keys.
		case KeyEvent.KEYCODE_BACK:
			if (annualYear != 0) {
				openAnnualView(annualYear, annualMonth);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads the miles and separate-category switches, the caption and the auto-backup flag, whose
	 * default comes from a boolean resource. The separate layout is only shown here; hiding it is
	 * left to reloadData.
	 */
	private void loadPreferences() {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			milesEnabled = prefs.getBoolean("prefConfMiles", false);
			rbcEnabled = prefs.getBoolean("prefConfRBC", false);
			rbcCaption = AppUtils.getTpUserName(this);
			autoBackup = prefs.getBoolean("PrefDBBackupAutoRecord", getResources().getBoolean(R.bool.DefaultAutoBackupEnabled));

			total.setMilesVisible(milesEnabled);
			View v = findViewById(R.id.layoutMiles);
			if (v != null)
				v.setVisibility(milesEnabled ? View.VISIBLE : View.GONE);

			if (rbcEnabled) {
				setRbcVisible(true);
				TextView tvRBC = (TextView) findViewById(R.id.txtRBCCaption);
				if (tvRBC != null)
					tvRBC.setText(rbcCaption);
			}
		} catch (Exception ex) {
			AppUtils.showException(ex, this);
		}
	}

	private void runAutoBackup() {

		// When storage is not writable, auto backup is turned off in memory and in preferences,
		// and the user is prompted. 13 is the request code that onRequestPermissionsResult handles
		// by retrying this method.
		if (autoBackup) {
			if (AppUtils.canWriteExternalStorage(this)) {
				RecordDatabase db = new RecordDatabase(this, true);
				try {
					db.open();
					boolean showError = false;
					db.saveBackup(this, 13, true, showError);
				} catch (Exception ex) {
					AppUtils.showException(ex, this);
				} finally {
					db.close();
				}
			} else {
				autoBackup = false;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("PrefDBBackupAutoRecord", false);
				AppUtils.saveEditor(editor);
				AppUtils.showBackupPrompt(this);
			}
		}
	}

	private void showRoundDialog() {
		// getHoursMinutes is the minutes part of the month's hours; when it is 0 there is nothing
		// to round.
		int oddMinutes = total.getHoursMinutes();
		if (oddMinutes == 0) {
			// Nothing to round without remaining minutes
			Toast.makeText(this, R.string.TempoJaArredondado, Toast.LENGTH_SHORT).show();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(AppUtils.getTintedIcon(this, R.drawable.ic_history_white_24dp))
				.setTitle(AppUtils.joinWithSpace(getString(R.string.ArredondarTempo), total.getHoursText()))
				.setItems(R.array.ItensRound, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// roundHours(false) rounds down and roundHours(true) rounds up; other
						// items close the dialog without action.
						switch (which) {
						case 0:
							roundHours(false);
							break;
						case 1:
							roundHours(true);
							break;
						default:
						}
					}
				});
		builder.show();
	}

	/**
	 * Only a real change of year drops the adapter.
	 */
	private void setYear(int year) {
		if (this.year != year) {
			this.year = year;
			invalidateAdapter();
		}
	}

	/**
	 * Forces the next reloadData to create a new adapter and call setListAdapter.
	 */
	private void invalidateAdapter() {
		adapter = null;
	}

	/**
	 * Options are built from the send settings with action codes 11 for SMS, 12 for email, 13 for
	 * WhatsApp and 14 for plain text, plus 15 for the secretary app when it is installed. With no
	 * option nothing happens; with one it goes straight to sendOrRound; with more, a list dialog
	 * lets the user choose.
	 */
	private void showSendDialog() {
		final AppUtils.ReportSendSettings rs = AppUtils.getReportSendSettings(this);

		final ArrayList<SendOption> op = new ArrayList<SendOption>();
		if (rs.sendEmail) {
			String s = rs.email;
			// An empty email address shows a prompt as the subtitle.
			if (AppUtils.isEmptyString(s))
				s = getString(R.string.PromptEmail);
			op.add(new SendOption(12, getString(R.string.rpt_email), s));
		}
		if (rs.sendSms) {
			op.add(new SendOption(11, getString(R.string.rpt_SMS), rs.sms));
		}
		if (rs.sendWhatsApp) {
			op.add(new SendOption(13, getString(R.string.WhatsApp), rs.whatsApp));
		}
		if (rs.sendText) {
			op.add(new SendOption(14, getString(R.string.rpt_SimpleText), context.getString(R.string.rpt_prefReportsSendTextSummary2)));
		}
		if (AppUtils.isSecretaryInstalled(context)) {
			op.add(new SendOption(15, getString(R.string.rpt_secretary_app), getString(R.string.rpt_secretary_share)));
		}

		int opCount = op.size();
		if (opCount == 0)
			return;

		if (opCount == 1) {
			sendOrRound(op.get(0).actionCode);
			return;
		}

		new AlertDialog.Builder(this).setTitle(R.string.rpt_SendReport).setIcon(AppUtils.getTintedIcon(context, R.drawable.ic_send_report))
				.setAdapter(createSendAdapter(op), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendOrRound(op.get(which).actionCode);
					}
				}).setCancelable(true).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Updates both the field used by row binding and the visibility of the separate-category
	 * total.
	 */
	private void setRbcVisible(boolean rbcVisible) {
		this.rbcVisible = rbcVisible;
		View v = findViewById(R.id.layoutRBC);
		if (v != null)
			v.setVisibility(rbcVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Month changes from the buttons, the picker and the year view all come through here, so the
	 * caption and the list reload stay in step.
	 */
	private void updateHeader() {
		StringBuilder sbMes = new StringBuilder(getMonthName()).append(" ").append(year);
		monthYearButton.setText(sbMes.toString());

		reloadData();
	}

	/**
	 * When the hours have leftover minutes, the rounding choices are offered before sending. Items
	 * 0 and 1 round and then send, item 2 sends as is, and cancel sends nothing.
	 */
	private void sendOrRound(final int cod) {

		int oddMinutes = total.getHoursMinutes();
		if (oddMinutes == 0) {
			// Nao podemos arredondar se nao tivermos um valor
			performSend(cod);
		} else {
			new AlertDialog.Builder(this).setIcon(AppUtils.getTintedIcon(context, R.drawable.ic_history_white_24dp))
					.setTitle(AppUtils.joinWithSpace(getString(R.string.ArredondarTempo), total.getHoursText()))
					.setItems(R.array.ItensRound, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								roundHours(false);
								break;
							case 1:
								roundHours(true);
								break;
							case 2:
								break;
							default:
								return;
							}
							performSend(cod);
						}
					}).setNegativeButton(android.R.string.cancel, null).show();
		}
	}

	/**
	 * Rereads the send settings, then dispatches on the action code from showSendDialog; any
	 * exception is shown to the user.
	 */
	private void performSend(int cod) {
		AppUtils.ReportSendSettings rs = AppUtils.getReportSendSettings(this);
		try {
			Intent sendIntent;
			switch (cod) {
			case 15:
				launchSecretaryApp();
				break;
			case 11:
				sendSms(rs);
				break;
			case 12:
				sendEmail(rs);
				break;
			case 13:
				sendWhatsApp(rs);
				break;
			case 14:
				String text = buildReportText(rs);
				sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
				break;
			default:
			}
		} catch (Exception e) {
			AppUtils.showException(e, this);
		}
	}

	/**
	 * Does nothing when the secretary app has no launch intent. The report figures in ReportArgs
	 * come from LayoutTotal, so they match the month that was last reloaded.
	 */
	private void launchSecretaryApp() {
		PackageManager pm = getPackageManager();
		Intent launchIntent = pm.getLaunchIntentForPackage("com.service.secretary");
		if (launchIntent != null) {
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			launchIntent.putExtra("Report", true);
			Bundle b = new Bundle();
			b.putLong("idPublisher", 0);
			b.putString("Name", getString(R.string.app_name));
			b.putInt("Year", year);
			b.putInt("Month", month);
			// goalType carries the goal type set by fillTotals.
			b.putInt("PioneerReport", total.goalType);
			b.putInt("Placements", total.getPlacements());

			b.putInt("Video", total.getVideos());
			b.putInt("Hours", total.getHoursValue());
			b.putInt("Minutes", total.getHoursMinutes());
			b.putInt("ReturnVisits", total.getRevisitas());
			b.putInt("BibleStudies", total.getStudies());
			b.putInt("HoursLDC", total.getRbcValue());
			b.putInt("Miles", total.getMiles());
			launchIntent.putExtra("ReportArgs", b);
			startActivity(launchIntent);
		}
	}

	private void roundHours(boolean up) {
		// restante is the minute change for this month. Example: with 12 h 25 min, rounding up
		// gives +35 (to 13 h 00) and rounding down gives -25 (to 12 h 00).
		final int restante = up ? 60 - total.getHoursMinutes() : -total.getHoursMinutes();
		int mes = month;
		int ano = year;
		String text = getResources().getText(R.string.rpt_Rounding).toString();

		// mes/ano is the following month, so December of one year becomes January of the next.
		mes += 1;
		if (mes > Calendar.DECEMBER) {
			ano += 1;
			mes = Calendar.JANUARY;
		}
		RecordDatabase dbupdate = new RecordDatabase(this, false);
		try {
			dbupdate.open();
			// The change is written on the last day of the shown month and the opposite amount on
			// day 1 of the next, so the two months together keep the same sum. Both rows carry the
			// rounding text.
			dbupdate.insertReport(year, month, AppUtils.daysInMonth(year, month), 0, restante, null, null, null, null, null, null, null, null,
					text, 1);
			dbupdate.insertReport(ano, mes, 1, 0, -restante, null, null, null, null, null, null, null, null, text, 1);
		} finally {
			dbupdate.close();
		}
		Toast.makeText(this, R.string.TempoArredondado, Toast.LENGTH_SHORT).show();
		reloadData();
	}

	private ArrayAdapter<SendOption> createSendAdapter(final ArrayList<SendOption> op) {
		// Rows reuse views, so text2's visibility is set in both branches.
		return new ArrayAdapter<SendOption>(context, R.layout.com_simple_list_item_2, android.R.id.text1, op) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView text1 = (TextView) view.findViewById(android.R.id.text1);
				TextView text2 = (TextView) view.findViewById(android.R.id.text2);
				text1.setText(op.get(position).title);
				String s = op.get(position).subtitle;
				if (AppUtils.isEmptyString(s)) {
					text2.setVisibility(View.GONE);
				} else {
					text2.setVisibility(View.VISIBLE);
					text2.setText(s);
				}
				return view;
			}
		};
	}

	/**
	 * The email uses the full report text and the month and year subject from getReportTitle.
	 */
	private void sendEmail(AppUtils.ReportSendSettings rs) {
		String text = buildReportText(rs);

		AppUtils.sendEmailShare(this, R.string.rpt_SendReport, getReportTitle(), text, null, rs.email);
	}

	/**
	 * WhatsApp gets the short text with the month marked by asterisks.
	 */
	private void sendWhatsApp(AppUtils.ReportSendSettings rs) {
		String whatsappNumberDigits = rs.whatsApp;
		String textoSMS = buildSmsText(rs, true);
		sendWhatsApp(this, whatsappNumberDigits, textoSMS);
	}

	/**
	 * A null SMS address becomes empty, which gives a smsto: URI with no recipient.
	 */
	private void sendSms(AppUtils.ReportSendSettings rs) {
		String address = rs.sms;

		String textoSMS = buildSmsText(rs, false);

		if (address == null)
			address = "";

		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		smsIntent.setType("vnd.android-dir/mms-sms");
		smsIntent.putExtra("address", address);
		smsIntent.setData(Uri.parse("smsto:" + address));
		smsIntent.putExtra("sms_body", textoSMS);
		startActivity(smsIntent);
	}

	/**
	 * Builds the short report from an optional opening line and the month name from array_Months,
	 * indexed by the zero-based month and wrapped in * when marking. Then come each count above
	 * zero, the hours line in every case, the separate-category line only when LayoutTotal has a
	 * value, and the closing text.
	 */
	private void setupSmsBody(AppUtils.ReportSendSettings rs, boolean onlyMarkedIsImportant, StringBuilder msgText, String marcaForte) {
		if (!AppUtils.isEmptyString(rs.messageBegin)) {
			msgText.append(rs.messageBegin).append("\n");
		}

		// Adiciona o mes
		if (onlyMarkedIsImportant)
			msgText.append(marcaForte);

		msgText.append(context.getString(R.string.ref_MonthSMS)).append(context.getString(R.string.sufixo)).append(" ");
		msgText.append(context.getResources().getStringArray(R.array.array_Months)[month]);
		if (onlyMarkedIsImportant)
			msgText.append("*");

		msgText.append("\n");
		appendIfGreaterThanZero(msgText, R.string.ref_DistanceSMS, total.getMiles());
		appendIfGreaterThanZero(msgText, R.string.ref_PlacementsSMS, total.getPlacements());
		appendIfGreaterThanZero(msgText, R.string.ref_VideosSMS, total.getVideos());
		msgText.append(context.getString(R.string.ref_HoursSMS)).append(context.getString(R.string.sufixo)).append(" ").append(total.getHoursText()).append("\n");
		appendIfGreaterThanZero(msgText, R.string.ref_ReturnVisitsSMS, total.getRevisitas());
		appendIfGreaterThanZero(msgText, R.string.ref_BibleStudiesSMS, total.getStudies());

		if (total.hasRbcValue())
			msgText.append(AppUtils.getTpUserNameAlt(context)).append(context.getString(R.string.sufixo)).append(" ").append(total.getRbcText()).append("\n");

		msgText.append(rs.messageEnd);
	}

	private String buildSmsText(AppUtils.ReportSendSettings rs, boolean onlyMarkedIsImportant) {
		StringBuilder msgText = new StringBuilder();
		String marcaForte = onlyMarkedIsImportant ? "*" : "";
		setupSmsBody(rs, onlyMarkedIsImportant, msgText, marcaForte);

		return msgText.toString();
	}

	/**
	 * Same layout as the short text, but with month and year, the longer labels and a blank line
	 * before the closing text.
	 */
	private String buildReportText(AppUtils.ReportSendSettings rs) {
		StringBuilder textoSMS = new StringBuilder();
		if (!AppUtils.isEmptyString(rs.messageBegin)) {
			textoSMS.append(rs.messageBegin).append("\n");
		}
		String mesGlobal = getString(R.string.com_month_2) + getString(R.string.sufixo) + " " + getResources().getStringArray(R.array.array_Months)[month]
				+ " " + year;
		textoSMS.append(mesGlobal).append("\n");

		appendIfGreaterThanZero(textoSMS, R.string.reportDistanceShort, total.getMiles());
		appendIfGreaterThanZero(textoSMS, R.string.reportPlacementsShort, total.getPlacements());
		appendIfGreaterThanZero(textoSMS, R.string.reportVideosShort, total.getVideos());
		textoSMS.append(context.getString(R.string.com_time_hour_2_plural)).append(context.getString(R.string.sufixo)).append(" ").append(total.getHoursText()).append("\n");
		appendIfGreaterThanZero(textoSMS, R.string.reportReturnVisitsShort, total.getRevisitas());
		appendIfGreaterThanZero(textoSMS, R.string.reportBibleStudiesShort, total.getStudies());

		if (total.hasRbcValue())
			textoSMS.append(AppUtils.getTpUserNameAlt(context)).append(context.getString(R.string.sufixo)).append(" ").append(total.getRbcText()).append("\n");

		textoSMS.append("\n").append(rs.messageEnd);
		return textoSMS.toString();
	}

	/**
	 * Adds the label, the suffix, a space and the value, so 3 placements gives one line ending in
	 * 3. Zero or negative values add nothing.
	 */
	private void appendIfGreaterThanZero(StringBuilder textoSMS, int resId, int value) {
		if (value > 0)
			textoSMS.append(context.getString(resId)).append(context.getString(R.string.sufixo)).append(" ").append(value).append("\n");
	}

	/**
	 * reportSubject is formatted with the month name and the year.
	 */
	private String getReportTitle() {
		return context.getString(R.string.reportSubject, context.getResources().getStringArray(R.array.array_Months)[month], String.valueOf(year));
	}

	/**
	 * Shortcut use is only reported from API 25 (N_MR1), where ShortcutManager exists.
	 */
	@TargetApi(Build.VERSION_CODES.N_MR1)
	private void reportShortcutUsed(String action) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
				ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
				shortcutManager.reportShortcutUsed(action);
			}
		} catch (Exception ex) {
			AppUtils.showException(ex, this);
		}
	}

	/**
	 * Stores both the preference and the in-memory flag, so the next save backs up. The toast
	 * shows the backup path from LocalBDPreference.
	 */
	private void enableAutoBackup(boolean showMsg) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("PrefDBBackupAutoRecord", true);
		AppUtils.saveEditor(editor);
		autoBackup = true;
		if (showMsg) {
			String msg = AppUtils.joinWithNewline(getString(R.string.AutomaticBackupOk), LocalBDPreference.GetBackupPath(this));
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Binds each cursor row to row_detail, except the -1 placeholder row, which gets the
	 * new-record layout.
	 */
	private class ReportCursorAdapter extends SimpleCursorAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public ReportCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			this.context = context;
			mInflater = LayoutInflater.from(context);

			// Returning true means the column was bound here; false lets SimpleCursorAdapter set
			// the text itself.
			setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					// FORMAT THE FIELD OF THE WEEKDAY / DAY
					if (columnIndex == cursor.getColumnIndex("Month")) {
						// The view for the Month column shows the weekday built from Year, Month
						// and Day.
						CharSequence weekDay;

						weekDay = AppUtils.formatWeekday(ReportCursorAdapter.this.context,
								AppUtils.makeDate(cursor.getInt(cursor.getColumnIndex("Year")), cursor.getInt(columnIndex),
										cursor.getInt(cursor.getColumnIndex("Day"))));
						((TextView) view).setText(weekDay);
						return true;
					} else if (columnIndex == cursor.getColumnIndex("Day")) {
						String sDay = AppUtils.padNumber(cursor.getInt(columnIndex), 2);
						((TextView) view).setText(sDay);
						return true;
					} else if (columnIndex == cursor.getColumnIndex("estudosNomes")) {
						// In landscape, empty study names hide the view. In portrait the label is
						// always shown, with the names in red HTML.
						if (landscape) {
							if (cursor.isNull(columnIndex) || cursor.getString(columnIndex).length() == 0) {
								view.setVisibility(View.GONE);
							} else {
								view.setVisibility(View.VISIBLE);
								((TextView) view).setText(cursor.getString(columnIndex));
							}
						} else {
							String red = "<font color=\"#D32F2F\">";
							StringBuilder estudos = new StringBuilder(ReportCursorAdapter.this.context.getString(R.string.reportBibleStudiesShort))
									.append(ReportCursorAdapter.this.context.getString(R.string.sufixo)).append(" ").append(red);
							if (!cursor.isNull(columnIndex))
								estudos.append(cursor.getString(columnIndex));
							estudos.append("</font>");
							((TextView) view).setText(Html.fromHtml(estudos.toString()));
						}
						return true;
					} else if (columnIndex == cursor.getColumnIndex("observacoes")) {
						if (landscape) {
							if (cursor.isNull(columnIndex) || cursor.getString(columnIndex).length() == 0) {
								view.setVisibility(View.GONE);
							} else {
								view.setVisibility(View.VISIBLE);
								((TextView) view).setText(cursor.getString(columnIndex));
							}
						} else {
							// Portrait notes use the default text binding.
							return false;
						}
						return true;
					} else if (columnIndex == cursor.getColumnIndex("LDCField")) {
						((TextView) view).setText(rbcCaption);
						return true;
					} else if (columnIndex == cursor.getColumnIndex("IsRBC")) {
						// In landscape, the separate-category view appears on every row whenever
						// the month shows that column; in portrait, only on rows flagged 1.
						boolean hasRbc;
						if (landscape)
							hasRbc = rbcVisible;
						else
							hasRbc = cursor.getInt(columnIndex) == 1;
						view.setVisibility(hasRbc ? View.VISIBLE : View.GONE);
						return true;
					}
					return false;
				}
			});
		}

		@Override
		public boolean isEnabled(int position) {
			// Positions outside the cursor's rows are not enabled.
			if (position < 0 || position >= getCount())
				return false;
			return super.isEnabled(position);
		}

		@Override
		public int getItemViewType(int position) {
			// Two view types keep recycled views of the two layouts apart. This matches newView
			// only when the -1 row is at position 0.
			if (position == 0)
				return 0;
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			if (cursor.getLong(cursor.getColumnIndex("_id")) == -1L) {
				return mInflater.inflate(R.layout.novo_registro, parent, false);
			}

			View view = super.newView(context, cursor, parent);
			// The miles section of a detail row is shown only when miles are enabled.
			if (milesEnabled) {
				View linear = view.findViewById(R.id.linearLayoutMiles);
				linear.setVisibility(View.VISIBLE);
			}
			return view;
		}
	}

}
