/*
 * Manages a settings screen that saves, restores and shares a copy of the app's SQLite database as
 * a single backup file, and offers static helpers other screens use to find that file. The backup
 * location is chosen in this order: a document tree the user picked and still holds a persisted
 * grant for; then a MediaStore entry under Documents/backups on Android R and later; then a plain
 * File in a configured or default folder. Every lookup returns a BackupResult, which hides whether
 * the backup is a File or a content Uri. Click listeners start backups, restores, pickers and
 * permission requests. Their outcomes come back through onActivityResult and
 * onRequestPermissionsResult, which resume the same actions.
 */
package com.elsania.relatorios.preferences;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.Toast;

import com.elsania.relatorios.AlarmReceiver;
import com.elsania.relatorios.AppUtils;
import com.elsania.relatorios.FileUtils;
import com.elsania.relatorios.R;
import com.elsania.relatorios.RecordDatabase;

import java.io.File;
import java.util.List;

public class LocalBDPreference extends PreferenceBase {
	/**
	 * Fixed display name used both when creating and when searching for the backup, so each
	 * location tracks one backup file under this name.
	 */
	private static final String defaultBackupFileName = "ServiceReport.bkp";
	private static final String defaultBackupMimeType = "application/octet-stream";
	private static final String Backups = "backups";
	/**
	 * Permission request codes are dispatched in onRequestPermissionsResult. Picker codes arrive
	 * through onActivityResult instead, so the value 3 being shared with GET_FILE does not
	 * collide.
	 */
	public static final int PERMISSION_BACKUP_REQUEST = 3;
	public static final int PERMISSION_RESTORE_REQUEST = 4;
	public static final int PERMISSION_SEND_REQUEST = 5;
	public static final int PERMISSION_AUTOBACKUP_REQUEST = 6;
	/**
	 * Picker request codes matched in onActivityResult: GET_FOLDER for the tree picker, GET_FILE
	 * for the single-file picker.
	 */
	private static final int GET_FOLDER = 2;
	private static final int GET_FILE = 3;
	public static final String Key_Data = "data";
	private static final String KeyPrefDBLocalFolder = "prefDBLocalFolder";
	public static final String KeyPrefDBLocalUriTree = "prefDBLocalUriTree";
	/**
	 * Key of the auto-backup checkbox, used both to find the preference and, being public, by
	 * other code reading the stored flag.
	 */
	public static final String KeyPrefDBLocalBackupAuto = "PrefDBBackupAutoRecord";
	private PreferenceScreen prefBackupFolder;
	private PreferenceScreen prefDBLocalRestore;
	private PreferenceScreen prefDBLocalBackup;
	private CheckBoxPreference prefDBLocalBackupAuto;
	/**
	 * Uri written to and read back from instance state under Key_Data.
	 */
	private Uri data;

	/**
	 * Both constructors call LoadPreferences at once. It dereferences preferences found by key, so
	 * the hierarchy must already be inflated by the base class.
	 */
	public LocalBDPreference(PreferenceActivity prefActivity) {
		super(prefActivity);
		LoadPreferences();
	}

	public LocalBDPreference(PreferenceFragment prefFragment) {
		super(prefFragment);
		LoadPreferences();
	}

	/**
	 * Plain backup from the button: uses PERMISSION_BACKUP_REQUEST so a granted permission re-runs
	 * this method, and passes true as showSuccess.
	 */
	private boolean BackupFile() {
		return BackupFile(PERMISSION_BACKUP_REQUEST, true);
	}

	/**
	 * Opens a RecordDatabase and lets saveBackup write the copy. On success it refreshes the
	 * summaries and returns true. It returns false only when saveBackup reports failure;
	 * exceptions from open or saveBackup propagate to the caller.
	 */
	private boolean BackupFile(int permissionRequest, final Boolean showSuccess) {
		final RecordDatabase database = new RecordDatabase(mContext, true);
		try {
			database.open();
			if (database.saveBackup(mActivity, permissionRequest, false, showSuccess))
				SetSummaryBackup();
			else
				return false;
		} finally {
			// Runs on the success path, on the false return and on exceptions, so the database is
			// never left open here.
			database.close();
		}
		return true;
	}

