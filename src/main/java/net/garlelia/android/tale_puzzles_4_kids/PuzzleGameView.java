/*
 * Runs the puzzle game's screen on top of a shared game base class: it builds the button lists for
 * each numbered state, draws the HUD, the play and end screens, the level picker and the highscore
 * table, and turns game results into stars, score and saved records. createCard builds a
 * PuzzleCard into scene, touches and taps go to that card, and collectBonus asks rateBonus for
 * stars once the card reports state 5. setState is the hub: it swaps backgrounds, clears the candy
 * effects, redirects some states and, on state 18, starts the candy burst if checkNewRecord has
 * set newRecord. Much of the shared state (state, mode, category, scene, score, moves, faults)
 * lives in the base class and is read and written here from several methods.
 */
package net.garlelia.android.tale_puzzles_4_kids;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import net.fenvato.android.AnimatedSprite;
import net.fenvato.android.BaseGameView;
import net.fenvato.android.BitmapPool;
import net.fenvato.android.CanvasUtil;
import net.fenvato.android.JsonHelper;
import net.fenvato.android.ScoreStore;
import net.fenvato.android.ServerRequestTask;
import net.fenvato.android.ButtonSprite;
import net.fenvato.android.TextSprite;
import net.fenvato.android.TextUtil;
import net.fenvato.android.TileSprite;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every override is final, so this class is the last word on each of these hooks.
 */
public final class PuzzleGameView extends BaseGameView {
	
	private int noSelection = -1;
	/**
	 * Cached by getTextColor, which only overwrites it for a few states, so other states reuse
	 * whatever colour was set last.
	 */
	protected int textColor = Color.BLACK;
	/**
	 * Advanced once per drawHud call in state 18 in mode 0; its parity decides whether the clock
	 * is drawn mirrored.
	 */
	protected int frameCount = 0;
	/**
	 * Loaded lazily by newCustomPaint and then reused for every later paint.
	 */
	Typeface typeface2 = null;
	/**
	 * Filled with 20 candies by onNewRecord, emptied on every setState, swapped one for one in
	 * onCandyLanded and drawn by drawEndScreen.
	 */
	protected List<CandySprite> sparkles = new ArrayList<CandySprite>();
	
	public PuzzleGameView( Context context) {
		super(context);
	}

	/**
	 * The three images follow the same order as setMusicType's three branches (0, 1, anything
	 * else), and musicType is passed as the sprite's value.
	 */
	private ButtonSprite createSoundButton(int posX, int posY) {
		
		int[] ids = { R.drawable.boton_sonido_on,
				R.drawable.boton_musica_off,
				R.drawable.boton_sonido_off };
		int value = musicType;
	
		List<Bitmap> bitmaps = new ArrayList<Bitmap>();
		
		for (int i = 0; i < ids.length; i++) {		
			bitmaps.add(BitmapPool.getBitmap(ids[i]));
		}
		
		ButtonSprite s = new AnimatedSprite(this, posX, posY, bitmaps, value);
		
		return s;
	}
	
	/**
	 * The five labels are in the same order as getDifficultyName's cases 0 to 4, so value 2 pairs
	 * with the hard label; all five states share one background image.
	 */
	private ButtonSprite createDifficultyButton(int posX, int posY, int margin, int value) {
	
		 int[] ids = { 
				 R.drawable.back_bt_orange,
				 R.drawable.back_bt_orange,
				 R.drawable.back_bt_orange,
				 R.drawable.back_bt_orange,
				 R.drawable.back_bt_orange
				 
		 };
				
		String[] text = { 
				getStringRes(R.string.easy), 
				getStringRes(R.string.medium), 
				getStringRes(R.string.hard),
				getStringRes(R.string.very_hard),
				getStringRes(R.string.the_most_difficult),
		};
		
		TextUtil.log("GameView", text);
		
		ButtonSprite s = createMultiStateSprite(ids, text, posX, posY, margin, value);
		
		return s;
	}
	
	@Override
	protected final void buildAttemptSprites() {
		// gameSprites is shared with the score and end builders, so each builder clears it and
		// only the last one called leaves its buttons.
		gameSprites.clear();
		gameSprites.add(createSprite(R.drawable.boton_atras, 0, getHeight(), 4));
		gameSprites.add(createSprite(R.drawable.boton_adelante, getWidth(), getHeight(), 21));
	}
	
	@Override
	protected final void buildScoreSprites() {
		// Clears the shared gameSprites list, so buttons from a previous builder are dropped.
		gameSprites.clear();	
		// With a height of 1200 this is 200, and the difficulty button sits at 200 * 5 / 6 = 166,
		// evaluated left to right in integers.
		int distance = getHeight() / 6;
		gameSprites.add(createDifficultyButton(getWidth() / 2, distance * 5/6, 4, variant));
		
		// category is forced to 0 here, so the later check reduces to state == 10.
		category = 0;
		
		if (state == 11) {
			// drawHighscores shows this type 19 button only while more pages remain.
			gameSprites.add(createSprite(R.drawable.boton_adelante, getWidth(), getHeight(), 19));
		}
		
		// Only used for its height, to lift the submit button half a back-button height above the
		// bottom.
		Bitmap prev = BitmapPool.getBitmap(R.drawable.boton_atras);
		
		if (state == 10 && category == 0) {
			gameSprites.add(createTextSprite(R.drawable.back_bt_orange, getStringRes(R.string.submit_score), 
					getWidth()/2,	getHeight() - prev.getHeight() / 2, 20));
		}		
		
		gameSprites.add(createSprite(R.drawable.boton_atras, 0, getHeight(), 4));
	}
	
	@Override
	protected final void buildResultSprites() {
		resultSprites.clear();		
		
		// Half of the area below topMargin: with height 1200 and topMargin 200, space is 500, the
		// first button sits at 320 and the second at 500 + 300 = 800.
		float space = (getHeight() - topMargin) / 2.0f;
		int compression = Math.round(space);
		resultSprites.add(createSpriteWithOpacity(R.drawable.bt_individual_puzzle, getWidth() / 2, topMargin * 8/5, 11));
		resultSprites.add(createSpriteWithOpacity(R.drawable.bt_timetrial, getWidth() / 2, compression + topMargin * 3/2, 12));			
		resultSprites.add(createSprite(R.drawable.boton_atras, 0, getHeight(), 4));
	}
	
