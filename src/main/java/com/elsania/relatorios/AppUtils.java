/*
 * Static helpers for an Android reports app: settings read from the default SharedPreferences,
 * lenient number parsing, date and time value types, locale setup, permission checks,
 * notifications and dialogs. showStartupPrompts records FirstInstall, clears the separate
 * BackgroundApps file when the OS SDK level changes, and at most once per calendar week tries a
 * chain of prompts that stops at the first dialog shown. Each prompt keeps a due time in epoch
 * seconds, defaulting to FirstInstall plus an offset, and a skip flag that ends it for good. Group
 * editing runs showUserPicker, then showGroupDialog, then GroupListener, with deletion confirmed
 * through DeleteGroupClickListener.
 */
package com.elsania.relatorios;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.elsania.relatorios.compatibility.ChannelCompat;
import com.elsania.relatorios.preferences.LanguagePreference;
import com.elsania.relatorios.preferences.LocalBDPreference;
import com.elsania.relatorios.preferences.MainPreferencesBase;
import com.elsania.relatorios.preferences.MainPreferencesBaseHeader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.IllegalFormatConversionException;
import java.util.List;
import java.util.Locale;

/**
 * AppUtils declares no fields of its own; anything that must survive between calls lives in
 * SharedPreferences.
 */
public class AppUtils {

	public interface Callback {
		void onComplete();
	}

	public interface ViewClickListener {
		void onViewClick(View view);
	}

	public interface ViewActionListener {
		void onViewAction(View view);
	}

	/**
	 * Receives the outcome of showGroupDialog: onNewGroup when the id was -1, onEditGroup
	 * otherwise, and onDeleteGroup only after the second confirmation; groupTag comes back
	 * unchanged, so one listener can serve several lists.
	 */
	public interface GroupListener {
		void onNewGroup(String groupTag, String name, boolean isActive);

		void onEditGroup(String groupTag, long id, String name, boolean isActive);

		void onDeleteGroup(String groupTag, long id);
	}

	/**
	 * Subtracts 1900 because this deprecated Date constructor counts years from 1900; month stays
	 * zero-based, day starts at 1, and the time is local midnight.
	 */
	public static Date makeDate(int year, int month, int day) {
		return new Date(year - 1900, month, day);
	}

	/**
	 * Resolves both string resources and passes them to formatLabelDetail, so the value follows
	 * the suffix after one space.
	 */
	public static String formatResLabel(Context context, int textRes, int valueRes) {
		return formatResLabelDetail(context, textRes, context.getString(valueRes));
	}

	/**
	 * Builds a new holder on each call. With nothing stored, only sendText is true, so
	 * isAnyEnabled still returns true, and the address strings default to empty. The newline is
	 * appended only to the begin-message default, never to a stored value.
	 */
	public static ReportSendSettings getReportSendSettings(Context context) {
		ReportSendSettings settings = new ReportSendSettings();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		settings.sendEmail = prefs.getBoolean("prefReportsSendEmail", false);
		settings.sendSms = prefs.getBoolean("prefReportsSendSMS", false);
		settings.sendWhatsApp = prefs.getBoolean("prefReportsSendWhatsApp", false);
		settings.sendText = prefs.getBoolean("prefReportsSendText", true);
		settings.email = prefs.getString("prefReportsEmail", "");
		settings.sms = prefs.getString("prefReportsSMS", "");
		settings.whatsApp = prefs.getString("prefReportsWhatsApp", "");
		settings.messageBegin = prefs.getString("prefReportsMessageBegin", context.getString(R.string.rpt_prefReportsMessageBeginDefault).concat("\n"));
		settings.messageEnd = prefs.getString("prefReportsMessageEnd", context.getString(R.string.rpt_prefReportsMessageEndDefault));
		return settings;
	}

	/**
	 * Passes a null value, so the result is the label plus the suffix resource with no trailing
	 * space.
	 */
	public static String getResLabel(Context context, int textRes) {
		return formatLabelDetail(context, context.getString(textRes), null);
	}

	/**
	 * Both getters read prefTPUser and differ only in the resource returned when it is unset.
	 */
	public static String getTpUserName(Context context) {
		return getTpUserOrDefault(context, context.getString(R.string.LDC));
	}

	public static String getTpUserNameAlt(Context context) {
		return getTpUserOrDefault(context, context.getString(R.string.TimeLDC));
	}

	/**
	 * A stored empty string counts as unset, so clearing the field brings the default back.
	 */
	private static String getTpUserOrDefault(Context context, String defaultValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String userName = prefs.getString("prefTPUser", "");
		if (isEmptyString(userName)) {
			return defaultValue;
		} else {
			return userName;
		}
	}

	public static String formatResLabelDetail(Context context, int textRes, String valueText) {
		return formatLabelDetail(context, context.getString(textRes), valueText);
	}

	public static String formatLabelDetail(Context context, String text) {
		return formatLabelDetail(context, text, null);
	}

	/**
	 * Appends the R.string.sufixo text right after text, then a space and valueText only when
	 * valueText is non-null; an empty valueText still adds the space. With text "Total", suffix S
	 * and value "3" the result is "Total" + S + " 3".
	 */
	public static String formatLabelDetail(Context context, String text, String valueText) {
		StringBuilder buffer = new StringBuilder(text);
		buffer.append(context.getString(R.string.sufixo));
		if (valueText != null) {
			buffer.append(" ");
			buffer.append(valueText);
		}
		return buffer.toString();
	}

