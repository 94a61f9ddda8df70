/*
 * Base of every clickable control. The constructor turns the given centre into a top-left
 * position. draw paints the bitmap and then a shadowed label sized to fit. onClick is the single
 * entry for clicks: it checks the visible flag, plays effect 10 and then calls act. Subclasses
 * override act to send their own index or address to the game view instead of the type switch
 * here.
 */
package net.fenvato.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * On-screen control: a bitmap centred on (x, y), clamped to the view, with an optional text label
 * drawn over it. A click plays the click effect and acts by type; a hidden control does not act.
 */
public class ButtonSprite extends Sprite {

	protected final int type;
	/**
	 * Stays -1 unless a subclass sets it; multi-frame buttons store the frame index here and level
	 * tiles store the level number.
	 */
	protected int index = -1;
	private boolean visible = true;

	public ButtonSprite(BaseGameView view, int x, int y, Bitmap bitmap, int type) {
		this(view, x, y, bitmap, null, type);
	}

	public ButtonSprite(BaseGameView view, int x, int y, Bitmap bitmap, int type, byte ts) {
		this(view, x, y, bitmap, null, type);
	}

	public ButtonSprite(BaseGameView view, int x, int y, Bitmap bitmap, String text, int type) {
		super(view, bitmap, text, x, y);
		this.type = type;
		// Shifts from centre to top-left, so a 40-pixel-wide bitmap given at x = 100 starts at 80.
		setPosition(x - width / 2, y - height / 2);
	}

	public final int getType() {
		return type;
	}

	public final int getIndex() {
		return index;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Reports the visible flag, so a hidden control counts as disabled and onClick ignores it.
	 */
	public final boolean isEnabled() {
		return visible;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (bitmap != null && text != null) {
			// The label shrinks until it fits nine tenths of the bitmap width
			Paint p = gameView.newWhitePaint();
			// The size floor of 1 keeps the loop from shrinking the text to zero when even a tiny
			// label is too wide.
			while (p.getTextSize() > 1 && BaseGameView.textWidth(text, p) > width * 0.9f) {
				p.setTextSize(p.getTextSize() - 1);
			}
			float x = getCenterX() - BaseGameView.textWidth(text, p) / 2;
			// The baseline goes a third of a line below the centre, so the glyphs sit roughly
			// centred vertically.
			float y = getCenterY() + BaseGameView.lineHeight(p) / 3;
			// The shadow offset scales with the text, so a 35-pixel line gets a 1-pixel shadow.
			float m = BaseGameView.lineHeight(p) / 35.0f;
			// The dark copy is drawn first and offset down and right, so the white text drawn
			// after it lies on top.
			p.setColor(Color.DKGRAY);
			canvas.drawText(text, x + m, y + m, p);
			p.setColor(Color.WHITE);
			canvas.drawText(text, x, y, p);
		}
	}

	public final void onClick() {
		if (visible) {
			// The effect plays only for visible controls and always before the action runs.
			MusicManager.playEffect(10);
			act();
		}
	}

	protected void act() {
		// Types not listed, such as 0, do nothing here. Subclasses that need other behaviour
		// override act.
		switch (type) {
		case 4: gameView.onBack(); break;
		case 6: gameView.setState(7); break;
		case 7: gameView.setState(4); break;
		case 8: gameView.setState(10); break;
		case 9: gameView.setState(22); break;
		case 10: gameView.setState(16); break;
		case 11: gameView.setMode(1); break;
		case 12: gameView.setMode(0); break;
		case 14: gameView.setState(12); break;
		case 16: gameView.setState(14); break;
		case 17: gameView.setState(15); break;
		case 19: gameView.nextPage(); break;
		case 20: gameView.reportScore(); break;
		case 21: gameView.incrementAttempts(); break;
		case 24: gameView.setState(20); break;
		}
	}
}
