/*
 * Shows one row per month for a period that runs from September of year - 1 through August of
 * year, and lets the user step between periods or pick a month. refresh sets the period label and
 * recomputes averageUpToLastMonth before loadData runs, because isMonthInPeriod reads that flag
 * while loadData sums the rows. loadData pulls the monthly summaries cursor, binds it through
 * YearCursorAdapter, and fills the total and average LayoutTotal views. Setting adapter to null
 * before loadData forces a new adapter; otherwise only the cursor is swapped. Picking a row ends
 * the screen with RESULT_OK and the chosen month and calendar year as extras.
 */
package com.elsania.relatorios;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Calendar;

public class ActivityYear extends ListActivity {
	private Button btnMonthYear;
    private ImageButton btnMenus;
    private View bottomBar;
    private LayoutTotal totalLayout;
    private LayoutTotal averageLayout;
    private TextView captionAverage;
    private View averageView;

    /**
     * Summaries cursor owned by this screen; closeCursor releases it before a new query replaces
     * it and again in onDestroy.
     */
    private Cursor cursor;
    /**
     * When null, loadData builds a new YearCursorAdapter; otherwise it only hands the adapter the
     * new cursor.
     */
    private SimpleCursorAdapter adapter;

    private Boolean milesEnabled = false;
    private Boolean rbcEnabled = false;
    /**
     * Screen-wide RBC flag, read by the row binder in landscape and passed to both LayoutTotal
     * views.
     */
    private Boolean rbcVisible = false;

    private String rbcCaption;

    /**
     * The later of the two calendar years the screen covers.
     */
    private int year;
    /**
     * Written by buildUpToMonthText and read by isMonthInPeriod, so it must be set before any
     * averaging pass.
     */
    private boolean averageUpToLastMonth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            AppUtils.applySavedLanguage(this);

            setContentView(R.layout.activity_year);

            btnMonthYear = (Button) findViewById(R.id.BtnMesAno);
            totalLayout = (LayoutTotal) findViewById(R.id.layoutTotal);
            averageLayout = (LayoutTotal) findViewById(R.id.layoutMedia);
            captionAverage = (TextView) findViewById(R.id.TxtCaptionMedia);
            averageView = findViewById(R.id.ViewAverage);

            // After recreation the year comes from the bundle written in onSaveInstanceState under
            // the same key; on first start it comes from the launching intent.
            Bundle extras = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
            year = extras.getInt("NumYear");

            // Runs before refresh so miles and RBC visibility and rbcCaption are in place before
            // the first rows bind.
            loadPreferences();

            refresh();

            ListView lv = getListView();
            registerForContextMenu(lv);

            LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View footer = inflater.inflate(R.layout.com_row_bottom, null);
            // Passing false for isSelectable keeps the footer row from being picked.
            lv.addFooterView(footer, null, false);