	/**
	 * Below KitKat, the first secondary storage root is tried first; otherwise, or when none is
	 * listed, it is "backups" under primary external storage.
	 */
	private static File GetBackupFolderDefault() {
		File backup = null;
		if (AppUtils.getSdkVersion() < Build.VERSION_CODES.KITKAT) {
			backup = GetBackupFolderDefaultSd();
			if (backup != null) {
				return backup;
			}
		}
		return GetBackupFolderDefaultExt();
	}

	private static File GetBackupFolderDefaultExt() {
		return new File(Environment.getExternalStorageDirectory(), Backups);
	}

	private static File GetBackupFolderDefaultSd() {
		// SECONDARY_STORAGE lists mount roots joined by File.pathSeparator. Only the first is
		// used, e.g. "/storage/sdcard1:/storage/usb" gives /storage/sdcard1/backups.
		final String allStorage = System.getenv("SECONDARY_STORAGE");
		if (allStorage != null) {
			final String[] dirs = allStorage.split(File.pathSeparator);
			if (dirs.length > 0) {
				return new File(dirs[0], Backups);
			}
		}
		return null;
	}

	/**
	 * An empty folder preference means no folder was configured, so the default folder is used;
	 * the result passes through FileUtils.ensureDirectory on every call.
	 */
	private static File GetBackupFolderFile(Context context) {
		final String folder = getPrefBackupFolder(context);
		File backupFolder = AppUtils.isEmptyString(folder) ? GetBackupFolderDefault() : new File(folder);
		FileUtils.ensureDirectory(backupFolder);
		return backupFolder;
	}

