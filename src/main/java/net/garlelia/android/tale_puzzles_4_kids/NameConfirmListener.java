package net.garlelia.android.tale_puzzles_4_kids;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Holds the finished game's values until the player confirms a name.
 */
final class NameConfirmListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	private final EditText nameField;
	private final int value1;
	private final int value2;
	private final int value3;
	private final int value4;

	NameConfirmListener(MainActivity mainActivity, EditText editText, int result, int numPieces, int secondsLeft, int boardIndex) {
		this.activity = mainActivity;
		this.nameField = editText;
		this.value1 = result;
		this.value2 = numPieces;
		this.value3 = secondsLeft;
		this.value4 = boardIndex;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String player = nameField.getText().toString().trim();
		// Only trimmed names of 1 to 10 characters set the name and submit the record. Otherwise
		// message 23 is shown and nothing is submitted.
		if(player != null && player.length()>0 && player.length() <= 10 ) {
			activity.saveNickname(player);
			activity.gameView.submitRecord(value1,value2,value3,value4);
		}
		else{
			activity.showToast(activity.getResourceString(23));
		}
	}
}
