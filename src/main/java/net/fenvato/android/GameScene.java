/*
 * Abstract base for a puzzle round: it keeps a list of PuzzlePiece objects, shuffles and swaps
 * them, sends taps to the topmost piece under the finger and draws a highlighted label. The state
 * is 2 after construction; setState drives scoring on the owning BaseGameView, counting tries,
 * faults and bonuses and, on state 5, calling onSolved and moving the view to state 8. Static
 * helpers give random numbers, bitmap overlay and outline drawing, and a shared border colour
 * picked at random each time a scene is built.
 */
package net.fenvato.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.garlelia.android.tale_puzzles_4_kids.R;

public abstract class GameScene {

	/**
	 * Palette for the border colour; the constructor picks one entry at random.
	 */
	public static int[] colors = new int[] {
			Color.CYAN,
			0xFFDE87AA,
			0xFF80FF80,
			0xFFFFB380,
			0xFFFFDD55,
			0xFFA05A2C };
	/**
	 * Static, so every scene shares the colour last picked.
	 */
	protected static int currentColor = Color.BLACK;
	/**
	 * Position returned by cycleElement; static, so it is shared across arrays and scenes.
	 */
	protected static int rotationIndex = 0;


	private int state = 1;

	protected BaseGameView view;

	protected int columns = 9;
	protected int moveCount = 0;

	protected Bitmap backgroundBitmap = null;

	private int frameCount = 0;
	private int hintCount = 0;

	protected int padding = 10;

	protected List pieces = new ArrayList();

	protected int highlightIndex;

	protected int drawY;

	protected int topMargin;

	public GameScene(BaseGameView view) {
		this.view = view;
		highlightIndex = -1;
		// Padding is 4% of the view width, e.g. 20 pixels for a 500-pixel view.
		padding = Math.round(view.getWidth() * 0.04f);

		pieces.clear();

		topMargin = view.getTopMargin();
		int index = randomBelow(colors.length);
		currentColor = colors[index];
		drawY = Math.round(view.getButtonTextHeight());

		state = 2;
	}

	// Random value below max that is not one of the given values; gives up after 30 retries.
	public static int randomExcluding(int max, int ... valores) {
		int valor = randomBelow(max);
		boolean exit = false;
		int tries = 0;
		while (!exit && tries < 30) {
			if (valores != null) {
				int index = -1;
				for (int i = 0; i < valores.length; i++) {
					if (valores[i] == valor) {
						index = i;
						break;
					}
				}
				// A hit draws again and counts a retry; after 30 retries the last draw is returned
				// even if it is excluded.
				if (index != -1) {
					valor = randomBelow(max);
					tries++;
				} else {
					exit = true;
				}
			} else {
				exit = true;
			}
		}

		return valor;
	}

	// Shuffles the array when it starts with pig_v1, otherwise steps to the next element.
	public static int cycleElement(int[] elements) {
		// When the first element is pig_v1 the array is shuffled in place and index 0 is returned;
		// the shuffle can move pig_v1 away, so the next call steps instead.
		if (R.drawable.pig_v1 == elements[0]) {
			for (int i = 0; i < elements.length; i++) {
				int re = randomBelow(elements.length);
				int temp = elements[i];
				elements[i] = elements[re];
				elements[re] = temp;
			}
			rotationIndex = 0;
		} else {
			// Steps by one with wrap-around, so index 2 of a 3-element array goes to 0.
			rotationIndex++;
			rotationIndex = rotationIndex % elements.length;
		}

		return elements[rotationIndex];
	}

	public static Bitmap overlayBitmap(Bitmap back, Bitmap front) {
		Bitmap bitmap = back;
		// With no front bitmap the back one is returned as is; otherwise a new bitmap of the
		// back's size gets the back drawn, then the front centred on it.
		if (null != front) {
			bitmap = Bitmap.createBitmap(back.getWidth(),
							back.getHeight(), back.getConfig());
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(back, new Matrix(), null);
			// A front larger than the back in a dimension gets offset 0 there, so it aligns to
			// that top or left edge and is clipped.
			int left = ((back.getWidth() - front.getWidth() > 0) ?
			    (back.getWidth() - front.getWidth()) : 0);
			int top = (back.getHeight() - front.getHeight() > 0 ?
			    (back.getHeight() - front.getHeight()) : 0);
			canvas.drawBitmap(front, left / 2, top / 2, null);
		}
		return bitmap;
	}

	public static void drawWhiteRect(Canvas canvas, Rect r) {
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStrokeWidth(0);
		canvas.drawRect(new Rect(r.left, r.top, r.right - 1,
				r.bottom - 1), p);
	}