	/**
	 * Gives the human-readable location shown in summaries, using the same priority as the
	 * lookups: tree name, then the MediaStore relative path on R and later, then the absolute File
	 * path.
	 */
	public static String GetBackupPath(Context context) {
		Uri uriFolder = null;
		// The tree Uri is assigned inside the condition, so it is only read on Lollipop and later.
		if (FileUtils.isLollipopOrLater() && (uriFolder = getPrefBackupTreeUri(context)) != null)
			return FileUtils.getFileName(uriFolder);
		else if (FileUtils.isROrLater())
			return getMediaStoreFolderBackup();
		return GetBackupFolderFile(context).getAbsolutePath();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static BackupResult GetBackupUri(Context context) {
		final BackupResult backupUriResult = GetBackupUri(context, false);
		try {
			// For the tree and MediaStore cases, exists() is true as soon as any Uri is set, so
			// creation only happens when the lookup found nothing.
			if (!backupUriResult.exists()) {
				Uri backupUri = null;
				if (FileUtils.isLollipopOrLater()) {
					final Uri uriFolder = getPrefBackupTreeUri(context);
					if (uriFolder != null) {
						final Uri uri = DocumentsContract.buildDocumentUriUsingTree(uriFolder,
								DocumentsContract.getTreeDocumentId(uriFolder));
						backupUri = DocumentsContract.createDocument(context.getContentResolver(), uri,
								defaultBackupMimeType, defaultBackupFileName);
						backupUriResult.backupUri = backupUri;
						backupUriResult.pathUri = FileUtils.getFileName(backupUri);
						// A freshly created document has no stored modification time to read, so
						// the current time in milliseconds is used.
						backupUriResult.date = System.currentTimeMillis();
						// Returning here keeps the MediaStore branch below from also inserting a
						// row when a tree is available.
						return backupUriResult;
					}
				}
				if (FileUtils.isROrLater()) {
					final String folder = AppUtils.formatResLabel(context, R.string.title_file, R.string.com_PrefDBBackupTitle_2);
					final ContentValues values = FileUtils.buildMediaValues(context,
							defaultBackupFileName, folder, null);
					values.put(MediaStore.MediaColumns.MIME_TYPE, defaultBackupMimeType);
					// Records the current database file's length as the entry size, together with
					// the fixed name and MIME type.
					values.put(MediaStore.MediaColumns.SIZE, RecordDatabase.getDatabaseFile(context).length());
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, getMediaStoreFolderBackup());
					backupUri = context.getContentResolver().insert(FileUtils.getFilesContentUri(), values);
					backupUriResult.backupUri = backupUri;
					// Built by hand, giving "Documents/backups/ServiceReport.bkp", because no row
					// is queried back after the insert.
					backupUriResult.pathUri = getMediaStoreFolderBackup() + File.separator + defaultBackupFileName;
					backupUriResult.date = System.currentTimeMillis();
					backupUriResult.fromMediaStore = true;
				}
			}
		} catch (final Exception e) {
			AppUtils.showException(e, context);
		}
		return backupUriResult;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static BackupResult GetBackupUri(Context context, boolean checkDefaultFolder) {
		final BackupResult uriResult = new BackupResult();
		if (FileUtils.isLollipopOrLater()) {
			final Uri uriFolder = getPrefBackupTreeUri(context);
			if (uriFolder != null) {
				final Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(uriFolder,
						DocumentsContract.getTreeDocumentId(uriFolder));
				final String[] cols = new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
						DocumentsContract.Document.COLUMN_DISPLAY_NAME,
						DocumentsContract.Document.COLUMN_LAST_MODIFIED };
				final String[] args = new String[] { defaultBackupFileName };
				Cursor cursor = null;
				try {
					cursor = context.getContentResolver().query(uri, cols,
							DocumentsContract.Document.COLUMN_DISPLAY_NAME + " = ? ", args, null);
					// Results are not used
					context
							.getContentResolver()
							.getOutgoingPersistedUriPermissions();
					context
							.getContentResolver()
							.getPersistedUriPermissions();
					// The name is compared again in the loop, and the first matching row wins; its
					// document id is rebuilt into a tree-based document Uri.
					if (cursor != null && cursor.moveToFirst()) {
						final int documentIdColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
						final int nameColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
						final int modifiedColumn = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
						do {
							final String name = cursor.getString(nameColumn);
							if (defaultBackupFileName.equals(name)) {
								final Uri backupUri = DocumentsContract.buildDocumentUriUsingTree(uriFolder,
										cursor.getString(documentIdColumn));
								uriResult.backupUri = backupUri;
								uriResult.pathUri = FileUtils.getFileName(backupUri);
								// COLUMN_LAST_MODIFIED is already in milliseconds, so it is stored
								// unchanged.
								uriResult.date = cursor.getLong(modifiedColumn);
								return uriResult;
							}
						} while (cursor.moveToNext());
					}
					// Reaching this return with no match means a granted tree hides any MediaStore
					// or File copy from both backup and restore.
					return uriResult;
				} catch (final SecurityException se) {
					AppUtils.showException(se, context);
				} catch (final Exception e) {
					AppUtils.showException(e, context);
				} finally {
					FileUtils.closeQuietly(cursor);
				}
			}
		}
		// From Android R, MediaStore is searched when the tree lookup was skipped or failed; older
		// versions take the File branch instead.
		if (FileUtils.isROrLater()) {
			Cursor cursor = null;
			try {
				final String[] projections = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH,
						MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DISPLAY_NAME };
				// Replacing "." with "%." gives the pattern "ServiceReport%.bkp", so LIKE also
				// matches names with extra text before the extension, e.g. "ServiceReport
				// (1).bkp". Only the first returned row is used, with no sort order given.
				final String selection = MediaStore.MediaColumns.DISPLAY_NAME + " Like '"
						+ defaultBackupFileName.replace(".", "%.") + "'";
				cursor = context.getContentResolver().query(FileUtils.getFilesContentUri(), projections, selection,
						null, null);
				if (cursor != null && cursor.moveToFirst()) {
					// Column indexes follow the projection order: 0 _ID, 1 RELATIVE_PATH, 2
					// DATE_MODIFIED, 3 DISPLAY_NAME.
					final int id = cursor.getInt(0);
					uriResult.backupUri = ContentUris.withAppendedId(FileUtils.getFilesContentUri(), id);
					// Relative path and name are joined with no separator added between them.
					uriResult.pathUri = cursor.getString(1) + cursor.getString(3);
					// DATE_MODIFIED is in seconds, while GetDateTime expects milliseconds: 1000 s
					// becomes 1,000,000 ms.
					uriResult.date = cursor.getLong(2) * 1000L;
					uriResult.fromMediaStore = true;
				}
			} catch (final Exception e) {
				AppUtils.showException(e, context);
			} finally {
				FileUtils.closeQuietly(cursor);
			}
		} else {
			final File backupFolder = GetBackupFolderFile(context);
			final File backupFile = new File(backupFolder, defaultBackupFileName);
			// For a backup (checkDefaultFolder false), the configured-folder File is returned even
			// if absent, as the write target. For a restore, a missing file there falls back to
			// the default external folder, which may itself be absent; exists() decides later.
			if (!checkDefaultFolder || backupFile.exists()) {
				uriResult.backupFile = backupFile;
			} else {
				final File defaultFolder = GetBackupFolderDefaultExt();
				uriResult.backupFile = new File(defaultFolder, defaultBackupFileName);
			}
		}
		return uriResult;
	}

	/**
	 * Restore lookups enable the default-folder fallback so an older backup in the default place
	 * can still be found.
	 */
	public static BackupResult GetRestoreUri(Context context) {
		return GetBackupUri(context, true);
	}

	/**
	 * Each preference is fetched by key and cast to its expected type, so the keys and element
	 * types in the preference XML must match these casts.
	 */
	private void LoadPreferences() {
		PreferenceScreen pref = (PreferenceScreen) findPreference("prefDBLocalWarning");
		pref.setSummary(AppUtils.joinResWithSpace(mContext, R.string.com_PrefDBBackupWarning1, R.string.com_moreInformation_2,
				R.string.com_PrefDBBackupWarning3));
		prefDBLocalBackup = (PreferenceScreen) findPreference("prefDBLocalBackup");
		prefDBLocalBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				BackupFile();
				return true;
			}
		});
		prefDBLocalRestore = (PreferenceScreen) findPreference("prefDBLocalRestore");
		prefDBLocalRestore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Looks up the restore location fresh on each click, so it reflects a folder
				// change or backup made since the screen opened.
				RestoreFile(mActivity, PERMISSION_RESTORE_REQUEST, GetRestoreUri(mActivity));
				return true;
			}
		});
		// Must run after prefDBLocalBackup and prefDBLocalRestore are assigned, since it sets
		// their summaries and enabled state.
		SetSummaryBackup();
		pref = (PreferenceScreen) findPreference("prefDBLocalSend");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SendBackup();
				return true;
			}
		});
		prefDBLocalBackupAuto = (CheckBoxPreference) findPreference(KeyPrefDBLocalBackupAuto);
		prefDBLocalBackupAuto.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object Value) {
				// Turning the option on first asks for storage permission. If that is not yet
				// granted, returning false keeps the box unchecked until
				// onRequestPermissionsResult checks it. Turning it off needs no permission.
				if (Value.equals(true) && !AppUtils.requestStoragePermission(mActivity, PERMISSION_AUTOBACKUP_REQUEST)) {
					return false;
				}
				backupManagerDataChanged();
				return true;
			}
		});
		prefBackupFolder = (PreferenceScreen) findPreference(KeyPrefDBLocalFolder);
		// The tree picker needs Lollipop or later; on older versions its entry is removed from the
		// options category.
		if (FileUtils.isLollipopOrLater()) {
			SetSummaryBackupFolder();
			prefBackupFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				@TargetApi(Build.VERSION_CODES.KITKAT)
				public boolean onPreferenceClick(Preference preference) {
					try {
						final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
						intent.putExtra("android.provider.extra.PROMPT", mContext.getString(R.string.com_PrefDBBackupTitle_2));
						// The persistable flag lets saveUriBackup take a grant that survives
						// restarts, which getPrefBackupTreeUri later requires.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
						intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, getPrefBackupTreeString(mContext));
						startActivityForResult(intent, GET_FOLDER);
					} catch (final Exception e) {
						AppUtils.showException(e, mActivity);
					}
					return true;
				}
			});
		} else {
			final PreferenceCategory category = (PreferenceCategory) findPreference("prefDBLocalOptions");
			category.removePreference(prefBackupFolder);
		}
		pref = (PreferenceScreen) findPreference("prefDBLocalSelectFile");
		// The single-file picker needs KitKat or later; otherwise its entry is removed from the
		// main category.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				@TargetApi(Build.VERSION_CODES.KITKAT)
				public boolean onPreferenceClick(Preference preference) {
					try {
						final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						// Filters the picker to the same MIME type used when creating backups.
						intent.setType(defaultBackupMimeType);
						intent.putExtra(Intent.EXTRA_TITLE, defaultBackupFileName);
						intent.putExtra("android.provider.extra.PROMPT", mContext.getString(R.string.com_PrefDBBackupTitle_2));
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, getPrefBackupTreeString(mContext));
						startActivityForResult(intent, GET_FILE);
					} catch (final Exception e) {
						AppUtils.showException(e, mActivity);
					}
					return true;
				}
			});
		} else {
			final PreferenceCategory category = (PreferenceCategory) findPreference("prefDBLocalMain");
			category.removePreference(pref);
		}
		pref = (PreferenceScreen) findPreference("PrefDBBackupOnlineInfo");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Informational dialog only; OK simply dismisses it.
				new AlertDialog.Builder(mActivity)
				    .setIcon(AppUtils.getTintedIcon(mActivity, R.drawable.ic_alert_circle_outline))
				    .setTitle(R.string.com_prefDBOnlineCategory_2)
				    .setMessage(AppUtils.joinLines(
				    		AppUtils.joinResWithSpace(mActivity, R.string.backupOnline_HowTo1, R.string.com_moreInformation_2), "",
				            mActivity.getString(R.string.backupOnline_HowTo3),
				    		mActivity.getString(R.string.backupOnline_HowTo4),
				    		mActivity.getString(R.string.backupOnline_HowTo5), mActivity.getString(R.string.backupOnline_HowTo6)))
					.setPositiveButton(android.R.string.ok, null).show();
				return true;
			}
		});
	}

	/**
	 * Public entry for other screens: resolves the restore location, then runs the checked restore
	 * without a confirmation dialog.
	 */
	public static void RestoreBackupFile(Activity context, final int permissionRequest) {
		RestoreBackupFile(context, permissionRequest, GetRestoreUri(context));
	}

	/**
	 * Shows a not-found toast when nothing exists. For File results it may start a permission
	 * request; in that case the restore stops here and resumes when the permission callback calls
	 * this path again.
	 */
	private static void RestoreBackupFile(Activity context, final int permissionRequest, BackupResult backupResult) {
		try {
			if (backupResult.existsBackup(context)) {
				if (backupResult.CheckPermissionRead(context, permissionRequest)) {
					RestoreBackupFile(context, backupResult);
				}
			}
		} catch (final Exception e) {
			AppUtils.showException(e, context);
		}
	}

	/**
	 * Core restore: turns a Uri into a File via FileUtils, checks that it opens as a database with
	 * the expected table, and copies it over the live database file. It then reopens the database
	 * and notifies the activity. It returns true only after a successful copy; invalid files get a
	 * toast and false.
	 */
	private static boolean RestoreBackupFile(Activity context, BackupResult backupResult) {
		try {
			File backupFile = backupResult.backupFile;
			if (backupFile == null) {
				Uri backupUri = backupResult.backupUri;
				if (backupUri == null) {
					return false;
				}
				backupFile = FileUtils.getFileFromUri(context, backupUri);
			}
			if (!verifyBackup(backupFile)) {
				Toast.makeText(context, context.getString(R.string.msg_backup_invalid), Toast.LENGTH_LONG).show();
			} else if (FileUtils.copyFile(backupFile, RecordDatabase.getDatabaseFile(context), context)) {
				// Opens and closes a RecordDatabase once against the restored file, so whatever
				// its open step does runs before the screen reports success.
				UpdateDataBase(context);
				Toast.makeText(context, R.string.com_BackupRestored_2, Toast.LENGTH_LONG).show();
				// Activities implementing AppUtils.Callback get onComplete so they can reload
				// after the data changed.
				if (context instanceof AppUtils.Callback) {
					((AppUtils.Callback) context).onComplete();
				}
				return true;
			}
		} catch (final Exception e) {
			AppUtils.showException(e, context);
		}
		return false;
	}

	/**
	 * Confirmation dialog that cannot be dismissed by tapping outside. OK runs the checked restore
	 * and then schedules the reminder, whatever the restore's outcome.
	 */
	public static void RestoreFile(final Activity activity, final int permissionRequest,
			final BackupResult backupResult) {
        new AlertDialog.Builder(activity)
            .setIcon(AppUtils.getTintedIcon(activity, R.drawable.ic_alert_circle_outline))
            .setTitle(R.string.com_PrefDBRestoreTitle_2)
            .setMessage(getMessageRestoring(activity, backupResult))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					RestoreBackupFile(activity, permissionRequest, backupResult);
					AlarmReceiver.scheduleReminder(activity);
				}
			})
            .setNegativeButton(android.R.string.cancel, null)
            .setCancelable(false)
            .show();
	}

	/**
	 * Handles the file chosen in the picker: the result holds only the Uri, with the Uri path
	 * shown as its location. The Uri is cleared from the Intent before the dialog appears. OK goes
	 * straight to the two-argument restore, skipping the existence toast and the permission
	 * request.
	 */
	public static void RestoringFile(final Activity activity, final Intent data) {
		if (data != null) {
			final Uri uri = data.getData();
			if (uri != null) {
				final BackupResult backupResult = new BackupResult();
				backupResult.backupUri = uri;
				backupResult.pathUri = uri.getPath();
				data.setData(null);
				new AlertDialog.Builder(activity)
						.setIcon(AppUtils.getTintedIcon(activity, R.drawable.ic_alert_circle_outline))
						.setTitle(R.string.com_PrefDBRestoreTitle_2)
						.setMessage(getMessageRestoring(activity, backupResult))
						.setPositiveButton(android.R.string.ok, new  DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								 RestoreBackupFile(activity, backupResult);
							} })
						.setNegativeButton(android.R.string.cancel, null)
						.setCancelable(false)
						.show();
			}
		}
	}

	/**
	 * Writes a fresh backup without a success toast, then shares whatever the restore lookup
	 * finds. If BackupFile returns false nothing is shared; PERMISSION_SEND_REQUEST lets a later
	 * grant call this method again.
	 */
	private void SendBackup() {
		try {
			if (BackupFile(PERMISSION_SEND_REQUEST, false)) {
				final BackupResult backupResult = GetRestoreUri(mContext);
				if (backupResult.existsBackup(mContext)) {
					// getUriFile yields a FileUtils-built Uri for File results, or the stored
					// content Uri otherwise.
					AppUtils.sendEmailShare(mContext, R.string.com_menu_sendbackup_2, mContext.getResources()
							.getText(R.string.title_file).toString(), "", backupResult.getUriFile(mContext));
				}
			}
		} catch (final Exception e) {
			AppUtils.showException(e, mContext);
		}
	}

	/**
	 * The backup entry shows the last backup time and the restore entry shows its path. With no
	 * backup, restore is disabled and both entries show the same "none" text.
	 */
	private void SetSummaryBackup() {
        String summaryDate;
        String summaryBackup;
        final BackupResult backupResult = GetRestoreUri(mContext);
        if (backupResult.exists()) {
            summaryDate = AppUtils.joinWithSpace(mContext.getString(R.string.com_PrefDBBackupSummaryUltima_2), backupResult.GetDateTime());
            summaryBackup = backupResult.getPath();
            prefDBLocalRestore.setEnabled(true);
        } else {
            summaryDate = mContext.getString(R.string.com_PrefDBBackupSummaryNenhum_2);
            prefDBLocalRestore.setEnabled(false);
            summaryBackup = summaryDate;
        }
        prefDBLocalBackup.setSummary(summaryDate);
        prefDBLocalRestore.setSummary(summaryBackup);
	}

	private void SetSummaryBackupFolder() {
		prefBackupFolder.setSummary(getSummaryTip(GetBackupPath(mContext), mContext.getString(R.string.com_prefDBLocalFolderTip_2)));
	}

	/**
	 * Only SQLException is caught here; other exceptions reach the caller's catch in
	 * RestoreBackupFile.
	 */
	private static void UpdateDataBase(Context context) {
		RecordDatabase database = null;
		try {
			database = new RecordDatabase(context, false);
			database.open();
		} catch (SQLException e) {
			AppUtils.showException(e, context);
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}

	/**
	 * Relative path Documents/backups, used both as the MediaStore RELATIVE_PATH and as the
	 * displayed location.
	 */
	@TargetApi(Build.VERSION_CODES.Q)
	private static String getMediaStoreFolderBackup() {
		return Environment.DIRECTORY_DOCUMENTS + File.separator + Backups;
	}

	/**
	 * Message layout: first line, the path indented by two spaces, a blank line, then the second
	 * line.
	 */
	private static String getMessageRestoring(final Context context, final BackupResult backupResult) {
		return AppUtils.joinLines(context.getString(R.string.com_BackupRestoring1_2), 
				"  ".concat(backupResult.getPath()), "", 
				context.getString(R.string.com_BackupRestoring2_2));
	}

	/**
	 * Defaults to an empty string, which GetBackupFolderFile treats as no configured folder.
	 */
	private static String getPrefBackupFolder(Context context) {
		return PreferenceManager
				.getDefaultSharedPreferences(context)
				.getString(KeyPrefDBLocalFolder, "");
	}

	private static String getPrefBackupTreeString(Context context) {
		return PreferenceManager
				.getDefaultSharedPreferences(context)
				.getString(KeyPrefDBLocalUriTree, "");
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static Uri getPrefBackupTreeUri(Context context) {
		final String uriString = getPrefBackupTreeString(context);
		if (!AppUtils.isEmptyString(uriString)) {
			final Uri uriFolder = Uri.parse(uriString);
			List<UriPermission> persistedUris = context
					.getContentResolver()
					.getPersistedUriPermissions();
			for (final UriPermission permission : persistedUris) {
				if (permission.getUri().equals(uriFolder)) {
					return uriFolder;
				}
			} 
		}
		return null;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void saveUriBackup(final Intent data) {
		if (data != null) {
			final Uri treeUri = data.getData();
			// Only the read and write bits are kept from the returned flags, as
			// takePersistableUriPermission accepts just those; e.g. read|write|persistable becomes
			// read|write.
			final int takeFlags = data.getFlags() & 
					(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			mActivity.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
			final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
			editor.putString(KeyPrefDBLocalUriTree, treeUri.toString());
			AppUtils.saveEditor(editor);
			backupManagerDataChanged();
			SetSummaryBackupFolder();
			SetSummaryBackup();
		}
	}

	/**
	 * Opens the candidate read-only and asks for one _id row from the estudantes table. Any
	 * failure, such as a non-SQLite file or a missing table, returns false after closing what was
	 * opened.
	 */
	private static boolean verifyBackup(File db) {
		SQLiteDatabase backupDb = null;
		Cursor cursor;
		try {
			backupDb = SQLiteDatabase.openDatabase(db.toString(), null, SQLiteDatabase.OPEN_READONLY);
			cursor = backupDb.query("estudantes", new String[] { "_id" },
					null, null, null, null, null, "1");
		} catch (Throwable t) {
			if (backupDb != null) {
				backupDb.close();
			}
			return false;
		}
		// An existing but empty table still counts as valid, since only a non-null cursor is
		// required.
		final boolean result = cursor != null;
		if (cursor != null) {
			cursor.close();
		}
		backupDb.close();
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case GET_FILE:
				try {
					RestoringFile(mActivity, data);
				} catch (final Exception e) {
					AppUtils.showException(e, mActivity);
				}
				break;
			case GET_FOLDER:
				try {
					saveUriBackup(data);
				} catch (final Exception e) {
					AppUtils.showException(e, mActivity);
				}
				break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (AppUtils.checkPermissionResult(mActivity, grantResults)) {
			switch (requestCode) {
			case PERMISSION_BACKUP_REQUEST:
				BackupFile();
				break;
			case PERMISSION_RESTORE_REQUEST:
				// Passes the same code on, so any further permission request from the restore is
				// routed back here.
				RestoreBackupFile(mActivity, requestCode);
				break;
			case PERMISSION_SEND_REQUEST:
				SendBackup();
				break;
			case PERMISSION_AUTOBACKUP_REQUEST:
				// setChecked stores the value without going through the change listener, so the
				// permission check is not repeated.
				prefDBLocalBackupAuto.setChecked(true);
				break;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only a non-empty saved string is parsed back into data.
		final String dataUri = savedInstanceState.getString(Key_Data);
		if (!AppUtils.isEmptyString(dataUri))
			data = Uri.parse(dataUri);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (data != null)
			outState.putString(Key_Data, data.toString());
	}

	/**
	 * Holds either a File (pre-R fallback) or a content Uri with its display path and date. Every
	 * accessor prefers backupFile when it is non-null.
	 */
	public static class BackupResult {
		public Uri backupUri;
		public File backupFile;
		/**
		 * Set only by the lookups in the enclosing class; the timestamp is in milliseconds.
		 */
		String pathUri;
		long date;
		public boolean fromMediaStore;

		/**
		 * Only File results need the storage read permission. Uri results return true without
		 * asking.
		 */
		public boolean CheckPermissionRead(final Activity context, final int permissionRequest) {
			if (backupFile != null)
				return AppUtils.requestPermissionIfNeeded(context, permissionRequest,
						Manifest.permission.READ_EXTERNAL_STORAGE);
			return true;
		}

		public String GetDateTime() {
			// A File reports its own lastModified; a Uri result uses the stored date.
			return AppUtils.formatTimestamp((backupFile != null) ? backupFile.lastModified() : date);
		}

		public boolean exists() {
			// A Uri result counts as existing whenever the Uri is set; the provider is not queried
			// again.
			return (backupFile != null) ? backupFile.exists() : (backupUri != null);
		}

		/**
		 * Shows a not-found toast with the path before returning false.
		 */
		public boolean existsBackup(Context context) {
			if (!exists()) {
				Toast.makeText(
						context, 
						AppUtils.joinLines(context.getString(R.string.com_BackupNotFound_2), 
								getPath()), 
						Toast.LENGTH_LONG).show();
				return false;
			}
			return true;
		}

		public String getPath() {
			return (backupFile != null) ? backupFile.getAbsolutePath() : pathUri;
		}

		public Uri getUriFile(Context context) {
			return (backupFile != null) ? FileUtils.getFileUri(context, backupFile) : backupUri;
		}
	}
}
