/*
 * Base for the Robolectric tests, with Phone's surface shadow applied. start opens MainActivity
 * and caches its game view. serve runs a ScoreServer and publishes its address in a system
 * property. Tap helpers find controls by type and tap their centres. play, placeOne and solve
 * drive a card from the menu to completion. close runs after each test to shut the phone and any
 * server.
 */
package net.fenvato.android;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.garlelia.android.tale_puzzles_4_kids.MainActivity;
import net.garlelia.android.tale_puzzles_4_kids.Phone;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import scores.ScoreServer;

/**
 * What the job and rule tests share: the app opened at MainActivity, taps on its controls, a
 * player who solves the shown card, and the score server's stand-in on a free local port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Surface.class)
public abstract class GameTest {

	MainActivity a;
	BaseGameView v;
	HttpServer server;

	@After
	public void close() {
		Phone.close();
		if (server != null) {
			// A test that has already stopped its server sets the field to null, so it is not
			// stopped twice.
			server.stop(0);
		}
	}

	void start() {
		a = Phone.main();
		v = a.gameView;
	}

	void serve() throws Exception {
		// Port 0 lets the system pick a free port, and the real port is read back from the server
		// address.
		server = ScoreServer.start(0);
		System.setProperty("scores.server", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	String ask(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("scores.server") + path).openConnection();
		c.setRequestMethod("POST");
		try (InputStream in = c.getInputStream()) {
			// ISO-8859-1 maps each byte to one character, so the body comes back unchanged
			// whatever bytes it holds.
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	static ButtonSprite find(List sprites, int type) {
		for (Object s : sprites) {
			if (((ButtonSprite) s).getType() == type) {
				return (ButtonSprite) s;
			}
		}
		// A missing control fails the test at once with the type named, instead of a null tap
		// failing later.
		throw new AssertionError("no control of type " + type);
	}

	static List<Integer> types(List sprites) {
		List<Integer> out = new ArrayList<Integer>();
		for (Object s : sprites) {
			out.add(((ButtonSprite) s).getType());
		}
		return out;
	}

	void tap(List sprites, int type) {
		ButtonSprite s = find(sprites, type);
		Phone.tap(v, s.getCenterX(), s.getCenterY());
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** From the menu into play: 11 individual puzzles (level tile 1), 12 time trial. */
	void play(int mode) {
		tap(v.menuSprites, 14);
		tap(v.resultSprites, mode);
		if (mode == 11) {
			tap(v.popupSprites, 15);
		}
		// Waiting 300 ms gives the view time to reach play state 1 before the assert.
		Phone.idle(300);
		assertEquals(1, v.getState());
	}

	List<PuzzlePiece> pieces() {
		// Works on a copy, so drags that reorder the scene's list do not disturb a loop over it.
		return new ArrayList<PuzzlePiece>(v.scene.pieces);
	}

	/** Drags the first piece out of place onto its own place. */
	boolean placeOne() {
		List<PuzzlePiece> pieces = pieces();
		for (int p = 0; p < pieces.size(); p++) {
			// The piece at list position p is in place when its index equals p, so the first
			// mismatch is the one to move.
			if (pieces.get(p).getIndex() != p) {
				Rect from = pieces.get(p).getRect();
				// The target is the rectangle of whatever piece now sits at the list position
				// equal to this piece's index.
				Rect to = pieces.get(pieces.get(p).getIndex()).getRect();
				Phone.drag(v, from.centerX(), from.centerY(), to.centerX(), to.centerY());
				return true;
			}
		}
		return false;
	}

	/** Places pieces until the shown card is solved and gone from play. */
	void solve() {
		GameScene card = v.scene;
		// Capped at 60 moves. It also stops once the scene object changes or the state leaves 1,
		// which happens as soon as the card is done.
		for (int n = 0; n < 60 && v.scene == card && v.getState() == 1; n++) {
			if (!placeOne()) {
				// When every piece is already in place, idling lets the game finish the card.
				Phone.idle(200);
			}
		}
	}
}
