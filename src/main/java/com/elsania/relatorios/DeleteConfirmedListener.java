/*
 * Last step of group deletion: OK in the confirmation dialog reports the owner's groupTag and id
 * to the owner's GroupListener.onDeleteGroup.
 */
package com.elsania.relatorios;

import android.content.DialogInterface;

class DeleteConfirmedListener implements DialogInterface.OnClickListener {
    final DeleteGroupClickListener owner;
    DeleteConfirmedListener(DeleteGroupClickListener owner) {
        this.owner = owner;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.listener.onDeleteGroup(owner.groupTag, owner.id);
    }
}
