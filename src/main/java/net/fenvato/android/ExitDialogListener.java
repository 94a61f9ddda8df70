/*
 * Works like the cancel handler (opens the menu, closes the dialog, clears dialogShowing), but it
 * also resumes the game afterwards.
 */
package net.fenvato.android;

import android.content.DialogInterface;

final class ExitDialogListener implements DialogInterface.OnClickListener{
	
	final BaseMainActivity activity;

	ExitDialogListener(BaseMainActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int id) {
		activity.openMenu();
		dialog.cancel();
        activity.dialogShowing = false;
        activity.resumeGame();
    }

}