	public static void drawColoredBorder(Canvas canvas, Rect r) {
		Paint p = new Paint();
		p.setStyle(Paint.Style.STROKE);
		// Stroke width is the canvas width over 200, e.g. 4 for an 800-pixel canvas; below 200
		// pixels it is 0, which Paint draws as a hairline.
		int width = (canvas.getWidth() / 200);
		p.setStrokeWidth(width);
		p.setColor(currentColor);
		canvas.drawRect(new Rect(r.left, r.top, r.right - 1,
				r.bottom - 1), p);
	}

	public static int randomBelow(int maximum) {
		int val = -1;
		Random rand = new Random();
		// A non-positive maximum is replaced by 3. nextInt(max*3) % max spreads evenly over
		// 0..max-1 because max*3 is a multiple of max.
		int max = (maximum <= 0 ? 3 : maximum);
		if (max > 0) {
			val = rand.nextInt(max * 3) % max;
		} else {
			val = max;
			throw new IllegalArgumentException("ERROR max <= 0");
		}
		return val;
	}

	public static int getCurrentColor() {
		return currentColor;
	}

	public abstract void onSolved();

	protected final void incrementFrames() {
		frameCount++;
	}

	public void onTap(float x, float y) {
		// Scans from the end so the piece drawn last, lying on top, takes the tap; at most one
		// piece is selected.
		for (int i = pieces.size() - 1; i >= 0; i--) {
			PuzzlePiece obj = (PuzzlePiece)pieces.get(i);
			if (obj.contains(x, y)) {
				obj.select();
				break;
			}
		}
	}

	public int getTimeBonus() {
		return 500;
	}

	public abstract int getFaultThreshold();

	public final void setState(int newState) {
		// Once solved (5) the state changes only to 1 or 2; other requests are ignored. Nothing is
		// scored while the view is in state 18.
		if (state != 5 || newState == 1 || newState == 2) {
			state = newState;
			if (view.getState() != 18) {
				if (state == 5) {
					System.gc();
					frameCount++;
					onSolved();
					view.collectBonus();
					// In mode 0 a solved scene adds getTimeBonus to the clock.
					if (view.getMode() == 0) {
						view.extendTime(getTimeBonus());
					}

					// Tries are counted only while the round value is below 16.
					if (view.getRoundValue() < 16) {
						view.incrementTries();
					}

					view.setState(8);
				} else if (state == 3) {
					frameCount++;
					view.incrementTries();
					view.collectBonus();
				} else if (state == 4) {
					// State 4 counts a hint, a try and a fault, and plays effect 15.
					hintCount++;
					frameCount++;
					view.incrementTries();
					view.incrementFaults();
					view.collectBonus();
					MusicManager.playEffect(15);
				}
			}
		}
	}

	protected void reset() {
		frameCount = 0;
		hintCount = 0;
	}

	public void draw(Canvas canvas) {
		drawSelection(canvas);
	}

	public int getMismatchScore() {
		return -10;
	}

	public abstract boolean selectPiece(PuzzlePiece piece);

	protected final void shufflePieces() {
		// Two passes; each position swaps with a random one drawn by randomExcluding, which avoids
		// the position itself unless 30 retries fail, as with a single piece.
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < pieces.size(); j++) {
				int re = randomExcluding(pieces.size(), j);
				PuzzlePiece obj1 = (PuzzlePiece)pieces.get(j);
				PuzzlePiece obj2 = (PuzzlePiece)pieces.get(re);
				swapPieces(obj1, obj2);
			}
		}
	}

	protected void swapPieces(PuzzlePiece piece1, PuzzlePiece piece2) {
		if (piece1 != null && piece2 != null) {
			// Exchanges both screen bounds and list positions, so list order keeps following the
			// layout.
			Rect r = piece1.getRect();
			piece1.setBounds(piece2.getRect());
			piece2.setBounds(r);

			int first = pieces.indexOf(piece1);
			int second = pieces.indexOf(piece2);

			pieces.set(first, piece2);
			pieces.set(second, piece1);
		}
	}

	public final void drawSelection(Canvas canvas) {
		// -1 means no label; otherwise the string resource is drawn at half the canvas width and
		// at drawY.
		if (highlightIndex != -1) {
			view.drawStringRes(canvas, highlightIndex, canvas.getWidth() /
			    2, drawY);
		}
	}

	public final boolean isState(int state) {
		return (this.state == state);
	}

	protected final int indexOfPiece(int pieceId) {
		int result = -1;
		for (int index = 0; index < pieces.size(); index++) {
			PuzzlePiece piece = (PuzzlePiece)pieces.get(index);
			if (pieceId == piece.getIndex()) {
				result = index;
				break;
			}
		}
		return result;
	}

	public int getMatchScore() {
		return 15;
	}
}