	@Override
	public final void onBack() {
		
		// States 8, 9 and 18 go to 13 outside mode 0 and to 12 in mode 0; states 1 and 6 go to 2
		// and show the exit dialog with 0 outside mode 0 and 1 in mode 0.
		if (state == 8 || state == 9 || state == 18) {
			if (mode != 0) {
				setState(13);
			} else {
				setState(12);
			}			
		} else if (state == 1 || state == 6) {				
			setState(2);
			if (mode != 0) {
				activity.showExitDialog(0);
			} else {
				activity.showExitDialog(1);
			}
								
		} else {
			super.onBack();
		}			
	}
	
	/**
	 * Calculate a bonus rating between 0 and 3 stars
	 * 
	 * @return     Calculated bonus
	 */
	@Override
	protected final int rateBonus() {
		
		// Returns 0 when there is no score or no scene, and otherwise 1 to 3 stars.
		int multiplier = 1;
				
		if (score > 0) {			
			if (scene != null) {
				multiplier = 3;
				
				if (mode != 1) {
					// Divides by getTimeBonus, so it must be non-zero. With a time bonus of 1000
					// and 5 moves, maxMoves is 65000 / 6000 = 10; 5 is below 10 but not below 5,
					// giving 2 stars, while 3 moves gives 63000 / 6000 = 10 and 3 < 5, giving 1.
					// Mode 1 skips this test and keeps 3.
					int maxMoves = (60000 + moves * scene.getTimeBonus()) / (scene.getTimeBonus() * 6);
					if (moves < maxMoves) {
						if (moves < maxMoves / 2) {
							multiplier = 1;
						} else {
							multiplier = 2;
						}					
					}
				}		
				// Each third of threshold that faults exceed takes one star. With threshold 9, faults
				// 4 cost one, faults 7 cost two and faults 10 cost three.
				int threshold = scene.getFaultThreshold() * moves;
				if (faults > threshold / 3) {							
					multiplier--;
				}
				if (faults > threshold * 2 / 3) {							
					multiplier--;
				}
				if (faults > threshold) {							
					multiplier--;
				}
				// Clamps to at least one star, so any positive score with a scene earns a star
				// even after all three deductions.
				multiplier = multiplier > 0? multiplier : 1;
			} else {
				multiplier = 0;
			}			
		} else {
			multiplier = 0;
		}
		return multiplier;
	}
	
	/**
	 * Decide if the current score is a new record
	 */
	@Override
	protected final void checkNewRecord() {
		
		// Reset on every call so a record from an earlier game never carries over.
		newRecord = false;
		
		if (state == 18) {
			// Same level choice as reportScore: round outside mode 0, getRound() in mode 0.
			int level = round;
				
			if (mode == 0) {
				level = getRound();
			}
			
			int recordValue = ScoreStore.getRecord(level, difficulty, mode);		
			
			// Strictly greater, so tying the stored record does not count, and a score of 0 never
			// saves.
			if (score > recordValue && score > 0) {
				newRecord = true;
				MusicManager.playEffect(19);
				// Saves at once, together with the current bonus.
				ScoreStore.saveRecord(level, difficulty, mode, score, bonus);
			}		
		}
	}
	
	/**
	 * Creates the next card; in mode 1 the game ends after ten cards
	 */
	@Override
	protected final void createCard() {	
		
		// Runs the base class's card step before any counting or building here.
		super.createCard();
		
		// In mode 1, moves counts cards; once moves has reached 10, the next call ends the game
		// with state 18 instead of building a card. Other modes never stop here.
		if (moves < 10 || mode != 1) {
			moves++;
			try {
				// scene is cleared before building, so if construction throws, scene stays null
				// and the later null checks in onTap, onTouchEvent and drawEndScreen skip it.
				prepareRound();
				touchDelay = 250;
				int offset = getDifficulty();
				if (mode == 0) {
					// Each three rounds add one to the offset: rounds 1 to 3 add 0, rounds 4 to 6
					// add 1, on top of getDifficulty().
					offset += (getRound() - 1) / 3;
					scene = new PuzzleCard(this, offset);
				} else {
					offset += (getRound() - 1) / 3;
					// Outside mode 0 the picture comes from round - 1, so round is treated as
					// 1-based.
					scene = new PuzzleCard(this, PuzzleCard.getPictureResource(round - 1), offset); 
				}
				
			} catch (OutOfMemoryError e) {
				// Level cannot be loaded
				Log.e("GameView", "createCard::Error de memoria", e);
				// Both a memory failure and any other exception while loading move to state 19.
				setState(19);
			} catch (Exception e) {			
				Log.e("GameView", "createCard::Excepci\u00f3n", e);
				setState(19);
			}
		} else {
			setState(18);
			MusicManager.playEffect(18);
		}	
		
	}
	
	/**
	 * Drops what the previous card leaves behind before the next one is built
	 */
	private void prepareRound() {
		scene = null;
	}
	
	/**
	 * Scale the font size
	 */
	@Override
	protected final void fitTextSize() {
		
		// Only runs while textSize is exactly 50; once shrunk, later calls return at once, so the
		// fit is done at most once unless 50 already fits.
		if (textSize != 50) {
			return;
		}
		
		Paint tp = new Paint();
		tp.setColor(Color.WHITE);
		tp.setAlpha(255);  	
		tp.setAntiAlias(true);
		tp.setTypeface(getTypeface());
		tp.setTextSize(textSize);
		
		// Measures the longest difficulty label, so every other label fits once this one does.
		String levelName =  getStringRes(R.string.difficulty) + ": " + getStringRes(R.string.the_most_difficult); 
		
		Bitmap texture = BitmapPool.getBitmap(R.drawable.pastilla_texto);
		float scale = 0.75f;
	
		// The label may use 75% of the text-plate width; with a 400-pixel plate that is 300
		// pixels.
		int maxwidth = Math.round(texture.getWidth() * scale);
		
		// Shrinks one unit at a time, re-measuring with the updated paint each pass.
		while (maxwidth < textWidth(levelName, tp)) {
			textSize--;
			tp.setTextSize(textSize);
		}
	}
	
