/*
 * Swap puzzle board. The chosen picture is scaled to the board height, cut into a rows by columns
 * grid of PuzzlePiece objects, and shuffled until no piece sits in its own cell. onTap selects the
 * topmost piece under the finger and selectPiece records it as the dragged piece. dragTo moves it
 * with the finger, and onRelease swaps it with the active piece underneath, disables pieces now in
 * place, scores and enters state 3 or 4. draw counts pauseFrames down and then returns to state 2,
 * or moves to 5 once the puzzle is solved.
 */
package net.garlelia.android.tale_puzzles_4_kids;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import net.fenvato.android.BitmapPool;
import net.fenvato.android.PuzzlePiece;
import net.fenvato.android.TextSprite;

public final class PuzzleCard extends LevelData {
	
	/**
	 * The level is used directly as the index, and levels of 10 or more use the last entry.
	 * setupLevel puts the first number into rows, so level 0 gives 3 rows by 2 columns.
	 */
	protected static final int[][] LEVEL_GRIDS = { 
		{3, 2}, //1
		{3, 3}, //2
		{4, 3}, //3
		{4, 4}, //4
		{5, 4}, //5
		{5, 5}, //6
		{6, 5}, //7
		{6, 6}, //8
		{7, 6}, //9
		{7, 7}, //10
	};

	/**
	 * This array and PICTURE_IDS hold the same pictures in the same order, so one option index
	 * selects a matching thumbnail and picture.
	 */
	public static final int[] THUMB_IDS = {
		R.drawable.thumb_pig_v1,
		R.drawable.thumb_pig_v2,
		R.drawable.thumb_pig_v3,
		R.drawable.thumb_grandma,
		R.drawable.thumb_woodcutter,
		R.drawable.thumb_wolf,
		R.drawable.thumb_little_red_riding_hood,
		R.drawable.thumb_pirata,
		R.drawable.thumb_bruja,
		R.drawable.thumb_osito,
		R.drawable.thumb_capitan_pirata,
		R.drawable.thumb_sirenita,
	};
	
	public static final int[] PICTURE_IDS = {
		R.drawable.pig_v1,
		R.drawable.pig_v2,
		R.drawable.pig_v3,
		R.drawable.grandma,
		R.drawable.woodcutter,
		R.drawable.wolf,
		R.drawable.little_red_riding_hood,
		R.drawable.pirata,
		R.drawable.bruja,
		R.drawable.osito,
		R.drawable.capitan_pirata,
		R.drawable.sirenita,
	};
	  
	/**
	 * The one-level constructor draws its picture from this list through cycleElement.
	 */
	protected static int[] pictureIds = {
		R.drawable.pig_v1,
		R.drawable.pig_v2,
		R.drawable.pig_v3,
		R.drawable.grandma,
		R.drawable.woodcutter,
		R.drawable.wolf,
		R.drawable.little_red_riding_hood,
		R.drawable.pirata,
		R.drawable.bruja,
		R.drawable.osito,
		R.drawable.capitan_pirata,
		R.drawable.sirenita,
		
	};
	
	/**
	 * Centres the scaled picture horizontally; it is negative when the picture is wider than the
	 * view.
	 */
	private int xOffset;
	private int scaledWidth;
	private int scaledHeight;
	private int cellWidth;
	private int cellHeight;
	protected int level = 1;
	private int pictureId = -1;
	private TextSprite hintButton = null;
	private boolean showingHint = false;
	private PuzzlePiece draggedPiece = null;
	private int draggedId = -1;
	private int targetId = -1;
	private PuzzlePiece targetPiece = null;
	/**
	 * The dragged piece's rect at pick-up time. onRelease uses it to snap the piece back, and
	 * swapPieces gives it to the target piece.
	 */
	private Rect selectedRect = null;
	private boolean solved = false;
	
	
	protected int rows = 3;
	protected int columns = 3;
	private Bitmap puzzleBitmap;

	public PuzzleCard(PuzzleGameView gameView, int level) {
		super(gameView);
		// pictureId holds a picture resource id, not a position in pictureIds.
		pictureId = cycleElement(pictureIds);
		// scaleToFit must run before setupLevel, because buildPieces divides the scaled size set
		// there into cells.
		puzzleBitmap = scaleToFit(BitmapPool.loadBitmap(pictureId));
		setupLevel(pictureId, level);
		
	}
	
	public PuzzleCard(PuzzleGameView gameView, int option,int level) {
		super(gameView);
		puzzleBitmap = scaleToFit(BitmapPool.loadBitmap(option));
		setupLevel(option, level);
	}
	
