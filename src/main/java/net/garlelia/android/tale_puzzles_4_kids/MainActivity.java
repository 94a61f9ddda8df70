/*
 * Creates the game's resources before the base setup, then adds a puzzle view to the board layout,
 * applies the saved settings and shows dialog 0. Score submission builds an input dialog prefilled
 * with the nickname, with confirm and cancel listeners.
 */
package net.garlelia.android.tale_puzzles_4_kids;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;

import net.fenvato.android.BaseMainActivity;

/**
 * The game's activity: the puzzle view in the board, and the nickname dialog for submitting a
 * score.
 */
public final class MainActivity extends BaseMainActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so the resource manager already exists during the base
		// activity's setup.
		ResourceManager.getInstance(getApplicationContext());
		super.onCreate(savedInstanceState);
		PuzzleGameView view = new PuzzleGameView(this);
		gameView = view;
		boardLayout.addView(view);
		view.refreshSettings(this);
		// Dialog 0 is the one UiHandler dismisses once progress reaches 100.
		showDialog(0);
	}

	@Override
	public void showSubmitDialog(String level, int mode, int difficulty, String score) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		EditText edit = new EditText(this);
		edit.setText(getNickname());
		dialog.setTitle(getResourceString(5));
		dialog.setView(edit);
		// Level and score are parsed strictly, so text that is not a number throws
		// NumberFormatException here; TextUtil.toInt would have turned it into 0.
		dialog.setPositiveButton(getResourceString(8), new NameConfirmListener(this, edit,
			Integer.parseInt(level), mode, difficulty, Integer.parseInt(score)));
		dialog.setNegativeButton(getResourceString(9), new CancelClickListener(this));
		dialog.show();
	}
}
