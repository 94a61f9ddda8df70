/*
 * Confirm-button handler for a name dialog. It trims the typed text; if the text has 1 to 10
 * characters, it saves it as the nickname and submits the record using the level, mode, difficulty
 * and score captured when the listener was built. Otherwise it shows a toast with resource string
 * 23 and saves nothing.
 */
package net.garlelia.android.tale_puzzles_4_kids;

import android.content.DialogInterface;
import android.widget.EditText;

final class NameConfirmListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	private final EditText nameField;
	private final int level;
	private final int mode;
	private final int difficulty;
	private final int score;

	NameConfirmListener(MainActivity mainActivity, EditText editText, int level, int mode, int difficulty, int score) {
		this.activity = mainActivity;
		this.nameField = editText;
		this.level = level;
		this.mode = mode;
		this.difficulty = difficulty;
		this.score = score;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String player = nameField.getText().toString().trim();
		if(player != null && player.length()>0 && player.length() <= 10 ) {
			activity.saveNickname(player);
			activity.gameView.submitRecord(level,mode,difficulty,score);
		}
		else{
			activity.showToast(activity.getResourceString(23));
		}
	}
}
