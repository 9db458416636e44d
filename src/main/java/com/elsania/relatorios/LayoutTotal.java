package com.elsania.relatorios;

import java.text.NumberFormat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Totals bar of the month and year screens: time, separate-category time, placements, videos,
 * return visits, studies and miles, then what is left of the goal and the goal notes. The values
 * shown are kept so the report can be built from them.
 */
public class LayoutTotal extends LinearLayout {
	public final Context context;
	// Goal type of the period (0 when there is no goal), set by ActivityMain.fillTotals.
	public int goalType;

	private final TextView hoursView;
	private final TextView rbcView;
	private final TextView rbcCaptionView;
	private final View rbcLayout;
	private final TextView placementsView;
	private final TextView videosView;
	private final TextView revisitasView;
	private final TextView estudosView;
	private final TextView milesView;
	private final View milesLayout;
	private final View faltaLayout;
	private final TextView faltaCaptionView;
	private final TextView faltaView;
	private final View observacoesLayout;
	private final TextView observacoesView;

	private int hoursMinutes;
	private int rbcMinutes;
	private int placements;
	private int videos;
	private int revisitas;
	private int estudos;
	private int miles;

	public LayoutTotal(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.layout_total, this, true);
		hoursView = (TextView) findViewById(R.id.txtTotHours);
		rbcView = (TextView) findViewById(R.id.txtTotRbc);
		rbcCaptionView = (TextView) findViewById(R.id.txtRBCCaption);
		rbcLayout = findViewById(R.id.layoutRBC);
		placementsView = (TextView) findViewById(R.id.txtTotPlacements);
		videosView = (TextView) findViewById(R.id.txtTotVideos);
		revisitasView = (TextView) findViewById(R.id.txtTotRevisitas);
		estudosView = (TextView) findViewById(R.id.txtTotEstudos);
		milesView = (TextView) findViewById(R.id.txtTotMiles);
		milesLayout = findViewById(R.id.layoutMiles);
		faltaLayout = findViewById(R.id.layoutTotFalta);
		faltaCaptionView = (TextView) findViewById(R.id.txtTotFaltaCaption);
		faltaView = (TextView) findViewById(R.id.txtTotFalta);
		observacoesLayout = findViewById(R.id.layoutTotObservacoes);
		observacoesView = (TextView) findViewById(R.id.txtTotObservacoes);
		// Starts every field at zero and hides the separate-category row until a caller sets
		// values.
		setHoursValue(0, 0);
		setRbcValue(0, 0, false);
		setPlacements(0);
		setVideos(0);
		setRevisitas(0);
		setEstudos(0);
		setMiles(0);
	}

	private String formatTime(int minutes) {
		return new AppUtils.TimeSpan(0, minutes).formatText(context, true);
	}

	/** Shows sum / count with up to one decimal; returns it rounded, as the getters give it. */
	private static int showAverage(TextView view, int sum, int count) {
		// A count of 0 shows 0 instead of dividing by zero.
		float value = count == 0 ? 0 : sum / (float) count;
		// Uses the default locale, so the decimal separator follows the device.
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(1);
		view.setText(format.format(value));
		// The getters return this rounded value, not the decimal shown. For example, sum 3 over
		// count 2 shows "1.5" and stores 2.
		return Math.round(value);
	}

	/** Minutes may be 60 or more, or negative: the total is kept in minutes. */
	public void setHoursValue(int hours, int minutes) {
		// For example, (2, 90) stores 210 minutes.
		hoursMinutes = hours * 60 + minutes;
		hoursView.setText(getHoursText());
	}

	public void setRbcValue(int hours, int minutes, boolean visible) {
		rbcMinutes = hours * 60 + minutes;
		rbcView.setText(getRbcText());
		// The caption is set again on every call from AppUtils.getTpUserName.
		rbcCaptionView.setText(AppUtils.getTpUserName(context));
		rbcLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setPlacements(int value) {
		placements = value;
		placementsView.setText(String.valueOf(value));
	}

	public void setVideos(int value) {
		videos = value;
		videosView.setText(String.valueOf(value));
	}

	public void setRevisitas(int value) {
		revisitas = value;
		revisitasView.setText(String.valueOf(value));
	}

	public void setEstudos(int value) {
		estudos = value;
		estudosView.setText(String.valueOf(value));
	}

	public void setMiles(int value) {
		miles = value;
		milesView.setText(String.valueOf(value));
	}

	public void setPlacementsAverage(int sum, int count) {
		placements = showAverage(placementsView, sum, count);
	}

	public void setVideosAverage(int sum, int count) {
		videos = showAverage(videosView, sum, count);
	}

	public void setRevisitasAverage(int sum, int count) {
		revisitas = showAverage(revisitasView, sum, count);
	}

	public void setEstudosAverage(int sum, int count) {
		estudos = showAverage(estudosView, sum, count);
	}

	public void setMilesAverage(int sum, int count) {
		miles = showAverage(milesView, sum, count);
	}

	public void setMilesVisible(boolean visible) {
		milesLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setObservacoes(String observacoes) {
		observacoesView.setText(observacoes);
		observacoesLayout.setVisibility(AppUtils.isEmptyString(observacoes) ? View.GONE : View.VISIBLE);
	}

	/**
	 * With falta null, extra is the time needed on each remaining day of the goal (nothing is
	 * shown when it is not above zero). Otherwise falta is the logged time minus the time the
	 * schedule expects by today: below zero behind, else ahead.
	 */
	public void setFalta(int extra, Integer falta) {
		if (falta == null) {
			if (extra <= 0) {
				faltaLayout.setVisibility(View.GONE);
				return;
			}
			faltaCaptionView.setText(R.string.Falta);
			faltaView.setText(formatTime(extra) + " (" + context.getString(R.string.rpt_everyDay) + ")");
		} else if (falta < 0) {
			faltaCaptionView.setText(R.string.rpt_timeDelayed);
			// Negated so a delay shows as a positive time under the delayed caption.
			faltaView.setText(formatTime(-falta));
		} else {
			faltaCaptionView.setText(R.string.rpt_timeAhead);
			faltaView.setText(formatTime(falta));
		}
		faltaLayout.setVisibility(View.VISIBLE);
	}

	/** The odd minutes of the time, 0-59. */
	public int getHoursMinutes() {
		// floorMod keeps this in 0-59 for a negative total. For -90 minutes it gives 30, and
		// getHoursValue gives -2 (-2 * 60 + 30 = -90).
		return Math.floorMod(hoursMinutes, 60);
	}

	/** The whole hours of the time; with getHoursMinutes it gives back the total. */
	public int getHoursValue() {
		return Math.floorDiv(hoursMinutes, 60);
	}

	public String getHoursText() {
		return formatTime(hoursMinutes);
	}

	/** The whole hours of the separate-category time. */
	public int getRbcValue() {
		// Integer division drops the odd minutes, so 150 minutes gives 2.
		return rbcMinutes / 60;
	}

	public String getRbcText() {
		return formatTime(rbcMinutes);
	}

	public boolean hasRbcValue() {
		// True for any non-zero total, negative included.
		return rbcMinutes != 0;
	}

	public int getPlacements() {
		return placements;
	}

	public int getVideos() {
		return videos;
	}

	public int getRevisitas() {
		return revisitas;
	}

	public int getStudies() {
		return estudos;
	}

	public int getMiles() {
		return miles;
	}
}