            ImageButton btnLeft = (ImageButton) findViewById(R.id.BtnPrevious);
            btnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    year--;
                    // Clearing the adapter makes loadData build a fresh one for the new year.
                    adapter = null;
                    refresh();
                }
            });

            ImageButton btnRight = (ImageButton) findViewById(R.id.BtnNext);
            btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    year++;
                    adapter = null;
                    refresh();
                }
            });

            // The button only shows the period label.
            btnMonthYear.setClickable(false);

            btnMenus = (ImageButton) findViewById(R.id.BtnMenus);
            btnMenus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuPressed();
                }
            });

            bindButtons();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    protected void onDestroy() {
    	closeCursor();

        super.onDestroy();
    }
	
	private void closeCursor() {
		if (cursor != null) {
			stopManagingCursor(cursor);
			cursor.close();
		}
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Positions map straight to cursor rows, and the footer cannot be picked, so the row index
        // is in range.
        cursor.moveToPosition(position);
        int month = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

        Bundle bundle = new Bundle();

        // Months from September on belong to the previous calendar year
        int calendarYear = month >= Calendar.SEPTEMBER ? year - 1 : year;
        bundle.putSerializable("AnoActual", calendarYear);
        bundle.putSerializable("MesActual", month);

        Intent resultIntent = new Intent();
        resultIntent.putExtras(bundle);
        setResult(RESULT_OK, resultIntent);

        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                showMenu();
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Returns the caption suffix for the average and sets averageUpToLastMonth. The flag is true
     * only when today lies inside the period, meaning January to August of year or September to
     * December of year - 1. The caption then names the previous month, wrapping January to
     * December. Example: today in March of year gives month 2, which becomes 1, so the suffix
     * names February. Otherwise the flag is false and the suffix is empty.
     */
    private String buildUpToMonthText() {
        Calendar c = Calendar.getInstance();
        int currentYear = c.get(Calendar.YEAR);
        int currentMonth = c.get(Calendar.MONTH);

        // && binds tighter than ||, so this tests the two year and month pairs separately.
        if (currentYear == year && currentMonth < Calendar.SEPTEMBER || currentYear == (year - 1) && currentMonth >= Calendar.SEPTEMBER) {
            averageUpToLastMonth = true;
            if (currentMonth == Calendar.JANUARY) {
                currentMonth = Calendar.DECEMBER;
            } else {
                currentMonth--;
            }
            return "".concat(getString(R.string.AteMes)).concat(" ").concat((String) AppUtils.getMonthName(currentMonth, this));
        } else {
            averageUpToLastMonth = false;
            return "";
        }
    }

    /**
     * When the flag is off, every month counts. Otherwise, in the year case, months from September
     * plus months before the current one count. In the year - 1 case, only months from September
     * up to before the current one count. Example: today in March of year keeps September to
     * December, January and February, and drops March onward.
     */
    private boolean isMonthInPeriod(Integer month) {
        if (!averageUpToLastMonth) {
            return true;
        }

        int currentMonth;
        int currentYear;

        Calendar c = Calendar.getInstance();
        currentMonth = c.get(Calendar.MONTH);
        currentYear = c.get(Calendar.YEAR);

        return (currentYear == year && (Calendar.SEPTEMBER <= month || month < currentMonth)) || (currentYear == (year - 1) && (Calendar.SEPTEMBER <= month && month < currentMonth));
    }
    
    private void refresh() {
    	// Evaluation runs left to right, so year - 1 is computed before concatenation; year 2021
    	// gives "2020 - 2021".
    	btnMonthYear.setText(year - 1 + " - " + year);
    	
    	captionAverage.setText(AppUtils.joinWithSpace(getString(R.string.rpt_average), buildUpToMonthText()));

    	loadData();
    }

    /**
     * For request code 2, RESULT_OK rebuilds this screen for the same year by finishing and
     * restarting it. Any other result reloads preferences and rebuilds the adapter. Request code 0
     * comes from openGoal and only reloads data on success.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case 2:
                if (resultCode == RESULT_OK) {
                    finish();
                    Intent intent = new Intent(this, ActivityYear.class);
                    intent.putExtra("NumYear", year);
                    startActivity(intent);
                } else {					
					loadPreferences();
					
					adapter = null;
                    loadData();
				}

				break;

            case 0:
                if (resultCode != RESULT_OK)
                    break;

                loadData();
                break;
        }
    }

    /**
     * rbcEnabled can only switch RBC on here; hiding it when it is off is left to loadData, which
     * checks whether any RBC minutes exist.
     */
    private void loadPreferences() {
    	try {
    		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
            milesEnabled = p.getBoolean("prefConfMiles", false);
            rbcEnabled = p.getBoolean("prefConfRBC", false);

            rbcCaption = AppUtils.getTpUserName(this);
            
            totalLayout.setMilesVisible(milesEnabled); 
            averageLayout.setMilesVisible(milesEnabled); 
		
            View layoutMiles = findViewById(R.id.layoutMiles);
            if (layoutMiles != null) 
            	layoutMiles.setVisibility(milesEnabled ? View.VISIBLE : View.GONE);

            if (rbcEnabled) {
            	setRbcVisible(true);

                TextView txtRbc = (TextView) findViewById(R.id.txtRBCCaption);
                if (txtRbc != null) 
                	txtRbc.setText(rbcCaption);
            }
		} catch (Exception e) {
			AppUtils.logException(e);
		}
    }

    /**
     * Opens its own database instance per call; the row binder calls it once for each bound row.
     */
    private int getEstudosCount(int year, int month) {
        RecordDatabase ds = new RecordDatabase(this, true);
        try {
            ds.open();

            return ds.countDistinctStudents(year, month);
        } finally {
            ds.closeHelper();
        }
    }
	
    /**
     * Queries the period's monthly rows and walks them once, building two sets of sums. Sums
     * without a prefix cover every row, while the media sums cover only rows that isMonthInPeriod
     * accepts. When the cursor is empty, all sums stay zero and the average block is hidden.
     */
    private void loadData() {
        RecordDatabase ds = new RecordDatabase(this, true);
        try {
        	int totalH = 0, totalM = 0, totalRBC = 0, totalRbcCredit = 0;
            int totalP = 0, totalV = 0, totalR = 0, totalMls = 0, totalC = 0;
            int mediaH = 0, mediaM = 0, mediaRBC = 0;
            int mediaP = 0, mediaV = 0, mediaR = 0, mediaMls = 0, mediaC = 0;
            int mediaDivision = 0;
            int monthMinutes = 0;
            int rbcMonthLimit = 0;
            boolean isRbcYear = false;
        	
            ds.open();
        	
        	// The old cursor is released before the new query result replaces the field.
        	closeCursor();

            cursor = ds.getMonthlySummaries(year);

            if (adapter == null) {
                // Each column name pairs with the view id at the same index in to; the binder in
                // YearCursorAdapter overrides several of these.
                String[] from = new String[] {"_id",
                                              "NumHoras",
                                              "Placements",
                                              "Video",
                                              "revisitas",
                                              "estudos",
                                              "miles",
                                              "NumMinutos".concat("RBC"),
                                              "IsRBC",
                                              "LDCField",
                                              "observacoes"};

                int[] to = new int[] {R.id.textViewday,
                                      R.id.txtHoras,
                                      R.id.txtPlacements,
                                      R.id.txtVideos,
                                      R.id.txtRevisitas,
                                      R.id.txtEstudosCount,
                                      R.id.txtMiles,
                                      R.id.txtRBC,
                                      R.id.linearLayoutRBC,
                                      R.id.txtRBCCaption,
                                      R.id.txtObservacoes};

                adapter = new YearCursorAdapter(this, R.layout.row_detail, cursor, from, to);
                setListAdapter(adapter);
            } else {
                adapter.changeCursor(cursor);
                adapter.notifyDataSetChanged();
            }

            if (cursor != null && cursor.moveToFirst()) {
                // The objectives row is checked once for the whole year, not per month.
                isRbcYear = isRbcYear(ds);

                int colHours = cursor.getColumnIndexOrThrow("NumHoras");
                int colMinutes = cursor.getColumnIndexOrThrow("NumMinutos");
                int colMinutesRBC = cursor.getColumnIndexOrThrow("NumMinutos".concat("RBC"));
                int colMonth = cursor.getColumnIndexOrThrow("_id");
                int colPlacements = cursor.getColumnIndexOrThrow("Placements");
                int colVideos = cursor.getColumnIndexOrThrow("Video");
                int colVisitas = cursor.getColumnIndexOrThrow("revisitas");
                int colMiles = cursor.getColumnIndexOrThrow("miles");
                int colYear = cursor.getColumnIndexOrThrow("NumYear");

                do {
                    int valueHours = cursor.getInt(colHours);
                    int valueMinutes = cursor.getInt(colMinutes);
                    int valueMinutesRbc = cursor.getInt(colMinutesRBC);

                    totalH += valueHours;
                    totalM += valueMinutes;
                    totalRBC += valueMinutesRbc;

                    if (isRbcYear) {
                        // RBC minutes are credited only up to the monthly goal (in minutes)
                        monthMinutes = valueHours * 60 + valueMinutes;
                        rbcMonthLimit = (year >= 2020 ? 4500 : 4200);
                        if (monthMinutes < rbcMonthLimit)
                            totalRbcCredit += Math.min(rbcMonthLimit - monthMinutes, valueMinutesRbc);
                    }

                    totalP += cursor.getInt(colPlacements);
                    totalV += cursor.getInt(colVideos);
                    totalR += cursor.getInt(colVisitas);
                    totalMls += cursor.getInt(colMiles);
                    // Uses each row's own NumYear, because the period's months fall in two
                    // calendar years.
                    int monthStudies = ds.countDistinctStudents(cursor.getInt(colYear), cursor.getInt(colMonth));
                    totalC += monthStudies;

                    if (isMonthInPeriod(cursor.getInt(colMonth))) {
                        mediaH += cursor.getInt(colHours);
                        mediaM += cursor.getInt(colMinutes);
                        mediaRBC += cursor.getInt(colMinutesRBC);
                        mediaP += cursor.getInt(colPlacements);
                        mediaV += cursor.getInt(colVideos);
                        mediaMls += cursor.getInt(colMiles);
                        mediaR += cursor.getInt(colVisitas);
                        mediaC += monthStudies;
                        // Counts the months that feed the averages and serves as the divisor
                        // below.
                        mediaDivision++;
                    }
                } while (cursor.moveToNext());
            }

            // RBC is shown whenever any month has RBC minutes; it is hidden only when the
            // preference is off and the total is zero.
            if (totalRBC > 0) {
                setRbcVisible(true);
            } else if (!rbcEnabled) {
                setRbcVisible(false);
            }

            totalLayout.setHoursValue(totalH, totalM);
            totalLayout.setRbcValue(0, totalRBC, rbcVisible);
            totalLayout.setPlacements(totalP);
            totalLayout.setVideos(totalV);
            totalLayout.setRevisitas(totalR);
            totalLayout.setMiles(totalMls);
            totalLayout.setEstudos(totalC);

            // Hours and minutes are merged into one minute count; for example, 10 h 30 min becomes
            // 630.
            fillTotals(totalH * 60 + totalM, totalRbcCredit, ds);

            int mediaMinutes = mediaH * 60 + mediaM;

            // Averages appear only with at least two qualifying months. Integer division
            // truncates, so 3 months totalling 610 minutes show 203. Hours are passed as zero with
            // everything in minutes.
            if (mediaDivision > 1) {
                averageView.setVisibility(View.VISIBLE);
                averageLayout.setHoursValue(0, mediaMinutes / mediaDivision);
                averageLayout.setRbcValue(0, mediaRBC / mediaDivision, rbcVisible);
                averageLayout.setPlacementsAverage(mediaP, mediaDivision);
                averageLayout.setVideosAverage(mediaV, mediaDivision);
                averageLayout.setRevisitasAverage(mediaR, mediaDivision);
                averageLayout.setMilesAverage(mediaMls, mediaDivision);
                averageLayout.setEstudosAverage(mediaC, mediaDivision);
            } else
                averageView.setVisibility(View.GONE);
        } catch (Exception e) {
            AppUtils.logException(e);
        } finally {
            // The helper is closed even when the loop throws, because the exception is only
            // logged.
            ds.closeHelper();
        }
    }
	
	/**
	 * Loads the year-wide objective row, using the same -1 month value that openGoal sends, and
	 * hands the totals to ActivityMain.fillTotals for totalLayout. The objective cursor is closed
	 * in every case.
	 */
	private void fillTotals(int totalMinutes, int rbcMinutes, RecordDatabase ds) {
		Cursor cursorTotal = null; 
    	try {     
        	cursorTotal = ds.getObjectiveRow(year, -1);
        	
        	ActivityMain.fillTotals(totalMinutes, rbcMinutes, cursorTotal, year, -1, ds, totalLayout);
   		} catch (Exception e) {
			AppUtils.logException(e);
		} finally {
			if (cursorTotal != null) 
				cursorTotal.close();
		}
	}

	/**
	 * True only when the first objectives row for the year has Tipo 2. No row, or any exception,
	 * gives false, which turns off the RBC credit in loadData.
	 */
	private boolean isRbcYear(RecordDatabase ds) {
		Cursor cursorTotal = null; 
    	try {    
    		cursorTotal = ds.getObjectives(year, -1);
        	if (cursorTotal != null && cursorTotal.moveToFirst())
        		return cursorTotal.getInt(cursorTotal.getColumnIndexOrThrow("Tipo")) == 2;
	 	} catch (Exception ex) {
	 		AppUtils.logException(ex);
	 	} finally {
			if (cursorTotal != null) 
				cursorTotal.close();
     	}
    	
    	return false;
	}

    /**
     * Stores the flag for the binder and layouts, and toggles layoutRBC when that view exists in
     * the current layout.
     */
    private void setRbcVisible(boolean visible) {
        this.rbcVisible = visible;
        View rbclayout = findViewById(R.id.layoutRBC);
        if (rbclayout != null)
            rbclayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

	private void bindButtons() {
		try
		{
            bottomBar = findViewById(R.id.bottombar);

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

			View viewBack = findViewById(R.id.viewBack);
			// Finishing without setResult leaves the caller with RESULT_CANCELED.
			viewBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		
			View viewGoal = findViewById(R.id.viewGoal);
			viewGoal.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openGoal();
				}
			});

		} catch (Exception ex) {
			AppUtils.logException(ex);
		}
    }	

    private void onMenuPressed() {
        showMenu();
    }
    
    

    /**
     * Request code 0 makes onActivityResult reload the data when the goal screen returns
     * RESULT_OK. The caption reuses the period label.
     */
    private void openGoal() {
	    Intent intent = new Intent(this, ActivityGoal.class);
	    intent.putExtra("MesActual", -1);
	    intent.putExtra("AnoActual", year);		
	    intent.putExtra("Caption", btnMonthYear.getText().toString());
	    startActivityForResult(intent, 0);
    }
	
	/**
	 * Both the hardware menu key and the menu button end here.
	 */
	private void showMenu() {
		AppUtils.startPreferencesDefault(this);
	}
	
	  @Override
	  protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putSerializable("NumYear", year);
	  }
	  
	/**
	 * Binds month rows with custom formatting. landscape is read once when the adapter is built,
	 * so orientation-dependent binding follows the configuration at that time.
	 */
	private class YearCursorAdapter extends SimpleCursorAdapter {

        private Context context;
        boolean landscape;

        public YearCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            this.context = context;
            landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            LayoutInflater inflater = LayoutInflater.from(context);
            
            // Builds the same "NumMinutosRBC" name used in loadData's column list.
            final String columnRbcMinutes = new String("NumMinutos").concat("RBC");
            
            setViewBinder(new SimpleCursorAdapter.ViewBinder() {

                @Override
                public boolean setViewValue(View view, Cursor cursor, int column) {
                    // Each branch compares the bound column against the index of a named column,
                    // so the order of checks only matters if two names share an index.
                    if (column == cursor.getColumnIndex("_id")) {
                        TextView textView = (TextView) view;
                        int month = cursor.getInt(column);
                        textView.setText(AppUtils.getMonthName(month, context));
                        return true;
                    } else if (column == cursor.getColumnIndex("NumHoras")) {
                        TextView textView = (TextView) view;
                        // The hours view shows hours and minutes together from two columns.
                        textView.setText(new AppUtils.TimeSpan(cursor.getInt(column), cursor.getInt(cursor.getColumnIndex("NumMinutos"))).formatText(context, false));
                        return true;
                    } else if (column == cursor.getColumnIndex(columnRbcMinutes)) {
                        TextView textView = (TextView) view;
                        Integer val = cursor.getInt(column);
                        // Months with zero RBC minutes show empty text instead of a zero time.
                        textView.setText(val == 0 ? "" : new AppUtils.TimeSpan(0, val).formatText(context, false));
                        return true;
                    } else if (column == cursor.getColumnIndex("Placements")) {
                        TextView textView = (TextView) view;
                        int value = cursor.getInt(column);
                        textView.setText(String.valueOf(value));
                        return true;
                    } else if (column == cursor.getColumnIndex("LDCField")) {
                        TextView textView = (TextView) view;
                        textView.setText(rbcCaption);
                        return true;
                    } else if (column == cursor.getColumnIndex("IsRBC")) {
                        if (landscape) {
                            if (rbcVisible)
                                view.setVisibility(View.VISIBLE);
                            else
                                view.setVisibility(View.GONE);
                        } else {
                            if (cursor.getInt(cursor.getColumnIndex(columnRbcMinutes)) > 0)
                                view.setVisibility(View.VISIBLE);
                            else
                                view.setVisibility(View.GONE);
                        }
                        return true;
                    } else if (column == cursor.getColumnIndex("estudos")) {
                        TextView textView = (TextView) view;
                        // Ignores the column's own value and counts distinct students for the
                        // row's year and month through a new database instance. In portrait the
                        // count gets a com_sep prefix.
                        int num = getEstudosCount(cursor.getInt(cursor.getColumnIndex("NumYear")), cursor.getInt(cursor.getColumnIndex("_id")));
                        StringBuilder s = new StringBuilder();
                        if (!landscape) {
                            s.append(context.getString(R.string.com_sep));
                            s.append(" ");
                            view.setVisibility(View.VISIBLE);
                        }
                        s.append(num);
                        textView.setText(s);
                        return true;
                    } else if (column == cursor.getColumnIndex("observacoes") && landscape) {
                        if (cursor.isNull(column) || cursor.getString(column).length() == 0) {
                            view.setVisibility(View.GONE);
                        } else {
                            view.setVisibility(View.VISIBLE);
                            TextView textView = (TextView) view;
                            textView.setText(cursor.getString(column));
                        }
                        return true;
                    }

                    // Returning false lets SimpleCursorAdapter bind the column by default, as for
                    // Video, revisitas and miles.
                    return false;
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = super.newView(context, cursor, parent);

            // The miles block is only switched on here; when miles are off, the row keeps the
            // visibility it was inflated with.
            if (milesEnabled) {
                View layoutMiles = v.findViewById(R.id.linearLayoutMiles);
                layoutMiles.setVisibility(View.VISIBLE);
            }
            return v;
        }
    }

	
}
