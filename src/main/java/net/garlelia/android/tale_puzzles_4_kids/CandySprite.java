/*
 * Candy sprite that is thrown upward, falls, bounces off the top and side edges and spins, then
 * lands and is painted for good into a bitmap shared by all candies. Each draw call advances the
 * motion: a size-based gravity step is added to vertical speed, the speed reverses at the top, and
 * horizontal speed halves and reverses at the side walls. On reaching the bottom it calls
 * gameView.onCandyLanded, stops, and stamps itself onto the shared bitmap through drawRotated.
 * drawSharedBitmap paints that bitmap and clearSharedBitmap drops it.
 */
package net.garlelia.android.tale_puzzles_4_kids;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import net.fenvato.android.BaseGameView;
import net.fenvato.android.BitmapPool;

public final class CandySprite extends BaseSprite {
	/**
	 * The static counter takes these in turn, so consecutive candies cycle through all thirteen
	 * images.
	 */
	private static int [] CANDY_IDS = new int [] {
		R.drawable.chuche01,
		R.drawable.chuche02,
		R.drawable.chuche03,
		R.drawable.chuche04,
		R.drawable.chuche05,
		R.drawable.chuche06,
		R.drawable.chuche07,
		R.drawable.chuche08,
		R.drawable.chuche09,
		R.drawable.chuche10,
		R.drawable.chuche11,
		R.drawable.chuche12,
		R.drawable.chuche13,
		};
	
	
	/**
	 * Shared by all instances; the modulo in the constructor keeps the array index in range
	 * however many candies are made.
	 */
	private static int candyCount = 0;
	/**
	 * The first candy creates it at view size, and it stays until clearSharedBitmap, so landed
	 * candies pile up on it.
	 */
	private static Bitmap sharedBitmap = null;
	private int speed = 10;
	/**
	 * Field initializers run before the constructor body, so this starts at -10. It is the alpha
	 * pulse step, and its sign says whether alpha is falling or rising.
	 */
	private int growDirection = -speed;
	private int alpha = 100;
	/**
	 * Field initializers run after the BaseSprite constructor, so color2 already holds the picked
	 * color here.
	 */
	private int tintColor = color2;
	
	public CandySprite(BaseGameView game, int x, int y) {
		// This bitmap only gives the base class an initial image; it is replaced a few lines
		// below.
		super(game, BitmapPool.getBitmap(R.drawable.chuche01), x, y);
		if(sharedBitmap == null) {
			sharedBitmap = Bitmap.createBitmap(gameView.getWidth(), gameView.getHeight(),  Bitmap.Config.ARGB_8888);
			// Erasing to 0 leaves every pixel fully transparent.
			sharedBitmap.eraseColor(0);
		}
		this.setBitmap(BitmapPool.getBitmap(CANDY_IDS[candyCount % CANDY_IDS.length]));
		candyCount++;
		// Each flip builds a new mirrored bitmap and is decided separately, so both flips can
		// apply.
		if(LevelData.randomBelow(100) > 50) { //flip x
			this.setBitmap(flipBitmap(this.getBitmap(),false));
		}
		if(LevelData.randomBelow(100) > 50) { //flip y
			this.setBitmap(flipBitmap(this.getBitmap(),true));
		}
		speed = LevelData.randomBelow(50)-25;
		// Any value at or below zero becomes 2, so the pulse step is always positive.
		if(speed <= 0) speed = 2;
		// The upward throw grows with size and scale: size 20 at scale 1 gives -10.
		verticalSpeed = -size*15/30*scale;
		int w = gameView.getWidth() / 10;
		// This redraws the speed without BaseSprite's minimum, so a candy may drift slowly or not
		// at all sideways.
		horizontalSpeed = LevelData.randomBelow(w+1) - w / 2;
	}
	