	/**
	 * True below API 30 (R); canWriteExternalStorage and requestStoragePermission skip the
	 * permission step entirely from API 30 on.
	 */
	public static boolean isLegacyPlatform() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
	}

	/**
	 * Below API 30 the answer is whether this package holds WRITE_EXTERNAL_STORAGE, as reported by
	 * hasPermission.
	 */
	public static boolean canWriteExternalStorage(Context context) {
		if (!isLegacyPlatform()) {
			return true;
		}
		return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Posts the toast through runOnUiThread so it can be called from worker threads. longToast is
	 * unboxed inside the runnable, so a null value throws there, on the UI thread.
	 */
	public static void showToastOnUi(String text, Activity activity, Boolean longToast) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Maps a null message to an empty string so the dialog and the log line always get text.
	 */
	private static String getExceptionMessage(Exception exception) {
		if (exception.getMessage() == null) return "";
		else return exception.getMessage();
	}

	/**
	 * Logs before building the dialog, so the trace is recorded even if showing fails. The context
	 * must be able to host a window, such as an Activity; title and button text are fixed strings,
	 * not resources.
	 */
	public static void showException(Exception exception, Context context) {
		logException(exception);
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle("Error")
				.setIcon(getTintedIcon(context, R.drawable.ic_alert_circle_outline))
				.setMessage(getExceptionMessage(exception))
				.setPositiveButton("OK", null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Prints the stack trace to standard error and logs only the message under the tag "Error".
	 */
	public static void logException(Exception exception) {
		exception.printStackTrace();
		Log.e("Error", getExceptionMessage(exception));
	}

	/**
	 * Opens the spreadsheet at uri in a viewer right away and also posts a notification: tapping
	 * it reopens the viewer, and its action button opens a chooser for sending the file. The MIME
	 * type comes from the "xlsx" extension through MimeTypeMap. Only the view intent carries
	 * FLAG_GRANT_READ_URI_PERMISSION.
	 */
	public static void shareSpreadsheet(Context context, Uri uri, String fileName, String text) {
		String extension = "xlsx";

		MimeTypeMap map = MimeTypeMap.getSingleton();
		String mime = map.getMimeTypeFromExtension(extension);

		Intent viewIntent = new Intent();
		viewIntent.setAction(Intent.ACTION_VIEW);
		viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		viewIntent.setDataAndType(uri, mime);
		String title = fileName;
		// If no installed app handles this type, startActivity throws ActivityNotFoundException
		// and the notification below is never posted.
		context.startActivity(viewIntent);
		// A fixed id of 0 means each call replaces the previous spreadsheet notification instead
		// of adding another.
		int notificationId = 0;
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType(mime);
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
		sendIntent.putExtra(Intent.EXTRA_TITLE, fileName);
		// The chooser intent holds sendIntent as an extra, and pending-intent matching ignores
		// extras, so FLAG_UPDATE_CURRENT is what makes a later call share its own file rather than
		// the first call's.
		PendingIntent shareIntent = PendingIntent.getActivity(context, 0, Intent.createChooser(sendIntent, title), PendingIntent.FLAG_UPDATE_CURRENT);

		ChannelCompat.CompatAction shareAction = new ChannelCompat.CompatAction(R.drawable.com_ic_share_variant_white_24dp, context.getString(R.string.Share), shareIntent);

		ChannelCompat.CompatBuilder builder = new ChannelCompat.CompatBuilder(context, ChannelCompat.createChannel(context, "Document", R.string.notification_channel_document_name))
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(text)
				.setSmallIcon(R.drawable.com_ic_file_excel_white_36dp)
				.setColor(context.getResources().getColor(R.color.primary))
				.setContentIntent(pendingIntent)
				.addAction(shareAction)
				.setCategory("service")
				.setWhen(System.currentTimeMillis());

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, builder.build());
	}

	/**
	 * Builds one ACTION_SEND: every address from the varargs goes into EXTRA_EMAIL, and the
	 * attachment with read permission is added only when uri is non-null. The chooser, titled by
	 * chooserTitleRes, lets the user pick the sending app.
	 */
	public static void sendEmailShare(Context context, int chooserTitleRes, String subject, String text, Uri uri, String... emailAddresses) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (uri != null) {
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		intent.setType("text/Message");
		context.startActivity(Intent.createChooser(intent, context.getResources().getText(chooserTitleRes)));
	}

	/**
	 * Called between create() and show() in showGroupDialog, and only for new groups, so the
	 * keyboard is up as soon as the dialog opens.
	 */
	private static void setSoftInputVisible(AlertDialog dialog) {
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Asks PackageManager whether this package holds the permission, which needs no Activity.
	 * Below API 4 it always returns false.
	 */
	public static boolean hasPermission(Context context, String permission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
			PackageManager pm = context.getPackageManager();
			if (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An app counts as installed when it has a launch intent and that intent resolves to at least
	 * one activity, so packages without a launcher entry count as absent. Any exception yields
	 * false.
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			PackageManager packageManager = context.getPackageManager();
			Intent intent = packageManager.getLaunchIntentForPackage(packageName);
			if (intent == null) return false;
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			return !list.isEmpty();
		} catch (Throwable ex) {
			return false;
		}
	}

	/**
	 * Checks one fixed package name; below API 4 the answer is always false.
	 */
	public static boolean isWhatsAppInstalled(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
			return isAppInstalled(context, "com.whatsapp");
		} else {
			return false;
		}
	}

	public static boolean isSecretaryInstalled(Context context) {
		return isAppInstalled(context, "com.service.secretary");
	}

	/**
	 * Two nulls are equal; a null and a non-null string are not.
	 */
	public static boolean equalsNullable(String a, String b) {
		if (a == null) return b == null;
		if (b == null) return false;
		return a.equals(b);
	}

	/**
	 * Uses the mobile country code from the configuration and compares it with one fixed value. A
	 * code of 0 means none is known, so it falls back to the ISO code from CountryCodeHelper and
	 * accepts either of two fixed strings; a null code there means false.
	 */
	private static boolean isBrazilDevice(Context context) {
		int mcc = context.getResources().getConfiguration().mcc;
		if (mcc == 0) {
			CountryCodeHelper countryCodeHelper = new CountryCodeHelper();
			String countryIso = countryCodeHelper.detectCountryIso(context);
			return
					equalsNullable(countryIso, "BR")
					|| equalsNullable(countryIso, "076");
		}
		return mcc == 724;
	}

	/**
	 * Month is zero-based as in Calendar: months 8 to 11 return year + 1 and months 0 to 7 return
	 * year, so year 10 with month 8 gives 11 and with month 7 gives 10.
	 */
	public static int incrementIfAfterAugust(int year, int month) {
		return (month >= 8) ? 1 + year : year;
	}

	/**
	 * Each further resource goes on its own line with no trailing newline; with no extra ids the
	 * result is just the first string.
	 */
	public static String joinResLines(Context context, int id, int... ids) {
		StringBuilder builder = new StringBuilder(context.getString(id));
		for (int currentId: ids) {
			builder.append("\n").append(context.getString(currentId));
		}
		return builder.toString();
	}

	/**
	 * Same as joinResLines but with a single space between the strings.
	 */
	public static String joinResWithSpace(Context context, int firstRes, int... resIds) {
		StringBuilder builder = new StringBuilder(context.getString(firstRes));
		for (int resId: resIds) {
			String value = context.getString(resId);
			builder.append(" ").append(value);
		}
		return builder.toString();
	}

	/**
	 * The steps run in this order on every call. FirstInstall is written once, in epoch seconds,
	 * and is the base for every prompt with no stored due time. LastSDK defaults to 0, so the
	 * first run also counts as an SDK change, which clears the BackgroundApps file and lets the
	 * battery prompt return. The chain short-circuits on the first prompt that shows a dialog, so
	 * at most one appears; the result says whether one did.
	 */
	public static boolean showStartupPrompts(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (!prefs.contains("FirstInstall")) {
			Editor editor = prefs.edit();
			editor.putLong("FirstInstall", AppUtils.nowSeconds());
			AppUtils.saveEditor(editor);
		}
		int sdkVersion = getSdkVersion();
		if (sdkVersion != prefs.getInt("LastSDK", 0)) {
			Editor editor = prefs.edit();
			editor.putInt("LastSDK", sdkVersion);
			AppUtils.saveEditor(editor);
			clearBackgroundApps(activity);
		}
		if (isNewWeek(prefs)) {
			return
					showBackupPromptIfDue(activity, prefs)
					|| showRatingPrompt(activity, prefs)
					|| showReportsPrompt(activity, prefs)
					|| showTerritoryPrompt(activity, prefs)
					|| showMeetingSchedulePrompt(activity, prefs)
					|| showSecretaryPrompt(activity, prefs)
					|| showToolmapsPrompt(activity, prefs)
					|| showWaterPrompt(activity, prefs);
		} else {
			return false;
		}
	}

	/**
	 * Builds a key such as "<year>.14" from the year and week number and compares it with
	 * LastWeekNews. A differing key is saved at once, before any prompt is checked, so the chain
	 * runs at most once per week even when nothing is shown.
	 */
	private static boolean isNewWeek(SharedPreferences prefs) {
		Calendar cal = Calendar.getInstance();
		String actualWeek = cal.get(Calendar.YEAR) + "." + cal.get(Calendar.WEEK_OF_YEAR);
		String previousWeek = prefs.getString("LastWeekNews", "");
		if (previousWeek.equals(actualWeek)) {
			return false;
		} else {
			Editor editor = prefs.edit();
			editor.putString("LastWeekNews", actualWeek);
			saveEditor(editor);
			return true;
		}
	}

	/**
	 * Picks a background color and, from API 21 on, an icon for each ServiceApp value; a null app
	 * returns null. Below API 21 the image view is hidden instead of showing the icon on its
	 * rounded 6 dp background.
	 */
	private static View buildNewAppView(Context context, int textResId, ServiceApp app) {
		int color = 0;
		int iconResId = 0;
		boolean useIcon = getSdkVersion() >= android.os.Build.VERSION_CODES.LOLLIPOP;
		if (app == ServiceApp.ServiceReport) {
			color = 0xff61a1cd;
			if (useIcon) {
				iconResId = R.drawable.com_ic_app_reports;
			}
		} else if (app == ServiceApp.Territory) {
			color = 0xffe5b24c;
			if (useIcon) {
				iconResId = R.drawable.com_ic_app_territory;
			}
		} else if (app == ServiceApp.MeetingSchedule) {
			color = 0xffab47bc;
			if (useIcon) {
				iconResId = R.drawable.com_ic_app_meeting_schedule;
			}
		} else if (app == ServiceApp.Secretary) {
			color = 0xff4bad4f;
			if (useIcon) {
				iconResId = R.drawable.com_ic_app_secretary;
			}
		} else if (app == ServiceApp.Toolmaps) {
			color = 0xff7d584b;
			if (useIcon) {
				iconResId = R.drawable.com_ic_app_earth;
			}
		} else if (app == ServiceApp.WaterMeter) {
			color = 0xff7598c1;
			if (useIcon) {
				iconResId = R.drawable.com_ic_app_meters;
			}
		} else {
			return null;
		}
		View view = AppUtils.inflateDialogLayout(context, R.layout.com_dialog_newapp);
		TextView textView = (TextView) view.findViewById(android.R.id.text1);
		textView.setText(textResId);
		float dp6 = dpToPxContext(context, 6);
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		// The eight values are the x and y radius of each of the four corners, all equal here.
		shape.setCornerRadii(new float[] { dp6, dp6, dp6, dp6, dp6, dp6, dp6, dp6 });
		shape.setColor(color);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageResIcon);
		if (useIcon) {
			imageView.setBackgroundDrawable(shape);
			imageView.setImageResource(iconResId);
		} else {
			imageView.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * Chooses the color and icon in buildNewAppView; each app prompt passes its own value.
	 */
	public enum ServiceApp {
		Territory,
		WaterMeter,
		MeetingSchedule,
		ServiceReport,
		Toolmaps,
		Secretary
	}

	/**
	 * Each app prompt passes its own due-time key, skip key, message, first-due offset in days
	 * after FirstInstall and a 7-day postpone. The offsets range from 40 to 140 days, so the
	 * prompts first become due in different weeks.
	 */
	private static boolean showSecretaryPrompt(Activity activity, SharedPreferences prefs) {
		return showAppPrompt(activity, prefs, "SecretaryLastTime", "Secretary", R.string.com_ShowSecretaryScheduleApp_2, 100, 7, "com.service.secretary", ServiceApp.Secretary);
	}

	private static boolean showMeetingSchedulePrompt(Activity activity, SharedPreferences prefs) {
		return showAppPrompt(activity, prefs, "MeetingScheduleLastTime", "MeetingSchedule", R.string.com_ShowMeetingScheduleApp_2, 80, 7, "com.service.meetingschedule", ServiceApp.MeetingSchedule);
	}

	private static boolean showReportsPrompt(Activity activity, SharedPreferences prefs) {
		return showAppPrompt(activity, prefs, "ReportsPlusLastTime1", "ReportsPlus1", R.string.ShowReportsPlus1, 40, 7, "com.service.reports", ServiceApp.ServiceReport);
	}

	private static boolean showToolmapsPrompt(Activity activity, SharedPreferences prefs) {
		return showAppPrompt(activity, prefs, "ToolmapsLastTime", "Toolmaps", R.string.com_ShowToolmapsApp_2, 120, 7, "com.service.fullscreenmaps", ServiceApp.Toolmaps);
	}

	private static boolean showTerritoryPrompt(Activity activity, SharedPreferences prefs) {
		return showAppPrompt(activity, prefs, "TerritoriesLastTime", "Territories", R.string.com_ShowTerritoryApp_2, 60, 7, "com.elsania.territorios", ServiceApp.Territory);
	}

	/**
	 * Both branches share WaterLastTime and WaterConsumption, so an answer to either variant
	 * applies to both; only the package checked and opened differs.
	 */
	private static boolean showWaterPrompt(Activity activity, SharedPreferences prefs) {
		if (isBrazilDevice(activity)) {
			return showAppPrompt(activity, prefs, "WaterLastTime", "WaterConsumption", R.string.com_ShowWaterConsumptionApp_2, 140, 7, "com.water.consumption.br", ServiceApp.WaterMeter);
		} else {
			return showAppPrompt(activity, prefs, "WaterLastTime", "WaterConsumption", R.string.com_ShowWaterConsumptionApp_2, 140, 7, "com.water.consumption", ServiceApp.WaterMeter);
		}
	}

	/**
	 * Shown until RatedPrefOk2 is set and first due 30 days after FirstInstall. The dialog cannot
	 * be cancelled, so the user must pick yes, never or no.
	 */
	private static boolean showRatingPrompt(Activity activity, SharedPreferences prefs) {
		try {
			if (!prefs.getBoolean("RatedPrefOk2", false)
					&& isPromptDue(prefs, "RatedPrefLastTime", 30))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
						.setTitle(R.string.com_PrefAboutRateTitle_2)
						.setIcon(getTintedIcon(activity, R.drawable.ic_alert_circle_outline))
						.setMessage(joinResLines(activity, R.string.com_RateMeMessage1_2, R.string.com_RateMeMessage2_2))
						.setCancelable(false)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
									Editor editor = prefs.edit();
									editor.putLong("RatedPrefIntent", nowSeconds());
									saveEditor(editor);
									// Opens this app's own store listing; the result comes back to
									// the activity's onActivityResult under request code 20.
									Intent intent = buildRatingIntent(activity);
									activity.startActivityForResult(intent, 20);
								}
								catch (Exception ex) {
									showException(ex, activity);
								}
							}
						})
						.setNeutralButton(R.string.com_never_2, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								disablePrompt(activity, "RatedPrefOk2");
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// postpone prompt
								postponePrompt(activity, "RatedPrefLastTime", 15);
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			}
			return false;
		}
		catch (Exception ex) {
			showException(ex, activity);
			return false;
		}
	}

	/**
	 * Returns seconds (days × 86400), matching nowSeconds(). For example, 7
	 * → 604800. The int multiplication overflows past about 24855 days.
	 */
	private static long daysToSeconds(int days) {
		return days * (24 * 60 * 60);
	}

	/**
	 * Returns true only when it shows a dialog, which ends the startup chain. Once skipKey is set
	 * nothing more is checked. If the package is already installed, skipKey is set for good and
	 * false is returned, so the chain moves on. Otherwise the dialog appears when due: yes sets
	 * skipKey and opens the store, never sets skipKey, and no postpones by daysPostpone days.
	 * Exceptions are shown and count as not shown.
	 */
	private static boolean showAppPrompt(Activity activity, SharedPreferences prefs, String lastCheckKey, String skipKey, int stringResId, int days, int daysPostpone, String packageName, ServiceApp app) {
		try {
			if (!prefs.getBoolean(skipKey, false)) {
				boolean installed = isAppInstalled(activity, packageName);
				if (installed) {
					disablePrompt(activity, skipKey);
				} else {
					if (isPromptDue(prefs, lastCheckKey, days)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity)
								.setTitle(R.string.com_ShowNewApp_2)
								.setView(buildNewAppView(activity, stringResId, app))
								.setCancelable(false)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											disablePrompt(activity, skipKey);
											// skipKey is saved before the store opens, so a failed
											// launch still ends this prompt.
											activity.startActivity(buildStoreIntent(packageName));
										} catch (Exception ex) {
											showException(ex, activity);
										}
									}
								})
								.setNeutralButton(R.string.com_never_2, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										disablePrompt(activity, skipKey);
									}
								})
								.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										postponePrompt(activity, lastCheckKey, daysPostpone);
									}
								});
						AlertDialog dialog = builder.create();
						dialog.show();
						return true;
					}
				}
			}
		} catch (Exception ex) {
			showException(ex, activity);
		}
		return false;
	}

	/**
	 * Yes hands over to ActivityMain.enableBackupAfterPermission when the activity is one; with
	 * any other activity yes just closes the dialog. No sets VerifyAutoBackup, which stops
	 * showBackupPromptIfDue for good.
	 */
	public static void showBackupPrompt(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.com_PrefDBBackupAutoTitle_2)
				.setIcon(getTintedIcon(activity, R.drawable.ic_alert_circle_outline))
				.setMessage(joinLines(activity.getString(R.string.autoBackup_enabling1), "", joinResWithSpace(activity, R.string.com_PrefDBBackupWarning1, R.string.autoBackup_enabling3, R.string.autoBackup_enabling4, R.string.autoBackup_enabling5)))
				.setCancelable(false)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							if (activity instanceof ActivityMain) {
								((ActivityMain) activity).enableBackupAfterPermission();
							}
						} catch (Exception ex) {
							showException(ex, activity);
						}
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						disablePrompt(activity, "VerifyAutoBackup");
					}
				}).show();
	}

	/**
	 * Automatic backup counts as off by reading its preference with the bool resource
	 * DefaultAutoBackupEnabled as the default value.
	 */
	private static boolean showBackupPromptIfDue(Activity activity, SharedPreferences prefs) {
		try {
			// The first backup prompt is due 7 days after install. Only the "no" button disables
			// it, and "yes" leaves it to enableAutoBackup, so it comes back only while automatic
			// backup stays off.
			if (!prefs.getBoolean("VerifyAutoBackup", false)
					&& !prefs.getBoolean(LocalBDPreference.KeyPrefDBLocalBackupAuto, activity.getResources().getBoolean(R.bool.DefaultAutoBackupEnabled))
					&& isPromptDue(prefs, "AskToEnabledLastTime", 7))
			{
				showBackupPrompt(activity);
				return true;
			}
			return false;
		}
		catch (Exception ex) {
			showException(ex, activity);
			return false;
		}
	}

	/**
	 * Whitespace counts as content; only a zero-length text is empty.
	 */
	public static boolean isFieldEmpty(EditText editText) {
		return isEmptyString(editText.getText().toString());
	}

	public static int dpToPxContext(Context context, int dp) {
		return dpToPx(getDensity(context), dp);
	}

	/**
	 * Rounds to nearest by adding 0.5 before the cast: density 2.625 and 6 dp give 15.75 + 0.5 =
	 * 16.25, so 16 px.
	 */
	public static int dpToPx(float density, int dp) {
		return (int) (dp * density + 0.5f);
	}

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * True from API 11 on for screens below the xlarge size class; buildPreferencesIntent uses it
	 * to choose between the two preference activities.
	 */
	public static boolean useHeaderPreferences(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isLargeScreen(context);
	}

	/**
	 * Masks the size bits of screenLayout; only xlarge reaches the threshold, large does not.
	 * Below API 9 it is false.
	 */
	private static boolean isLargeScreen(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
				&& ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
						>= Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}

	/**
	 * Both bounds are inclusive.
	 */
	private static boolean isSdkInRange(int min, int max) {
		return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
	}

	public static double parseDoubleField(EditText field) {
		return parseDouble(field.getText().toString());
	}

	/**
	 * Null or empty text returns defaultValue without parsing. Anything Integer.parseInt rejects
	 * also returns it, such as "12a", " 5" with a space, "1.5" or a value beyond int range.
	 */
	public static int parseIntOrDefault(String number, int defaultValue) {
		if (isEmptyString(number)) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(number);
		}
		catch (Exception ex) {
		}
		return defaultValue;
	}

	public static int parseIntOrZero(String number) {
		return parseIntOrDefault(number, 0);
	}

	public static int readIntField(EditText editText) {
		return parseIntOrZero(editText.getText().toString());
	}

	public static boolean isEmptyString(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * Double.valueOf trims surrounding whitespace and accepts forms like "1e3" or "NaN", but not a
	 * comma decimal such as "1,5", which gives 0. Empty or null text also gives 0, so a real 0 and
	 * bad input look the same.
	 */
	public static double parseDouble(String value) {
		if (isEmptyString(value)) return 0;
		double result = 0;
		try {
			result = Double.valueOf(value);
		}
		catch (Exception e) {
			result = 0;
		}
		return result;
	}

	/**
	 * Gives the same results as readIntField: empty or unparsable text yields 0, with
	 * Integer.valueOf doing the parsing.
	 */
	public static int getIntFromField(EditText editText) {
		String value = editText.getText().toString();
		if (value.equals("")) return 0;
		int result = 0;
		try {
			result = Integer.valueOf(value);
		}
		catch (Exception e) {
			result = 0;
		}
		return result;
	}

	public static float parseFloatField(EditText field) {
		return parseFloat(field.getText().toString());
	}

	/**
	 * Float counterpart of parseDouble with the same rules: empty, null or unparsable text gives
	 * 0.
	 */
	public static float parseFloat(String value) {
		if (isEmptyString(value)) return 0;
		float result = 0;
		try {
			result = Float.valueOf(value);
		}
		catch (Exception e) {
			result = 0;
		}
		return result;
	}

	/**
	 * Only OK reaches onClickListener; Cancel just closes the dialog.
	 */
	public static void showDeleteConfirm(Context context, DialogInterface.OnClickListener onClickListener) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.com_Warning_2)
				.setIcon(getTintedIcon(context, R.drawable.ic_delete_outline))
				.setMessage(R.string.com_deleteRecord_2)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * month is a zero-based index into array_Months; a value outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static CharSequence getMonthName(int month, Context context) {
		return context.getResources().getTextArray(R.array.array_Months)[month];
	}

	/**
	 * Long weekday names are used when UiHelper.isTabletLayout says so, short ones otherwise;
	 * below API 4 always short.
	 */
	public static CharSequence formatWeekday(Context context, Date date) {
		return getWeekdayName(context, date, shouldUseLongWeekNames(context));
	}

	private static boolean shouldUseLongWeekNames(Context context) {
		return getSdkVersion() >= android.os.Build.VERSION_CODES.DONUT ? UiHelper.isTabletLayout(context) : false;
	}

	/**
	 * Mutable date using Calendar conventions: month is zero-based and day starts at 1. Changes go
	 * through Calendar, so out-of-range values roll into the next month or year.
	 */
	public static class SimpleDate {
		public int year;
		public int month;
		public int day;

		public SimpleDate(int year, int month, int day) {
			this.year = year;
			this.month = month;
			this.day = day;
		}

		public SimpleDate(Calendar calendar) {
			readFrom(calendar);
		}

		private void readFrom(Calendar calendar) {
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
		}

		/**
		 * Together these form the sentinel 1870/0/1 for a date with no value.
		 */
		private final int minYear = 1870;
		private final int minMonth = 0;
		private final int minDay = 1;

		/**
		 * True whenever year is 1870 or earlier; the exact sentinel 1870/0/1 is one such case.
		 */
		public Boolean isUnset() {
			return day == minDay && month == minMonth && year == minYear
					|| year <= minYear;
		}

		/**
		 * Returns 0 for Sunday through 6 for Saturday, matching Date.getDay and so the weekday
		 * arrays in getWeekdayName; an unset date gives -1.
		 */
		public int dayOfWeek() {
			if (isUnset()) return -1;
			else return toCalendar().get(Calendar.DAY_OF_WEEK) - 1;
		}

		/**
		 * Months 8 to 11 belong to the year they fall in, months 0 to 7 to the previous one: year
		 * 10 with month 3 gives 9, with month 9 gives 10.
		 */
		public int schoolYear() {
			if (month >= 8) return year;
			else return year - 1;
		}

		/**
		 * Round-trips through Calendar so the fields stay valid: day 31, month 0 plus one day
		 * becomes day 1, month 1. Negative days go backwards the same way.
		 */
		public void addDays(int days) {
			Calendar calendar = toCalendar();
			calendar.add(Calendar.DAY_OF_MONTH, days);
			readFrom(calendar);
		}

		/**
		 * Equal dates return true.
		 */
		public boolean isOnOrAfter(SimpleDate value) {
			return year > value.year || year == value.year && month > value.month
					|| year == value.year && month == value.month && day >= value.day;
		}

		/**
		 * Starts from the current moment and sets only the date fields, so the time of day is the
		 * current time, not midnight. Calendar is lenient by default, so invalid combinations roll
		 * over when read.
		 */
		public Calendar toCalendar() {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.DAY_OF_MONTH, day);
			return calendar;
		}
	}

	public static SimpleDate newToday() {
		Calendar calendar = Calendar.getInstance();
		return new SimpleDate(calendar);
	}

	/**
	 * date.getDay() is 0 for Sunday to 6 for Saturday, so both arrays need seven entries in that
	 * order.
	 */
	public static CharSequence getWeekdayName(Context context, Date date, boolean longName) {
		int id = longName ? R.array.array_weekDaysLong : R.array.array_WeekDays;
		return context.getResources().getTextArray(id)[date.getDay()];
	}

	/**
	 * Epoch seconds, truncated; FirstInstall and every stored prompt time use this unit.
	 */
	public static long nowSeconds() {
		return Calendar.getInstance().getTimeInMillis()/1000;
	}

	/**
	 * A pattern from LanguagePreference is used as given, with the default locale. With none, the
	 * system's short date format is taken and each two-letter year run is widened, so "dd/MM/yy"
	 * becomes "dd/MM/yyyy"; a pattern already holding yyyy is left alone.
	 */
	public static SimpleDateFormat getDateFormatter(Context context) {
		SimpleDateFormat dateFormat;
		String pattern = LanguagePreference.getDateFormatPattern(context);
		if (pattern == null) {
			dateFormat = (SimpleDateFormat) DateFormat.getDateFormat(context);
			if (!dateFormat.toPattern().contains("yyyy")) {
				String pat = dateFormat.toPattern().replaceAll("y{2}", "yyyy");
				dateFormat.applyPattern(pat);
			}
			if (!dateFormat.toPattern().contains("yyyy")) {
				String pat = dateFormat.toPattern().replaceAll("y{2}", "yyyy");
				dateFormat.applyPattern(pat);
			}
		} else {
			dateFormat = new SimpleDateFormat(pattern);
		}
		return dateFormat;
	}

	/**
	 * SDK_INT exists from API 4; older systems have only the string Build.VERSION.SDK, which is
	 * parsed instead.
	 */
	public static int getSdkVersion() {
		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion >= android.os.Build.VERSION_CODES.DONUT) {
			return sdkVersion;
		} else {
			return Integer.parseInt(Build.VERSION.SDK);
		}
	}

	/**
	 * Defaults to true when the preference is unset, but is always false on API 7 and below.
	 */
	static boolean isNewItemEnabled(Context context) {
		if (isModernSdk()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			return prefs.getBoolean("prefConfNewItem", true);
		} else {
			return false;
		}
	}

	/**
	 * True from API 8 on.
	 */
	public static boolean isModernSdk() {
		return getSdkVersion() > Build.VERSION_CODES.ECLAIR_MR1;
	}

	/**
	 * The checkbox writes to the separate BackgroundApps file on every toggle, even if the dialog
	 * is then closed with "not now". clearBackgroundApps empties that file after an SDK change, so
	 * the message can come back.
	 */
	private static View buildDontShowAgainView(Context context, String message, final String preferenceName) {
		View layout = AppUtils.inflateDialogLayout(context, R.layout.com_dialog_dontshowagain);
		CheckBox checkBox = (CheckBox) layout.findViewById(android.R.id.checkbox);
		checkBox.setText(R.string.com_dont_show_again_2);
		TextView textMessage = (TextView) layout.findViewById(android.R.id.text1);
		textMessage.setText(message);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Context context = buttonView.getContext();
				SharedPreferences prefs = context.getSharedPreferences("BackgroundApps", Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				editor.putBoolean(preferenceName, isChecked);
				saveEditor(editor);
			}
		});
		return layout;
	}

	/**
	 * Due once now reaches the stored time. For a prompt never postponed, that time is
	 * FirstInstall plus days: with days 30 it is FirstInstall + 2592000 seconds.
	 */
	private static boolean isPromptDue(SharedPreferences prefs, String lastTimePreferenceName, int days) {
		long lastTime = getPromptTime(prefs, lastTimePreferenceName, days);
		return nowSeconds() >= lastTime;
	}

	/**
	 * The stored value is a due time, not the time last shown, because postponePrompt writes now
	 * plus the delay. With no FirstInstall stored the base is 0, so the prompt is due at once.
	 */
	private static long getPromptTime(SharedPreferences prefs, String lastTimePreferenceName, int days) {
		return prefs.contains(lastTimePreferenceName)
				? prefs.getLong(lastTimePreferenceName, 0)
				: prefs.getLong("FirstInstall", 0) + daysToSeconds(days);
	}

	/**
	 * Sets the process-wide default Locale and rewrites the base context's resource configuration
	 * in place, so later resource lookups use the new language; from API 17 the layout direction
	 * follows it, for right-to-left languages.
	 */
	public static void setAppLocale(Activity activity, String lang) {
		Locale myLocale = parseLocale(lang);
		Locale.setDefault(myLocale);
		Resources res = activity.getBaseContext().getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration configuration = res.getConfiguration();
		configuration.locale = myLocale;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			configuration.setLayoutDirection(myLocale);
		}
		res.updateConfiguration(configuration, dm);
	}

	/**
	 * Same as applyLanguagePreference.
	 */
	public static void applySavedLanguage(Activity activity) {
		applyLanguagePreference(activity);
	}

	/**
	 * An empty or missing prefConflanguage falls back to the system locale through parseLocale.
	 */
	public static void applyLanguagePreference(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String lang = prefs.getString("prefConflanguage", "");
		setAppLocale(activity, lang);
	}

	/**
	 * Splits on underscore: "pt_BR" gives language pt with country BR, "en" gives a language only,
	 * and parts after the second are ignored. The empty string means the system configuration's
	 * locale; lang must not be null, as split would throw.
	 */
	public static Locale parseLocale(String lang) {
		Locale locale;
		if ("".equals(lang)) {
			locale = Resources.getSystem().getConfiguration().locale;
		}
		else {
			String[] arr = lang.split("_");
			if (arr.length > 1) {
				locale = new Locale(arr[0], arr[1]);
			}
			else {
				locale = new Locale(lang);
			}
		}
		return locale;
	}

	/**
	 * Zero-pads to the given width: padNumber(7, 3) gives "007", the sign counts toward the width
	 * so -7 gives "-07", and longer numbers are not cut.
	 */
	public static String padNumber(int number, int digits) {
		return String.format("%0" + String.valueOf(digits) + "d", number);
	}

	public static String joinWithSpace(String value1, String value2) {
		return joinNonEmpty(value1, " ", value2);
	}

	public static String joinWithNewline(String value1, String value2) {
		return joinNonEmpty(value1, "\n", value2);
	}

	/**
	 * Every extra value adds a newline first, even an empty one, which is how a blank line is
	 * made; there is no trailing newline.
	 */
	public static String joinLines(String value, String... values) {
		StringBuilder builder = new StringBuilder(value);
		for (String item: values) {
			builder.append("\n").append(item);
		}
		return builder.toString();
	}

	/**
	 * Only the first result is checked. An empty array, as after a cancelled request, counts as
	 * denied and shows the same toast.
	 */
	public static boolean checkPermissionResult(Activity activity, int[] grantResults) {
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(activity, activity.getString(R.string.com_PermissionDenied_2), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Returns true only when the permission is already held, or always below API 23. Otherwise it
	 * returns false and, unless requestCode is -1 (check only), may show a rationale toast for two
	 * known permissions and starts the request; the answer arrives in onRequestPermissionsResult,
	 * where checkPermissionResult can read it.
	 */
	public static boolean requestPermissionIfNeeded(Activity activity, int requestCode, String permission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			if (requestCode != -1) {
				if (activity.shouldShowRequestPermissionRationale(permission)) {
					switch (permission) {
						case Manifest.permission.WRITE_EXTERNAL_STORAGE:
							Toast.makeText(activity, activity.getString(R.string.WriteStoragePermission), Toast.LENGTH_SHORT).show();
							break;
						case Manifest.permission.READ_CONTACTS:
							Toast.makeText(activity, activity.getString(R.string.ReadContactPermission), Toast.LENGTH_SHORT).show();
							break;
					}
				}
				activity.requestPermissions(new String[] { permission }, requestCode);
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * From API 30 on it returns true without asking; below that it requests WRITE_EXTERNAL_STORAGE
	 * through requestPermissionIfNeeded, and below API 4 it returns false.
	 */
	public static boolean requestStoragePermission(Activity activity, int requestCode) {
		if (!isLegacyPlatform()) {
			return true;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
			return requestPermissionIfNeeded(activity, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		return false;
	}

	/**
	 * currentId of -1 means a new group: the active checkbox is hidden but checked, so new groups
	 * are always active, and the keyboard opens with the dialog. Any other id prefills the name,
	 * checks the box only when currentActive is 1, and adds a Delete button. OK passes the typed
	 * name as is, even empty; Cancel sends no callback.
	 */
	public static void showGroupDialog(String currentName, int currentActive, long currentId, boolean isNew, final Activity activity, final GroupListener listener, final String groupTag) {
		final Boolean addingNew = currentId == -1;
		View view = AppUtils.inflateDialogLayout(activity, R.layout.input_type);
		final TextView input = (TextView)view.findViewById(R.id.txtInput);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.ChkEnabled);
		// Capitalizes each word and marks the text as a person name for the keyboard.
		input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS
				| InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		if (addingNew) {
			checkBox.setVisibility(View.GONE);
			checkBox.setChecked(true);
		} else {
			input.setText(currentName);
			checkBox.setChecked(currentActive == 1);
		}
		TextView lblInput = (TextView)view.findViewById(R.id.lblInput);
		// The label is looked up with a null check, so a layout without it still works.
		if (lblInput != null) {
			lblInput.setText(getResLabel(activity, R.string.com_name_2));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(addingNew ? R.string.NovoEstudante : R.string.menu_edit)
				.setIcon(getTintedIcon(activity, R.drawable.ic_local_library_white_24px))
				.setView(view)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						String name = input.getText().toString();
						if (addingNew) {
							listener.onNewGroup(groupTag, name, checkBox.isChecked());
						} else {
							listener.onEditGroup(groupTag, currentId, name, checkBox.isChecked());
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null);
		if (!addingNew) {
			// Delete opens a second confirmation, titled with currentName, before onDeleteGroup is
			// called.
			builder.setNeutralButton(activity.getString(R.string.delete), new DeleteGroupClickListener(activity, currentName, listener, groupTag, currentId));
		}
		AlertDialog dialog = builder.create();
		if (addingNew) {
			setSoftInputVisible(dialog);
		}
		dialog.show();
	}

	/**
	 * Lists the cursor's rows, which must have Nome, Activo and _id columns; a null or empty
	 * cursor shows nothing. Picking a row reads its name, active flag and id and opens
	 * showGroupDialog to edit it. The cursor is not closed here, since the adapter and click
	 * handler keep reading it while the dialog is open.
	 */
	public static void showUserPicker(final Cursor cursor, CharSequence title, final boolean isNew, final Activity activity, final GroupListener listener, final String groupTag) {
		try {
				if (cursor != null && cursor.moveToFirst()) {
				String[] fromColumns = { "Nome", "Activo" };
				int[] toControls = { android.R.id.text1, android.R.id.text2 };
				final SimpleCursorAdapter adapter = new SimpleCursorAdapter(activity, R.layout.com_simple_list_item_2, cursor, fromColumns, toControls);
				// Binds Activo itself and returns true so the adapter skips its default text:
				// inactive rows (0) show a not-listed label, any other value hides the second
				// line. Returning false lets Nome bind normally.
				adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
					@Override
					public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
						int index = cursor.getColumnIndex("Activo");
						if (columnIndex == index) {
							int active = cursor.getInt(index);
							if (active == 0) {
								((TextView) view).setText(R.string.service_disposal_not_listed);
								view.setVisibility(View.VISIBLE);
							}
							else {
								view.setVisibility(View.GONE);
							}
							return true;
						}
						else return false;
					}
				});

				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
						.setTitle(title)
						.setIcon(getTintedIcon(activity, R.drawable.ic_local_library_white_24px))
						.setAdapter(adapter, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which is the list position, and the adapter shows rows in cursor
								// order, so it is also the cursor row.
								cursor.moveToPosition(which);
								String name = cursor.getString(cursor.getColumnIndex("Nome"));
								int active = cursor.getInt(cursor.getColumnIndex("Activo"));
								long id = cursor.getLong(cursor.getColumnIndex("_id"));
								showGroupDialog(name, active, id, isNew, activity, listener, groupTag);
							}
						})
						.setNegativeButton(R.string.com_menu_close_2, null);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
		catch (Exception ex) {
			AppUtils.showException(ex, activity);
		}
	}

	/**
	 * Tints with SRC_ATOP from API 14 on; mutate() first gives this drawable its own state, so
	 * other users of the same resource keep their look. Older systems get the untinted icon.
	 */
	public static Drawable getTintedIcon(Context context, int iconResId) {
		Drawable dr = context.getResources().getDrawable(iconResId);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dr.mutate().setColorFilter(0xff61a1cd, PorterDuff.Mode.SRC_ATOP);
		}
		return dr;
	}

	/**
	 * New items keep the drawable unchanged and only log; others are mutated to alpha 30 of 255,
	 * about 12% opacity. A null itemIsNew throws on unboxing.
	 */
	public static Drawable tintIcon(Drawable dr, Boolean itemIsNew) {
		if (itemIsNew) {
			Log.w("GetIcon", "Icon.mutate().setAlpha(255)");
		} else {
			dr.mutate().setAlpha(30);
		}
		return dr;
	}

	/**
	 * month is zero-based. Day 1 is set first so today's day cannot roll the date forward, as day
	 * 31 would in a 30-day month; getActualMaximum then gives 28 to 31, for example 28 or 29 for
	 * month 1.
	 */
	public static int daysInMonth(int year, int month) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, 1);
		return cal.getActualMaximum(Calendar.DATE);
	}

	/**
	 * Local midnight of that date, from makeDate, in epoch seconds.
	 */
	public static long toUnixSeconds(int year, int month, int day) {
		return AppUtils.makeDate(year, month, day).getTime()/1000;
	}

	/**
	 * Needs API 26, so callers check the version first. Creating a channel whose id already exists
	 * does not reset its importance, so it can be called before every use; the returned id is what
	 * notification builders take. Low importance means no sound, and the channel is fully visible
	 * on the lock screen.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static String createTimerChannel(Context context) {
		String channelId = "timer_channel";
		String channelName = context.getString(R.string.rpt_Timer);
		NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(channel);
		return channelId;
	}

	/**
	 * Only 1 is true; 0, 2 and -1 are all false.
	 */
	public static Boolean intToBoolean(int value) {
		return value == 1;
	}

	public static int booleanToInt(boolean value) {
		return value ? 1 : 0;
	}

	public static int checkBoxToInt(CheckBox checkBox) {
		return booleanToInt(checkBox.isChecked());
	}

	/**
	 * The separator appears only when both values are non-empty: ("a", ", ", "b") gives "a, b",
	 * ("a", ", ", null) gives "a", and two empty values give the empty string.
	 */
	public static String joinNonEmpty(String value1, String separator, String value2) {
		boolean isEmpty1 = isEmptyString(value1);
		boolean isEmpty2 = isEmptyString(value2);
		StringBuilder buffer = new StringBuilder();
		if (!isEmpty1) {
			buffer.append(value1);
		}
		if (!isEmpty1 && !isEmpty2) {
			buffer.append(separator);
		}
		if (!isEmpty2) {
			buffer.append(value2);
		}
		return buffer.toString();
	}

	/**
	 * Points at this app's own store listing.
	 */
	private static Intent buildRatingIntent(Activity activity) {
		return buildStoreIntent(activity.getPackageName());
	}

	/**
	 * Any failure to start the intent is shown in an error dialog instead of being thrown.
	 */
	public static void openStoreListing(Context context, String packageName) {
		try {
			Intent intent = buildStoreIntent(packageName);
			context.startActivity(intent);
		}
		catch (Exception e) {
			showException(e, context);
		}
	}

	public static void openOwnStoreListing(Context context) {
		openStoreListing(context, context.getPackageName());
	}

	/**
	 * Builds the web URL of the package's store listing with ACTION_VIEW, so a store app or a
	 * browser can open it; the package name is appended unencoded.
	 */
	public static Intent buildStoreIntent(String packageName) {
		Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	/**
	 * When useHeaderPreferences is true the intent targets MainPreferencesBase; otherwise
	 * MainPreferencesBaseHeader, and from API 11 a non-null key also sets
	 * ":android:show_fragment", the extra name PreferenceActivity reads to open a fragment
	 * directly. In both cases a non-null key becomes the intent action.
	 */
	public static Intent buildPreferencesIntent(Context context, String key) {
		Intent intent;
		if (useHeaderPreferences(context)) {
			intent = new Intent(context, MainPreferencesBase.class);
		}
		else {
			intent = new Intent(context, MainPreferencesBaseHeader.class);
			if (key != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				intent.putExtra(":android:show_fragment", MainPreferencesBaseHeader.getPreferenceFragmentName(key, context));
			}
		}
		if (key != null) intent.setAction(key);
		return intent;
	}

	/**
	 * A null key opens the preferences without choosing a screen.
	 */
	public static void startPreferencesDefault(Activity activity) {
		startPreferencesScreen(activity, null);
	}

	/**
	 * Results come back to onActivityResult under request code 2.
	 */
	public static void startPreferencesScreen(Activity activity, String key) {
		Intent intent = buildPreferencesIntent(activity, key);
		activity.startActivityForResult(intent, 2);
	}

	/**
	 * timestamp is in milliseconds, not the seconds of nowSeconds; the text uses the default
	 * locale through the deprecated Date.toLocaleString, and a null timestamp throws on unboxing.
	 */
	public static String formatTimestamp(Long timestamp) {
		Date dat = new Date(timestamp);
		return dat.toLocaleString();
	}

	/**
	 * Uses the BackgroundApps file: skipBackgroundAppsMessage comes from the dialog's checkbox,
	 * and hasPowerManagement is cached as false once no system-manager screen is found, so the
	 * lookup is not repeated. Both reset when clearBackgroundApps runs after an SDK change. The
	 * message joins the header resource and the app-named text with a space, and yes opens the
	 * screen that was found.
	 */
	private static void showBatteryPrompt(Context context, int stringResId) {
		try {
			SharedPreferences prefs = context.getSharedPreferences("BackgroundApps", Context.MODE_PRIVATE);
			boolean skipMessage = prefs.getBoolean("skipBackgroundAppsMessage", false);
			boolean hasPowerManagement = prefs.getBoolean("hasPowerManagement", true);
			if (!skipMessage && hasPowerManagement) {
				final Intent intent = findBatteryIntent(context);
				if (intent == null) {
					Editor editor = prefs.edit();
					editor.putBoolean("hasPowerManagement", false);
					saveEditor(editor);
				} else {
					String headerMessage = context.getString(stringResId);
					String message = context.getString(R.string.com_RunBackground_xApp_2, context.getString(R.string.app_name));
					String warning = joinWithSpace(headerMessage, message);
					AlertDialog.Builder builder = new AlertDialog.Builder(context)
							.setIcon(getTintedIcon(context, R.drawable.ic_timer))
							.setTitle(R.string.com_RunBackground_Title_2)
							.setView(buildDontShowAgainView(context, warning, "skipBackgroundAppsMessage"))
							.setCancelable(false)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									context.startActivity(intent);
								}
							})
							.setNegativeButton(R.string.com_notNow_2, null);
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		}
		catch (Exception e) {
			showException(e, context);
		}
	}

	public static void showTimerBatteryPrompt(Context context) {
		showBatteryPrompt(context, R.string.rpt_RunBackground_Prevent_Timer);
	}

	public static void showBackgroundAppsPrompt(Context context) {
		showBatteryPrompt(context, R.string.com_RunBackground_Prevent_Notification_2);
	}

	/**
	 * Tries two explicit activities of one system-manager package, then that package's launch
	 * intent, returning the first that resolves or null. The same Intent object is reused, with
	 * its class name overwritten for the second try.
	 */
	private static Intent findBatteryIntent(Context context) {
		final Intent intent = new Intent();
		intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
		if (canResolveIntent(context, intent)) {
			return intent;
		} else {
			intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
			if (canResolveIntent(context, intent)) {
				return intent;
			} else {
				Intent packageIntent = context.getPackageManager().getLaunchIntentForPackage("com.huawei.systemmanager");
				if (canResolveIntent(context, packageIntent)) {
					return packageIntent;
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * A null intent, as getLaunchIntentForPackage gives for a missing package, counts as
	 * unresolvable.
	 */
	private static boolean canResolveIntent(Context context, Intent intent) {
		if (intent == null) {
			return false;
		}
		List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return activities.size() > 0;
	}

	/**
	 * Empties the whole BackgroundApps file, resetting both the skip flag and the cached
	 * power-management result.
	 */
	private static void clearBackgroundApps(Context context) {
		try {
			SharedPreferences prefs = context.getSharedPreferences("BackgroundApps", Context.MODE_PRIVATE);
			Editor editor = prefs.edit();
			editor.clear();
			saveEditor(editor);
		}
		catch (Exception e) {
			showException(e, context);
		}
	}

	/**
	 * Plain holder filled by getReportSendSettings; the fields are public and unchecked.
	 */
	public static class ReportSendSettings {
		public boolean sendEmail;
		public boolean sendSms;
		public boolean sendWhatsApp;
		public boolean sendText;
		public String email;
		public String sms;
		public String whatsApp;
		public String messageBegin;
		public String messageEnd;

		/**
		 * Looks only at the four flags, not at whether the matching address is filled in.
		 */
		public boolean isAnyEnabled() {
			return sendEmail || sendSms || sendText || sendWhatsApp;
		}
	}

	/**
	 * Hours, minutes and seconds are folded by the constructor so minutes and seconds stay below
	 * 60 for non-negative input; millis is kept apart and plays no part in toMinutes or
	 * isNegative.
	 */
	public static class TimeSpan {
		public int millis;
		public int hours;
		public int minutes;
		public int seconds;

		public TimeSpan(int hours, int minutes) {
			this(hours, minutes, 0);
		}

		public TimeSpan(int hours, int minutes, int seconds) {
			this(hours, minutes, seconds, 0);
		}

		/**
		 * Milliseconds of 1000 or more carry into seconds: 2500 becomes millis 500 plus 2 seconds.
		 * With zero seconds only hours and minutes are folded, so (1, 75) gives 2 h 15 min;
		 * otherwise all becomes seconds first, so (0, 0, 3725) gives 1 h 2 min 5 s. Integer
		 * division truncates toward zero, so (0, -30) keeps hours 0 and minutes -30.
		 */
		public TimeSpan(int hours, int minutes, int seconds, int milliseconds) {
			if (milliseconds < 1000) {
				millis = milliseconds;
			} else {
				millis = milliseconds % 1000;
				seconds += milliseconds / 1000;
			}

			if (seconds == 0) {
				int time = minutes + hours * 60;
				this.hours = time / 60;
				this.minutes = time % 60;
				this.seconds = 0;
			}
			else {
				int time = seconds + minutes * 60 + hours * 3600;
				this.hours = time / 3600;
				time -= this.hours * 3600;
				this.minutes = time / 60;
				this.seconds = time % 60;
			}
		}

		/**
		 * Pads to two digits after dropping the sign; callers add the sign themselves.
		 */
		private String twoDigits(int number) {
			return String.format("%02d", Math.abs(number));
		}

		public boolean isZero() {
			return hours == 0 && minutes == 0 && seconds == 0 && millis == 0;
		}

		/**
		 * Looks at hours and minutes only, so a span of -30 seconds alone is not negative.
		 */
		public boolean isNegative() {
			return toMinutes() < 0;
		}

		/**
		 * Writes one leading minus from isNegative, then absolute hours, the separator resource,
		 * and two-digit absolute minutes with the end suffix; minutes are left out when zero
		 * unless showZero is set, and seconds never appear. A ":" separator forces showZero, so 2
		 * h 0 min reads "2:00" plus the end suffix rather than "2:".
		 */
		public String formatText(Context context, boolean showZero) {
			String separator = context.getString(R.string.com_sepHour_2);
			if (separator.equals(":")) {
				showZero = true;
			}
			StringBuilder builder = new StringBuilder();
			if (isNegative()) {
				builder.append("-");
			}
			builder.append(Math.abs(hours));
			builder.append(separator);
			if (minutes != 0 || showZero) {
				builder.append(twoDigits(Math.abs(minutes)));
				builder.append(context.getString(R.string.ref_sepHourEnd_2));
			}
			return builder.toString();
		}

		/**
		 * Hours unpadded, minutes two digits, seconds only when non-zero: 1 h 5 min gives "1:05",
		 * and with 9 s "1:05:09".
		 */
		public String formatClock() {
			StringBuilder builder = new StringBuilder();
			builder.append(hours);
			builder.append(":");
			builder.append(twoDigits(minutes));
			if (seconds != 0) {
				builder.append(":");
				builder.append(twoDigits(seconds));
			}
			return builder.toString();
		}

		/**
		 * The int arithmetic overflows past about 596 hours, since 2^31 ms is about 24.8 days.
		 */
		public int toMillis() {
			return hours * 60 * 60 * 1000 + minutes * 60 * 1000 + seconds * 1000 + millis;
		}

		/**
		 * Ignores seconds and millis.
		 */
		public int toMinutes() {
			return hours * 60 + minutes;
		}
	}

	/**
	 * Sets the flag to true in the default preferences; nothing in this class clears it again.
	 */
	private static void disablePrompt(Activity activity, String skipKey) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(skipKey, true);
			saveEditor(editor);
		}
		catch (Exception ex) {
			showException(ex, activity);
		}
	}

	/**
	 * Stores the next due time, now plus days, in the key isPromptDue reads, replacing the
	 * FirstInstall-based default.
	 */
	private static void postponePrompt(Activity activity, String lastTimeKey, int days) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(lastTimeKey, nowSeconds() + daysToSeconds(days));
			saveEditor(editor);
		}
		catch (Exception ex) {
			showException(ex, activity);
		}
	}

	/**
	 * apply() writes to disk asynchronously and exists from API 9; earlier systems use the
	 * blocking commit().
	 */
	public static void saveEditor(Editor editor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			editor.apply();
		} else {
			editor.commit();
		}
	}

	/**
	 * Inflates under the DialogLayoutTheme wrapper with no parent, so the root's layout_
	 * attributes are not applied.
	 */
	public static View inflateDialogLayout(Context context, int resId) {
		LayoutInflater inflater = getDialogInflater(context);
		return inflater.inflate(resId, null);
	}

	private static LayoutInflater getDialogInflater(Context context) {
		int theme = R.style.DialogLayoutTheme;
		Context elementContext = new ContextThemeWrapper(context, theme);
		return LayoutInflater.from(elementContext);
	}

	/**
	 * Formats today's date, built at local midnight through makeDate, in the long format; as a
	 * picker title it shows today rather than the chosen date.
	 */
	private static String getLongDateText(Context context) {
		java.text.DateFormat formatter = DateFormat.getLongDateFormat(context.getApplicationContext());
		Calendar cal = Calendar.getInstance();
		Date date = makeDate(
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH)
		);
		return formatter.format(date);
	}

	/**
	 * Below API 11 the stock picker dialog is used, otherwise the custom calendar layout; both
	 * report the month zero-based to onDateSetListener.
	 */
	public static void showDatePicker(final Activity activity, final DatePickerDialog.OnDateSetListener onDateSetListener, int year, int month, int day) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			showLegacyDatePicker(activity, onDateSetListener, year, month, day);
		}
		else {
			showCalendarDialog(activity, onDateSetListener, year, month, day);
		}
	}

	public static void showLegacyDatePicker(final Activity activity, final DatePickerDialog.OnDateSetListener onDateSetListener, int year, int month, int day) {
		DatePickerDialog dialog = new DatePickerDialog(activity, onDateSetListener, year, month, day);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			dialog.setTitle(getLongDateText(activity));
		}
		dialog.show();
	}

	/**
	 * True only on API 21 and 22 with one manufacturer name, compared ignoring case.
	 */
	private static boolean needsSamsungFix() {
		return AppUtils.isSdkInRange(android.os.Build.VERSION_CODES.LOLLIPOP, android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
				&& Build.MANUFACTURER.equalsIgnoreCase("samsung") ;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void showCalendarDialog(
			final Context activity, final DatePickerDialog.OnDateSetListener onDateSetListener, int year, int month, int day) {

		Context context = activity;
		if (needsSamsungFix()) {
			// Replaces format specifiers that fail with IllegalFormatConversionException on these devices
			context = new ContextWrapper(activity)
				{
					private Resources wrapped;

					@Override
					public Resources getResources() {
						// Created on first use and cached, so every caller gets the same wrapped
						// instance.
						if (wrapped == null) {
							wrapped = wrapResources(super.getResources());
						}
						return wrapped;
					}

					public Resources wrapResources(Resources resources) {
						// The copy shares the original's assets, metrics and configuration and
						// changes only getString with arguments.
						return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
							@Override
							public String getString(int id, Object... args) {
								try {
									return super.getString(id, args);
								} catch (IllegalFormatConversionException e) {
									Log.i("DatePickerDialogFix", "IllegalFormatConversionException Fixed!", e);
									String template = super.getString(id);
									// Swaps the failing conversion for %s: if 'd' failed, every
									// "%d" in the template becomes "%s", and the arguments are
									// formatted again with the configuration locale.
									template = template.replaceAll("%" + e.getConversion(), "%s");
									return String.format(getConfiguration().locale, template, args);
								}
							}
						};
					}
			};
		}

		// Inflating through context makes the DatePicker use the wrapped resources when the fix
		// applies.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View calendarView = inflater.inflate(R.layout.com_calendar, null);

		final DatePicker datePicker = (DatePicker)calendarView.findViewById(R.id.datePicker);
		// No change listener is set: the picked date is read only when OK is pressed.
		datePicker.init(year, month, day, null);
		if (LanguagePreference.FirstDayOfWeekAvailable()) {
			datePicker.setFirstDayOfWeek(LanguagePreference.getFirstDayOfWeek(context));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setView(calendarView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						onDateSetListener.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
					}})
				.setNegativeButton(android.R.string.cancel, null);
		// Both flags come from resources, so they follow resource qualifiers; the long-date title
		// is added only before API 21 and not in a landscape layout that is not large.
		boolean isLandscape = context.getResources().getBoolean(R.bool.com_isLandscape);
		boolean isLarge = context.getResources().getBoolean(R.bool.com_isLarge);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && (!isLandscape || isLarge)) {
			builder.setTitle(getLongDateText(context));
		}
		if (isLandscape) {
			builder.create().show();
			calendarView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		}
		else {
			// Portrait applies the NoMinWidth style over the builder's theme, with force set so
			// its values win, before showing.
			builder.getContext().getTheme().applyStyle(R.style.com_Theme_Window_NoMinWidth, true);
			builder.show();
		}
	}
}
