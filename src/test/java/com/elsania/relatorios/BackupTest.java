/*
 * Drives the local backup features end to end under Robolectric. Test providers answer for the
 * media store and for a picked folder. Records go straight into the database, and each test clicks
 * through the settings screens, confirms dialogs and reads toasts. A backup is checked by copying
 * what a content uri hands out into a temp file and summing Placements with SQLite. setUp
 * registers the media store provider before the main activity is built, so every test starts with
 * an empty store.
 */
package com.elsania.relatorios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.elsania.relatorios.preferences.MainPreferencesBase;
import com.elsania.relatorios.widgets.EditTextNumberUpDown;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	/**
	 * Collection uri whose authority, media, is the one setUp registers MediaStoreHost under;
	 * backupsInMediaStore counts its rows.
	 */
	private static final Uri FILES = MediaStore.Files.getContentUri("external_primary");
	/**
	 * Authority of the external storage documents provider; FolderHost is registered under it only
	 * in the folder test.
	 */
	private static final String TREE_AUTHORITY = "com.android.externalstorage.documents";

	/** The host's media store: keeps the rows inserted and hands out a file for each. */
	public static class MediaStoreHost extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// create(null) gives an in-memory database, so each provider instance starts with no
			// rows.
			db = SQLiteDatabase.create(null);
			// Column names follow MediaStore's; only _id is typed, and SQLite takes any value in
			// the other columns.
			db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name, relative_path, date_modified,"
					+ " mime_type, _size, title, date_added, owner_package_name, is_favorite)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The uri is not looked at: every query reads the single files table.
			return db.query("files", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// relative_path is stored with a trailing slash appended to the value given.
			values.put("relative_path", values.getAsString("relative_path") + "/");
			// The new row id becomes the last segment of the returned uri, which update and
			// openFile read back to find the row and its file.
			return ContentUris.withAppendedId(uri, db.insert("files", null, values));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// The selection and args passed in are not used; the row is picked by the id at the
			// end of the uri.
			return db.update("files", values, "_id=?", new String[] { uri.getLastPathSegment() });
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Row n's contents live in a cache file named media followed by n, opened with the
			// access the mode string asks for.
			return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "media" + uri.getLastPathSegment()),
					ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/** The host's documents provider behind a chosen folder: lists, creates and opens its files. */
	public static class FolderHost extends MediaStoreHost {
		@Override
		public boolean onCreate() {
			// Skips the parent's database; this provider answers from files on disk.
			return true;
		}

		File folder() {
			// mkdirs makes the folder on first use, so listFiles in query has a directory to list.
			File dir = new File(getContext().getCacheDir(), "folder");
			dir.mkdirs();
			return dir;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Each file becomes a row with its name as both document id and display name. Values
			// are added by column name, so only columns in the projection are filled.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (File f : folder().listFiles())
				cursor.newRow().add("document_id", f.getName()).add("_display_name", f.getName())
						.add("last_modified", f.lastModified());
			return cursor;
		}

		@Override
		public Bundle call(String method, String arg, Bundle in) {
			// Answers a document creation call: the new uri is the request's tree uri with the
			// display name as document id. The file appears only when openFile opens it for
			// writing.
			String name = in.getString("_display_name");
			Bundle out = new Bundle();
			out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(in.getParcelable("uri"), name));
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The document id is the file's name inside the folder.
			return ParcelFileDescriptor.open(new File(folder(), DocumentsContract.getDocumentId(uri)),
					ParcelFileDescriptor.parseMode(mode));
		}
	}

	/** The host's uri grants, which Robolectric lacks behind this call. */
	@Implements(ContentResolver.class)
	public static class ShadowGrants extends ShadowContentResolver {
		@Implementation
		protected List<UriPermission> getOutgoingPersistedUriPermissions() {
			return new ArrayList<>();
		}
	}

	private ActivityMain main;

	@Before
	public void setUp() {
		// Registered before the activity is built so the media authority resolves from the first
		// screen on.
		Robolectric.setupContentProvider(MediaStoreHost.class, "media");
		main = Robolectric.buildActivity(ActivityMain.class).setup().get();
	}

	private void addRecord() {
		Calendar now = Calendar.getInstance();
		RecordDatabase db = new RecordDatabase(main, false).open();
		// One record on day 1 of the current month: 2 h 30 min and 3 placements, the values the
		// tests expect back.
		db.insertReport(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1, 2, 30, 0, 3, 0, 0, 0, "", "", 0, "", 0);
		db.close();
	}

	private static Activity follow(Activity from) throws Exception {
		// Takes the next activity the given one started and builds it from that same intent, so
		// the screens chain as they would on a device.
		Intent next = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
				next).setup().get();
	}

	/** BtnMenus, then Local backup in the settings list. */
	private Activity openLocalBackup() throws Exception {
		main.findViewById(R.id.BtnMenus).performClick();
		Activity list = follow(main);
		// PREFS_LOCALBD opens another settings activity, which follow then builds.
		click(list, "PREFS_LOCALBD");
		return follow(list);
	}

	private static Preference click(Activity settings, String key) {
		PreferenceFragment fragment = ((MainPreferencesBase) settings).mPreference;
		PreferenceScreen screen = fragment.getPreferenceScreen();
		Preference pref = fragment.findPreference(key);
		// The click goes through the root adapter's onItemClick as a tap in the list would; the
		// position is found by identity with the preference.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
			if (screen.getRootAdapter().getItem(i) == pref)
				screen.onItemClick(null, null, i, 0);
		// Runs what the click posted to the main looper before the caller asserts.
		ShadowLooper.idleMainLooper();
		return pref;
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void backToMonth() {
		// Hands the month screen a cancelled result as if the settings screens were closed, so its
		// totals can be read afterwards.
		shadowOf(main).receiveResult(new Intent(main, MainPreferencesBase.class), Activity.RESULT_CANCELED, null);
	}

	private int monthPlacements() {
		return ((LayoutTotal) main.findViewById(R.id.layoutTotal)).getPlacements();
	}

	/** The placements in the database a content uri hands out. */
	private int placementsIn(Uri uri) throws Exception {
		// The stream is copied to a temp file because SQLite opens a database by path.
		File copy = File.createTempFile("copy", ".db");
		try (InputStream in = main.getContentResolver().openInputStream(uri)) {
			Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Sums the whole relatorios table, so every record in the copy counts.
		try (Cursor c = db.rawQuery("SELECT Sum(Placements) FROM relatorios", null)) {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			db.close();
		}
	}

	private int backupsInMediaStore() {
		try (Cursor c = main.getContentResolver().query(FILES, null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void backedUpRecordsComeBackAfterTheDatabaseIsEmptiedAndRestored() throws Exception {
		addRecord();
		Activity local = openLocalBackup();
		Preference backup = click(local, "prefDBLocalBackup");
		// The toast and the summary are checked by prefix only, since the saved-backup texts carry
		// more after it.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.com_BackupSaved_2)));
		assertTrue(backup.getSummary().toString().startsWith(main.getString(R.string.com_PrefDBBackupSummaryUltima_2)));

		RecordDatabase db = new RecordDatabase(main, false).open();
		// Deleting record 1 empties the database, so any totals after the restore can only come
		// from the backup.
		db.deleteReport(1);
		db.close();
		click(local, "prefDBLocalRestore");
		confirm();
		assertEquals(main.getString(R.string.com_BackupRestored_2), ShadowToast.getTextOfLatestToast());

		backToMonth();
		assertEquals("2:30", ((LayoutTotal) main.findViewById(R.id.layoutTotal)).getHoursText());
		assertEquals(3, monthPlacements());
	}

	@Test
	public void theCompanionAppIsAnsweredWithAReadableCopyOfTheDatabase() throws Exception {
		addRecord();
		// The companion app is signed with this app's certificate
		ShadowPackageManager packages = shadowOf(main.getPackageManager());
		Signature[] signer = {new Signature("0a1b")};
		packages.getInternalMutablePackageInfo(main.getPackageName()).signatures = signer;
		PackageInfo companion = new PackageInfo();
		companion.packageName = "com.service.secretary";
		companion.signatures = signer;
		packages.installPackage(companion);
		final String[] answer = new String[1];
		// An ordered broadcast to this app's own package names the asking package. The final
		// receiver reads the result data the app sets, a content uri.
		Intent ask = new Intent("com.service.import").setPackage(main.getPackageName())
				.putExtra("fromPackage", "com.service.secretary");
		main.sendOrderedBroadcast(ask, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answer[0] = getResultData();
			}
		}, null, Activity.RESULT_CANCELED, null, null);
		// Delivers the broadcast and then the final receiver before answer is read.
		ShadowLooper.idleMainLooper();

		Uri uri = Uri.parse(answer[0]);
		assertEquals("com.elsania.relatorios.provider", uri.getAuthority());
		assertEquals("ImportData.imp", uri.getLastPathSegment());
		// The handed-out copy holds the one record's 3 placements.
		assertEquals(3, placementsIn(uri));
	}

	@Test
	public void sendBacksUpAndSharesTheBackup() throws Exception {
		addRecord();
		Activity local = openLocalBackup();
		click(local, "prefDBLocalSend");
		// The share goes through a chooser: the send intent is its EXTRA_INTENT, and the backup
		// uri that intent's EXTRA_STREAM.
		Intent chooser = shadowOf(local).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(3, placementsIn(send.getParcelableExtra(Intent.EXTRA_STREAM)));
	}

	@Test
	public void aFileGivenToTheAppIsRestoredOnlyWhenItIsThisAppsDatabase() throws Exception {
		addRecord();
		Activity local = openLocalBackup();
		click(local, "prefDBLocalBackup");
		// The first backup is the first row of the empty media store, so its id is 1.
		Uri backup = ContentUris.withAppendedId(FILES, 1);
		// A second record raises the total to 6 placements, so a restore of the backup shows by
		// falling back to 3.
		addRecord();

		File other = new File(main.getCacheDir(), "other.bkp");
		// Plain text, which a restore has to refuse.
		Files.write(other.toPath(), "not a database".getBytes());
		click(local, "prefDBLocalSelectFile");
		Intent pick = shadowOf(local).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		// The picker result points at the text file. The app asks first, and the confirmed restore
		// ends in the invalid-backup toast.
		shadowOf(local).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
		confirm();
		assertEquals(main.getString(R.string.msg_backup_invalid), ShadowToast.getTextOfLatestToast());

		// the backup opened with the app: the month screen asks, restores it and shows one record again
		main = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_VIEW, backup)).setup().get();
		// Until the question is confirmed the new month screen still shows both records, 6
		// placements.
		assertEquals(6, monthPlacements());
		confirm();
		assertEquals(3, monthPlacements());
	}

	@Test
	public void nothingRecordedIsNotBackedUp() throws Exception {
		Preference backup = click(openLocalBackup(), "prefDBLocalBackup");
		// With no records nothing is written: the toast says so, the summary keeps its none text
		// and the media store stays empty.
		assertEquals(main.getString(R.string.com_PrefDBBackupSummaryEmpty_2), ShadowToast.getTextOfLatestToast());
		assertEquals(main.getString(R.string.com_PrefDBBackupSummaryNenhum_2), backup.getSummary());
		assertEquals(0, backupsInMediaStore());
	}

	@Test
	public void automaticBackupFollowsAnEdit() throws Exception {
		addRecord();
		// Turns on automatic backup before the record is edited.
		click(openLocalBackup(), "PrefDBBackupAutoRecord");
		backToMonth();
		// dataChanged calls made so far; the edit has to raise this count.
		int changes = shadowOf(new BackupManager(main)).getDataChangedCount();

		// Opens the record in list position 1 for editing.
		main.getListView().performItemClick(null, 1, 1);
		Intent open = shadowOf(main).getNextStartedActivity();
		ActivityEdit edit = Robolectric.buildActivity(ActivityEdit.class, open).setup().get();
		((EditTextNumberUpDown) edit.findViewById(R.id.colocacaoPlacements)).increment();
		// The increment raised placements from 3 to 4. OK saves and finishes, and the next line
		// passes its result back to the month screen.
		edit.findViewById(R.id.BtnOk).performClick();
		shadowOf(main).receiveResult(open, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

		// The automatic backup overwrote media row 1 with the edited database.
		assertEquals(4, placementsIn(ContentUris.withAppendedId(FILES, 1)));
		assertTrue(shadowOf(new BackupManager(main)).getDataChangedCount() > changes);
	}

	@Test
	@Config(shadows = ShadowGrants.class)
	public void aChosenFolderTakesTheBackupInsteadOfTheMediaStore() throws Exception {
		Robolectric.setupContentProvider(FolderHost.class, TREE_AUTHORITY);
		addRecord();
		Activity local = openLocalBackup();
		click(local, "prefDBLocalFolder");
		Intent pick = shadowOf(local).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
		// Answers the folder picker with a tree uri for Backups on primary, granting read and
		// write as a real pick would.
		shadowOf(local).receiveResult(pick, Activity.RESULT_OK, new Intent()
				.setData(DocumentsContract.buildTreeDocumentUri(TREE_AUTHORITY, "primary:Backups"))
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

		Preference backup = click(local, "prefDBLocalBackup");
		assertTrue(backup.getSummary().toString().startsWith(main.getString(R.string.com_PrefDBBackupSummaryUltima_2)));
		// The backup went into the folder as ServiceReport.bkp, the file FolderHost keeps under
		// the cache, and nothing went to the media store.
		assertEquals(0, backupsInMediaStore());
		assertEquals(3, placementsIn(Uri.fromFile(new File(main.getCacheDir(), "folder/ServiceReport.bkp"))));
	}
}