	private Bitmap scaleToFit(Bitmap raw) {
		// Example: a view 800 high with topMargin 80 gives round(720 * 0.95) = 684. A 1000x1500
		// picture then gets coef 0.456 and width 456, and a view 480 wide gives xOffset 12.
		scaledHeight = Math.round((float) (view.getHeight() - topMargin) * 0.95f);
		int rawHeight = raw.getHeight();
		int rawWidth = raw.getWidth();
		float coef = (float)scaledHeight/(float) rawHeight;
		scaledWidth = Math.round(rawWidth*coef);
		xOffset = (this.view.getWidth()-scaledWidth)/2;
		
		Log.d("PuzzleCard","getScaledPuzzle::height="+scaledHeight+" width="+scaledWidth+" offset="+xOffset+" coef="+coef+" heightBmp="+rawHeight+" widthBmp="+rawWidth);
		
		return Bitmap.createScaledBitmap(raw, scaledWidth, scaledHeight, true);
	}

	private void setupLevel(int option, int level) {
		// Any level of 10 or more is capped to 9.
		if(level < LEVEL_GRIDS.length) {
			this.level = level;
		}
		else {
			this.level = LEVEL_GRIDS.length-1;
		}
		// The names cross over: the first grid number goes into rows and the second into columns.
		rows = getColumns(this.level);
		columns = getRows(this.level);
		// reset sets pictureId to -1, so the option is restored afterwards.
		reset();
		this.pictureId = option;
		if(view.getMode() != 0) {
			// hint button in the top right corner
			Rect dest = new Rect(view.getWidth()*5/6,0,view.getWidth() , view.getWidth()/6 );
			dest.inset(view.getWidth()/45, view.getWidth()/45);
			Bitmap newFace = Bitmap.createScaledBitmap(BitmapPool.getBitmap(R.drawable.interrogante), dest.width(), dest.height(), true);
			hintButton = new TextSprite(view,newFace,option,dest);
			hintButton.hideBackground();
		}
		buildPieces();
		shufflePieces();
		// reshuffle until every piece is out of place
		while(countUnmatched() <= (rows*columns-1)){
			activateAllPieces();
			shufflePieces();
			
		}
	}
	