	@Override
	public final Paint newCustomPaint() {
	
		Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
		tp.setColor(getTextColor());
		tp.setAlpha(255);  	
		tp.setAntiAlias(true);
		
		// The font is read from assets only once and cached in typeface2.
		if (typeface2 == null) {
			typeface2 = Typeface.createFromAsset(activity.getAssets(), "fonts/arista20.ttf");
		}
		
		tp.setTypeface(typeface2); 	
		// Uses the textSize left by fitTextSize, so the fitted size applies to every paint made
		// here.
		tp.setTextSize(textSize);

		return tp;
	}
	
	@Override
	public final int getTextColor() {  	    	
		
	    // States 0 and 13 give black, 16 and 18 white; any other state keeps the last stored
	    // colour, which starts as black.
	    if (state == 0) {
	    	textColor = Color.BLACK;
		} else if (state == 13) {
	    	textColor = Color.BLACK;    	
	    } else if (state == 16) {
	    	textColor = Color.WHITE;
	    } else if (state == 18) {
	    	textColor = Color.WHITE;    	
	    }
	    
		return textColor;
	}
	
	@Override
	public final int getAccentColor()
	{
		return Color.WHITE;
	}
	
	@Override
	public final void reportScore() {
	
		// Same level choice as checkNewRecord, so the submitted level matches the saved record.
		if (mode == 0) {
			offerSubmit(getRound());
		} else {
			offerSubmit(round);
		}
	}
	
	@Override
	public final int getRowsPerPage() {		
		return 2;
	}
	
	@Override
	protected final TileSprite createLevelTile(int i, int position, int current, float x, float y, int MAX_LEVEL) {
	
		Bitmap thumb;
		Bitmap texture;
		TileSprite s = null;
		
		// Tiles are 1-based: tile i uses entry i - 1 of this array.
		int[] levels = LevelData.levels[0];
		
		// Tiles beyond the array return null.
		if (i-1 < levels.length) {
		
			thumb = BitmapPool.getBitmap(PuzzleCard.getThumbResource(i-1));
			texture = getBitmap(levels[i-1]);				

			//  Framed Picture
			if (!(i > MAX_LEVEL + 1)) {
				// Position 0 keeps the plain texture from getBitmap, which is null when the array
				// entry is -1.
				if (position != 0) {			
					int heightBmp = Math.round(texture.getHeight() * 0.95f);
					int heightThumb = thumb.getHeight();
					int widthThumb = thumb.getWidth();
					// Scales the thumbnail to 95% of the texture height, keeping its shape: a
					// texture 200 high gives 190, and a 150 by 100 thumbnail becomes 285 by 190.
					int intendedWidth = Math.round(((float)heightBmp / (float)heightThumb) * widthThumb);
					
					Log.d("GameView", "getScaledPuzzle::heightBmp=" + heightThumb + " widthBmp=" + widthThumb + " height=" + heightBmp + " width=" + intendedWidth);					
					Bitmap bitmap = Bitmap.createScaledBitmap(thumb, Math.round(intendedWidth), Math.round(heightBmp), true);
					Bitmap frameBmp = BitmapPool.getBitmap(R.drawable.btn_card);				
					// The scaled thumbnail is laid over the card frame, and the result replaces
					// the texture.
					Bitmap puzzle = LevelData.overlayBitmap(frameBmp, bitmap);
					texture = puzzle;
				}
			} else {
				texture = BitmapPool.getBitmap(R.drawable.candado);
			}
			
			// Create number sprite with texture
			if (state == 20) {
				s = new TileSprite(this, x, y, texture, 20, i, "" + position, current);
			} else if (state == 21) {
				s = new TileSprite(this, x, y, texture, 25, i, "" + position, current);
			} else {
				s = new TileSprite(this, x, y, texture, 15, i, "" + position, current);
			}

			if (i > MAX_LEVEL + 1) {
				s.setVisible(false);
			}
		}
		
		return s;			
	}
	
	@Override
	protected final void onTap(float x, float y) {
		// Taps reach the card only in states 1, 6 and 7 and only while a card exists.
		if (scene != null && (state == 1 || state == 7 || state == 6)) {
			// Outside mode 1, taps are ignored until gameTimer exists and reports more than 600
			// elapsed.
			if (mode == 1 || 
					(gameTimer != null && gameTimer.getElapsedMillis() > 600)) {
					scene.onTap(x, y);	
			}
		}
	}
	
	@Override
	protected final void init(Context context) {
		
		// mode comes from the first entry of the level array and, like category, is set before
		// super.init runs, so both are in place during it.
		this.mode = LevelData.levels[0][0];
		this.category = 0;
		
		super.init(context);
		// Set after super.init, so this font is what typeface holds once init returns.
		typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/lobster14.otf");
	}

	@Override
	protected final void drawScoreboard(Canvas canvas) {	
	
		// Forced back to 0 on every draw.
		category = 0;
		
		drawStringRes(canvas, R.string.score, getWidth()/2, topMargin / 3);
		
		super.drawScoreboard(canvas);
	}
	
