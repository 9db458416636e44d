package com.elsania.relatorios;

import android.app.backup.BackupManager;
import android.content.Context;

/**
 * Tells Android's backup service that the app's data changed, so it is backed up again.
 */
public class BackupHelper {
	private final BackupManager backupManager;

	public BackupHelper(Context context) {
		backupManager = new BackupManager(context);
	}

	public static boolean isBackupAvailable() {
		return true;
	}

	/**
	 * Only flags a change; Android's backup service decides when the backup actually runs.
	 */
	public void notifyDataChanged() {
		backupManager.dataChanged();
	}
}
