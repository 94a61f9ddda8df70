/*
 * Base class for sprites that draw through TextSprite and pick a random look and motion when
 * built. The constructor chooses two different entries from LevelData.colors, a size from 15 to 30
 * and a horizontal speed spread around zero. setPosition keeps the sprite inside the game view on
 * both axes.
 */
package net.garlelia.android.tale_puzzles_4_kids;

import android.graphics.Bitmap;

import net.fenvato.android.BaseGameView;
import net.fenvato.android.TextSprite;

public abstract class BaseSprite extends TextSprite {
	public static int MODE_DEFAULT = 0;
	public static int MODE_ALT = 1;
	public static int MODE_THIRD = 2;
	protected int lives = 5;
	protected int state = 0;
	private int mode = MODE_DEFAULT;
	protected int color = -1;
	protected int color2 = -1;
	protected int size = -1;
	protected int horizontalSpeed = 0;
	protected int verticalSpeed = -1;
	protected int scale = 1;

	public BaseSprite(BaseGameView gameView, Bitmap bitmap, int x, int y) {
		super(gameView, bitmap, x, y);
		mode = MODE_ALT;
		scale = this.gameView.getScale();
		color = LevelData.randomBelow(LevelData.colors.length);
		// The exclusion works on indices, which is why the indices are turned into color values
		// only after both are drawn.
		color2 = LevelData.randomExcluding(LevelData.colors.length, new int[] {color});
		color = LevelData.colors[color];
		color2 = LevelData.colors[color2];
		size = 15+LevelData.randomBelow(16);
		int w = this.gameView.getWidth() / 10;
		// For a view 500 wide, w is 50 and the speed is randomBelow(51) minus 25. Any magnitude
		// under 12 becomes +12, so a slow leftward drift turns into a rightward one.
		horizontalSpeed = LevelData.randomBelow(w+1) - w / 2;
		if(Math.abs(horizontalSpeed) < w / 4) {
			horizontalSpeed = w / 4;
		}
	}
	
	@Override
	public void setPosition(int x, int y) {
		if(x + getWidth() > gameView.getWidth()) {
			setLeft(gameView.getWidth()-getWidth());
		}
		else if(x < 0) {
			setLeft(0);
		}
		else {
			setLeft(x);
		}
		if(y+height > gameView.getHeight()) {
			setTop(gameView.getHeight()-getHeight());
		}
		else if(y < 0) {
			setTop(0);
		}
		else {
			setTop(y);
		}
		
	}
}