	@Override
	public final void drawHighscores(Canvas canvas, int page) {
		
		// Ten ranks per page: page 3 starts numbering at 21.
		int start = (page - 1) * 10 + 1;
		int space;
		
		Paint n = newStatePaint();		
		
		// Each row steps down by four thirds of a line height.
		float vFactor = 4.0f * lineHeight(n) / 3.0f;
		
		float startx = getWidth() * 0.05f;		
		space = topMargin;
		
		
		// The weights add up to 0.9, and with the 0.05 start this leaves a 0.05 right margin; each
		// column's text is drawn so it ends at the running x, which right-aligns it.
		float[] weight = { 0.10f, 0.15f, 0.30f, 0.35f };
		String[] labels = { getText(14), getText(15), getText(16), getText(17) };	
		String emptyMessage = getText(18);
		String totalReg = getText(19);
		String pageContext = getText(20);		
		
		drawShadowText(canvas, "Highscores", getWidth() / 2, topMargin / 3);	
		
		try {
			
			// scores is read as a JSON array of row objects.
			if (scores != null && scores.length() != 0) {		
			
				Paint lp = newLabelPaint();

				for (int i = 0; i < labels.length; i++) {
					startx += weight[i] * getWidth(); 
					canvas.drawText(labels[i], startx - textWidth(labels[i], lp), space, lp);
				}		
			
				for (int i = 0; i < scores.length(); i++) {
						
					// The column x restarts for each row.
					startx = getWidth() * 0.05f;
					// The row step comes before any test, so rows that are skipped or only carry a
					// message still take vertical space.
					space += vFactor;
					JSONObject data = scores.getJSONObject(i);
					
					// Entries without an id only carry a message; it is kept in message and drawn
					// under the table.
					if (JsonHelper.getInt(data, "id") == JsonHelper.NO_VALUE) {
						message = JsonHelper.getString(data, "msg");
						continue;
					} 
					
					// An id of -1 marks an empty list; the message is drawn mid-screen and no
					// further rows are read.
					if (data.getInt("id") == -1) {
						// Display empty list message
						drawCenteredText(canvas, emptyMessage, getWidth() / 2, getHeight() / 2);				
						break;
					}				
					
					// Ids of 0 and above are real rows, and only these advance the rank number.
					if (data.getInt("id") >= 0) {
						startx += weight[0] * getWidth(); 							
						canvas.drawText("" + start, startx - textWidth("" + start, n), space, n);
						startx += weight[1] * getWidth(); 
						canvas.drawText("" + data.getInt("level"), startx - textWidth("" + data.getInt("level"), n), space, n);
						startx += weight[2] * getWidth(); 								
						canvas.drawText("" + data.getString("user"), startx - textWidth("" + data.getString("user"), n), space, n);							
						startx += weight[3] * getWidth(); 
						canvas.drawText("" + data.getInt("score"), startx - textWidth("" + data.getInt("score"), n), space, n);							
						start++;
					} else if (data.getInt("id") == -2) {
						
						int intTotalRegs = data.getInt("total_regs");
						// Stores the page total that the next-button check below compares against.
						totalPages = data.getInt("total_pags");			
						
						space += vFactor;
						
						drawCenteredText(canvas, totalReg + ":" + intTotalRegs + " " + pageContext + ": " + page + "/" + totalPages, getWidth() / 2, space);	
					} 						
				}
								
			} else {		
				// Display empty list message
				space += vFactor;
				drawCenteredText(canvas, emptyMessage, getWidth() / 2, space);
			}
			
		} catch (JSONException e) {			
			// A parse error draws error message 1 over the table instead of failing the frame.
			drawCenteredText(canvas, getErrorMessage(1), getWidth() / 2, getHeight() / 2);
		}
		
		space += vFactor;
		
		// Display system message
		if (message != null) {				
			drawCenteredText(canvas, message, getWidth() / 2, space);				
		}
		
		// Draw Previous & Next
		for (int j = gameSprites.size() - 1; j >= 0; j--) {
			// Every entry is cast to ButtonSprite, so gameSprites may hold only ButtonSprite
			// objects here.
			ButtonSprite s = (ButtonSprite) gameSprites.get(j);
			
			if (s.getType() == 19) {				
				// The type 19 button shows only while pages remain: page 2 of 3 shows it, page 3
				// of 3 hides it.
				if (totalPages > page) {
					s.draw(canvas);
					s.setVisible(true);
				} else { 
					s.setVisible(false);
				}
			} else {
				s.draw(canvas);
			}
		}
	}
	
	@Override
	public final void drawStars(Canvas canvas, int bonus, int posx, int posy, int width, int height) {
		
		// Each star is a square as large as the box's shorter side, and padX is the step between
		// star left edges.
		int itemSize = width < height? width : height;
		int padX = (width - itemSize) / 2;
		int padY = (height - itemSize) / 2;
		int outline = Math.round(itemSize * 0.02f);
		// posy is the box's bottom edge.
		int y = posy - height;		
		
		for (int i = 0; i < 3; i++) {
			// With width 700 and height 150, itemSize is 150, padX 275, padY 0 and outline 3, so
			// the stars start at posx, posx + 275 and posx + 550, and the last one ends at posx +
			// 700.
			Rect starRect = new Rect(posx, y, posx + itemSize, y + itemSize);
			starRect.inset(outline / 2, outline / 2);
			starRect.offset(0, padY);
			// The first bonus stars use the win image and the rest the lose image, so a bonus of 2
			// shows two wins and one loss.
			if (i < bonus) {
			drawTintedBitmap(canvas, BitmapPool.getBitmap(R.drawable.star_win), starRect);
			} else {
				drawTintedBitmap(canvas, BitmapPool.getBitmap(R.drawable.star_lose), starRect);	
			}
			posx += padX;
		}
	}	

	@Override
	public final void onCandyLanded(TextSprite candy) {

		// Swaps the landed candy for a fresh CandySprite. The count stays the same only when
		// candy was in the list.
		sparkles.remove(candy);
		// The new candy starts at the top edge, at an x from LevelData.randomBelow of the view
		// width.
		sparkles.add(new CandySprite(this, LevelData.randomBelow(getWidth()), 0));
	}
	
	
	public final void refreshSettings(Context context) {
		
		// Pushes the stored musicType into MusicManager before getting its instance, and music
		// plays only when the manager reports mode 0.
		MusicManager.setMode(musicType);
		soundTrack = MusicManager.getInstance(context);
		if (MusicManager.getMode() == 0) {
			MusicManager.play();
		}
		// If the manager ends up in another mode, that mode is adopted and the menu or help
		// buttons are rebuilt so their sound button shows it. setMusicType(0) calls back into this
		// method, and this method calls setMusicType only when the two differ.
		if (musicType != MusicManager.getMode()) {	
			
			setMusicType(MusicManager.getMode());
			
			if (state == 0) {
				buildMenuSprites();
			} else if (state == 16) {
				buildHelpSprites();
			}
		}
	}
	
