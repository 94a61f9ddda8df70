/*
 * Serves as the base activity for a game screen: onCreate runs the app initializer, then
 * setupLayout builds a vertical layout with an ad banner above a board area and derives a scale
 * factor from the screen width. Settings such as sound, background index, difficulty, song and
 * nickname are kept in the activity's private preferences. Lifecycle callbacks pause the game view
 * and music when the activity stops, loses the user or is destroyed, and onResume reopens the exit
 * dialog if the game view is in state 2. Dialog id 0 is a progress dialog whose preparation starts
 * a loading thread.
 */
package net.fenvato.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class BaseMainActivity extends Activity {

	protected boolean exitPending;

	protected LoadingThread loadingThread;
	protected ProgressDialog progressDialog;

	protected MediaPlayer mediaPlayer = null;

	/**
	 * Set from outside this class; setGameState and resumeGame use it directly, while the
	 * lifecycle and key handlers check it for null.
	 */
	public BaseGameView gameView = null;
	/**
	 * While true, showExitDialog opens nothing; showExitDialog and showCredits set it.
	 */
	protected boolean dialogShowing = false;
	protected boolean menuOpen = false;
	/**
	 * Records the first back press in state 0 so that a second one exits; cleared in onCreate,
	 * onStart, onResume and resetBackPressed.
	 */
	protected boolean backPressed = false;

	protected LinearLayout mainLayout = null;
	protected RelativeLayout headerLayout = null;
	protected RelativeLayout boardLayout = null;

	protected com.google.ads.AdView adView = null;

	protected TextResources resources = null;

	/**
	 * Screen width divided by 800, set in setupLayout; a 480-pixel-wide display gives 0.6.
	 */
	protected float scale = 1.0f;

	/**
	 * Handed to each LoadingThread created in onPrepareDialog.
	 */
	final Handler handler = new UiHandler(this);

	public final float getScale() {
		return scale;
	}

	/**
	 * Gives -1 while no text resources are loaded, otherwise the drawable id they map resourceId
	 * to.
	 */
	public final int getDrawableId(int resourceId) {
		return (resources != null) ? resources.getDrawableId(resourceId) : -1;
	}

	public void loadAd(com.google.ads.AdView adView) {
		if (adView != null) {
			adView.loadAd(new AdRequest());
		}
	}

	public final void saveNickname(String nickName) {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("nickname", nickName);
		// commit writes synchronously, so the nickname is stored before the method returns.
		editor.commit();
	}

	/**
	 * Empty here; a subclass can override it to submit a score.
	 */
	public void showSubmitDialog(String level, int mode, int difficulty,
				String score) {
	}

	public String getAdUnitId() {
		return "YOUR_ADMOB_PUBLISHER_ID";
	}

	public final String getResourceString(int key) {
		return resources != null ? resources.getLabel(key) : "";
	}

	public final void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	protected void setupLayout() {
		mainLayout = new LinearLayout(this);
		mainLayout.setGravity(Gravity.TOP);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		// addContentView adds the layout on top of any existing content instead of replacing it;
		// FILL_PARENT makes it cover the window.
		addContentView(mainLayout, new ViewGroup.LayoutParams(
							   ViewGroup.LayoutParams.FILL_PARENT,
							   ViewGroup.LayoutParams.FILL_PARENT));

		headerLayout = new RelativeLayout(this);
		boardLayout = new RelativeLayout(this);

		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		Log.d("Main::setupAds", "width=" + width + " height=" + height);


		// Float division keeps the fraction of the 800-pixel reference width.
		scale = (width / 800.0f);

		mainLayout.setBackgroundResource(getDrawableId(1));

		adView = new com.google.ads.AdView(this, com.google.ads.AdSize.BANNER,
		                               getAdUnitId());
		adView.setAdListener(new BannerAdListener(this));
		adView.setVisibility(View.VISIBLE);

		loadAd(adView);
		// The banner keeps a 320:50 ratio to the screen width; a 480-pixel width gives 75 pixels.
		int headerSize = (width * 50) / 320;
		mainLayout.addView(adView, width, headerSize);
		// The board takes the remaining height less one pixel; height 800 with a 75-pixel banner
		// gives 724.
		mainLayout.addView(boardLayout, width, height - headerSize - 1);

	}

	public final void setBackground(int resId) {
		Log.d("BaseMainActivity", "setBackgroundResource::mainLayout=" +
		    mainLayout + " res=" + resId);
		Log.d("BaseMainActivity", "setBackground::mainLayout=" +
		    mainLayout + " resid=" + resId);
		if (mainLayout != null) {
			mainLayout.setBackgroundResource(resId);
		}
	}

	public final void resetBackPressed() {
		backPressed = false;
	}

	/**
	 * Stores the value under "sonido" and shows label 10, 11 or 12 for values 0, 2 and 1; any
	 * other value is stored without a toast.
	 */
	public final void setSound(int sound) {
		saveInt("sonido", sound);
		if (sound == 0) {
			showToast(getResourceString(10));
		} else if (sound == 2) {
			showToast(getResourceString(11));
		} else if (sound == 1) {
			showToast(getResourceString(12));
		}
	}

	public final int getSound() {
		return loadInt("sonido", 0);
	}

	public final void setBackgroundIndex(int index) {
		saveInt("fondo", index);
	}

	public final int getDifficulty() {
		return loadInt("dificultad", 1);
	}

	public final void setDifficulty(int difficulty) {
		saveInt("dificultad", difficulty);
	}

	public final int getSong() {
		return loadInt("song", 0);
	}

	/**
	 * Wraps the index by the number of song ids, so 5 with 3 songs stores 2; nothing is saved when
	 * there is no MusicManager instance or id array.
	 */
	public final void setSong(int song) {
		MusicManager player = MusicManager.getInstance();
		if (player != null) {
			int[] songs = player.getRawIds();
			if (songs != null) {
				saveInt("song", song % songs.length);
			}
		}
	}

	public final int getExtras() {
		return loadInt("extras", 0);
	}

	/**
	 * Closes the menu flag and shows a non-cancelable dialog: the positive button runs
	 * MenuDialogClickListener with mode, the negative one ExitDialogListener.
	 */
	public final void showExitDialog(final int mode) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		if (!dialogShowing) {
			menuOpen = false;
			dialog.setTitle(getResourceString(24));
			dialog.setCancelable(false);
			dialog.setPositiveButton(getResourceString(8),
			                         new MenuDialogClickListener(this, mode));
			dialog.setNegativeButton(getResourceString(9),
			                         new ExitDialogListener(this));
			dialog.show();
			dialogShowing = true;
		}
	}

	public final int getBackgroundIndex() {
		return loadInt("fondo", 0);
	}

	protected final void setGameState(int state) {
		gameView.setState(state);
	}


	public final String getNickname() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		return settings.getString("nickname", "player1");
	}

	/**
	 * The field starts with the stored nickname; NicknameOkListener receives the EditText so it
	 * can read the new value.
	 */
	public final void showNicknameDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		final EditText edit = new EditText(this);
		dialog.setTitle("Change your nickname:");
		dialog.setView(edit);
		edit.setText(getNickname());
		dialog.setPositiveButton("Ok", new NicknameOkListener(this, edit));
		dialog.setNegativeButton("Cancel",
		                         new CancelDialogListener(this));
		dialog.show();
	}

	public final void openMenu() {
		menuOpen = true;
		exitPending = false;
	}

	/**
	 * Unlike the exit dialog this one can be cancelled; its message is the CREDITS asset text.
	 */
	public final void showCredits() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		menuOpen = false;
		dialog.setTitle(getResourceString(25));
		dialog.setCancelable(true);
		dialog.setNegativeButton(getResourceString(26),
		                         new CancelDialogListener(this));
		dialog.setMessage(readCredits(this));
		dialog.show();
		dialogShowing = true;
	}

	protected final void resumeGame() {
		gameView.goBack();
	}

	/**
	 * Appends a newline after each line so the text keeps its line breaks; an IOException while
	 * opening or reading yields an empty string, and the reader is closed in every case.
	 */
	private static CharSequence readCredits(Activity activity) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(
										activity.getAssets().open(
											"CREDITS")));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null) {
				buffer.append(line).append('\n');
			}
			return buffer;
		} catch (IOException e) {
			return "";
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * Close failures are swallowed so they cannot replace the caller's result.
	 */
	private static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Shared by every integer setting; each call commits synchronously.
	 */
	private void saveInt(String key, int value) {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	private int loadInt(String key, int defaultValue) {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		return settings.getInt(key, defaultValue);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Portrait is requested again after any configuration change reaches the activity.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// AppInitializer runs before super.onCreate and before setupLayout builds the views.
		AppInitializer.init(this);
		super.onCreate(savedInstanceState);
		setupLayout();
		backPressed = false;
	}

	@Override
    protected Dialog onCreateDialog(int id) {
		// Only id 0 yields a dialog, a horizontal progress bar labelled with string 7; other ids
		// give null. It is kept in progressDialog so onPrepareDialog can reset it.
		Dialog dialog;
		switch (id) {
			case 0:
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(
				    ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(
				    getResourceString(7));
				dialog = progressDialog;
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	/**
	 * Stops the game unless its state is 2, then pauses music and sound effects; onStop,
	 * onUserLeaveHint and onDestroy all call it, so one exit can run it several times.
	 */
	private void pauseGame() {
		if (gameView != null) {
			if (gameView.getState() != 2) {
				gameView.stopGame();
			}
		}
		MusicManager.pauseMusic();
		MusicManager.pauseSounds();

	}

	@Override
	public void onDestroy() {
		pauseGame();
		// Music is released only after pauseGame has paused it.
		MusicManager.release();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starts as true, so keys other than back, menu and volume are reported handled without
		// reaching super.
		boolean handled = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			boolean superCall = false;
			int mode = 0;
			if (gameView != null) {
				mode = gameView.getState();
				// In any state other than 0 the view handles back itself and the activity stays
				// open.
				if (mode != 0) {
					gameView.onBack();
				}
			}

			// Leaving needs a second back press while the game is in state 0
			if (mode == 0) {
				if (!backPressed) {
					// The first press only warns with label 6; the second stops the game and
					// passes back to super.
					showToast(getResourceString(6));
					backPressed = true;
				} else {
					if (gameView != null) {
						gameView.stopGame();
					}
					superCall = true;
				}
				if (superCall) {
					handled = super.onKeyDown(keyCode, event);
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (gameView != null) {
				gameView.onMenu();
			}
			// Menu goes to super after the view reacts, so the return value comes from the
			// framework.
			handled = super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
		           keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// Volume keys then adjust the music stream.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case 0:
				// The dialog object is reused, so each time id 0 is shown the progress is reset
				// and a new LoadingThread is started.
				progressDialog.setProgress(0);
				loadingThread = new LoadingThread(this, handler);
				loadingThread.start();
				break;
		}
	}

	@Override
	public void onResume() {
		backPressed = false;
		// A missing view counts as state 0, so no dialog is shown.
		int state = gameView != null ? gameView.getState() : 0;
		if (state == 2) {
			// The exit dialog is requested before super.onResume runs. As with back in play, yes
			// leaves a time trial (mode 0) to the menu.
			showExitDialog(gameView.getMode() != 0 ? 0 : 1);
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		backPressed = false;
		super.onStart();
	}

	@Override
	public void onStop() {
		pauseGame();
		super.onStop();
	}

	@Override
	public void onUserLeaveHint() {
		pauseGame();
		super.onUserLeaveHint();
	}
}
