/*
 * Handles a dialog click with a fixed option that picks the game state: option 0 sets state 13,
 * and any other option sets state 0. Either way dialogShowing is cleared.
 */
package net.fenvato.android;

import android.content.DialogInterface;

final class MenuDialogClickListener implements DialogInterface.OnClickListener{
	
	final BaseMainActivity activity;
	private final int option;
	
	MenuDialogClickListener(BaseMainActivity activity, int option){
		this.activity = activity;
		this.option = option;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
        if (option == 0) activity.setGameState(13);	
        else activity.setGameState(0);
        activity.dialogShowing = false;
}

}