	@Override
	protected final void drawHud(Canvas canvas) {
		
		float fontSize = getTextHeight();
		Bitmap texture = BitmapPool.getBitmap(R.drawable.pastilla_texto);	
		// Splits the plate height not used by three text lines into four equal gaps: a plate 160
		// high with 40-pixel text gives margin 10.
		float margin = (texture.getHeight() - fontSize * 3) / 4;
		int space = 0; 
		// First baseline: margin + fontSize, 50 in that example.
		space += (int) (margin + fontSize);
		canvas.drawBitmap(texture, 0, 0, null);	
		String levelName = getDifficultyName(difficulty); 
		int attempts = this.tries;
		int errors = this.faults;
		String level = "";
		
		if (mode == 0) {
			// Mode 0 shows the level together with the difficulty
			level =  getStringRes(R.string.level) + ": "+ getRound() + " - " + getStringRes(R.string.difficulty) + ": " + levelName; 
			drawWrappedText(canvas, level, 5, space, false, 0xFF05088C);
		} else {
			// Other modes show the current puzzle only
			level = getStringRes(R.string.level) + ": " + this.round; 
			drawWrappedText(canvas, level, 5, space, false, 0xFF05088C);
		}
		
		// The second line lands at 50 + 60 = 110 in that example, and the score line at 110 + 50 =
		// 160.
		space += margin + margin + fontSize;
		
		String attempts_text = getStringRes(R.string.attempts) + ": "+ attempts + " - " + getStringRes(R.string.faults) + ": " + errors;
		drawWrappedText(canvas, attempts_text, 5, space, false, 0xFFCA4534);
		String score_text = "" + getStringRes(R.string.score) + ": "+ score;
		drawWrappedText(canvas, score_text, 5, (int) (space + (margin + fontSize)), false, 0xFFCA4534);
		
			
		if (mode == 0) {        		   
			// Clock image 
			Bitmap clock = BitmapPool.getBitmap(R.drawable.clock);
			int borderSize = getWidth(); 
			int border = clock.getWidth();
			// Scales the clock's height by border over the clock width, which is 1 here, so factor
			// equals the clock height rounded.
			int factor = Math.round(border / (float) clock.getWidth() * clock.getHeight());
			
			// While playing, the clock is drawn with a red slice showing the remaining time; in
			// state 18 it is drawn without the slice.
			if (state != 18) { 
				Rect r = CanvasUtil.drawBitmapInRect(canvas, clock, borderSize, border, factor);
				// Highlight time slice
				int angle = remainingTime * 360 / 60000;
				Paint p = new Paint();
				p.setColor(0xFFFF0000);
				RectF arc = new RectF();				
	
				int cx = r.left;
				// Takes a square at the bottom of the clock's rectangle, as wide as the rectangle,
				// and insets it by 15% of that width on each side.
				int cy = r.bottom - (r.right - r.left);
				Rect arcr = new Rect(cx, cy, r.right, r.bottom);
				int offset = Math.round((r.right - r.left) * 0.15f);
				arcr.inset(offset, offset);			
				arc.set(arcr);		
				canvas.drawArc(arc, -90, angle, true, p);				
			} else {
				// Mirror the clock on every other frame
				if (frameCount % 2 == 0) {
					Matrix matrix = new Matrix();
					matrix.preScale(-1.0f, 1.0f);
					clock = Bitmap.createBitmap(clock, 0, 0, clock.getWidth(), clock.getHeight(), matrix, false);
				}
				frameCount++;				
				CanvasUtil.drawBitmapInRect(canvas, clock, borderSize, border, factor);
			}
		}
	}
	
	@Override
	protected final int[] getBoardValues() {
		
		// The same level array used by createLevelTile, buildPopupSprites and buildEndSprites.
		return LevelData.levels[0];	
	}
	
	@Override
	public final int getGameCode() {
		return 5;
	}
	
	@Override
	protected final void drawResults(Canvas canvas) {
		
		// State 22 draws the highscore title and a text line; every other state draws the
		// mode-select image instead.
		if (state == 22) {
			drawShadowText(canvas, "Highscores", getWidth() / 2, topMargin * 2/5);
			drawCenteredText(canvas, getText(13), getWidth() / 2, Math.round(topMargin - getTextHeight()));			
		} else {
			Bitmap playscreen = BitmapPool.getBitmap(R.drawable.select_gamemode);
			drawBitmapCentered(canvas, playscreen, getWidth() / 2, topMargin * 4/6);
		}			
		
		// Sprites are drawn in reverse list order, so earlier entries end up on top.
		for (int i = resultSprites.size() - 1; i >= 0; i--) {
			ButtonSprite s = (ButtonSprite) resultSprites.get(i);
			s.draw(canvas);
		}
	}
	
	@Override
	public final void setMusicType(int musicType) {
	
		this.musicType = musicType;
		// The activity is told first, then MusicManager: 0 resumes through refreshSettings and
		// plays, 1 pauses, and any other value stops and releases.
		activity.setSound(musicType);
		
		if (musicType == 0) {
			MusicManager.setMode(0);
			refreshSettings(activity.getApplicationContext());
			MusicManager.play();
		} else if (musicType == 1) {
			MusicManager.setMode(1);
			MusicManager.pauseMusic();
		} else {
			MusicManager.setMode(2);
			MusicManager.stop();
			MusicManager.release();
		}
	}
	
	@Override
	public final void drawPopup(Canvas canvas) {	
				
		// Used as the y of the difficulty line, with the mode line drawn 1.5 text heights below
		// it.
		int time = topMargin * 4/6;
		
		Bitmap playscreen = BitmapPool.getBitmap(R.drawable.select_level);
		if (state == 20) {
			drawShadowText(canvas, getText(5), getWidth() / 2, topMargin * 2/5);
		} else if (state == 21) {
			drawShadowText(canvas, "Highscores", getWidth() / 2, topMargin * 2/5);
			drawCenteredText(canvas, getText(2), getWidth() / 2, Math.round(topMargin - getTextHeight()));			
		} else {
			// Other states draw the level-select image two image heights above that line.
			drawBitmapCentered(canvas, playscreen, getWidth() / 2, time - playscreen.getHeight() * 2);
		}
		
		String levelName = getDifficultyName(difficulty);
		String levelCategory = getModeName(mode);
		float spaceSeparation = getTextHeight();
		
		String difficultyText = getStringRes(R.string.difficulty) + ": " + levelName;		
		drawWrappedText(canvas, difficultyText, getWidth() / 2, time, true, getTextColor());	
		String modeText = getStringRes(R.string.game_mode) + ": " + levelCategory;
		drawWrappedText(canvas, modeText, getWidth() / 2, (int) (time + 3 * spaceSeparation / 2), true, getTextColor());
		
		for (int j = popupSprites.size() - 1; j >= 0; j--) {
			ButtonSprite s = (ButtonSprite) popupSprites.get(j);
			s.draw(canvas);
		}
	}
	
