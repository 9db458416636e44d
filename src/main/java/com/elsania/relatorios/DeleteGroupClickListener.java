/*
 * Handles the Delete button of the group edit dialog by opening a second confirmation dialog
 * titled with the group's name. Only its OK, through DeleteConfirmedListener reading these
 * package-private fields, calls onDeleteGroup; Cancel closes it with no callback. The fields hold
 * what showGroupDialog passed in.
 */
package com.elsania.relatorios;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

class DeleteGroupClickListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final String title;
    final AppUtils.GroupListener listener;
    final String groupTag;
    final long id;
    DeleteGroupClickListener(Activity activity, String title, AppUtils.GroupListener listener, String groupTag, long id) {
        this.activity = activity;
        this.title = title;
        this.listener = listener;
        this.groupTag = groupTag;
        this.id = id;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(title)
            .setIcon(AppUtils.getTintedIcon(activity, R.drawable.ic_delete_outline))
            .setMessage(R.string.com_Warning_2)
            .setPositiveButton(android.R.string.ok, new DeleteConfirmedListener(this))
            .setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }
}
