/*
 * Checks the game's rules against the running app. Each game test reaches a card through the
 * inherited start() and play(), then sets fields on v directly, drives it with Phone's touches and
 * idles, and asserts the scores, counts and states that follow. ScoreStore and JsonHelper are
 * called directly, with no game running. The server test changes the scores.server property
 * between serve() and start(), so that order matters.
 */
package net.fenvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import java.util.Arrays;
import java.util.List;

import net.garlelia.android.tale_puzzles_4_kids.Phone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the jobs rest on: the swap puzzle, scores and stars, state transitions, the device's
 * records, the server's answers and the nickname rule.
 */
public class RulesTest extends GameTest {

	@Test
	public void swapPuzzleNeverStartsSolvedLocksPlacedPiecesAndCountsFaults() {
		start();
		play(11);
		// Five cards in a row are checked, so one lucky shuffle cannot pass. On each card every
		// piece must start away from its own slot and be active. setState(4) then deals the next
		// card; the transition test shows that this builds a new scene.
		for (int card = 0; card < 5; card++) {
			List<PuzzlePiece> pieces = pieces();
			for (int p = 0; p < pieces.size(); p++) {
				assertNotEquals(p, pieces.get(p).getIndex());
				assertTrue(pieces.get(p).isActive());
			}
			v.setState(4);
		}
		List<PuzzlePiece> pieces = pieces();
		int p = 0;
		int q = 1;
		// Picks a partner q so that swapping p and q places neither piece: the piece at p must not
		// belong at q, and the piece at q must not belong at p. For example, if the piece at 0 has
		// index 1, q moves on to 2. The swap is therefore bound to count as a fault.
		while (pieces.get(p).getIndex() == q || pieces.get(q).getIndex() == p) {
			q++;
		}
		// Starting from 100 makes the penalty easy to read. One wrong swap halves the score to 50
		// and raises faults and tries to 1, and both pieces stay movable.
		v.score = 100;
		Rect from = pieces.get(p).getRect();
		Rect to = pieces.get(q).getRect();
		Phone.drag(v, from.centerX(), from.centerY(), to.centerX(), to.centerY());
		assertEquals(50, v.score);
		assertEquals(1, v.faults);
		assertEquals(1, v.tries);
		assertTrue(pieces.get(p).isActive() && pieces.get(q).isActive());
		// This is read after the swap, because the swap reorders the list. placeOne must then lock
		// this first piece, lift the score from 50 to 75, and count a try without a fault.
		PuzzlePiece moved = pieces().get(0);
		placeOne();
		assertFalse(moved.isActive());
		assertEquals(75, v.score);
		assertEquals(1, v.faults);
		assertEquals(2, v.tries);
		// Takes whichever of the next two pieces is still active. Dropping it at (5, 5), away from
		// any other piece, must leave it exactly where it was.
		PuzzlePiece loose = pieces().get(1).isActive() ? pieces().get(1) : pieces().get(2);
		Rect place = loose.getRect();
		Phone.drag(v, place.centerX(), place.centerY(), 5, 5);
		assertEquals(place, loose.getRect());
		// The old scene is kept so that, once solve() ends and 300 ms pass, the finished card
		// itself is seen in state 5 while v moves to 18.
		GameScene card = v.scene;
		solve();
		Phone.idle(300);
		assertTrue(card.isState(5));
		assertEquals(18, v.getState());
	}

	@Test
	public void starsFollowFaultsPerPieceAndTimeTrialMoves() {
		start();
		play(11);
		v.stopGame();
		v.score = 100;
		v.moves = 1;
		// With a score of 100 and one move, stars fall as faults rise: 0 faults give 3, 1 gives 2,
		// and 2 or more give 1.
		int[] stars = { 3, 2, 1, 1 };
		for (int faults = 0; faults < 4; faults++) {
			v.faults = faults;
			assertEquals(stars[faults], v.rateBonus());
		}
		// A zero score gives no stars, whatever the faults.
		v.score = 0;
		assertEquals(0, v.rateBonus());
		v.score = 100;
		v.faults = 0;
		// In mode 0, with no faults, the moves decide instead: 1 move gives 1 star, 15 give 2 and
		// 30 give 3.
		v.mode = 0;
		int[][] movesToStars = { { 1, 1 }, { 15, 2 }, { 30, 3 } };
		for (int[] m : movesToStars) {
			v.moves = m[0];
			assertEquals(m[1], v.rateBonus());
		}
		// Setting the scene to state 5 rates the card without any rateBonus call. In mode 1, with
		// one move and no faults, the bonus is 3, a score of 10 ends at 160, and v reaches state
		// 18.
		v.mode = 1;
		v.moves = 1;
		v.score = 10;
		v.scene.setState(5);
		assertEquals(3, v.bonus);
		assertEquals(160, v.score);
		assertEquals(18, v.getState());
		// With no scene the result is 0, even though the score is 160.
		v.scene = null;
		assertEquals(0, v.rateBonus());
	}