	/**
	 * Returns a new mirrored bitmap and leaves the source as it is. preScale(-1, 1) mirrors left
	 * to right and (1, -1) mirrors top to bottom.
	 */
	private static Bitmap flipBitmap(Bitmap source, boolean vertical)
	{
		Matrix m = new Matrix();
		if(vertical) {
			m.preScale(1, -1);
		}
		else {
			m.preScale(-1, 1);
		}
		Bitmap flipped = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, false);
		return flipped;
	}
	
	public static void drawSharedBitmap(Canvas canvas) {
		if(sharedBitmap != null) canvas.drawBitmap(sharedBitmap, 0, 0, null);
	}
	
	private int angle2 = 0;
	private int spin = 0;
	Matrix matrix = new Matrix();
	
	/**
	 * Adds horizontalSpeed times |spin| to the angle each frame. For example, a speed of 3 with a
	 * spin of -10 turns the candy 30 degrees. The image is rotated about its centre and copied
	 * into a width by height bitmap drawn at the sprite's position.
	 */
	private void drawRotated(Canvas canvas) {
		getBounds();
		
		// Spin follows the vertical speed while the speed is larger. After a bounce the signs
		// differ, and spin halves each frame: -20, -10, -5, -2. It then falls below a speed of 5
		// and takes that speed.
		if(Math.abs(spin) < Math.abs(verticalSpeed)) {
			spin = verticalSpeed;
		}
		if(Math.signum(spin) != Math.signum(verticalSpeed)) {
			spin /= 2;
		}
		angle2 += horizontalSpeed*Math.abs(spin);
		
		Bitmap bitmap = getBitmap();
		float angle = angle2;
		
		Bitmap rotatedBitmap = null;
        if (bitmap != null) {
            float a = angle % 360;
            
            // calculate the dimensions of the enclosing rectangle when the bitmap is rotated
            double radian = Math.toRadians(a);
            double sine = Math.abs(Math.sin(radian));
            double cosine = Math.abs(Math.cos(radian));

            // This is the bounding box of the rotated image; a 100x50 image at 90 degrees gives
            // 50x100.
            int nWidth = (int) (bitmap.getWidth() * cosine + bitmap.getHeight() * sine);
            int nHeight = (int) (bitmap.getWidth() * sine + bitmap.getHeight() * cosine);
            
            // Width and height only grow, so the frame fits the largest rotated box seen so far.
            if(width<nWidth) width= nWidth;
            if(height<nHeight) height=nHeight;
            
            // rotate the matrix to the same angle
            matrix.reset();
            matrix.setRotate(a);
            Bitmap scaledBmp = null;
            // rotate the Bitmap
            if (bitmap != null)
            {
            	int w = bitmap.getWidth();
            	int h = bitmap.getHeight();
	            Matrix m = new Matrix();
	
	            m.setRotate(a, w/2, h/2);
	
	            // recreate the new Bitmap
	            scaledBmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
            
            }
            
            // A new frame is built each call at the sprite's current width and height, with the
            // rotated image at its top-left corner.
            rotatedBitmap = Bitmap.createBitmap(width,height,scaledBmp.getConfig());
            Canvas c = new Canvas(rotatedBitmap);
            c.drawBitmap(scaledBmp,0,0, null);
        }
        
        // draw calls this only when getBitmap is non-null, so rotatedBitmap is set by this point.
        canvas.drawBitmap(rotatedBitmap, this.getLeft(), this.getTop(), null);
	}
	
	public static void clearSharedBitmap() {
		sharedBitmap = null;
	}
	
	/**
	 * Unlike BaseSprite.setPosition, only the top edge is clamped vertically, so a candy may move
	 * past the bottom of the view.
	 */
	@Override
	public final void setPosition(int x, int y) {
		if(x + getWidth() > gameView.getWidth()) {
			setLeft(gameView.getWidth()-getWidth());
		}
		else if(x < 0) {
			setLeft(0);
		}
		else {
			setLeft(x);
		}
		if(y < 0) {
			setTop(0);
		}
		else {
			setTop(y);
		}
		
	}
	
	/**
	 * State 3 means landed: motion and the pulse stop, but text and the rotated image are still
	 * drawn each frame.
	 */
	@Override
	public final void draw(Canvas canvas) {
		int top = getTop();
		int left = getLeft();
		if(state != 3){
			// A vertical step is taken unless it would reach the top while moving up. In that case
			// the speed flips sign and the candy stays put for this frame.
			if(top + verticalSpeed > 0  || verticalSpeed > 0) {
				top += verticalSpeed;
			}
			else {
				if(top + verticalSpeed <= 0) {
					verticalSpeed *= -1;
				}
			}
			if(left + horizontalSpeed > 0 &&  left+horizontalSpeed+getWidth() < gameView.getWidth()) {
				left += horizontalSpeed;
			}
			else {
				// The compound assignment truncates to an int, so 7 becomes -3 and 1 becomes 0,
				// and repeated wall hits bring the sideways motion to a stop.
				horizontalSpeed *= -0.5;
			}
			setPosition(left, top);
			// The candy lands once its bottom plus half the next step reaches the view height.
			if(getTop() + getHeight() + verticalSpeed/2 >= gameView.getHeight()) {
				if(state != 3){
					gameView.onCandyLanded(this);
				}
				state = 3;
				horizontalSpeed = 0;
				verticalSpeed = 0;
				alpha = 100;
				// stamp the landed candy onto the shared background bitmap
				Canvas c = new Canvas(sharedBitmap);
				drawRotated(c);
				
			}
			else {
				// Gravity step: size 20 at scale 1 gives 0.333, which is under 1 and so becomes
				// 1.333. A speed of -10 then becomes (int) -8.67 = -8.
				float delta = (size/30.0f)*scale/2.0f;
				if(delta <1) {
					delta += 1;
				}
				int diff = (int) (verticalSpeed+delta/1);
				verticalSpeed=diff;
			}
			alpha+=growDirection;
			// at the low end of the pulse: reverse, flip the bitmap and swap the tint
			if(growDirection < 0 && alpha + growDirection < 10) {
				growDirection = speed;
				this.setBitmap(flipBitmap(this.getBitmap(),true));
				if(tintColor == color2) {
					tintColor = color;
				}
				else {
					tintColor = color2;
				}
			}
			// at the high end of the pulse: reverse
			else if(growDirection > 0 && alpha + growDirection > 100) {
				growDirection = -speed;
			}
			
		}
		// The text is centred horizontally and placed a third of the way down plus half a line
		// height. The shadow is offset by a tenth of the line height, so a line height of 40 gives
		// 4 pixels.
		if(this.text != null) {
				Paint p = this.getPaint();
				if(this.color  != -1) {
					p.setColor(color);
					p.setTextSize(p.getTextSize()+size);
				}
				float offset = Math.round(BaseGameView.lineHeight(p))/10.0f;
		        float x = this.getLeft()+this.getWidth()/2;
		        x -= BaseGameView.textWidth(text,p)/2.0f;
				float y = this.getTop()+this.getHeight()/3;
				y += BaseGameView.lineHeight(p)/2.0f;
				// draw a dark shadow first, then the text itself
				int tmp = p.getColor();
				p.setColor(Color.DKGRAY);
				canvas.drawText(text, x+offset, y+offset, p);
				p.setColor(tmp);
				canvas.drawText(text,x,y,p);
	   }
		
		
		if(this.getBitmap() != null) {
			drawRotated(canvas);
		}
	}
	
	


	/**
	 * Hit test that treats the candy as a circle whose radius is half its bounds width. Corners of
	 * the bounding box therefore do not count as hits.
	 */
	@Override
	public final boolean contains(float x, float y) {
		Rect r = getBounds();
		int centerX = r.centerX();
		int radio = r.right - centerX;
		double distance = this.distanceTo(x, y);
		if(radio  > distance) return true;
		return false;
	}
}