	private static void drawOverlay(Canvas canvas, Rect rect, int color) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		// Setting the alpha after the color makes the fill translucent while keeping its hue.
		paint.setAlpha(150);
		canvas.drawRect(rect, paint);
	}
	
	public static int getColumns(int level) {
		if(level < LEVEL_GRIDS.length) {
			return LEVEL_GRIDS[level][0];
		}
		else {
			return LEVEL_GRIDS[LEVEL_GRIDS.length-1][0];
		}
	}
	
	public static int getRows(int level) {
		if(level < LEVEL_GRIDS.length) {
			return LEVEL_GRIDS[level][1];
		}
		else {
			return LEVEL_GRIDS[LEVEL_GRIDS.length-1][1];
		}
	}
	
	public static int getThumbResource(int option) {
		return THUMB_IDS[option % THUMB_IDS.length];
	}
	
	public static int getPictureResource(int option) {
		return PICTURE_IDS[option % PICTURE_IDS.length];
	}
	
	/**
	 * Integer cell sizes can make the board a little narrower than the picture. For example, 456 /
	 * 5 = 91, so 5 columns span 455.
	 */
	private Rect getBoardRect() {
		int x = xOffset;
		int rawWidth = cellWidth*columns;
		int rawHeight = cellHeight*rows;
		
		Rect rect = new Rect(x, topMargin, x+rawWidth, topMargin+rawHeight);
		return rect;
	}
	
	private void activateAllPieces() {
		for (int idx = 0; idx < pieces.size(); idx++) {
			PuzzlePiece card = (PuzzlePiece) this.pieces.get(idx);
			card.setActive(true);
		}
	}
	
	/**
	 * A piece is in place when its list position equals its own index. As a side effect, in-place
	 * pieces are made inactive, which setupLevel and onRelease both rely on.
	 */
	private int countUnmatched() {
		int c = 0;
		for (int idx = 0; idx < pieces.size(); idx++) {
			PuzzlePiece card = (PuzzlePiece) this.pieces.get(idx);
			int id = card.getIndex();
			if(idx != id) {
				c += 1;
			}
			else{
				card.setActive(false);
			}
		}
		return c;
	}
	
	
	/**
	 * Cells are numbered row by row, so piece index row * columns + column matches its list
	 * position before shuffling. Screen rects start at topMargin and are shifted by xOffset, while
	 * the image tiles are cut from puzzleBitmap at the same grid positions.
	 */
	private void buildPieces(){
		float y = (float) topMargin;
		cellWidth = scaledWidth / columns;
		cellHeight = scaledHeight / rows;
		int cell = 0;
		float x = 0f;
		for (int idx = 0; idx < rows; idx++) {
			for (int idx2 = 0; idx2 < columns; idx2++) {
				int x1 = Math.round(x);
				int y1 = Math.round(y);
				int x2 = Math.round(x+cellWidth);
				int y2 = Math.round(y+cellHeight);
				
				Rect r = new Rect(x1, y1, x2, y2);
				r.offset(xOffset, 0);
				x += cellWidth;
				pieces.add(
					new PuzzlePiece(
						this.view, r,
						Bitmap.createBitmap(
							this.puzzleBitmap,
							Math.round((float)(cellWidth*idx2) - 0.5f),
							Math.round((float)(cellHeight*idx) - 0.5f),
							Math.round(cellWidth),
							Math.round(cellHeight),
							null, true),
						this,
						cell++
						)
					);
			}
			x = 0f;
			y += cellHeight;
		}
		
	}
	
	/**
	 * Score values: a match gives 25, a mismatch -50, and the maximum is rows * columns * 500,
	 * which is 4500 for a 3x3 grid.
	 */
	@Override
	public final int getMatchScore() {
		return 25;
	}
	

	
	/**
	 * The list is searched from the end so the topmost (last drawn) piece wins. A tap on the hint
	 * button turns the hint on instead, and onRelease turns it off.
	 */
	@Override
	public final void onTap(float x, float y) {
		if(hintButton== null || !hintButton.contains(x,y)) {
			for(int i=pieces.size()-1; i >=0; i--){
				PuzzlePiece piece = (PuzzlePiece) pieces.get(i);
				if(piece.contains(x,y)){
					
					piece.select();
					break;
				}
			}
		}
		else {
			showingHint = true;
		}
	}
	
	
	
	@Override
	public final void draw(Canvas canvas) {
		super.draw(canvas);
		// States 3 and 4 are the pause after a swap. When pauseFrames runs out, state returns to 2 for
		// input, or goes to 5 once solved.
		if(isState(3) || isState(4)) {
			pauseFrames--;
			if(pauseFrames<=0) {
				
				if(!solved) {
					setState(2);
					draggedId = -1;
					targetId = -1;
					draggedPiece = null;
					targetPiece = null;
					selectedRect = null;
					pauseFrames = 2;
				}
				else {
					setState(5);
				}
				
			}
		}
		
		if(hintButton != null) {
			hintButton.draw(canvas);
		}
		
		
		// Inactive (placed) pieces are drawn first so active ones appear above them. The dragged
		// piece is drawn again last with a grey overlay so it stays on top.
		if(!showingHint) {
			for (int i = 0; i < pieces.size(); i++) {
				PuzzlePiece card = (PuzzlePiece) pieces.get(i);
				if(!card.isActive()) {
					card.draw(canvas);
				}
			}
			for (int i = 0; i < pieces.size(); i++) {
				PuzzlePiece card = (PuzzlePiece) pieces.get(i);
				if(card.isActive()) {
					card.draw(canvas);
				}
			}
			if(draggedPiece != null ) {
				draggedPiece.draw(canvas);
				drawOverlay(canvas, draggedPiece.getRect(), Color.GRAY);
			}
			
			// After a swap, a red overlay marks each of the two pieces whose indexOfPiece result
			// differs from its own index. targetPiece is cleared when the pause ends, so the marks
			// last only through the pause.
			if(draggedPiece != null &&  targetPiece != null) {
				int correctA = indexOfPiece(draggedPiece.getIndex());
				int correctB = indexOfPiece(targetPiece.getIndex());
				
				if(correctA != draggedPiece.getIndex()) {
					drawOverlay(canvas, draggedPiece.getRect(), Color.RED);
				}
				
				if(correctB != targetPiece.getIndex()) {
					drawOverlay(canvas, targetPiece.getRect(), Color.RED);
				}
			}
		}
		else {
			drawSolvedPicture(canvas);
		}
		drawBorder(canvas);
	}
	
	
	
	/**
	 * During a drag, the dragged piece takes the target's rect and the target moves into the
	 * dragged piece's original rect. Their list positions are swapped as well, so list order keeps
	 * matching screen cells, which countUnmatched depends on.
	 */
	@Override
	protected final void swapPieces(PuzzlePiece a, PuzzlePiece b) {
		if(selectedRect != null && b != null && a != null) {
			a.setBounds(b.getRect());
			b.setBounds(selectedRect);
			int indexA = this.pieces.indexOf(a);
			int indexB = this.pieces.indexOf(b);
			this.pieces.set(indexA, b);
			this.pieces.set(indexB, a);
		}
		else {
			super.swapPieces(a, b);
		}
	}

	
	
	
	/**
	 * A new drag starts only in state 2 with nothing already dragged. The piece is looked up in
	 * the list by its index, and the method returns true in either case.
	 */
	@Override
	public final boolean selectPiece(PuzzlePiece piece) {
		int id = piece.getIndex();
		if(isState(2) && draggedPiece == null) {
			draggedId = id;
			PuzzlePiece newCard = null;
			for (int i = 0; i < pieces.size(); i++) {
				newCard = (PuzzlePiece) pieces.get(i);
				if(id == newCard.getIndex()) {
					break;
				}
			}
			draggedPiece = newCard;
			selectedRect = draggedPiece.getRect();
			return true;
		}
		else {
			return true; 
		}
	}

	

	
	@Override
	public final int getMismatchScore() {
		return -50;
	}

	
	/**
	 * Centres a rect of the dragged piece's size on the finger. A 60x40 piece at (100, 200) gets
	 * 70,180,130,220.
	 */
	public final boolean dragTo(float x, float y) {
		if(draggedPiece != null && isState(2)) {
			Rect rect =  draggedPiece.getRect();
			Rect test = new Rect((int)x-rect.width()/2,(int)y-rect.height()/2,(int)x+rect.width()/2,(int)y+rect.height()/2);
			draggedPiece.setBounds(test);
		}
		
		
		return true;
	}
	
	/**
	 * Restores state 2 and a two-frame pause, and clears pictureId, which setupLevel sets again
	 * right after calling this.
	 */
	@Override
	protected final void reset() {
		super.reset();
		pictureId = -1;
		draggedId = -1;
		targetId = -1;
		draggedPiece = null;
		targetPiece = null;
		selectedRect = null;
		pauseFrames = 2;
		setState(2);
		
	}
	
	public final void drawSolvedPicture(Canvas canvas) {
		Rect source = new Rect(0,0,puzzleBitmap.getWidth(), puzzleBitmap.getHeight());
		Rect dest = getBoardRect();
		canvas.drawBitmap(puzzleBitmap, source, dest, null);
	}
	
	/**
	 * The search looks for the topmost active piece under the finger other than the dragged one.
	 * With no target the dragged piece snaps back to selectedRect; otherwise the two are swapped
	 * and the result is scored.
	 */
	public final boolean onRelease(float x, float y) {
		showingHint = false;
		PuzzlePiece targetPiece = null;
		for (int i = pieces.size()-1; i >= 0; i--) {
			targetPiece = (PuzzlePiece) pieces.get(i);
			if( 
				targetPiece.contains(x,y) && targetPiece.isActive() 
				&& 
				(this.draggedPiece == null || !this.draggedPiece.equals(targetPiece))
				) {
				break;
			}
			else {
				targetPiece = null;
			}
		}
		
		if(this.draggedPiece != null && isState(2)) {
			if(targetPiece == null) {
				this.draggedPiece.setBounds(this.selectedRect);
				this.draggedPiece = null;
				this.selectedRect = null;
			}
			else if(this.draggedPiece != null && !this.draggedPiece.equals(targetPiece)){
				this.targetPiece = targetPiece;
				swapPieces(this.draggedPiece, this.targetPiece);
				
				PuzzlePiece cardA = this.draggedPiece;
				PuzzlePiece cardB = this.targetPiece;
				
				if (cardA == null || cardB == null) {
					return true;
				}

				// This local shadows the field. The call also disables any piece the swap moved
				// into its own cell.
				boolean solved = countUnmatched() == 0;


				// When solved, every piece is made inactive and the pause in draw ends in state 5.
				if (solved) {
					this.solved = true;
					for (int cardIndex = pieces.size() - 1; cardIndex >= 0; cardIndex--) {
						PuzzlePiece card = (PuzzlePiece) pieces.get(cardIndex);
						card.setActive(false);
					}
				}

				int correctA = indexOfPiece(cardA.getIndex());

				int correctB = indexOfPiece(cardB.getIndex());

				// If either piece is now in place, it counts as a match: time is extended unless
				// the puzzle is solved, and state 3 is entered. Otherwise state 4 pauses without a
				// match.
				if (correctA == cardA.getIndex() || correctB == cardB.getIndex()) {
					if (correctA == cardA.getIndex()) {
						cardA.setActive(false);
					}
					if (correctB == cardB.getIndex()) {
						cardB.setActive(false);
					}
					onPairMatched();
					if (!this.solved) {
						view.extendTime(500);
					}
					setState(3);
				} else {

					setState(4);
				}
			}
		}
		
		return true;
	}

	
	@Override
	public final int getMaxScore() {
		return (rows*columns)*500;
	}

	
	public final void drawBorder(Canvas canvas) {
		Rect boardRect = getBoardRect();
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		// The border width scales with the canvas, so 480 wide gives 2 pixels, drawn in
		// LevelData's currentColor.
		paint.setStrokeWidth(canvas.getWidth()/200);
		paint.setColor(currentColor);
		canvas.drawRect(boardRect, paint);
	}

	@Override
	public final int getFaultThreshold() {
		// The division truncates, so 7x7 gives 12 and 3x2 gives 1.
		return rows*columns/4;
	}

	@Override
	public final void onSolved() {
		MusicManager.playEffect(18);
	}
	
	
}
