/*
 * Runs the screen that creates or edits one report record: its date, hours and minutes, counters,
 * students, notes and the RBC flag. Values come from the launching intent or the saved instance
 * state. For a new record they are first merged with a draft kept in the "NewRecord" preferences
 * (migratePrefs), and restoreValues then puts them into the widgets. Each edit updates its widget
 * and, while the chronometer service is known to be running, broadcasts a full snapshot to it. For
 * new records the edit is also written back to the draft. A chronometer can drive the hours and
 * minutes, with ServiceChronos and ChronoReceiver relaying start, pause and counter taps. OK
 * inserts or updates through RecordDatabase, while cancel and delete stop the service, clear the
 * draft and finish.
 */
package com.elsania.relatorios;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elsania.relatorios.widgets.EditTextNumberUpDown;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class ActivityEdit extends Activity {

	/**
	 * -1 marks a new record. That value picks insert over update, hides the delete button, shows
	 * the students button and is the only case in which a draft editor is bound.
	 */
	private long recordId;
	/**
	 * Each id is stored as ", <id> ", so adding 5 then 12 gives ", 5 , 12 ". The spaces let
	 * containsStudent search for " 12 " without matching 112.
	 */
	private String studentIds = "";
	
	private TextView dateText;
	private TextView weekDayText;
	private EditTextNumberUpDown hoursInput;
	private EditTextNumberUpDown minutesInput;
	private EditTextNumberUpDown videosInput;
	private EditTextNumberUpDown revisitsInput;
	private EditTextNumberUpDown studiesInput;
	private EditTextNumberUpDown placementsInput;
	private EditTextNumberUpDown milesInput;
	private TextView studentNamesText;
	private CheckBox rbcCheck;
	private EditText notesEdit;
	private Button cancelButton;
	private ImageButton chronoButton;

	/**
	 * True only while onCreate runs, so the RBC listener firing from setChecked during the first
	 * restore does not flag the record as changed.
	 */
	private boolean initializing;
	private int year;
	/**
	 * Zero-based month, as from Calendar.MONTH and the date picker callback.
	 */
	private int month;
	private int day;
	private int roundingMode = 0;
	/**
	 * Set when the stored minutes were negative. The minutes input only shows the absolute value,
	 * and getRoundingSign puts the sign back on save: -15 shows as 15 and is written again as -15.
	 */
	private boolean negative = false;
	/**
	 * Objective type looked up for the record's month. Type 2 forces the RBC checkbox to show in
	 * updateLayout.
	 */
	private int entryType = 0;
	/**
	 * Month and year passed in as "MesActual" and "AnoActual". OK asks for confirmation when the
	 * record's date lies outside them, and setDefaultDate falls back to them.
	 */
	private int currentMonth;
	private int currentYear;
	private boolean rbcEnabled;

	// CHRONOMETER -----------------
	private Chronometer chronometer;

	// CHRONO SERVICE
	private Intent chronoServiceIntent = null;
	// CHRONO TIMER RECEIVER
	ChronoReceiver chronoReceiver;
	
	private boolean chronoStarted = false;
	/**
	 * Sub-minute part of the timer in milliseconds (seconds * 1000 + millis). It is taken on every
	 * tick so that setChronoBase keeps the seconds when hours or minutes are changed by hand.
	 */
	private int mSeconds;
	
	/**
	 * Stays null for existing records, and every save method checks it. Only a new record gets a
	 * persisted draft.
	 */
	private SharedPreferences.Editor prefsEditor = null;
	// ******************

	private Context context;
	/**
	 * Decides whether cancel asks for confirmation. It is also persisted in the draft and the
	 * saved state so that the prompt survives recreation.
	 */
	private boolean hasChanged;

	@Override
	public void onActivityReenter(final int resultCode, final Intent data) {
		super.onActivityReenter(resultCode, data);
	}

	/**
	 * Lists students from a cursor-backed dialog. The cursor must stay open while the dialog reads
	 * it, so it is closed in the dismiss listener rather than here, and only the helper is closed
	 * in the finally block.
	 */
	private View.OnClickListener mAddStudentListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			RecordDatabase mDbHelper = new RecordDatabase(context, true);
			try {
				mDbHelper.open();
				// List of studies
				final Cursor cursor = mDbHelper.getStudentsList(true, true);
				if (cursor != null) {
					cursor.moveToFirst();
					try {
						DialogInterface.OnClickListener selectStudentListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Row 0 starts creating a new student. Any other row moves the
								// cursor to that position and adds that student's name and id.
								if (which != 0) {
									cursor.moveToPosition(which);
									String name = cursor.getString(cursor.getColumnIndexOrThrow("Nome"));
									long studyId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
									addStudent(name, studyId);
								} else {
									addNewStudent();
								}
							}
						};
						new AlertDialog.Builder(context)
								.setTitle(R.string.Estudante)
								.setIcon(AppUtils.getTintedIcon(context, R.drawable.ic_book_open_page_variant_outline))
								.setCursor(cursor, selectStudentListener, "Nome")
								.setNegativeButton(android.R.string.cancel, null)
								.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										cursor.close();
									}
								}).show();
					} catch (Exception err) {
						AppUtils.logException(err);
					}
				}
			} finally {
				mDbHelper.closeHelper();
			}
		}
	};

	/**
	 * Returns false, so the long press is not reported as consumed.
	 */
	private View.OnLongClickListener mStudentsMinusLongListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			return false;
		}
	};

	/**
	 * Removes all students from the record. Revisits lose as many as there were studies, floored
	 * at zero: 5 revisits and 2 studies leave 3, while 1 and 3 leave 0. Studies, names and ids are
	 * then reset.
	 */
	private View.OnClickListener mStudentsMinusListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int revisitas = revisitsInput.getValue() - studiesInput.getValue();
			revisitas = revisitas <= 0 ? 0 : revisitas;
			revisitsInput.setValue(revisitas);
			studiesInput.setValue(0);
			studentNamesText.setText(null);
			studentIds = "";
			broadcastUpdate();
			saveStudents();
			hasChanged = true;
		}
	};

	/**
	 * A new date can move the record into another month, so the objective type and layout are
	 * refreshed before the draft is saved.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			ActivityEdit.this.year = year;
			ActivityEdit.this.month = month;
			ActivityEdit.this.day = day;
			updateDateViews();
			updateStudyType();
			saveDate();
			hasChanged = true;
		}
	};

	/**
	 * Rebases the chronometer to the new hour count. While the timer runs the input is left alone,
	 * because the next tick writes it from the new base; when stopped, the input is set directly.
	 */
	private View.OnClickListener mHoursAddListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				int hours = hoursInput.getValue();
				int minutes = minutesInput.getValue();
				++hours;
				setChronoBase(hours, minutes);
				broadcastUpdate();
				// CHRONOMETER
				if (!chronoStarted)
					hoursInput.setValue(hours);
				saveHours();
				hasChanged = true;
			} catch (Exception err) {
				AppUtils.logException(err);
			}
		}
	};

	/**
	 * A long press adds ten hours in the same way.
	 */
	private View.OnLongClickListener mHoursAddLongListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			try {
				int hours = hoursInput.getValue();
				int minutes = minutesInput.getValue();
				hours += 10;
				setChronoBase(hours, minutes);
				broadcastUpdate();
				// CHRONOMETER
				if (!chronoStarted)
					hoursInput.setValue(hours);
				saveHours();
				hasChanged = true;
			} catch (Exception err) {
				AppUtils.logException(err);
			}
			return true;
		}
	};

	private View.OnClickListener mHoursMinusListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				int hours = hoursInput.getValue();
				int minutes = minutesInput.getValue();
				// Hours never drop below zero.
				if (hours > 0) {
					--hours;
				}
				setChronoBase(hours, minutes);
				broadcastUpdate();
				// CHRONOMETER
				if (!chronoStarted)
					hoursInput.setValue(hours);
				saveHours();
				hasChanged = true;
			} catch (Exception err) {
				AppUtils.logException(err);
			}
		}
	};

	/**
	 * Resets hours to zero and keeps the minutes.
	 */
	private View.OnLongClickListener mHoursMinusLongListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			try {
				// Reset to zero
				int minutes = minutesInput.getValue();
				setChronoBase(0, minutes);
				broadcastUpdate();
				// CHRONOMETER
				if (!chronoStarted)
					hoursInput.setValue(0);
				saveHours();
				hasChanged = true;
			} catch (Exception err) {
				AppUtils.logException(err);
			}
			return true;
		}
	};

	private View.OnClickListener mMinutesAddListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				int hours = hoursInput.getValue();
				int minutes = minutesInput.getValue();
				// Wraps without carrying into hours: 57 minutes become 2 and the hours stay as
				// they were.
				minutes = (minutes + 5) % 60;
				setChronoBase(hours, minutes);
				broadcastUpdate();
				// CHRONOMETER
				if (!chronoStarted)
					minutesInput.setValue(minutes);
				saveHours();
				hasChanged = true;
			} catch (Exception err) {
				AppUtils.logException(err);
			}
		}
	};

	private View.OnLongClickListener mMinutesAddLongListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			try {
				int hours = hoursInput.getValue();
				int minutes = minutesInput.getValue();
				// A long press adds 30 with the same wrap, so 45 becomes 15.
				minutes = (minutes + 30) % 60;
				setChronoBase(hours, minutes);
				broadcastUpdate();
				// CHRONOMETER
				if (!chronoStarted)
					minutesInput.setValue(minutes);
				saveHours();
				hasChanged = true;
			} catch (Exception err) {
				AppUtils.logException(err);
			}
			return true;
		}
	};

	private View.OnClickListener mMinutesMinusListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				int hours = hoursInput.getValue();
				int minutes = minutesInput.getValue();
				// Wraps upward: 3 minutes become -2 and then 58, again without touching hours.
				minutes -= 5;
				if (minutes < 0)
					minutes += 60;
				setChronoBase(hours, minutes);
				broadcastUpdate();
				// CHRONOMETER
				if (!chronoStarted)
					minutesInput.setValue(minutes);
				saveHours();
				hasChanged = true;
			} catch (Exception err) {
				AppUtils.logException(err);
			}
		}
	};

	private View.OnLongClickListener mMinutesMinusLongListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			try {
				int hours = hoursInput.getValue();
				// Resets minutes to zero and keeps the hours.
				setChronoBase(hours, 0);
				broadcastUpdate();
				// CHRONOMETER
				if (!chronoStarted)
					minutesInput.setValue(0);
				saveHours();
				hasChanged = true;
			} catch (Exception err) {
				AppUtils.logException(err);
			}
			return true;
		}
	};

	/**
	 * Snapshot of every field. It is used for the instance state, the service start extras, update
	 * broadcasts, the delete result intent and the values saveRecord writes.
	 */
	private void saveValues(Bundle outState) {
		// Save current values
		outState.putLong("_id", recordId);
		outState.putInt("Year", year);
		outState.putInt("Month", month);
		outState.putInt("Day", day);
		outState.putInt("Tipo", entryType);
		outState.putInt("IsRBC", rbcCheck.isChecked() ? 1 : 0);

		// An empty hours field leaves the key out. restoreValues then clears the text instead of
		// showing 0, and saveRecord reads 0 from the default.
		if (!hoursInput.isEmpty()) {
			outState.putInt("NumHoras", hoursInput.getValue());
		}

		int minutesSign = getRoundingSign();
		outState.putInt("NumMinutos", minutesInput.getValue() * minutesSign);
		outState.putInt("Placements", placementsInput.getValue());
		outState.putInt("Video", videosInput.getValue());
		outState.putInt("miles", milesInput.getValue());
		outState.putInt("revisitas", revisitsInput.getValue());
		outState.putInt("estudos", studiesInput.getValue());
		outState.putString("estudosIds", studentIds);
		outState.putString("estudosNomes", studentNamesText.getText().toString());
		outState.putString("observacoes", notesEdit.getText().toString());
		outState.putInt("IsRounding", roundingMode);

		outState.putBoolean("ChronoStarted", chronoStarted);
		// The base is kept even when the timer is stopped.
		outState.putLong("ChronoBase", chronometer.getBase());
		outState.putInt("miliSeconds", mSeconds);
		// Comes from whether the service intent handle is set, not from querying the service.
		outState.putBoolean("ChronServiceStarted", isServiceRunning());
		outState.putInt("MesActual", currentMonth);
		outState.putInt("AnoActual", currentYear);
		outState.putBoolean("hasChanged", hasChanged);
	}

	/**
	 * Switches the button to its pause look and starts ticking. The time fields become read-only
	 * so only the chronometer changes them, and empty fields get 0.
	 */
	private void startTimerUi() {
		setChronoDescription(R.string.rpt_toPause);
		chronoButton.setImageResource(R.drawable.ic_timer_off);
		chronometer.start();
		hoursInput.setTextReadonly(true);
		minutesInput.setTextReadonly(true);
		minutesInput.showZeroEnabled = true;
		if (hoursInput.isEmpty())
			hoursInput.setValue(0);
		if (minutesInput.isEmpty())
			minutesInput.setValue(0);
	}

	/**
	 * Only the first call, while no intent handle exists, starts the service with the current
	 * snapshot and registers the receiver. Later calls only broadcast start or pause, and only
	 * when triggerUpdate is set.
	 */
	private void startChronoService(boolean triggerUpdate) {
		if (chronoServiceIntent == null) {
			// Chronometer;
			chronoServiceIntent = new Intent(this, ServiceChronos.class);
			chronoServiceIntent.putExtras(buildExtras());
			// canStartService returns false, so this branch always runs. The foreground variant is
			// used from Android O.
			if (!canStartService()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					startForegroundService(chronoServiceIntent);
				} else {
					startService(chronoServiceIntent);
				}
			}
			registerChronoReceiver();
		} else if (triggerUpdate) {
			broadcastStartPause();
		}
	}

	/**
	 * Constant false.
	 */
	private boolean canStartService() {
		return false;
	}

	/**
	 * Clears the draft before finishing, so a finished or cancelled new record is not resumed next
	 * time.
	 */
	private void discardAndFinish() {
		clearPrefs();
		finish();
	}

	/**
	 * Depends on the ", <id> " layout of studentIds, where each id is surrounded by spaces.
	 */
	private boolean containsStudent(Long studyId) {
		return studentIds.contains(" " + String.valueOf(studyId) +  " ");
	}

	/**
	 * Private preferences file that holds the draft of a record being created.
	 */
	public static SharedPreferences getRecordPrefs(Context context) {
		return context.getSharedPreferences("NewRecord", MODE_PRIVATE);
	}

	/**
	 * Sends the whole snapshot to this app's own package, and only while the service handle is
	 * set.
	 */
	private void broadcastUpdate() {
		if (isServiceRunning()) {
			Intent intent = new Intent();
			intent.setAction("UpdateNotification");
			intent.setPackage(getPackageName());
			intent.putExtras(buildExtras());
			sendBroadcast(intent);
		}
	}
	
	@SuppressLint("CommitPrefEdits")
	private void bindEditor(SharedPreferences prefs) {
		// One editor is kept for the activity's whole life. Each save method puts its values on it
		// and then commits through AppUtils.saveEditor.
		prefsEditor = prefs.edit();
	}
	
	private void commitEditor() {
		AppUtils.saveEditor(prefsEditor);
	}

	/**
	 * The handle is cleared only when a "destroy" broadcast arrives.
	 */
	private boolean isServiceRunning() {
		return chronoServiceIntent != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		context = this;
		AppUtils.applySavedLanguage(this);
		setContentView(R.layout.activity_edit);
		initializing = true;

		rbcCheck = (CheckBox) findViewById(R.id.ChkRBC);
		rbcCheck.setText(AppUtils.getTpUserNameAlt(context));
		rbcCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				// A checked RBC box disables the placements, videos, revisits and studies inputs
				// but not miles. saveRecord drops those counts when RBC is 1.
				placementsInput.setEnabled(!isChecked);
				videosInput.setEnabled(!isChecked);
				revisitsInput.setEnabled(!isChecked);
				studiesInput.setEnabled(!isChecked);
				broadcastUpdate();
				saveRbc(isChecked);
				if (isChecked)
					rbcCheck.setVisibility(View.VISIBLE);
				if (!initializing) {
					hasChanged = true;
				}
			}
		});

		hoursInput = (EditTextNumberUpDown) findViewById(R.id.colocacaoHoras);
		hoursInput.showZeroEnabled = true;
		minutesInput = (EditTextNumberUpDown) findViewById(R.id.colocacaoMinutos);
		placementsInput = (EditTextNumberUpDown) findViewById(R.id.colocacaoPlacements);
		videosInput = (EditTextNumberUpDown) findViewById(R.id.colocacaoVideos);
		milesInput = (EditTextNumberUpDown) findViewById(R.id.colocacaoMiles);
		revisitsInput = (EditTextNumberUpDown) findViewById(R.id.colocacaoRevisitas);
		studiesInput = (EditTextNumberUpDown) findViewById(R.id.colocacaoEstudos);
		studentNamesText = (TextView) findViewById(R.id.txtEstudosNomes);
		notesEdit = (EditText) findViewById(R.id.TxtObs);
		RelativeLayout btnDate = (RelativeLayout) findViewById(R.id.BtnData);
		dateText = (TextView) findViewById(R.id.TxtData);
		weekDayText = (TextView) findViewById(R.id.TxtWeekDay);

		// Handles changes to the hours and minutes inputs through their change listener, apart
		// from the up/down buttons wired below.
		AppUtils.ViewActionListener timeListener = new AppUtils.ViewActionListener() {

			@Override
			public void onViewAction(View v) {
				broadcastUpdate();
				saveHours();
				hasChanged = true;
			}
		};

		hoursInput.setChangeListener(timeListener);
		minutesInput.setChangeListener(timeListener);

		// Shared by miles, placements, videos and revisits. Studies are left out because their
		// buttons manage students instead.
		AppUtils.ViewActionListener countListener = new AppUtils.ViewActionListener() {

			@Override
			public void onViewAction(View v) {
				broadcastUpdate();
				savePlacements();
				hasChanged = true;
			}
		};

		milesInput.setChangeListener(countListener);
		placementsInput.setChangeListener(countListener);
		videosInput.setChangeListener(countListener);
		revisitsInput.setChangeListener(countListener);

		studiesInput.setOnBtnAddClickListener(mAddStudentListener);
		studiesInput.setOnBtnAddLongClickListener(null);

		studiesInput.setOnBtnMinusClickListener(mStudentsMinusListener);
		studiesInput.setOnBtnMinusLongClickListener(mStudentsMinusLongListener);
		studiesInput.setBtnClearImage(R.drawable.ic_close_36dp);

		// CHRONOMETER
		hoursInput.setOnBtnAddClickListener(mHoursAddListener);
		hoursInput.setOnBtnAddLongClickListener(mHoursAddLongListener);
		hoursInput.setOnBtnMinusClickListener(mHoursMinusListener);
		hoursInput.setOnBtnMinusLongClickListener(mHoursMinusLongListener);
		minutesInput.setOnBtnAddClickListener(mMinutesAddListener);
		minutesInput.setOnBtnAddLongClickListener(mMinutesAddLongListener);
		minutesInput.setOnBtnMinusClickListener(mMinutesMinusListener);
		minutesInput.setOnBtnMinusLongClickListener(mMinutesMinusLongListener);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		rbcEnabled = preferences.getBoolean("prefConfRBC", false);
		final boolean showMiles = preferences.getBoolean("prefConfMiles", false);

		// With miles hidden, placements are anchored below the section label so no gap is left
		// where miles was.
		if (!showMiles) {
			milesInput.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) placementsInput.getLayoutParams();
			params.addRule(RelativeLayout.BELOW, R.id.txtColocacoes);
			placementsInput.setLayoutParams(params);
		}

		btnDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.showDatePicker(ActivityEdit.this, mDateSetListener, year, month, day);
			}
		});

		// Botão de OK
		Button btnOk = (Button) findViewById(R.id.BtnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A date inside the current report month saves at once. Any other month needs
				// confirmation first.
				if (currentMonth == month && currentYear == year) {
					saveRecord();
				} else {
					new AlertDialog.Builder(context)
							.setTitle(R.string.app_name)
							.setIcon(AppUtils.getTintedIcon(context, R.drawable.ic_calendar))
							.setMessage(AppUtils.joinResLines(context, R.string.validardata1, R.string.com_continue_2))
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									saveRecord();
								}
							}).setNegativeButton(android.R.string.no, null).show();
				}
			}
		});

		// Botão de cancelar
		cancelButton = (Button) findViewById(R.id.BtnCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks before discarding only when something was edited.
				if (hasChanged) {
					new AlertDialog.Builder(context)
							.setTitle(R.string.app_name)
							.setIcon(AppUtils.getTintedIcon(context, R.drawable.ic_alert_circle_outline))
							.setMessage(R.string.com_cancelRecord_2)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									cancelEdit();
								}
							}).setNegativeButton(android.R.string.cancel, null).show();
				} else {
					cancelEdit();
				}
			}
		});

		// set the chronometer
		chronometer = (Chronometer) findViewById(R.id.chronometer1);
		chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
			@Override
			public void onChronometerTick(Chronometer chrono) {
				// Derives the shown time from the time elapsed since the base. Fields are written
				// only when their value differs, and the sub-minute part goes into mSeconds.
				long elapsedMillis = SystemClock.elapsedRealtime() - chrono.getBase();
				AppUtils.TimeSpan time = new AppUtils.TimeSpan(0, 0, 0, (int) elapsedMillis);
				// Value changed?
				int hours = time.hours;
				int minutes = time.minutes;
				if (hours != hoursInput.getValue())
					hoursInput.setValue(hours);
				if (minutes != minutesInput.getValue())
					minutesInput.setValue(minutes);
				mSeconds = time.seconds * 1000 + time.millis;
			}
		});

		Bundle bundle;
		// Saved state wins over the intent extras. With neither present an empty bundle is used,
		// so recordId becomes -1.
		if (savedInstanceState == null) {
			bundle = getIntent().getExtras();
			if (bundle == null) {
				bundle = new Bundle();
			}
		} else {
			bundle = savedInstanceState;
		}

		recordId = bundle.getLong("_id", -1);

		// For a new record the draft editor is bound. On a fresh start the draft's keys overwrite
		// the matching extras, so an unfinished record is resumed.
		if (recordId == -1) {			
			SharedPreferences prefs = getRecordPrefs(this);
			bindEditor(prefs);			
			if (savedInstanceState == null) {
				migratePrefs(prefs, bundle);
			}
		}

		// On recreation these come back from the saved state, because saveValues writes them.
		currentMonth = bundle.getInt("MesActual");
		currentYear = bundle.getInt("AnoActual");

		// Handle the chronometer button
		chronoButton = (ImageButton) findViewById(R.id.BtnChrono);

		chronoButton.setOnClickListener(new View.OnClickListener() {
			// CHRONOMETER
			@Override
			public void onClick(View v) {
				// Toggles with broadcasts and a toast. The battery prompt appears only when the
				// timer has just started.
				toggleChrono(true, true);
				if (chronoStarted)
					AppUtils.showTimerBatteryPrompt(context);
			}
		});

		ImageButton btnStudents = (ImageButton) findViewById(R.id.BtnStudents);
		ImageButton btnDelete = (ImageButton) findViewById(R.id.BtnDelete);

		// New records hide delete and get the student manager button. Existing records do the
		// reverse.
		if (recordId == -1) {
			// Creating a record
			btnDelete.setVisibility(View.GONE);
			btnStudents.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showStudentPicker();
				}
			});
		} else {
			btnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					confirmDelete();
				}
			});

			btnStudents.setVisibility(View.GONE);
		}

		// On recreation restoreValues runs from onRestoreInstanceState instead, which also
		// restores the layout from the saved type.
		if (savedInstanceState == null) {
			restoreValues(bundle);
			updateStudyType();
		}

		initializing = false;
	}

	/**
	 * Update the student list and the associated number
	 */
	private void showStudentPicker() {

		RecordDatabase mDbHelper = new RecordDatabase(context, true);
		try {
			AppUtils.GroupListener mStudentListener = new AppUtils.GroupListener() {

				@Override
				public void onNewGroup(String groupTag, String name, boolean isActive) {

					RecordDatabase mDbHelper = new RecordDatabase(context, false);
					try {
						mDbHelper.open();
						mDbHelper.insertStudent(name, isActive);
					} finally {
						mDbHelper.close();
					}
				}

				@Override
				public void onEditGroup(String groupTag, long id, String name, boolean isActive) {

					RecordDatabase mDbHelper = new RecordDatabase(context, false);
					try {
						mDbHelper.open();
						mDbHelper.updateStudent(id, name, isActive);
						// Names are refreshed only when the edited student is part of this record.
						if (containsStudent(id)) {
							updateStudentNames(mDbHelper);
						}
					} finally {
						mDbHelper.close();
					}
				}

				@Override
				public void onDeleteGroup(String groupTag, long id) {

					RecordDatabase mDbHelper = new RecordDatabase(context, false);
					try {
						mDbHelper.open();
						mDbHelper.deleteStudent(id);
						if (containsStudent(id)) {
							// Deleting id 5 from ", 5 , 12 " leaves ", 12 ". Studies and revisits
							// then each drop by one to match.
							studentIds = studentIds.replace(", " + String.valueOf(id) + " ", "");
							updateStudentNames(mDbHelper);
							studiesInput.decrement();
							revisitsInput.decrement();
						}
					} finally {
						mDbHelper.close();
					}
				}
			};

			mDbHelper.open();
			Cursor cursor = mDbHelper.getStudentsList(false, true);
			String title = getString(R.string.Estudantes);
			AppUtils.showUserPicker(cursor, title, true, this, mStudentListener, "estudantes");
		} finally {
			mDbHelper.closeHelper();
		}
	}

	private void restoreValues(Bundle bundle) {
		// RESTORE VALUES
		if (bundle.containsKey("Year") && bundle.containsKey("Month") && bundle.containsKey("Day")) {
			year = bundle.getInt("Year");
			month = bundle.getInt("Month");
			day = bundle.getInt("Day");
		} else {
			setDefaultDate();
		}

		updateDateViews();

		int minutes = bundle.getInt("NumMinutos", 0);
		roundingMode = bundle.getInt("IsRounding", 0);
		negative = minutes < 0;
		minutes = Math.abs(minutes);

		if (roundingMode == 1)
			chronoButton.setVisibility(View.GONE);

		// This fires the RBC listener, which broadcasts and saves. Any change flag it sets is
		// overwritten by the hasChanged read at the end.
		rbcCheck.setChecked(bundle.getInt("IsRBC", 0) == 1);

		// An absent key gives an empty hours field rather than 0.
		if (bundle.containsKey("NumHoras")) {
			hoursInput.setValue(bundle.getInt("NumHoras", 0));
		} else {
			hoursInput.clearText();
		}

		minutesInput.setValue(minutes);
		placementsInput.setValue(bundle.getInt("Placements", 0));
		videosInput.setValue(bundle.getInt("Video", 0));
		milesInput.setValue(bundle.getInt("miles", 0));
		revisitsInput.setValue(bundle.getInt("revisitas", 0));
		studiesInput.setValue(bundle.getInt("estudos", 0));
		studentIds = bundle.getString("estudosIds");
		if (studentIds == null)
			studentIds = "";
		studentNamesText.setText(bundle.getString("estudosNomes"));

		String observacoes = bundle.getString("observacoes");		
		if (observacoes == null) {
			notesEdit.getText().clear();
		} else {
			notesEdit.setText(observacoes);
		}
		
		// CHRONOMETER
		if (bundle.getBoolean("ChronoStarted", false)) {
			mSeconds = bundle.getInt("miliSeconds", 0);
			chronometer.setBase(bundle.getLong("ChronoBase", 0));
			toggleChrono(true, false);
		} else if (bundle.containsKey("miliSeconds")) {
			mSeconds = bundle.getInt("miliSeconds", 0);
			chronoStarted = bundle.getBoolean("ChronoStarted", false);
			if (chronoStarted) {
				chronometer.setBase(bundle.getLong("ChronoBase", 0));
				startTimerUi();
			}
		}

		// After recreation the service is taken to be running already; only the intent handle and
		// the receiver are rebuilt, without starting it again, unless toggleChrono above already did.
		if (bundle.getBoolean("ChronServiceStarted", false) && chronoReceiver == null) {
			chronoServiceIntent = new Intent(this, ServiceChronos.class);
			registerChronoReceiver();
		}
		
		// Read last so that listeners fired during the restore cannot leave the flag set.
		hasChanged = bundle.getBoolean("hasChanged", false);
	}

	private void registerChronoReceiver() {
		// Covers the four actions ChronoReceiver handles. From Tiramisu the receiver is registered
		// as not exported, so other apps cannot send to it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("Placements");
		filter.addAction("Videos");
		filter.addAction("Chrono");
		filter.addAction("destroy");
		chronoReceiver = new ChronoReceiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(chronoReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(chronoReceiver, filter);
		}
	}

	private void updateStudyType() {
		// Keeps the current type if the database lookup throws.
		int studyType = entryType;
		RecordDatabase mDbHelper = new RecordDatabase(context, true);
		try {
			mDbHelper.open();
			studyType = mDbHelper.getObjectiveType(year, month);
		} catch (Exception e) {
			AppUtils.logException(e);
		} finally {
			mDbHelper.close();
		}
		updateLayout(studyType);
	}

	private void updateLayout(int studyType) {
		entryType = studyType;

		int idElement;

		// Shown when RBC is enabled in settings, when the month is type 2 or when it is already
		// checked. Otherwise it is unchecked, which re-enables the counts through its listener.
		// INVISIBLE keeps its space, and the section label is anchored under the minutes instead.
		if (rbcEnabled || studyType == 2 || rbcCheck.isChecked()) {
			rbcCheck.setVisibility(View.VISIBLE);
			idElement = R.id.ChkRBC;
		} else {
			rbcCheck.setChecked(false);
			rbcCheck.setVisibility(View.INVISIBLE);
			idElement = R.id.colocacaoMinutos;
		}

		View view = findViewById(R.id.txtColocacoes);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.addRule(RelativeLayout.BELOW, idElement);
		view.setLayoutParams(params);
	}

	private void setChronoDescription(int descriptionId) {
		if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.DONUT) {
			UiHelper.setButtonDescription(this, chronoButton, descriptionId);
		}
	}

	/**
	 * Only the receiver is released. The service is not stopped here, and restoreValues rebuilds
	 * the handle after recreation.
	 */
	@Override
	protected void onDestroy() {
		unregisterChronoReceiver();
		super.onDestroy();
	}

	// CHRONOMETER INNER CLASS
	private class ChronoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			EditTextNumberUpDown counterInput = null;

			// Add placements
			if (action.equals("Placements"))
				counterInput = placementsInput;
			else if (action.equals("Videos"))
				counterInput = videosInput;

			// counterInput is set in this branch, and each broadcast adds one.
			if (action.equals("Placements") || action.equals("Videos")) {
				counterInput.applyAmount(1, false);
				return;
			}
			if (action.equals("Chrono")) {
				// Reverse the start/stop
				toggleChrono(false, true);
				return;
			}

			if (action.equals("destroy")) {
				// Dropping the handle makes isServiceRunning false, which stops further update
				// broadcasts. It also lets onRestart start the service again.
				chronoServiceIntent = null;
				unregisterChronoReceiver();
			}
		}
	}

	private void unregisterChronoReceiver() {
		if (chronoReceiver != null) {
			unregisterReceiver(chronoReceiver);
			chronoReceiver = null;
		}
	}

	private void updateDateViews() {
		DateFormat dateFormat = AppUtils.getDateFormatter(this);
		Date date = AppUtils.makeDate(year, month, day);
		dateText.setText(dateFormat.format(date));
		weekDayText.setText(AppUtils.getWeekdayName(this, date, true));
	}

	/**
	 * Rebuilds the names label from the database in cursor order.
	 */
	private void updateStudentNames(RecordDatabase mDbHelper) {
		Cursor cursor = null;
		try {

			StringBuilder builder = new StringBuilder();

			if (!AppUtils.isEmptyString(studentIds)) {
				// Update the study text
				cursor = mDbHelper.getStudentsByIds(studentIds.substring(1));
				if (cursor != null && cursor.moveToFirst()) {
					do {
						builder.append(", ").append(cursor.getString(0));
					} while (cursor.moveToNext());
				}
			}

			// Names come out as ", Ann, Bo", and substring(2) turns that into "Ann, Bo". No ids
			// give an empty label.
			studentNamesText.setText(builder.length() > 0 ? builder.toString().substring(2) : "");
		} catch (Exception err) {
			AppUtils.showException(err, this);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void setDefaultDate() {
		final Calendar cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
		int currentCalMonth = cal.get(Calendar.MONTH);
		month = currentCalMonth;
		// Today is used when the report month is the calendar's current month. Otherwise the date
		// moves into the report month at the day getDefaultDay picks.
		if (currentMonth == currentCalMonth && currentYear == year) {
			day = cal.get(Calendar.DAY_OF_MONTH);
		} else {
			year = currentYear;
			month = currentMonth;
			day = getDefaultDay();
		}
	}

	/**
	 * Asks for a name, inserts it as an active student and adds the returned id to this record.
	 */
	private void addNewStudent() {
		DialogHelper.DialogCallback callback = new DialogHelper.DialogCallback() {
			@Override
			public void onOkClicked(int id, String name) {
				RecordDatabase mDbHelper = new RecordDatabase(context, false);
				try {
					mDbHelper.open();
					long newId = mDbHelper.insertStudent(name, true);
					addStudent(name, newId);
				} finally {
					mDbHelper.close();
				}
			}
		};
		DialogHelper.createInputDialogRes(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, "", R.string.NovoEstudante, R.string.com_name_2, this, 0, callback);
	}
	
	private void addStudent(String name, Long studyId) {
		// A duplicate only shows a toast, and the counts stay unchanged.
		if (containsStudent(studyId)) {
			Toast.makeText(context, R.string.EstudoJaregistrado, Toast.LENGTH_SHORT).show();
		} else {
			// Add the study names
			String newName = !studentIds.equals("") ? ", " + name : name;
			// Add to the ids too
			studentIds = studentIds.concat(", ").concat(String.valueOf(studyId)).concat(" ");
			studentNamesText.append(newName);
			// Each added student counts as one study and one revisit.
			studiesInput.increment();
			revisitsInput.increment();
			saveStudents();
		}
	}

	/**
	 * Puts the base that far before now so the chronometer shows hours:minutes plus the kept
	 * sub-minute part. It then persists the start time to the draft.
	 */
	private void setChronoBase(int hours, int minutes) {
		AppUtils.TimeSpan time = new AppUtils.TimeSpan(hours, minutes, 0, mSeconds);
		chronometer.setBase(SystemClock.elapsedRealtime() - time.toMillis());
		saveChronoStart();
	}

	private void cancelEdit() {
		stopNotification();
		setResult(RESULT_CANCELED);
		discardAndFinish();
	}

	/**
	 * /* Toggle the chronometer from start to stop
	 */
	private void toggleChrono(boolean updateOthers, boolean showMessage) {
		try {
			chronoStarted = !chronoStarted;
			if (chronoStarted) {
				if (showMessage)
					Toast.makeText(context, R.string.rpt_timeStarted, Toast.LENGTH_SHORT).show();
				setChronoBase(hoursInput.getValue(), minutesInput.getValue());
				hasChanged = true;
				startTimerUi();
				startChronoService(updateOthers);
			} else {
				setChronoDescription(R.string.rpt_toStart);
				chronoButton.setImageResource(R.drawable.ic_timer);
				if (showMessage)
					Toast.makeText(context, R.string.rpt_timePaused, Toast.LENGTH_SHORT)
							.show();
				chronometer.stop();
				if (updateOthers)
					broadcastStartPause();
				hoursInput.setTextReadonly(false);
				minutesInput.setTextReadonly(false);
				minutesInput.showZeroEnabled = false;
			}
			saveChronoState();
		} catch (Exception err) {
			AppUtils.showException(err, context);
		}
	}

	/**
	 * Clears the whole draft file through the bound editor. For existing records there is none, so
	 * nothing happens.
	 */
	private void clearPrefs() {
		final SharedPreferences.Editor prefs = prefsEditor;
		if (prefs != null) {
			AppUtils.saveEditor(prefs.clear());
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// If the timer runs but the service handle was dropped, for example after a "destroy"
		// broadcast, the service is started again.
		if (chronoStarted) {
			if (chronoServiceIntent == null) {
				startChronoService(false);
			}
		}
	}

	private void stopNotification() {
		// Closes the notification by broadcast and then stops the service. It does nothing when no
		// handle is set.
		if (isServiceRunning()) {
			Intent intent = new Intent();
			intent.setAction("CloseNotification");
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
			stopService(chronoServiceIntent);
		}
	}

	private void broadcastStartPause() {
		Intent intent = new Intent();
		// Reports the state after the toggle: "UpdateStart" when running, "UpdatePause" when
		// stopped.
		intent.setAction(chronoStarted ? "UpdateStart" : "UpdatePause");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void confirmDelete() {
		AppUtils.showDeleteConfirm(this, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				stopNotification();
				// Result code 1 carries the full snapshot, including _id.
				setResult(1, buildResultIntent());
				discardAndFinish();
			}
		});
	}

	private int getRoundingSign() {
		return negative ? -1 : 1;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle the back button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Confirm discarding
			cancelButton.performClick();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreValues(savedInstanceState);
		// Uses the saved type for the layout instead of querying the database again.
		entryType = savedInstanceState.getInt("Tipo");
		updateLayout(entryType);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveValues(outState);
	}

	private Bundle buildExtras() {
		Bundle bundle = new Bundle();
		saveValues(bundle);
		return bundle;
	}

	private int getDefaultDay() {
		Calendar cal = Calendar.getInstance();
		int yearNow = cal.get(Calendar.YEAR);
		int monthNow = cal.get(Calendar.MONTH);
		// Returns 1 when the report month is today's month or later, and the month's last day when
		// it lies in the past. With today's month at 5 in the same year, report month 7 gives 1
		// and report month 3 gives its last day.
		if (yearNow <= currentYear) {
			if (yearNow != currentYear || monthNow <= currentMonth) {
				return 1;
			}
		}
		return AppUtils.daysInMonth(currentYear, currentMonth);
	}

	private Intent buildResultIntent() {
		Intent intent = new Intent();
		intent.putExtras(buildExtras());
		return intent;
	}

	/**
	 * Copies only the draft keys that exist into the bundle, overwriting any extras with the same
	 * keys. A failure is logged and keeps whatever was copied before it.
	 */
	public static void migratePrefs(SharedPreferences input, Bundle output) {
		
		try {

			// Copy all to the bundle.
			copyInt(output, input, "Year");
			copyInt(output, input, "Month");
			copyInt(output, input, "Day");
			
			// A timer that was running while the draft was saved resumes. The time elapsed since
			// the stored wall-clock start becomes a new elapsedRealtime base and is also split
			// into hours, minutes and sub-minute millis.
			if (input.getBoolean("ChronoStarted", false)) {				
				
				output.putBoolean("ChronoStarted", true);
				long chronometerStartTime = input.getLong("ChronoStartTime", 0);
				long elapsedTime = System.currentTimeMillis() - chronometerStartTime;
				long base = SystemClock.elapsedRealtime() - elapsedTime;
				
				AppUtils.TimeSpan time = new AppUtils.TimeSpan(0, 0, 0, (int) elapsedTime);
				
				output.putLong("ChronoBase", base);
				output.putInt("NumHoras", time.hours);
				output.putInt("NumMinutos", time.minutes);
				// The seconds go back folded into the millis, as ServiceChronos.pauseChrono keeps
				// them.
				output.putInt("miliSeconds", time.seconds * 1000 + time.millis);
				
			} else {				
				copyInt(output, input, "NumHoras");
				copyInt(output, input, "NumMinutos");
				copyInt(output, input, "miliSeconds");
			}				

			copyInt(output, input, "IsRBC");
			copyInt(output, input, "Placements");
			copyInt(output, input, "Video");
			copyInt(output, input, "miles");
			copyInt(output, input, "revisitas");
			copyInt(output, input, "estudos");
			copyString(output, input, "estudosIds");
			copyString(output, input, "estudosNomes");
			copyString(output, input, "observacoes");
			copyBoolean(output, input, "hasChanged");

		} catch (Exception err) {
			AppUtils.logException(err);
		}
	}

	/**
	 * Absent keys are skipped so the bundle's defaults apply. For example, a missing NumHoras
	 * later leaves the hours field empty.
	 */
	private static void copyBoolean(Bundle output, SharedPreferences input, String key) {
		if (input.contains(key)) {
			output.putBoolean(key, input.getBoolean(key, false));
		}
	}

	private static void copyInt(Bundle output, SharedPreferences input, String key) {
		if (input.contains(key)) {
			output.putInt(key, input.getInt(key, 0));
		}
	}

	private static void copyString(Bundle output, SharedPreferences input, String key) {
		if (input.contains(key)) {
			output.putString(key, input.getString(key, ""));
		}
	}

	/**
	 * Save the record
	 */
	private void saveRecord() {
		// Runs before the database write, so the service is stopped even if the write fails.
		stopNotification();

		Bundle values = buildExtras();
		int ano = values.getInt("Year");
		int mes = values.getInt("Month");
		int dia = values.getInt("Day");
		int horas = values.getInt("NumHoras");
		int minutos = values.getInt("NumMinutos");
		int rbc = values.getInt("IsRBC");
		Integer placements = values.getInt("Placements");
		Integer videos = values.getInt("Video");
		Integer revisitas = values.getInt("revisitas");
		Integer estudos = values.getInt("estudos");
		String estudosIds = values.getString("estudosIds");
		String estudosNomes = values.getString("estudosNomes");
		Integer milesValue = values.getInt("miles");
		Integer miles = 0;
		String observation = values.getString("observacoes");

		// An RBC record stores no counts and no students. Otherwise zero counts are stored as
		// null.
		if (rbc == 1) {
			// PRPAR NAO TEM COLOCACOES
			placements = null;
			videos = null;
			revisitas = null;
			estudos = null;
			estudosIds = null;
			estudosNomes = null;
		} else {
			if (placements == 0)
				placements = null;
			if (videos == 0)
				videos = null;
			if (revisitas == 0)
				revisitas = null;
			if (estudos == 0)
				estudos = null;
		}
		// Miles are kept whether or not RBC is checked, with null for zero.
		if (milesValue != 0)
			miles = milesValue;
		else
			miles = null;

		RecordDatabase mDbHelper = new RecordDatabase(this, false);
		try {
			// Insert or update
			mDbHelper.open();
			// recordId -1 inserts a new row. Any other id updates that row.
			if (recordId == -1) {
				// New Record
				mDbHelper.insertReport(ano, mes, dia, horas, minutos, rbc, placements, videos, revisitas, estudos, estudosIds, estudosNomes, miles, observation, null);
			} else {
				// Update the record
				mDbHelper.updateReport(recordId, ano, mes, dia, horas, minutos, rbc, placements, videos, revisitas, estudos, estudosIds, estudosNomes, miles,
						observation);
			}
		} catch (Exception err) {
			AppUtils.showException(err, context);
			return;
		} finally {
			mDbHelper.close();
		}

		// Reached only when the insert or update went through; after a failure the screen and
		// its draft stay, so the record can be saved again.
		setResult(RESULT_OK);
		discardAndFinish();
	}

	/**
	 * Save the values to the prefs
	 */

	// Chronometer
	private void saveChronoStart() {	
		final SharedPreferences.Editor prefs = prefsEditor;
		if (prefs != null) {
			// The elapsedRealtime base is converted by ServiceChronos.computeStartMillis.
			// migratePrefs reads the value back as wall-clock millis.
			prefs.putLong("ChronoStartTime", ServiceChronos.computeStartMillis(chronometer.getBase()));
			commitEditor();
		}
	}

	/**
	 * saveHours ends with a commit, which also writes the values put here.
	 */
	private void saveChronoState() {
		final SharedPreferences.Editor prefs = prefsEditor;
		if (prefs != null) {
			prefs.putBoolean("ChronoStarted", chronoStarted);
			prefs.putInt("miliSeconds", mSeconds);
			markChanged();
			saveHours();
		}
	}

	private void saveDate() {
		final SharedPreferences.Editor prefs = prefsEditor;
		if (prefs != null) {
			prefs.putInt("Year", year);
			prefs.putInt("Month", month);
			prefs.putInt("Day",  day);
			markChanged();
			commitEditor();
		}
	}

	/**
	 * Assumes the editor is bound. Each caller checks it for null first.
	 */
	private void markChanged() {
		prefsEditor.putBoolean("hasChanged", true);
	}
	
	/**
	 * Studies are not written here, because saveStudents handles them together with the ids and
	 * names.
	 */
	private void savePlacements() {
		final SharedPreferences.Editor prefs = prefsEditor;
		if (prefs != null) {
			prefs.putInt("Placements", placementsInput.getValue());
			prefs.putInt("Video", videosInput.getValue());
			prefs.putInt("miles", milesInput.getValue());
			prefs.putInt("revisitas", revisitsInput.getValue());
			markChanged();
			commitEditor();
		}
	}
	
	private void saveRbc(boolean isChecked) {
		final SharedPreferences.Editor prefs = prefsEditor;
		if (prefs != null) {
			prefs.putInt("IsRBC", isChecked ? 1 : 0);
			markChanged();
			commitEditor();
		}
	}
	
	private void saveStudents() {
		final SharedPreferences.Editor prefs = prefsEditor;
		if (prefs != null) {
			prefs.putInt("estudos", studiesInput.getValue());
			prefs.putString("estudosIds", studentIds);
			prefs.putString("estudosNomes", studentNamesText.getText().toString());
			markChanged();
			commitEditor();
		}
	}
	
	private void saveHours() {
		final SharedPreferences.Editor prefs = prefsEditor;
		if (prefs != null) {
			prefs.putInt("NumHoras", hoursInput.getValue());
			// The sign is put back so the draft matches saveValues.
			prefs.putInt("NumMinutos", minutesInput.getValue() * getRoundingSign());
			markChanged();
			commitEditor();
		}
	}
}