	@Override
	protected final void drawHelp(Canvas canvas) {		
		
		// Advanced options
		Bitmap playscreen = BitmapPool.getBitmap(R.drawable.opcions);
		drawBitmapCentered(canvas, playscreen, getWidth() / 2, topMargin * 4/6);			
		
		// Draw buttons
		for (int j = helpSprites.size() - 1; j >= 0; j--) {
			ButtonSprite s = (ButtonSprite) helpSprites.get(j);
			s.draw(canvas);
		}		
		
		// A fifth of the area below topMargin, the same spacing buildHelpSprites uses to place its
		// rows.
		float space = ((float)getHeight() - topMargin) / 5.0f;
		float fontSize = getTextHeight();
		Bitmap bitmap = BitmapPool.getBitmap(R.drawable.back_bt_orange);		
		// Places the song title under the song button from buildHelpSprites, which sits at 2 *
		// space + topMargin, by 0.65 of the button height plus one line.
		drawCenteredText(canvas, soundTrack.getTitle(), getWidth() / 2, Math.round(topMargin + space * 2  + bitmap.getHeight() * 0.65f  + fontSize));
	}
	
	@Override
	protected final void drawEndScreen(Canvas canvas) {
		
		// The card's selection is drawn first, so the end texts, stars, candies and buttons appear
		// on top of it.
		if (scene != null)
			scene.drawSelection(canvas);	
		
		if (state == 18 || state == 19) {			
			
			// State 18 shows the timeout text and state 19 the unavailable-card text; mode 1 draws
			// the solved picture instead of either.
			int id = R.string.timeout;
			
			if (state == 19) {
				id = R.string.not_available_card;
			}
			
			int fontsize = (int)getButtonTextHeight();
			
			if (mode == 1) {				
				if (scene instanceof PuzzleCard) {
					((PuzzleCard) scene).drawBorder(canvas);
					((PuzzleCard) scene).drawSolvedPicture(canvas);
				}
			} else {
				drawStringRes(canvas, id, canvas.getWidth() / 2, topMargin + fontsize * 2);
			}
			
			if (newRecord) {
				// The new-record line sits one text height above where the mode-0 message goes.
				drawStringRes(canvas, R.string.new_record, canvas.getWidth() / 2, fontsize + topMargin);	
			}
			
			// The star box is 70% of the width and centred, its bottom at three quarters of the
			// height and one eighth of the height tall: on 1000 by 1600 it is 700 by 200 at x 150,
			// bottom 1200, so each star is 200 square.
			int sbWidth = Math.round(getWidth() * 0.7f);
			int sbHeight = canvas.getHeight() / 8; 
			int sbX = Math.round(getWidth() * 0.15f);
			int sbY = canvas.getHeight() * 3/4;
			
			drawStars(canvas, bonus, sbX, sbY, sbWidth, sbHeight);
    		
		}
		
		if (sparkles != null && sparkles.size() > 0) {	
			for (int i = 0; i < sparkles.size(); i++) {
				CandySprite candy = sparkles.get(i);
				candy.draw(canvas);
			}		
			
			// The shared candy bitmap is drawn once after all candies have been drawn.
			CandySprite.drawSharedBitmap(canvas);
		}

		drawFloatingTexts(canvas);
		
		for (int j = gameSprites.size() - 1; j >= 0; j--) {
			ButtonSprite s = (ButtonSprite) gameSprites.get(j);
			// The type 20 submit button is drawn and kept tappable only after a new record.
			if (s.getType() == 20) {
				if (newRecord) {
				  s.draw(canvas);
					s.setVisible(true);	
				} else {
					s.setVisible(false);
				}
			} else {
				s.draw(canvas);
			}
		}
		
	}
	
	@Override
	public final void setDifficulty(int difficulty) {
	
		super.setDifficulty(difficulty);
	
		// The toast, with the column and row counts PuzzleCard gives for the new difficulty, is
		// skipped while there is no activity.
		if (activity != null) {
			int columns = PuzzleCard.getColumns(difficulty);
			int rows = PuzzleCard.getRows(difficulty);
			activity.showToast(getStringRes(R.string.difficulty) + ":" + getDifficultyName(difficulty) + " " + getStringRes(R.string.columns) + ": " + columns + " " + getStringRes(R.string.rows) + ": " + rows);
		}
	}
	
	@Override
    public final void setSong(int song) {
    	// The manager switches and plays the song, then the activity is told the new value.
    	MusicManager.setSong(song);
    	MusicManager.play();
    	activity.setSong(song);
    }
	
	@Override
	protected final void drawPlay(Canvas canvas) {	
		
		try {
			// When mode-0 time runs out and the card is not in state 5, the game moves to 18,
			// stops the timer and plays an effect; that frame draws nothing.
			if (remainingTime <= 0 && mode == 0) {
				if (!scene.isState(5)) {
					setState(18);
					gameTimer.stop();
					MusicManager.playEffect(17);
				}
			} else {
				if (scene != null) {
					scene.draw(canvas);			
				}
				
				drawFloatingTexts(canvas);
			}	
		} catch (OutOfMemoryError e) {	
			// Level cannot be loaded
			Log.e("GameView", "game::Error de memoria", e);
			setState(19);
		} catch (Exception e) {			
			Log.e("GameView", "game::Excepci\u00f3n", e);
			setState(19);
		}	
	}
	
	@Override
	public final void setState(int state) {

		// The loop runs at most twice: state 8 outside mode 0 becomes 18 and repeats the
		// background and candy steps for 18.
		boolean retry = false;
		
		do {
			retry = false;
			category = 0;	
		
			Log.d("GameView","setState::estado=" + state);
			
			if (state == 0) {
				activity.setBackground(R.drawable.bg_logo);
			} else if (state == 16) {
				activity.setBackground(R.drawable.bg_blue);
			} else if (state == 12) {
				activity.setBackground(R.drawable.bg);
			} 
			// Every state change empties the candy list, so candies last only until the next
			// change.
			if (sparkles != null) {
				sparkles.clear();
			}
			
			// 21 and 22 are never passed to the base class; the view goes to 11 through a
			// recursive call and then asks for scores.
			if (state == 22 || state == 21) {
				setState(11);
				requestScores();
				return;
			} else if (state == 8 && this.mode != 0) {
				state = 18;
				retry = true;
			}
		} while (retry);
		
		// Both branches hand the state to the base class; only state 18 follows with the candy
		// burst.
		if (state == 18) {
			super.setState(state);
			// onNewRecord runs after super.setState, so the sparkles cleared in the loop are
			// refilled only when newRecord is set.
			if (newRecord) {
				onNewRecord();
			}
		} else {
			super.setState(state);
		}
	}
	
