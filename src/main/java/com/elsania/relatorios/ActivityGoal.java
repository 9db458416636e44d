/*
 * Edits the hours goal stored for one year and month, or for a whole year when the month is -1. It
 * covers the target hours, a type code 0–3 chosen by radio buttons, notes, and a per-weekday
 * schedule of on/off flags and hours. On a fresh start, the year, month and caption come from the
 * launching intent, and any stored row is copied into those same extras. Both that path and a
 * recreated activity then go through restoreFromBundle, so the database row and saved instance
 * state share one set of keys. The schedule lives in the day fields and is edited only through a
 * dialog that copies it back on OK. OK saves the goal, Delete (shown only for an existing goal)
 * removes it, and each ends with RESULT_OK.
 */
package com.elsania.relatorios;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ActivityGoal extends Activity {	

	private Context context;
	
	/**
	 * Year and month that identify the goal row. They are read from a bundle by
	 * restoreMonthAndCaption before anything else uses them.
	 */
	private int currentYear;

	/**
	 * A value of -1 means the goal has no month; isWithoutMonth tests for it, and it switches the
	 * label and dialog totals to the yearly form.
	 */
	private int currentMonth;
	
	/**
	 * Per-day selection flags, used as 0 or 1. describeSelectedDays adds them up as a count, so
	 * other values would miscount the days. All start at 1 until a bundle overwrites them.
	 */
	private int mondaySelected = 1;
	 private int tuesdaySelected = 1;
	 private int wednesdaySelected = 1;
	 private int thursdaySelected = 1;
	 private int fridaySelected = 1;
	 private int saturdaySelected = 1;
	 private int sundaySelected = 1;
	 /**
	  * Hours planned for each weekday. They are the committed schedule: the dialog widgets are
	  * seeded from them and write back into them only when OK is pressed.
	  */
	 private float mondayHours = 0;
	 private float tuesdayHours = 0;
	 private float wednesdayHours = 0;
	 private float thursdayHours = 0;
	 private float fridayHours = 0;
	 private float saturdayHours = 0;
	 private float sundayHours = 0;
	
	/**
	 * True when no stored row was found for this year and month. It hides the Delete button and is
	 * passed to saveObjective.
	 */
	private boolean newRecord;
	
	private TextView captionView;
	private EditText hoursInput;
	private TextView hourBaseView;
	private RadioGroup typeGroup;
	private RadioButton publisherButton;
	private RadioButton pioneerAuxButton;
	private RadioButton pioneerRegButton;
	private RadioButton pioneerSpeButton;
	private Button scheduleButton;
	private EditText notesInput;
	
	/**
	 * Widgets of the schedule dialog, reassigned each time showScheduleDialog inflates a new view.
	 * computePeriodTotal, computeYearTotal and the long-click listeners read these widgets, so
	 * they only make sense while a dialog is built.
	 */
	private EditGoal goalMonday;
	private EditGoal goalTuesday;
	private EditGoal goalWednesday;
	private EditGoal goalThursday;
	private EditGoal goalFriday;
	private EditGoal goalSaturday;
	private EditGoal goalSunday;
	private TextView totalCaption;
	private TextView totalWeekValue;
	private TextView totalPeriodValue;
	
	
	/** Apaga a meta do período atual */
	private void deleteGoal() {
		// Opens the database for each operation and closes it in finally, even when the delete
		// throws; the error is only logged.
		RecordDatabase dbHelper = new RecordDatabase(context,false);
        try{
	    	dbHelper.open();
	    	dbHelper.deleteObjective(currentYear,currentMonth);
		}catch (Exception e){  
			AppUtils.logException(e);
		}
		finally{
			dbHelper.close();
		}
		
	}
	
	/** Pergunta se deseja apagar a edição e apaga a edição */
	private void confirmDelete() {
     	// Dialogo de confirmação
     	AppUtils.showDeleteConfirm(this, new DialogInterface.OnClickListener() {
     		public void onClick(DialogInterface dialog, int which) {
				deleteGoal();
				// The result is RESULT_OK even if the delete failed, since deleteGoal swallows
				// exceptions.
				setResult(Activity.RESULT_OK, new Intent());
	       		finish();
     		}
     	});
	}
	
	/**
	 * Builds the schedule button label from the day flags. For example, with Monday, Wednesday and
	 * Friday set, the loop appends ", Mon, Wed", then " and Fri" is added, and substring(2) yields
	 * "Mon, Wed and Fri".
	 */
	private String describeSelectedDays() {
		String describedDays;
		int total = this.mondaySelected + this.tuesdaySelected 
		+ this.wednesdaySelected + this.thursdaySelected + this.fridaySelected 
		+ this.saturdaySelected + this.sundaySelected;
		// No day selected is described the same as all seven days.
		if (total==7 || total==0) {
			describedDays = this.getString(R.string.rpt_everyDay);
		} else {
			List<String> weekDaysFound = new ArrayList<String>();
			// The weekday array is indexed with Sunday at 0, so Monday to Saturday read entries 1
			// to 6 and Sunday is added last to keep a Monday-first order.
			String[] weekDays = this.getResources().getStringArray(R.array.array_weekDaysLong); 
			if (this.mondaySelected == 1) {weekDaysFound.add(weekDays[1]);}
			if (this.tuesdaySelected == 1) {weekDaysFound.add(weekDays[2]);}
			if (this.wednesdaySelected == 1) {weekDaysFound.add(weekDays[3]);}
			if (this.thursdaySelected == 1) {weekDaysFound.add(weekDays[4]);}
			if (this.fridaySelected == 1) {weekDaysFound.add(weekDays[5]);}
			if (this.saturdaySelected == 1) {weekDaysFound.add(weekDays[6]);}
			if (this.sundaySelected == 1) {weekDaysFound.add(weekDays[0]);}
			int size = weekDaysFound.size(); 
			if (size ==1) {	
				describedDays = weekDaysFound.get(0);
			} else {
				StringBuilder daysBuilder = new StringBuilder();
				// Each entry except the last is prefixed with ", ". The leading two characters are
				// cut off below, and the last entry is joined with the localized "and" instead.
				for (int index=0;index < size-1;index++) {
					daysBuilder.append(", ");
					daysBuilder.append(weekDaysFound.get(index));
				}
				daysBuilder.append(" ");
				daysBuilder.append(this.getString(R.string.rpt_and));
				daysBuilder.append(" ");
				daysBuilder.append(weekDaysFound.get(size-1));
				// Remove a virgula+espaço
				describedDays = daysBuilder.toString().substring(2);
			}
		}
		return describedDays;
	}
	
	/**
	 * Notes count as automatic when empty or equal to one of the three pioneer button labels. Only
	 * then does the radio listener overwrite or clear them, so text typed by the user is kept.
	 */
	private boolean isNotesAutoText() {
		// Se está vazio ou está batendo perfeitamente com a descrição da hora
		String notes = notesInput.getText().toString();
		return (notes.equals("")) 
				|| (notes.equals(pioneerAuxButton.getText().toString())) 
				|| (notes.equals(pioneerRegButton.getText().toString()))
				|| (notes.equals(pioneerSpeButton.getText().toString()));
	}

	/**
	 * Maps the checked radio button to the stored type code: auxiliary 1, regular 2, special 3.
	 * Publisher, or no button checked, gives 0. The same codes are read back by the switch in
	 * restoreFromBundle.
	 */
	private int getSelectedType() {
		if (pioneerAuxButton.isChecked()) {
			return 1;
		} else if (pioneerRegButton.isChecked()) {
			return 2;
		} else if (pioneerSpeButton.isChecked()) {
			return 3;
		} else {
			return 0;
		}
	}
	
	/**
	 * Parses the hours field through AppUtils. The Integer goes both to saveObjective and to the
	 * "NumHoras" key of the saved state.
	 */
	private Integer getHoursValue() {
        return AppUtils.getIntFromField(hoursInput);
	}
	
	
	/**
	 * The yearly form applies only to the regular pioneer type on a goal without a month.
	 */
	private boolean isRegularWithoutMonth() {
		return (pioneerRegButton.isChecked() && this.isWithoutMonth());
	}
	
	/** Soma as horas do diálogo para cada dia do mês atual (0 = domingo) */
	private AppUtils.TimeSpan computePeriodTotal() {
		// Starts on the 1st and steps one day at a time until the date leaves currentMonth. Each
		// day adds the hours its weekday has in the dialog. For example, a month with five Mondays
		// and a Monday value of 2.5 contributes 12.5 hours.
		AppUtils.SimpleDate currentDate = new AppUtils.SimpleDate(currentYear, currentMonth, 1);
		double totalHours = 0;
		while (currentDate.month == currentMonth) {
			switch (currentDate.dayOfWeek()) {
			case 0:
				totalHours += goalSunday.getHours();
				break;
			case 1:
				totalHours += goalMonday.getHours();
				break;
			case 2:
				totalHours += goalTuesday.getHours();
				break;
			case 3:
				totalHours += goalWednesday.getHours();
				break;
			case 4:
				totalHours += goalThursday.getHours();
				break;
			case 5:
				totalHours += goalFriday.getHours();
				break;
			case 6:
				totalHours += goalSaturday.getHours();
				break;
			}
			currentDate.addDays(1);
		}
		// Hours become whole minutes with the fraction truncated, so 12.5 hours gives a span of
		// 750 minutes.
		return new AppUtils.TimeSpan(0, (int) (totalHours*60));
	}
	
	/**
	 * Applies a bundle from either the intent plus the database row or a saved state. Keys that
	 * are missing read as 0, false or null by Bundle defaults.
	 */
	private void restoreFromBundle(Bundle savedInstanceState) {
		newRecord = savedInstanceState.getBoolean("NewRecord");
		int numHours = savedInstanceState.getInt("NumHoras",0); 
		// Zero is shown as an empty field rather than "0".
		if (numHours == 0) {
			hoursInput.getText().clear();
		} else {
			hoursInput.setText(String.valueOf(numHours)); 
		}
		Boolean regularPublisher = false;
		Boolean auxPioneer = false;
		Boolean regPioneer = false;
		Boolean spePioneer = false;
		// The default of -1 matches no case, so a bundle without "Tipo" leaves every type button
		// unchecked.
		switch (savedInstanceState.getInt("Tipo", -1)) {
		case 0:
			regularPublisher = true;
			break;
		case 1:
			auxPioneer = true;
			break;
		case 2:
			regPioneer= true;
			break;
		case 3:
			spePioneer = true;
			break;
		}
		publisherButton.setChecked(regularPublisher);
		pioneerAuxButton.setChecked(auxPioneer);
		pioneerRegButton.setChecked(regPioneer);
		pioneerSpeButton.setChecked(spePioneer);
		// The label depends on pioneerRegButton, so it must be updated after the buttons are set.
		updateTypeLabel();
		mondaySelected = savedInstanceState.getInt("Monday");
		tuesdaySelected = savedInstanceState.getInt("Tuesday");
		wednesdaySelected = savedInstanceState.getInt("Wednesday");
		thursdaySelected = savedInstanceState.getInt("Thursday");
		fridaySelected = savedInstanceState.getInt("Friday");
		saturdaySelected = savedInstanceState.getInt("Saturday");
		sundaySelected = savedInstanceState.getInt("Sunday");
		
		mondayHours = savedInstanceState.getFloat("MondayHours");
		tuesdayHours = savedInstanceState.getFloat("TuesdayHours");
		wednesdayHours = savedInstanceState.getFloat("WednesdayHours");
		thursdayHours = savedInstanceState.getFloat("ThursdayHours");
		fridayHours = savedInstanceState.getFloat("FridayHours");
		saturdayHours = savedInstanceState.getFloat("SaturdayHours");
		sundayHours = savedInstanceState.getFloat("SundayHours");
		// Runs after all seven flags are read so the button text matches the restored schedule.
		// When every flag is missing, all are 0 and the text reads as every day.
		refreshScheduleButton();
		String notes = savedInstanceState.getString("observacoes");
		if (notes == null) {
			notesInput.getText().clear();
		} else {
			notesInput.setText(notes);
		}
	}	
	
	/** Soma as horas do diálogo para cada dia do ano a partir do mês 8 */
	private AppUtils.TimeSpan computeYearTotal() {
		// The walk ends when schoolYear() changes, so a leap-year span adds one extra weekday's
		// hours. Minutes are truncated as in computePeriodTotal.
		AppUtils.SimpleDate currentDate = new AppUtils.SimpleDate(currentYear - 1, 8, 1);
		double totalHours = 0;
		// A yearly goal's year is the one its service year ends in (fillTotals reads it so): walks
		// day by day from the first of month 8 of currentYear - 1 while schoolYear() stays there.
		// Each date adds the hours of its weekday.
		while (currentDate.schoolYear() == currentYear - 1) {
			switch (currentDate.dayOfWeek()) {
			case 0:
				totalHours += goalSunday.getHours();
				break;
			case 1:
				totalHours += goalMonday.getHours();
				break;
			case 2:
				totalHours += goalTuesday.getHours();
				break;
			case 3:
				totalHours += goalWednesday.getHours();
				break;
			case 4:
				totalHours += goalThursday.getHours();
				break;
			case 5:
				totalHours += goalFriday.getHours();
				break;
			case 6:
				totalHours += goalSaturday.getHours();
				break;
			}
			currentDate.addDays(1);
		}
		return new AppUtils.TimeSpan(0, (int) (totalHours*60));
	}
	
	/**
	 * Called whenever the day flags change so the button always describes the committed schedule.
	 */
	private void refreshScheduleButton() {
		scheduleButton.setText(describeSelectedDays());
	}
	
	private boolean isWithoutMonth() {
		return currentMonth == -1;
	}
	
	/**
	 * Shows the per-year caption only for a regular pioneer without a month; every other case
	 * shows per-month.
	 */
	private void updateTypeLabel() {
		hourBaseView.setText(isRegularWithoutMonth() 
				? R.string.rpt_perYear
				: R.string.rpt_perMonth);		
	}
	
	/**
	 * Must run before loadExistingRecord, because that query uses currentYear and currentMonth.
	 * The caller has to supply "AnoActual", "MesActual" and "Caption".
	 */
	private void restoreMonthAndCaption(Bundle savedInstanceState) {
		currentYear = savedInstanceState.getInt("AnoActual");
		currentMonth = savedInstanceState.getInt("MesActual");
		captionView.setText(savedInstanceState.getString("Caption"));
	}	
	
	/**
	 * Long-pressing a day toggles it and sets every later day in Monday-to-Sunday order to the
	 * same new state. For example, long-pressing an unchecked Thursday checks Thursday through
	 * Sunday and leaves Monday to Wednesday as they were.
	 */
	private void attachLongClickListeners() {
		this.goalMonday.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// The new state is taken from the pressed day alone, so the later days follow it
				// even when they already differed.
				boolean isChecked = !goalMonday.isChecked();
				goalMonday.setChecked(isChecked);
				goalTuesday.setChecked(isChecked);
				goalWednesday.setChecked(isChecked);
				goalThursday.setChecked(isChecked);
				goalFriday.setChecked(isChecked);
				goalSaturday.setChecked(isChecked);
				goalSunday.setChecked(isChecked);
				// Returning true consumes the long click.
				return true;
			}
		});
		this.goalTuesday.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				boolean isChecked = !goalTuesday.isChecked();
				goalTuesday.setChecked(isChecked);
				goalWednesday.setChecked(isChecked);
				goalThursday.setChecked(isChecked);
				goalFriday.setChecked(isChecked);
				goalSaturday.setChecked(isChecked);
				goalSunday.setChecked(isChecked);
				return true;
			}
		});
		this.goalWednesday.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				boolean isChecked = !goalWednesday.isChecked();
				goalWednesday.setChecked(isChecked);
				goalThursday.setChecked(isChecked);
				goalFriday.setChecked(isChecked);
				goalSaturday.setChecked(isChecked);
				goalSunday.setChecked(isChecked);
				return true;
			}
		});
		this.goalThursday.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				boolean isChecked = !goalThursday.isChecked();
				goalThursday.setChecked(isChecked);
				goalFriday.setChecked(isChecked);
				goalSaturday.setChecked(isChecked);
				goalSunday.setChecked(isChecked);
				return true;
			}
		});
		this.goalFriday.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				boolean isChecked = !goalFriday.isChecked();
				goalFriday.setChecked(isChecked);
				goalSaturday.setChecked(isChecked);
				goalSunday.setChecked(isChecked);
				return true;
			}
		});
		this.goalSaturday.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				boolean isChecked = !goalSaturday.isChecked();
				goalSaturday.setChecked(isChecked);
				goalSunday.setChecked(isChecked);
				return true;
			}
		});
		this.goalSunday.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				boolean isChecked = !goalSunday.isChecked();
				goalSunday.setChecked(isChecked);
				return true;
			}
		});
	}
	
	/**
	 * Copies a stored goal into the given extras under the same keys that writeStateToBundle uses,
	 * so restoreFromBundle needs only one path. The cursor and database are closed in finally, and
	 * errors are only logged.
	 */
	private void loadExistingRecord(Bundle extras) {
		RecordDatabase dbHelper = new RecordDatabase(context,true);
		Cursor c = null;
        try{
	    	dbHelper.open();
			c = dbHelper.getObjectiveRow(currentYear,currentMonth);
	    	// A cursor positioned on its first row means a goal exists for this year and month;
	    	// otherwise the goal is treated as new and the extras keep only the intent values.
	    	if (c.isFirst()) { 		
				extras.putInt("NumHoras", c.getInt(c.getColumnIndexOrThrow("NumHoras")));
				extras.putInt("Tipo", c.getInt(c.getColumnIndexOrThrow("Tipo")));
				extras.putString("observacoes", c.getString(c.getColumnIndexOrThrow("observacoes")));
				extras.putInt("Monday", c.getInt(c.getColumnIndex("Monday")));
				extras.putInt("Tuesday", c.getInt(c.getColumnIndex("Tuesday")));
				extras.putInt("Wednesday", c.getInt(c.getColumnIndex("Wednesday")));
				extras.putInt("Thursday", c.getInt(c.getColumnIndex("Thursday")));
				extras.putInt("Friday", c.getInt(c.getColumnIndex("Friday")));
				extras.putInt("Saturday", c.getInt(c.getColumnIndex("Saturday")));
				extras.putInt("Sunday", c.getInt(c.getColumnIndex("Sunday")));
				extras.putFloat("MondayHours", c.getFloat(c.getColumnIndex("MondayHours")));
				extras.putFloat("TuesdayHours", c.getFloat(c.getColumnIndex("TuesdayHours")));
				extras.putFloat("WednesdayHours", c.getFloat(c.getColumnIndex("WednesdayHours")));
				extras.putFloat("ThursdayHours", c.getFloat(c.getColumnIndex("ThursdayHours")));
				extras.putFloat("FridayHours", c.getFloat(c.getColumnIndex("FridayHours")));
				extras.putFloat("SaturdayHours", c.getFloat(c.getColumnIndex("SaturdayHours")));
				extras.putFloat("SundayHours", c.getFloat(c.getColumnIndex("SundayHours")));
		    	newRecord = false;
	    	} else {
	    		newRecord = true;
			}
	    	// Stored in the extras so restoreFromBundle, which reads newRecord from the bundle,
	    	// sees the same value.
	    	extras.putBoolean("NewRecord", newRecord);
	    } catch(Exception e){  
	    	AppUtils.logException(e);
	    } finally{
	        if (c!=null) {c.close();}
	        dbHelper.close();
	    }
	}	
	
	/**
	 * Opens the weekday schedule editor on a freshly inflated view each time. Because the goal
	 * fields now point at the new widgets, the listeners and totals always read the visible
	 * dialog.
	 */
	private void showScheduleDialog() {
		LayoutInflater lInflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent because the AlertDialog supplies the container.
		View scheduleView = lInflater.inflate(R.layout.dialog_goal,null);

		// Obtem TextView's 
		goalMonday = (EditGoal) scheduleView.findViewById(R.id.goalMonday);
		goalTuesday = (EditGoal) scheduleView.findViewById(R.id.goalTuesday);
		goalWednesday = (EditGoal) scheduleView.findViewById(R.id.goalWednesday);
		goalThursday = (EditGoal) scheduleView.findViewById(R.id.goalThursday);
		goalFriday = (EditGoal) scheduleView.findViewById(R.id.goalFriday);
		goalSaturday = (EditGoal) scheduleView.findViewById(R.id.goalSaturday);
		goalSunday = (EditGoal) scheduleView.findViewById(R.id.goalSunday);
		totalCaption = (TextView) scheduleView.findViewById(R.id.txtTotalCaption);
		totalWeekValue = (TextView) scheduleView.findViewById(R.id.txtTotalValueWeek);
		totalPeriodValue = (TextView) scheduleView.findViewById(R.id.txtTotalValuePeriod);
		TextView txtTip = (TextView) scheduleView.findViewById(R.id.txtTip);
		// Define a Dica
		AppUtils.TimeSpan timeHalfHour = new AppUtils.TimeSpan(0, 30);
		AppUtils.TimeSpan timeHourAndQuarter = new AppUtils.TimeSpan(1, 15);
		StringBuilder goalTipBuilder = new StringBuilder();
		// The tip shows two durations next to their decimal-hour forms, 0,5 and 1,25, so users
		// know hours are entered as fractions.
		goalTipBuilder.append(AppUtils.getResLabel(this, R.string.com_tip_2));
		goalTipBuilder.append(" ");
		goalTipBuilder.append(timeHalfHour.formatText(this,true));
		goalTipBuilder.append(" = 0,5 \n");
		goalTipBuilder.append(timeHourAndQuarter.formatText(this,true));
		goalTipBuilder.append(" = 1,25");
		txtTip.setText(goalTipBuilder.toString());
		// Define as configurações iniciais
		goalMonday.setValues(mondaySelected,mondayHours);
		goalTuesday.setValues(tuesdaySelected, tuesdayHours);
		goalWednesday.setValues(wednesdaySelected,wednesdayHours);
		goalThursday.setValues(thursdaySelected,thursdayHours);
		goalFriday.setValues(fridaySelected,fridayHours);
		goalSaturday.setValues(saturdaySelected,saturdayHours);
		goalSunday.setValues(sundaySelected,sundayHours);
		// Anexa os eventos de LongClick
		this.attachLongClickListeners();
		// Anexa Captura alterações de Goal
		EditGoal.OnChangeListener goalChangeListener = new EditGoal.OnChangeListener() {
			@Override
			public void onGoalChanged(EditGoal goal) {
				// Calcula o total semanal
				int checkedDays = 0;
				// Counts days whose widget reports a value and adds their hours. For example,
				// Monday 2 and Wednesday 1.5 give two days and 3.5 hours, which is 210 minutes.
				double weekSum = 0;
				if (goalMonday.hasValue()) {
					checkedDays++;
					weekSum += goalMonday.getHours();
				}
				if (goalTuesday.hasValue()) {
					checkedDays++;
					weekSum += goalTuesday.getHours();
				}
				if (goalWednesday.hasValue()) {
					checkedDays++;
					weekSum += goalWednesday.getHours();
				}
				if (goalThursday.hasValue()) {
					checkedDays++;
					weekSum += goalThursday.getHours();
				}
				if (goalFriday.hasValue()) {
					checkedDays++;
					weekSum += goalFriday.getHours();
				}
				if (goalSaturday.hasValue()) {
					checkedDays++;
					weekSum += goalSaturday.getHours();
				}
				if (goalSunday.hasValue()) {
					checkedDays++;
					weekSum += goalSunday.getHours();
				}
				// Define a opção do total semanal e mensal
				AppUtils.TimeSpan weekSpan = new AppUtils.TimeSpan(0, (int)(60 * weekSum)); 
				// Totals appear only when the week sum is non-zero and more than one day has a
				// value; a single day would just repeat its own value.
				if (!weekSpan.isZero() && checkedDays>1) {
					totalWeekValue.setVisibility(View.VISIBLE);
					totalCaption.setVisibility(View.VISIBLE);
					// With a month set, the second total covers that month. With no month and the
					// regular type, it covers the year from computeYearTotal. Otherwise only the
					// weekly sum is shown.
					if (!isWithoutMonth()) {
						totalWeekValue.setText(AppUtils.formatResLabelDetail(context, 
								R.string.com_Week_2, 
								weekSpan.formatText(context,true)));
						totalPeriodValue.setText(AppUtils.formatResLabelDetail(context, 
								R.string.rpt_perMonth, 
								computePeriodTotal().formatText(context,true)));
						totalPeriodValue.setVisibility(View.VISIBLE);
					} else if (isRegularWithoutMonth()) {
						totalWeekValue.setText(AppUtils.formatResLabelDetail(context, 
								R.string.com_Week_2,
								weekSpan.formatText(context,true)));
						totalPeriodValue.setText(AppUtils.formatResLabelDetail(context, 
								R.string.com_yearly_2, 
								computeYearTotal().formatText(context,true)));
						totalPeriodValue.setVisibility(View.VISIBLE);
					} else {
						totalWeekValue.setText(weekSpan.formatText(context,true));
					}
				} else {
					totalWeekValue.setVisibility(View.GONE);
					totalPeriodValue.setVisibility(View.GONE);
					totalCaption.setVisibility(View.GONE);
				}
				
			}
		};
		goalMonday.setOnChangeListener(goalChangeListener);
		goalTuesday.setOnChangeListener(goalChangeListener);
		goalWednesday.setOnChangeListener(goalChangeListener);
		goalThursday.setOnChangeListener(goalChangeListener);
		goalFriday.setOnChangeListener(goalChangeListener);
		goalSaturday.setOnChangeListener(goalChangeListener);
		goalSunday.setOnChangeListener(goalChangeListener);
		// Renders the totals once before any edit. The argument is not used by the listener.
		goalChangeListener.onGoalChanged(goalSunday);
		// Not cancelable, so the dialog closes only through OK or Cancel. Cancel discards widget
		// edits, because the next opening rebuilds the widgets from the fields.
		new AlertDialog.Builder(this)
	    .setTitle(R.string.rpt_schedule)
	    .setView(scheduleView)
	    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
				// Only OK copies the widgets back into the day fields; refreshScheduleButton then
				// updates the button label.
				mondaySelected = goalMonday.getChecked();
				mondayHours = goalMonday.getHours();
				tuesdaySelected = goalTuesday.getChecked();
				tuesdayHours = goalTuesday.getHours();
				wednesdaySelected = goalWednesday.getChecked();
				wednesdayHours = goalWednesday.getHours();
				thursdaySelected = goalThursday.getChecked();
				thursdayHours = goalThursday.getHours();
				fridaySelected = goalFriday.getChecked();
				fridayHours = goalFriday.getHours();
				saturdaySelected = goalSaturday.getChecked();
				saturdayHours = goalSaturday.getHours();
				sundaySelected = goalSunday.getChecked();
				sundayHours = goalSunday.getHours();
				refreshScheduleButton();
	        }
	    })
	    .setNegativeButton(android.R.string.cancel, null)
	    .setCancelable(false).show();	
	}
	

	
	/**
	 * Writes the whole form under currentYear and currentMonth, with newRecord passed through as
	 * loaded. Errors are only logged and the OK handler still finishes with RESULT_OK.
	 */
	private void saveRecord() {
        RecordDatabase dbHelper = new RecordDatabase(context,false);
        try{
	    	dbHelper.open();
	    	dbHelper.saveObjective(newRecord, currentYear, currentMonth, 
    		getHoursValue(), getSelectedType(), mondaySelected, 
    		tuesdaySelected, wednesdaySelected, thursdaySelected, 
    		fridaySelected, saturdaySelected, sundaySelected, 
    		mondayHours,tuesdayHours,wednesdayHours, thursdayHours, 
    		fridayHours,saturdayHours,sundayHours,
    		notesInput.getText().toString());
		}catch (Exception e){  
			AppUtils.logException(e); 
		}
		finally{
			dbHelper.close();
		}
	}	
	
	
	/**
	 * Uses the keys restoreMonthAndCaption and restoreFromBundle read, so a recreated activity
	 * takes the same restore path as a fresh one. The schedule saved here is the committed day
	 * fields, not any open dialog's widgets.
	 */
	private void writeStateToBundle(Bundle outState) {
		outState.putBoolean("NewRecord", newRecord);
		outState.putInt("MesActual", currentMonth);
		outState.putInt("AnoActual", currentYear);
		outState.putString("Caption", captionView.getText().toString());
		outState.putInt("NumHoras", getHoursValue());
		outState.putInt("Tipo", getSelectedType());
		outState.putInt("Monday", mondaySelected);
		outState.putInt("Tuesday", tuesdaySelected);
		outState.putInt("Wednesday", wednesdaySelected);
		outState.putInt("Thursday", thursdaySelected);
		outState.putInt("Friday", fridaySelected);
		outState.putInt("Saturday", saturdaySelected);
		outState.putInt("Sunday", sundaySelected);
		outState.putFloat("MondayHours", mondayHours);
		outState.putFloat("TuesdayHours", tuesdayHours);
		outState.putFloat("WednesdayHours", wednesdayHours);
		outState.putFloat("ThursdayHours", thursdayHours);
		outState.putFloat("FridayHours", fridayHours);
		outState.putFloat("SaturdayHours", saturdayHours);
		outState.putFloat("SundayHours", sundayHours);
		outState.putString("observacoes", notesInput.getText().toString());
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, as Android rejects window features
        // once content is set.
        super.onCreate(savedInstanceState);
    //Eliminando o título do tema
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    //Desabilitando exibição do teclado por padrão
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
       	context = this;
    //Definindo o layout a ser utilizado
    	AppUtils.applySavedLanguage(this);
    	// The language is applied before the layout is inflated so its strings are resolved
    	// afterwards.
    	this.setContentView(R.layout.activity_goal);
    //Obtendo referência aos componentes
        captionView = (TextView) findViewById(R.id.TxtMesAno);
        hoursInput = (EditText) findViewById(R.id.txtHours);
        hourBaseView = (TextView) findViewById(R.id.txtHourBase);
        typeGroup = (RadioGroup) findViewById(R.id.rdoGroup);
        publisherButton = (RadioButton) findViewById(R.id.rdoPublisher);
        pioneerAuxButton = (RadioButton) findViewById(R.id.rdoPioneerAux);
        pioneerRegButton = (RadioButton) findViewById(R.id.rdoPioneerReg);
        pioneerSpeButton = (RadioButton) findViewById(R.id.rdoPioneerSpe);        
        scheduleButton = (Button) findViewById(R.id.btnSchedule);
        notesInput = (EditText) findViewById(R.id.TxtObs);
        Bundle extras;
        // Fresh start: the intent extras supply year, month and caption, and loadExistingRecord
        // then merges any stored row into them. Recreation: the saved state already holds
        // everything.
        if (savedInstanceState == null) {
	        extras = getIntent().getExtras();
	        restoreMonthAndCaption(extras);
	        loadExistingRecord(extras);
        } else {
        	restoreMonthAndCaption(savedInstanceState);
        	extras = savedInstanceState;
        }
        // Runs after all views are found, since it sets the field, buttons, label and notes.
        restoreFromBundle(extras);
        //Se for Regular e sem Mês definir horas automaticamente
        if (this.isWithoutMonth()) {
        	// The tag is set after restoreFromBundle, so restoring does not fill the hours; only a
        	// later click on the regular button copies the tag into the hours field.
        	this.pioneerRegButton.setTag("840");
        }
        //Atribuindo listener para alteração
        View.OnClickListener radioClickListener = new View.OnClickListener() {
	        public void onClick(View v) {
	        	RadioButton radioButton = (RadioButton) v;
	        	// Se possui Horas associado atualiza o horário
	        	Object tag = radioButton.getTag();
	        	// A tagged button fills the hours field with its tag and, when the notes are
	        	// automatic, puts the button's label into the notes. An untagged button only
	        	// clears automatic notes.
	        	if (tag != null) {
	        		if (isNotesAutoText()) {notesInput.setText(radioButton.getText());}
		        	hoursInput.setText((CharSequence) tag);
	        	} else {
	        		if (isNotesAutoText()) {notesInput.getText().clear();}
	        	}
	        	updateTypeLabel();
	        }
        };
        this.publisherButton.setOnClickListener(radioClickListener);
        this.pioneerAuxButton.setOnClickListener(radioClickListener);
        this.pioneerRegButton.setOnClickListener(radioClickListener);
        this.pioneerSpeButton.setOnClickListener(radioClickListener);
        //Atualizando hora automaticamente
        hoursInput.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
		    	// Hides the per-month or per-year label while the hours field is empty.
		    	boolean isEmpty = s.length()==0; 
		    	hourBaseView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
				// Typing hours with no type checked selects publisher, so a saved goal with hours
				// always has a checked type.
				if (!isEmpty && getSelectedType() == 0 && !publisherButton.isChecked()) {
					publisherButton.setChecked(true);
				} 
			}});
        // Botão Limpar
        ImageButton clearTimeHoursButton = (ImageButton) findViewById(R.id.btnClear);
        clearTimeHoursButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	hoursInput.getText().clear();
	        } });
        // Botão Schedule
        scheduleButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			showScheduleDialog();
    		}
    	}); 
        // Botão OK
        Button okButton = (Button) findViewById(R.id.BtnOk);
        okButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	saveRecord();
				setResult(Activity.RESULT_OK, new Intent());
	       		finish();
	        } });
        // Botão Cancel
        Button cancelButton = (Button) findViewById(R.id.BtnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	setResult(Activity.RESULT_CANCELED, new Intent());
	        	finish();
	        } });
        // Botão Del
        ImageButton deleteButton = (ImageButton) findViewById(R.id.BtnDelete);
        // A new goal has no stored row, so the Delete button is hidden and never gets a listener.
        if (newRecord) {
	        deleteButton.setVisibility(View.GONE);
	    } else {
	    	deleteButton.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
		        	confirmDelete();
		        } });
	    }
	}
    
    /**  This method is called after onStart() when the activity is being re-initialized from a previously saved state */
    @Override
    public void onRestoreInstanceState (Bundle savedInstanceState) {
    	// The superclass call restores view state. Running restoreFromBundle after it makes the
    	// bundle's values win over the restored widget contents.
    	super.onRestoreInstanceState(savedInstanceState);
    	restoreFromBundle(savedInstanceState);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// View state is saved by the superclass first; the form values are then added under this
    	// activity's own keys.
    	super.onSaveInstanceState(outState);
        writeStateToBundle(outState);
    }	
}
