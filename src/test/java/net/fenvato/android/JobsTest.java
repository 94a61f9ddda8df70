/*
 * End-to-end tests that drive the whole app through taps, keys, dialogs and timed idling, then
 * check the view's state numbers, control types, toasts, stored records and the score server's
 * replies.
 */
package net.fenvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.garlelia.android.tale_puzzles_4_kids.MainActivity;
import net.garlelia.android.tale_puzzles_4_kids.Phone;
import net.garlelia.android.tale_puzzles_4_kids.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * One test a job of shared/jobs.md, each through the app as it joins its own classes.
 */
public class JobsTest extends GameTest {

	private static void music() {
		// Every media source reports 60 seconds, so the shadow player can be created and started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@Test
	public void j01StartsFromTheLauncherThroughTheSplashesToTheMenu() throws Exception {
		a = Phone.launch();
		v = a.gameView;
		// The launcher passes through both splash activities, in order, before MainActivity.
		assertEquals(Arrays.asList("PreloadActivity", "PreloadActivityPirata", "MainActivity"), Phone.visited);
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Loading...", shadowOf(loading).getMessage());
		// 1500 ms is more than the ten 100 ms loading steps, so the dialog has been dismissed.
		Phone.idle(1500);
		assertFalse(loading.isShowing());
		assertEquals(0, v.getState());
		// The menu holds options (10), play (14) and five controls of type 0: the sound button and
		// the logos.
		assertEquals(Arrays.asList(10, 14, 0, 0, 0, 0, 0), types(v.menuSprites));
		int background = BitmapFactory.decodeResource(a.getResources(), R.drawable.bg_logo_trans).getPixel(5, 5);
		assertEquals(background, Phone.frame.getPixel(5, 5));
	}

	@Test
	public void j02SoundButtonCyclesMusicOnMusicOffSoundOff() {
		music();
		start();
		assertTrue(MusicManager.player.isPlaying());
		String[] toasts = { "Music off", "Sound off", "Sound on" };
		for (int type = 1; type <= 3; type++) {
			// Position 2 of the menu is the sound button.
			ButtonSprite button = (ButtonSprite) v.menuSprites.get(2);
			Phone.tap(v, button.getCenterX(), button.getCenterY());
			// Clicks 1, 2 and 3 give modes 1, 2 and 0, so the third click wraps back to music and
			// effects.
			assertEquals(type % 3, button.getIndex());
			assertEquals(type % 3, a.getSound());
			assertEquals(type % 3, MusicManager.getMode());
			assertEquals(toasts[type - 1], toast());
			// Music plays only in mode 0, which the third click restores.
			assertEquals(type % 3 == 0, MusicManager.player != null && MusicManager.player.isPlaying());
		}
	}

	@Test
	public void j03OptionsScreenHoldsItsControls() {
		start();
		tap(v.menuSprites, 10);
		assertEquals(16, v.getState());
		assertEquals(Arrays.asList(8, 9, 8, 3, 0, 4), types(v.helpSprites));
		assertEquals("Change song", ((ButtonSprite) v.helpSprites.get(2)).text);
		// The difficulty button starts on Medium, index 1.
		assertEquals("Medium", ((ButtonSprite) v.helpSprites.get(3)).text);
		assertEquals("Old McDonald had a farm", v.soundTrack.getTitle());
		tap(v.helpSprites, 4);
		assertEquals(0, v.getState());
	}

	@Test
	public void j04SongButtonStepsThroughTheSongs() {
		music();
		start();
		tap(v.menuSprites, 10);
		ButtonSprite song = (ButtonSprite) v.helpSprites.get(2);
		// One click moves the song button from song 0 to song 1.
		Phone.tap(v, song.getCenterX(), song.getCenterY());
		assertEquals(1, MusicManager.getSong());
		assertEquals(1, a.getSong());
		assertEquals("Twinkle twinkle little star", v.soundTrack.getTitle());
		// The player is rebuilt from the raw id of the new song.
		assertEquals(DataSource.toDataSource("android.resource://" + a.getPackageName() + "/" + R.raw.twinkle_twinkle_little_star),
			shadowOf(MusicManager.player).getDataSource());
		assertTrue(MusicManager.player.isPlaying());
	}

	@Test
	public void j05DifficultyButtonIsSavedToastedAndUsed() {
		start();
		tap(v.menuSprites, 10);
		tap(v.helpSprites, 3);
		// One click steps from Medium to Hard, index 2, which has 4 columns by 3 rows, giving the
		// 12 pieces checked below.
		assertEquals("Difficulty:Hard Columns: 4 Rows: 3", toast());
		assertEquals(2, a.getDifficulty());
		tap(v.helpSprites, 4);
		play(11);
		assertEquals(12, pieces().size());
	}

	@Test
	public void j06GameModeScreen() {
		start();
		tap(v.menuSprites, 14);
		assertEquals(12, v.getState());
		assertEquals(Arrays.asList(11, 12, 4), types(v.resultSprites));
		tap(v.resultSprites, 4);
		assertEquals(0, v.getState());
	}

	@Test
	public void j07LevelPickerPagesAndLocks() {
		start();
		// The arguments are level 1, difficulty 1, mode 1 (individual puzzles), score 120 and 2
		// stars.
		ScoreStore.saveRecord(1, 1, 1, 120, 2);
		tap(v.menuSprites, 14);
		tap(v.resultSprites, 11);
		assertEquals(13, v.getState());
		List<Boolean> open = new ArrayList<Boolean>();
		for (int i = 0; i < 6; i++) {
			TileSprite tile = (TileSprite) v.popupSprites.get(i);
			assertEquals(i + 1, tile.getIndex());
			open.add(tile.isEnabled());
		}
		// Level 1 is open, level 2 is unlocked by level 1's record, and the rest stay locked.
		assertEquals(Arrays.asList(true, true, false, false, false, false), open);
		assertEquals("120", ((TileSprite) v.popupSprites.get(0)).text);
		TileSprite locked = (TileSprite) v.popupSprites.get(2);
		Phone.tap(v, locked.getCenterX(), locked.getCenterY());
		// Tapping a locked tile leaves the picker on screen.
		assertEquals(13, v.getState());
		// The page has six level tiles, then back (14) and next page (16).
		assertEquals(Arrays.asList(15, 15, 15, 15, 15, 15, 14, 16), types(v.popupSprites));
		for (int level = 2; level <= 6; level++) {
			ScoreStore.saveRecord(level, 1, 1, 100, 1);
		}
		// With records for levels 2 to 6 saved, page 2 opens on level 7, which is now unlocked.
		tap(v.popupSprites, 16);
		TileSprite seventh = (TileSprite) v.popupSprites.get(0);
		assertEquals(7, seventh.getIndex());
		assertTrue(seventh.isEnabled());
		assertFalse(((TileSprite) v.popupSprites.get(1)).isEnabled());
		// On the last page next is gone and previous (17) takes its place.
		assertEquals(Arrays.asList(15, 15, 15, 15, 15, 15, 17), types(v.popupSprites));
		tap(v.popupSprites, 17);
		assertEquals(1, ((TileSprite) v.popupSprites.get(0)).getIndex());
		tap(v.popupSprites, 14);
		assertEquals(12, v.getState());
	}

	@Test
	public void j08PlaysAPuzzleToItsEndScreen() throws Exception {
		start();
		play(11);
		assertEquals(1, v.getMode());
		List<PuzzlePiece> pieces = pieces();
		// Medium difficulty gives a 3 by 3 card.
		assertEquals(9, pieces.size());
		// while the hint is held, each place shows its own piece of the whole picture
		Phone.touch(v, MotionEvent.ACTION_DOWN, v.getWidth() * 11 / 12, v.getWidth() / 12);
		Phone.idle(400);
		int shown = 0;
		for (PuzzlePiece piece : pieces) {
			android.graphics.Rect place = pieces.get(piece.getIndex()).getRect();
			if (piece.getBitmap().getPixel(piece.getWidth() / 2, piece.getHeight() / 2)
				== Phone.frame.getPixel(place.centerX(), place.centerY())) {
				shown++;
			}
		}
		Phone.touch(v, MotionEvent.ACTION_UP, 0, 0);
		// At least 8 of the 9 sampled pixels must match, which allows for one piece whose centre
		// pixel differs.
		assertTrue(shown >= 8);
		solve();
		Phone.idle(500);
		assertEquals(18, v.getState());
		assertTrue(v.newRecord);
		assertEquals(v.score, ScoreStore.getRecord(1, 1, 1));
		assertTrue(v.bonus >= 1 && v.bonus <= 3);
		// The private sparkles list on the view is read through reflection.
		java.lang.reflect.Field candies = v.getClass().getDeclaredField("sparkles");
		candies.setAccessible(true);
		assertEquals(20, ((List) candies.get(v)).size());
		assertEquals(Arrays.asList(6, 7, 4), types(v.gameSprites));
		tap(v.gameSprites, 6);
		assertEquals(1, v.getState());
		// Continue (6) starts the next round at once.
		assertEquals(2, v.getRound());
	}

	@Test
	public void j09TimeTrialAddsTimeAndEndsOnTimeout() {
		start();
		play(12);
		assertEquals(0, v.getMode());
		GameScene first = v.scene;
		Phone.idle(500);
		// The time trial starts at 60000 ms and counts down while idling.
		assertTrue(v.remainingTime < 60000);
		solve();
		assertNotSame(first, v.scene);
		assertEquals(1, v.getState());
		// Solving a card in time trial adds time beyond the starting minute.
		assertTrue(v.totalTime > 60000);
		// Setting the timer's minutes field directly is followed by a second of idling that ends
		// the trial on the result screen.
		v.gameTimer.minutes = 2;
		Phone.idle(1000);
		assertEquals(18, v.getState());
		assertTrue(v.newRecord);
		assertEquals(v.score, ScoreStore.getRecord(1, 1, 0));
		// Time trial results also offer submit (20).
		assertEquals(Arrays.asList(6, 20, 7, 4), types(v.gameSprites));
		tap(v.gameSprites, 6);
		assertEquals(1, v.getState());
		assertEquals(2, v.getRound());
	}

	@Test
	public void j10BackInPlayPausesAndAsks() {
		start();
		play(11);
		Phone.key(a, KeyEvent.KEYCODE_BACK);
		// Back during play moves to state 2 and asks before leaving.
		assertEquals(2, v.getState());
		assertEquals("Exit game? Yes or No", shadowOf((AlertDialog) Phone.dialog()).getTitle());
		// Answering No resumes play.
		Phone.press(false);
		assertEquals(1, v.getState());
		Phone.key(a, KeyEvent.KEYCODE_BACK);
		Phone.press(true);
		// Answering Yes in individual mode returns to the level picker (13).
		assertEquals(13, v.getState());
		tap(v.popupSprites, 14);
		tap(v.resultSprites, 12);
		// The menu key pauses the time trial too, and Yes from there goes to the main menu.
		Phone.key(a, KeyEvent.KEYCODE_MENU);
		assertEquals(2, v.getState());
		Phone.press(true);
		assertEquals(0, v.getState());
	}

	@Test
	public void j11LocalScoresFilterAndSubmitTheBest() throws Exception {
		serve();
		start();
		ScoreStore.saveRecord(2, 1, 0, 300, 3);
		ScoreStore.saveRecord(1, 1, 0, 150, 1);
		tap(v.menuSprites, 10);
		tap(v.helpSprites, 8);
		assertEquals(10, v.getState());
		// Local entries come back as "level_score_stars", sorted by level.
		assertEquals(Arrays.asList("1_150_1", "2_300_3"), v.messageLines);
		tap(v.gameSprites, 4);
		// One filter step leaves the list empty.
		assertTrue(v.messageLines.isEmpty());
		Phone.idle(300);
		// Submit (20) is disabled while there is nothing to submit.
		assertFalse(find(v.gameSprites, 20).isEnabled());
		for (int i = 0; i < 4; i++) {
			// Four more filter taps come back to a view with the two entries.
			tap(v.gameSprites, 4);
		}
		assertEquals(2, v.messageLines.size());
		tap(v.gameSprites, 20);
		Phone.press(true);
		Phone.idle(1000);
		// The submitted score is the best local record, 300.
		assertEquals("Score saved: player1 300", toast());
	}

	@Test
	public void j12OnlineHighscoresPageAndFilter() throws Exception {
		serve();
		for (int i = 1; i <= 12; i++) {
			// The check sent with each insert. For i = 1: (2 + 10) × (4 + 4 + 2) = 120.
			int check = (2 * i + i * 10) * (2 * (i + 1) + 2 * 2 + 2);
			ask("/insertScore.php?level=" + i + "&gamecode=5&gamemode=0&difficulty=1&user=p" + i + "&score=" + i * 10 + "&check=" + check);
		}
		start();
		tap(v.menuSprites, 10);
		tap(v.helpSprites, 9);
		Phone.idle(1000);
		assertEquals(11, v.getState());
		assertEquals(11, v.scores.length());
		// Online scores come sorted by score, descending, so p12's 120 is first.
		assertEquals(120, v.scores.getJSONObject(0).getInt("score"));
		assertEquals(2, v.totalPages);
		assertTrue(find(v.gameSprites, 19).isEnabled());
		tap(v.gameSprites, 19);
		Phone.idle(1000);
		assertEquals(2, v.page);
		assertEquals(3, v.scores.length());
		// Back from page 2 reloads the first page.
		Phone.key(a, KeyEvent.KEYCODE_BACK);
		Phone.idle(1000);
		assertEquals(11, v.scores.length());
		tap(v.gameSprites, 4);
		Phone.idle(1000);
		assertEquals(-1, v.scores.getJSONObject(0).getInt("id"));
		// With the server stopped, the next filter tap reports the connection error.
		server.stop(0);
		server = null;
		tap(v.gameSprites, 4);
		Phone.idle(1000);
		assertEquals("Error: server not responding, check your connection", v.message);
	}

	@Test
	public void j13SubmitsANewRecordWithANickname() throws Exception {
		serve();
		start();
		play(12);
		Phone.idle(500);
		placeOne();
		v.gameTimer.minutes = 2;
		Phone.idle(1000);
		assertEquals(18, v.getState());
		tap(v.gameSprites, 20);
		assertEquals("Submit your best score", shadowOf((AlertDialog) Phone.dialog()).getTitle());
		assertEquals("player1", Phone.edit().getText().toString());
		// An empty name and an 11-character name are both rejected, and tapping submit again
		// reopens the dialog.
		for (String bad : new String[] { "", "abcdefghijk" }) {
			Phone.type(bad);
			Phone.press(true);
			assertEquals("Nick error: length between 1 and 10", toast());
			tap(v.gameSprites, 20);
		}
		Phone.type("kid");
		Phone.press(true);
		Phone.idle(1000);
		assertEquals("Score saved: kid 25", toast());
		// The server's own page query confirms the stored entry.
		assertTrue(ask("/selectPagByScoreDesc.php?pagina=1&gamecode=5&gamemode=0&difficulty=1").contains("\"user\":\"kid\""));
	}

	@Test
	public void j14BackAndMenuKeys() {
		start();
		tap(v.menuSprites, 10);
		tap(v.helpSprites, 8);
		Phone.key(a, KeyEvent.KEYCODE_BACK);
		// Back from local scores returns to options (16), and the menu key from there goes to the
		// main menu.
		assertEquals(16, v.getState());
		Phone.key(a, KeyEvent.KEYCODE_MENU);
		assertEquals(0, v.getState());
		Phone.key(a, KeyEvent.KEYCODE_BACK);
		// The first back on the menu only warns; the second one finishes the activity.
		assertEquals("Press back again to exit", toast());
		assertFalse(a.isFinishing());
		Phone.key(a, KeyEvent.KEYCODE_BACK);
		assertTrue(a.isFinishing());
	}

	@Test
	public void j15LogosOpenTheirAddresses() {
		start();
		List<String> opened = new ArrayList<String>();
		// Iterates a copy, so taps cannot change the list being walked.
		for (Object s : new ArrayList(v.menuSprites)) {
			if (s instanceof LabelSprite) {
				Phone.tap(v, ((ButtonSprite) s).getCenterX(), ((ButtonSprite) s).getCenterY());
				Intent intent = shadowOf(a).getNextStartedActivity();
				assertEquals(Intent.ACTION_VIEW, intent.getAction());
				opened.add(intent.getDataString());
			}
		}
		assertEquals(Arrays.asList("http://www.studio.example", "https://developer.example/home",
			"http://facebook.example/profile?id=0", "https://twitter.example/developer"), opened);
	}

	@Test
	public void j16CreditsShowTheCreditsAsset() {
		start();
		a.showCredits();
		AlertDialog credits = (AlertDialog) Phone.dialog();
		assertEquals("Credits", shadowOf(credits).getTitle());
		assertTrue(shadowOf(credits).getMessage().toString().contains("Placeholder art"));
		Phone.press(false);
		assertFalse(credits.isShowing());
		// Dismissing the credits also clears the activity's dialogShowing flag.
		assertFalse(a.dialogShowing);
	}

	@Test
	public void j17ChangesTheNickname() {
		start();
		v.showNicknameDialog();
		assertEquals("Change your nickname:", shadowOf((AlertDialog) Phone.dialog()).getTitle());
		Phone.type("kid");
		Phone.press(true);
		assertEquals("kid", a.getNickname());
		v.showNicknameDialog();
		// A single space trims to empty, so it is rejected and the old nickname stays.
		Phone.type(" ");
		Phone.press(true);
		assertEquals("Nick error: length between 1 and 10", toast());
		assertEquals("kid", a.getNickname());
	}

	@Test
	public void j18LoadingDialogAdvancesAndCloses() {
		// The activity is only created, not started, and the loading dialog still runs to 100 and
		// closes.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
		ProgressDialog loading = (ProgressDialog) Phone.dialog();
		assertEquals("Loading...", shadowOf(loading).getMessage());
		Phone.idle(1500);
		assertEquals(100, loading.getProgress());
		assertFalse(loading.isShowing());
		c.destroy();
	}

	@Test
	public void j19LeavingPausesAndComingBackAsks() {
		music();
		start();
		play(11);
		// Leaving during play pauses the game (state 2) and pauses the music.
		Phone.controller.pause().stop();
		assertEquals(2, v.getState());
		assertFalse(MusicManager.player.isPlaying());
		Phone.controller.restart().resume();
		assertEquals("Exit game? Yes or No", shadowOf((AlertDialog) Phone.dialog()).getTitle());
	}

	@Test
	public void j19ATimeTrialLeftGoesOnWithItsClockOrLeavesToTheMenu() {
		start();
		play(12);
		Phone.idle(300);
		Phone.controller.pause().stop();
		Phone.controller.restart().resume();
		// Answering No on return lets the time trial clock go on counting down.
		Phone.press(false);
		int left = v.remainingTime;
		Phone.idle(500);
		assertTrue(v.remainingTime < left);
		Phone.controller.pause().stop();
		Phone.controller.restart().resume();
		// Answering Yes after a second return leaves for the main menu.
		Phone.press(true);
		assertEquals(0, v.getState());
	}
}
