/*
 * Dialog OK handler that checks the typed nickname. A valid name is saved on the activity;
 * otherwise a toast shows resource string 23 and nothing is stored.
 */
package net.fenvato.android;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Stores a trimmed nickname of 1 to 10 characters; any other shows message 23.
 */
final class NicknameOkListener implements DialogInterface.OnClickListener {

	final BaseMainActivity activity;
	private final EditText edit;

	NicknameOkListener(BaseMainActivity activity, EditText edit) {
		this.activity = activity;
		this.edit = edit;
	}

	public final void onClick(DialogInterface dialog, int id) {
		// Trimming makes a name of only spaces empty, so " " fails the check.
		String name = edit.getText().toString().trim();
		// Accepts 1 to 10 characters after trimming, so "abcdefghijk", which has 11, is rejected.
		if (name.length() > 0 && name.length() <= 10) {
			activity.saveNickname(name);
		} else {
			activity.showToast(activity.getResourceString(23));
		}
	}
}