	@Override
	protected final void buildPopupSprites(int offset) {
		
		if (mode != 0) {
			// Each entry starts with a level number before an underscore, and the largest one
			// becomes MAX_LEVEL: entries "3_120" and "5_80" give 5.
			List<String> lte = ScoreStore.getLevelEntries(mode, this.difficulty, offset - 1);
			int MAX_LEVEL = 0;
				
			for (int i = 0; i < lte.size(); i++) {		
				String entry = lte.get(i);
				String[] parts = entry.split("_");
				if (MAX_LEVEL < Integer.parseInt(parts[0])) {
					MAX_LEVEL = Integer.parseInt(parts[0]);
				}	
			}
			
			Bitmap button = BitmapPool.getBitmap(R.drawable.boton_atras);		
			
			popupSprites.clear();		
			
			// The division happens in integers before the float conversion: 1200 minus a 150-pixel
			// button gives 1050 / 3 = 350.
			float rowSpace = (getHeight() - button.getHeight()) / 3;
			int distance = topMargin + Math.round(rowSpace / 3.0f);
			
			// Two rows of three levels each, so offset ends 6 higher than it started.
			for (int j = 0; j < 2; j++) {	
				addLevelRow(distance, offset, lte, MAX_LEVEL);	
				offset += 3;
				distance += rowSpace;
			}
			
			// offset - 6 is the starting offset, so a page starting at level 1 gets back type 14
			// and later pages type 17.
			if (offset - 6 == 1) {
				popupSprites.add(createSprite(R.drawable.boton_atras, 0, getHeight(), 14));
			} else {
				popupSprites.add(createSprite(R.drawable.boton_atras, 0, getHeight(), 17));
			}
			
			// last is the 1-based number of the last level shown; with a page from 1 to 6 and 12
			// levels, the next button appears.
			int last = offset - 1;
			if (last < LevelData.levels[0].length) {
				popupSprites.add(createSprite(R.drawable.boton_adelante, getWidth(), getHeight(), 16));
			}
			
			if (mode == 0 && state != 20) {
				popupSprites.add(createTextSprite(R.drawable.back_bt_orange, getStringRes(R.string.submit_score), 
						getWidth()/2, getHeight(), 24));
			}
			return;
		}
		// Mode 0 skips the picker and goes straight to state 1.
		setState(1);
		
	}
	
	@Override
	public final int getTopMargin() {
		// A sixth of the view height.
		return getHeight() / 6;
	}
	
	@Override
	public final void collectBonus() {

		int score = 0;
		
		if (scene != null) {
			
			// A solved card (state 5) scores 50 per star, so 2 stars add 100 and set bonus; states
			// 3 and 4 take the card's match and mismatch scores, and with no scene 0 is added.
			if (scene.isState(5)) {
				bonus = rateBonus();
				score = bonus * 50;
			} else if (scene.isState(3)) {					
				score = scene.getMatchScore();
			} else if (scene.isState(4)) {								
				score = scene.getMismatchScore();
			}
		}		
		
		addScore(score);
	}
	
	@Override
	public final void extendTime(int time) {
		
		// Time is added only in mode 0 and never in state 18.
		if (state == 18 || mode != 0) {
			return;
		}
		
		totalTime += time;
		
		// Under a second the label shows milliseconds; otherwise whole seconds with the remainder
		// dropped, so 2500 shows "+2 s".
		if (time < 1000) {
			addFloatingText("+" + time + " ms", getWidth(), topMargin / 4);
		} else {
			addFloatingText("+" + time / 1000 + " s", getWidth(), topMargin / 4);	
		}
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		try {
			// Holds the holder's lock so the card's dragging and release do not interleave with
			// other code locking the same holder.
			synchronized (getHolder()) {
				float x = event.getX();
				float y = event.getY();
				
				if (scene != null) {
					if (scene instanceof PuzzleCard) {
						PuzzleCard card = (PuzzleCard)scene;				
							// Moves drag the piece and lifting releases it, both before the base
							// class sees the event.
							if (event.getAction() == MotionEvent.ACTION_MOVE) {				
								card.dragTo(x, y);
							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								card.onRelease(x, y);
							}						
					}
				}
				
				super.onTouchEvent(event);
			}
		} catch (OutOfMemoryError e) {
			Log.e("GameView", "onTouchEvent::Error de memoria", e);
			setState(19);
		} catch (Exception e) {			
			Log.e("GameView", "onTouchEvent::Excepci\u00f3n", e);
			setState(19);
		}
		
		// Always reports the event as handled, even after an error has moved the view to state 19.
		return true;
	}
	
	@Override
	public final void offerSubmit(int level) {
		
		// States 20 and 10 submit the stored player record, split at the underscore into its first
		// two parts; state 18 submits the current level, mode, difficulty and score; other states
		// do nothing.
		if (state == 20 || state == 10) {
			String entry = ScoreStore.getPlayerRecord(category, variant);
			
			if (entry == null) {
				// With no stored record the player only gets a toast.
				activity.showToast(getText(22));
			} else {
				String[] parts = entry.split("_");
				activity.showSubmitDialog(parts[0], category, variant, parts[1]);
			}
			
		} else if (state == 18) {
			activity.showSubmitDialog("" + level, mode, difficulty, "" + score);		
		}
	}
	
	@Override
	public final void fetchScores(int pageNumber) {

		message = null;
		category = 0;
		int positions = 5;
		ServerRequestTask task = new ServerRequestTask(this, 0);
		// Sends the page field, 5 positions, category 0 and variant to the request task.
		Integer[] values = { page, positions, category, variant};
		task.execute(values);
		
		// message was cleared just above, so a toast appears only if it was set again before this
		// check.
		if (message != null) {
			activity.showToast(message);
		}
	}
	