	@Test
	public void stateTransitionsPauseResumeRetryNextAndPage() {
		start();
		play(12);
		Phone.idle(300);
		// State 2 must stop the draw thread and pause the timer. goBack() must undo both and land
		// on state 1.
		v.setState(2);
		assertFalse(v.drawThread.isRunning());
		assertTrue(v.gameTimer.paused);
		v.goBack();
		assertEquals(1, v.getState());
		assertTrue(v.drawThread.isRunning());
		assertFalse(v.gameTimer.paused);
		GameScene card = v.scene;
		// A nonzero score shows the reset: setState(4) keeps state 1 and round 1 but builds a new
		// scene with the score at 0.
		v.score = 70;
		v.setState(4);
		assertEquals(1, v.getState());
		assertEquals(1, v.getRound());
		assertEquals(0, v.score);
		assertNotSame(card, v.scene);
		v.setState(7);
		assertEquals(1, v.getState());
		assertEquals(2, v.getRound());
		// After setMode(1) the view sits at 13. Setting 14 or 15 leaves it there and only changes
		// pending, to 7 or 1. A second 15, with pending already 1, moves the view to 12.
		v.setMode(1);
		assertEquals(13, v.getState());
		v.setState(14);
		assertEquals(13, v.getState());
		assertEquals(7, v.pending);
		v.setState(15);
		assertEquals(13, v.getState());
		assertEquals(1, v.pending);
		v.setState(15);
		assertEquals(12, v.getState());
		assertEquals(1, v.pending);
	}

	@Test
	public void scoreStoreKeepsOneRecordALevelAndPagesThem() {
		ScoreStore.init(RuntimeEnvironment.getApplication());
		// On an empty store, a missing record reads as 0 from getRecord but as null from the
		// string lookups.
		assertEquals(0, ScoreStore.getRecord(1, 1, 0));
		assertNull(ScoreStore.getPlayerRecord(0, 1));
		assertNull(ScoreStore.getLevelRecord(0, 1, 1));
		// Rows are grouped by saveRecord's second and third arguments, which the lookups take in
		// reverse order: saves of (…, 1, 0, …) are read by loadPage(0, 1, …). The two 999 rows
		// fall in other groups and must never appear. The later 160 for key 1 replaces its 150,
		// stars included.
		ScoreStore.saveRecord(10, 1, 0, 90, 2);
		ScoreStore.saveRecord(1, 1, 0, 150, 1);
		ScoreStore.saveRecord(2, 1, 0, 120, 3);
		ScoreStore.saveRecord(1, 2, 0, 999, 3);
		ScoreStore.saveRecord(1, 1, 1, 999, 3);
		ScoreStore.saveRecord(1, 1, 0, 160, 2);
		assertEquals(160, ScoreStore.getRecord(1, 1, 0));
		// Pages hold two entries each, best first: page 1 has 160 and 120, page 2 has 90, and page
		// 3 is empty rather than an error. Passing false lists lowest first.
		assertEquals(Arrays.asList("1_160_2", "2_120_3"), ScoreStore.loadPage(0, 1, 1, 2, true));
		assertEquals(Arrays.asList("10_90_2"), ScoreStore.loadPage(0, 1, 2, 2, true));
		assertTrue(ScoreStore.loadPage(0, 1, 3, 2, true).isEmpty());
		assertEquals(Arrays.asList("10_90_2", "2_120_3"), ScoreStore.loadPage(0, 1, 1, 2, false));
		// With 2, getLevelEntries and getLevelRecord both start at the second-best entry, 120.
		// getPlayerRecord gives the best entry, 160, without its stars.
		assertEquals(Arrays.asList("2_120_3", "10_90_2"), ScoreStore.getLevelEntries(0, 1, 2));
		assertEquals("1_160", ScoreStore.getPlayerRecord(0, 1));
		assertEquals("2_120", ScoreStore.getLevelRecord(0, 1, 2));
	}

	@Test
	public void jsonHelperTellsMissingKeysFromValues() throws Exception {
		JSONObject row = new JSONObject("{\"id\":-2,\"msg\":\"hi\"}");
		// A missing key gives NO_VALUE from getInt and null from getString, so a real -2 stays
		// distinct from absence.
		assertEquals(-2, JsonHelper.getInt(row, "id"));
		assertEquals(JsonHelper.NO_VALUE, JsonHelper.getInt(row, "score"));
		assertEquals("hi", JsonHelper.getString(row, "msg"));
		assertNull(JsonHelper.getString(row, "user"));
		JSONArray rows = new JSONArray("[{\"id\":0},{\"msg\":\"first\"},{\"msg\":\"second\"}]");
		// On an array, getString takes the value from the first row that has the key and skips
		// rows without it, so it returns "first", not "second".
		assertEquals("first", JsonHelper.getString(rows, "msg"));
		assertNull(JsonHelper.getString(rows, "user"));
		assertEquals("{\"msg\":\"x\"}", JsonHelper.toMessage("msg", "x").toString());
	}

	@Test
	public void serverAnswersThatAreNotJsonShowTheParsingError() throws Exception {
		serve();
		// The request goes to a path under the server with /none appended, so the reply is not
		// JSON. Within 1000 ms the view must be in state 11 with the parse error as its message.
		System.setProperty("scores.server", System.getProperty("scores.server") + "/none");
		start();
		tap(v.menuSprites, 10);
		tap(v.helpSprites, 9);
		Phone.idle(1000);
		assertEquals(11, v.getState());
		assertEquals("Error parsing data", v.message);
	}

	@Test
	public void nicknamesAreTrimmedAndOneToTenCharacters() {
		start();
		// The third case passes only because an 11-character name is refused. The nickname keeps
		// the previous ten-character value, and the error toast appears.
		String[][] typedToKept = { { "  kid  ", "kid" }, { "abcdefghij", "abcdefghij" }, { "abcdefghijk", "abcdefghij" } };
		for (String[] t : typedToKept) {
			v.showNicknameDialog();
			Phone.type(t[0]);
			Phone.press(true);
			assertEquals(t[1], a.getNickname());
		}
		assertEquals("Nick error: length between 1 and 10", toast());
	}
}