	@Override
	public final String getErrorMessage(int errorCode) {
		String errorMessage = "";
		
		// Codes 0 to 3 have texts; any other code gives an empty string.
		if (errorCode == 0) {
			errorMessage = getStringRes(R.string.error_cnx);
		} else if (errorCode == 1) {
			errorMessage = getStringRes(R.string.error_parsing);
		} else if (errorCode == 2) {
			errorMessage = getStringRes(R.string.error_illegal_nickname);
		} else if (errorCode == 3) {
			errorMessage = getStringRes(R.string.error_missing_nickname);
		} 
		
		return errorMessage;
	}
	
	@Override
	public final int[] getSubmitModes() {		
		return new int[] {1, 0};
	}
	
	@Override
	public final String getDifficultyName(int difficulty) {		
	
		String name = null;
		
		// Values outside 0 to 4 return null.
		switch (difficulty) {
			case 0:
				name = getStringRes(R.string.easy);
				break;
			case 1:
				name = getStringRes(R.string.medium);
				break;
			case 2:
				name =  getStringRes(R.string.hard);
				break;
			case 3:
				name =  getStringRes(R.string.very_hard);
				break;
			case 4:
				name =  getStringRes(R.string.the_most_difficult);
				break;
		}
			
		return name;
	}
	
	@Override
	public final String getModeName(int mode) {			
		
		String name = null;
		
		// Only modes 0 and 1 have names; others return null.
		switch (mode) {
			case 0:
				name = getStringRes(R.string.against_the_time);
				break;
			case 1:
				name =  getStringRes(R.string.individual_puzzles);
				break;		
		}
			
		return name;
	}
	
	@Override
	protected final void buildMenuSprites() {
		
		menuSprites.clear();
		menuSprites.add(createSprite(R.drawable.boton_ajustes, getWidth()/2, getHeight(), 10));
		menuSprites.add(createSprite(R.drawable.boton_comenzar, getWidth()/2, Math.round(getHeight() * 0.73f), 14));
		menuSprites.add(createSoundButton(0, getHeight()));
		
		Bitmap bar = BitmapPool.getBitmap(R.drawable.boton_ajustes);
		Bitmap logo = BitmapPool.getBitmap(R.drawable.logo_pata_peq);	
		// Centres the row of logos half a logo height above the bottom bar, whose height comes
		// from the settings button image.
		int logoy = getHeight() - bar.getHeight() - logo.getHeight() / 2;
		
		menuSprites.add(createLabelSprite(R.drawable.logo_pata_peq, getWidth() / 7, logoy, "http://www.studio.example"));
		menuSprites.add(createLabelSprite(R.drawable.garlelia, getWidth() / 2, logoy, "https://developer.example/home"));
		menuSprites.add(createLabelSprite(R.drawable.icon_facebook, getWidth() * 11 / 14, logoy, "http://facebook.example/profile?id=0"));
		menuSprites.add(createLabelSprite(R.drawable.icon_twitter, getWidth() * 13 / 14, logoy, "https://twitter.example/developer"));				
	}
	
	@Override
	public final Bitmap getBitmap(int id) {
        Bitmap bitmap = null;
        
        // -1 stands for no image and returns null; createLevelTile passes level entries straight
        // through here.
        if (id != -1) {
        	bitmap = BitmapPool.getBitmap(id);
        }
        
        return bitmap;
	}
	
	@Override
	protected final void buildHelpSprites() {
		
		helpSprites.clear();
		// Rows are a fifth of the area below topMargin apart: score, highscores, song, difficulty,
		// then the bottom buttons.
		float space = ((float)getHeight() - topMargin) / 5.0f;
		helpSprites.add(createTextSprite(R.drawable.back_bt_orange, "Scores", getWidth()/2, topMargin, 8));
		helpSprites.add(createTextSprite(R.drawable.back_bt_orange, "Highscores", getWidth()/2, Math.round(topMargin + space), 9));
		
		int distance = Math.round(2 * space + topMargin);	
		
		int[] ids = { 
				 R.drawable.back_bt_orange,
				 R.drawable.back_bt_orange,
				 R.drawable.back_bt_orange,
				 R.drawable.back_bt_orange
		};
				
		String[] txt = { 
				getStringRes(R.string.chg_song), 
				getStringRes(R.string.chg_song), 
				getStringRes(R.string.chg_song),
				getStringRes(R.string.chg_song),
		};
		
		TextUtil.log("GameView", txt);
		
		// Four identical song states, started at the song MusicManager reports.
		ButtonSprite as = createMultiStateSprite(ids, txt, getWidth()/2, distance, 8, MusicManager.getSong());
		
		helpSprites.add(as);		
		helpSprites.add(createDifficultyButton(getWidth() / 2, Math.round(3 * space + topMargin), 3, difficulty));		
		helpSprites.add(createSoundButton(getWidth()/2, getHeight()));
		helpSprites.add(createSprite(R.drawable.boton_atras, 0, getHeight(), 4));
	}
	
	@Override
	protected final void buildEndSprites() {
		
		gameSprites.clear();		

		
		// The forward button appears only while round is below the number of levels.
		if (round < LevelData.levels[0].length) {
			gameSprites.add(createSprite(R.drawable.boton_adelante, getWidth(), getHeight(), 6));	
		}
		
		// The type 20 submit button is added only in mode 0 after a new record, and drawEndScreen
		// also draws it only while newRecord holds.
		if (mode == 0 && newRecord) {
			gameSprites.add(createTextSprite(R.drawable.back_bt_red, getStringRes(R.string.submit_score), 
					getWidth()/2,	getHeight() / 2, 20));
		}
		
		// Retry is offered unless the card failed to load.
		if (state != 19) {
			gameSprites.add(createSprite(R.drawable.boton_retry, getWidth() / 2, getHeight(), 7));
		}
		
		gameSprites.add(createSprite(R.drawable.boton_atras, 0, getHeight(), 4));
	}
	
	@Override
	protected final void onNewRecord() {
		sparkles.clear();
		
        // Clears the shared bitmap before spawning, so the burst starts fresh.
        CandySprite.clearSharedBitmap();
		
		// Twenty candies start at the centre of the view.
		for (int i = 0; i < 20; i++) {
			sparkles.add(new CandySprite(this, getWidth() / 2, getHeight() / 2));
		}
	}
}
