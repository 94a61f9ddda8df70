/*
 * Runs a game screen as a SurfaceView driven by one integer state. setState records the previous
 * state, does the entry work for the new one (resetting the round, building a sprite list,
 * starting or pausing the timer, saving a record) and, when the draw thread is not running, draws
 * a single frame. onDraw and onTouchEvent branch on the same state to choose which sprite list is
 * drawn and which one receives taps. Both setState and onTouchEvent lock the surface holder. The
 * DrawThread is replaced with a new instance instead of being restarted, and many protected
 * methods are empty or return defaults for extending classes to fill in. Local score tables come
 * from ScoreStore, and online requests go out through ServerRequestTask, with setScores,
 * setTotalPages and setMessage taking the server's data.
 */
package net.fenvato.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseGameView extends SurfaceView {

	/**
	 * Minimum gap in milliseconds between two ACTION_DOWN events that onTouchEvent accepts.
	 * setState puts it back to 600 whenever the state being left is not 1, 2, 6 or 7.
	 */
	protected int touchDelay = 600;
	// fonts
	protected Typeface typeface = null;
	/**
	 * Loaded from the assets the first time newCustomPaint runs, then reused for every later
	 * paint.
	 */
	protected Typeface customTypeface = null;
	/**
	 * Time of the last accepted touch. Rejected touches leave it unchanged, so the delay is
	 * counted from the last accepted tap.
	 */
	private long lastTouchTime;
	/**
	 * State before the latest setState call. goBack returns to it, and states 14 and 15 go back to
	 * it after paging.
	 */
	private int previousState = -2;
	/**
	 * A Java Thread cannot be started twice, so ensureThread and startDrawThread build a new
	 * DrawThread around the same view instead of restarting this one.
	 */
	DrawThread drawThread;
	/**
	 * 0 when the exit dialog comes from onBack and 1 when it comes from onMenu; it is passed on to
	 * showExitDialog.
	 */
	private int menuChoice = 0;
	/**
	 * Stays -1 until setMode runs. Mode 0 is the only mode that starts a GameTimer and the only
	 * one in which extendTime adds time.
	 */
	protected int mode = -1;
	protected int difficulty = 0;
	protected int category = 0;
	/**
	 * Copied from difficulty in init and setDifficulty, but setVariant changes it alone. Together
	 * with category it picks the score table to load or request.
	 */
	protected int variant = 1;
	protected int selection = 1;
	protected int page = 1;
	/**
	 * onBack lowers it, and onDraw clamps it to at most 4 while in state 3.
	 */
	protected int attempts = 1;
	/**
	 * The value 50 is what fitTextSize checks for. Once it has shrunk the size, later calls leave
	 * it alone.
	 */
	protected int textSize = 50;
	public int state = -2;
	protected int colorMode = 0;
	/**
	 * Only written by setBusy and clearBusy.
	 */
	private boolean busy = false;
	protected int musicType = 0;
	protected MusicManager soundTrack = null;
	int gamesPlayed = 0;
	int spare = 0;
	protected int round = 1;
	protected BaseMainActivity activity;
	protected int subMode = 0;
	protected int moves = 0;
	protected int score = 0;
	protected int tries = 0;
	protected int faults = 0;
	protected int bonus = 0;
	/**
	 * Time budget in milliseconds. extendTime raises it and resetRound sets it back to 60000.
	 */
	protected int totalTime = 60000;
	protected int remainingTime = totalTime;
	protected GameTimer gameTimer = null;
	/**
	 * New texts are inserted at index 0, and drawFloatingTexts walks from the end, so the newest
	 * text is drawn last and ends up on top.
	 */
	protected List floatingTexts = new ArrayList();
	protected List menuSprites = new ArrayList();
	protected List gameSprites = new ArrayList();
	protected List resultSprites = new ArrayList();
	protected List popupSprites = new ArrayList();
	protected List helpSprites = new ArrayList();
	/**
	 * Used as the base y for headings and rows, but nothing here assigns it, so it stays 0 unless
	 * set elsewhere.
	 */
	protected int topMargin;
	/**
	 * Local score rows as '_'-separated strings, each drawn by drawSegments.
	 */
	List messageLines = new ArrayList();
	protected String message;
	protected int totalPages;
	Bitmap backgroundBitmap = null;
	/**
	 * One-based index of the first item on the current popup page. It steps by getRowsPerPage() *
	 * 3 in states 14 and 15.
	 */
	protected int pending = 1;
	protected boolean newRecord;
	/**
	 * Set only by markReady. Until then isLoading reports true in every state.
	 */
	boolean ready = false;
	/**
	 * Server result list read by drawHighscores. A null or empty array shows the no-data text.
	 */
	protected JSONArray scores;
	protected GameScene scene = null;

	public BaseGameView(Context context) {
		super(context);
		init(context);

	}

	protected void onNewRecord() {

	}

	/**
	 * Height is the distance from the font's top to its bottom, scaled by 4/3. Example: top -40
	 * and bottom 10 give -(-30) = 30, times 4/3 = 40.
	 */
	public static float lineHeight(Paint mPaint) {
		Paint.FontMetrics mMetrics = mPaint.getFontMetrics();
		float mLineHeight = -(mMetrics.top + mMetrics.bottom);
		mLineHeight = mLineHeight * 4 / 3;
		return mLineHeight;
	}

	/**
	 * Adds up the per-character advances reported by the paint and uses only the count it returns.
	 * A null text measures 0.
	 */
	public static float textWidth(String mText, Paint mPaint) {
		float w = 0;

		if (mText != null) {
			float[] length = new float[mText.length()];
			int count = mPaint.getTextWidths(mText, length);

			for (int i = 0; i < count; i++) {
				w += length[i];
			}
		}

		return w;
	}

	/**
	 * Draws up to three '_'-separated items, one per weight, each right-aligned at a running x
	 * that starts at 0.1 of the width. With a width of 1000 the right edges are at 200, 600 and
	 * 900. If the last item parses as an integer it is drawn as stars in the left half of its
	 * column: "3" puts stars of length 150 at x 750. Any exception in that branch, including a
	 * failed parse, makes it fall back to text.
	 */
	private void drawSegments(Canvas canvas, Paint mPaint, String msg, int y) {
		float x = 0.1f * getWidth();
		float[] weights = { 0.1f, 0.4f, 0.3f };

		String[] items = msg.split("_");

		for (int i = 0; i < items.length; i++) {
			x += (weights[i] * this.getWidth());
			if (i == items.length - 1) {
				try {
					int length = Math.round(weights[i] * this.getWidth() * 0.5f);
					int height = Math.round(lineHeight(mPaint));
					int stars = Integer.parseInt(items[i]);
					drawStars(canvas, stars, Math.round(x) - length, y, length, height);
					continue;
				} catch (Exception ex) {
					// no es un numero, se dibuja como texto
				}
			}
			canvas.drawText(items[i], x - textWidth(items[i], mPaint), y, mPaint);
		}
	}

	/**
	 * With lx and ly starting at 0, the clamps place the text 5 px from the left and one line
	 * height down. A text wider than the view is pulled further left.
	 */
	private void drawStatusText(Canvas canvas, String msg) {

		Paint p = newStatePaint();
		int lx = 0, ly = 0;
		int width = Math.round(textWidth(msg, p));
		int height = Math.round(lineHeight(p));
		lx = Math.min(Math.max(lx + 5, 5), getWidth() - width);
		ly = Math.min(Math.max(ly - height / 2, height), getHeight() - height);

		canvas.drawText(msg, lx, ly, p);
	}

	// detiene el hilo de dibujo y espera a que termine
	static void stopDrawThread(BaseGameView view) {
		// Clearing the running flag first lets the loop end. join is retried until it returns
		// without an interruption, so the call blocks until the thread has finished.
		view.drawThread.setRunning(false);
		boolean retry = true;
		while (retry) {
			try {
				view.drawThread.join();
				retry = false;
			} catch (InterruptedException e) {
				Log.e("GameView", "::SurfaceHolder.Callback()::surfaceCreated", e);
			}
		}
	}

	/**
	 * In loading state -2 the first thread is simply started. In any other state the old thread is
	 * replaced. States 1, 2 and 6 then get only a single frame and wait for goBack to restart the
	 * loop, while other states restart the loop right away through ensureThread. Exceptions are
	 * logged and not rethrown.
	 */
	static void startDrawThread(BaseGameView view) {
		try {
			if (!view.drawThread.isRunning()) {
				if (view.state == -2) {
					view.drawThread.setRunning(true);
					view.drawThread.start();
				} else {
					view.drawThread = new DrawThread(view.drawThread.getView());
					if (view.state != 1 && view.state != 6 && view.state != 2) {
						view.ensureThread();
					} else {
						view.drawThread.drawFrame();
					}
				}
			}
		} catch (Exception e) {
			Log.e("GameView", "initGameLoopThread", e);
		}
	}

	static void markReady(BaseGameView view) {
		view.ready = true;
	}

	/**
	 * Only sets the flag. Nothing in this class reads busy.
	 */
	final void setBusy() {
		if (!busy) {
			busy = true;

		}
	}

	private void stopTimer() {
		if (gameTimer != null) {
			gameTimer.stop();
		}
	}

	/**
	 * Leaves round and bonus untouched, so a caller that needs round 1 sets it separately, as
	 * states 12 and 22 do.
	 */
	private void resetRound() {
		score = 0;
		this.totalTime = 60000;
		this.remainingTime = this.totalTime;
		moves = 0;
		tries = 0;
		faults = 0;
	}

	/**
	 * Any running timer is stopped before it is replaced, so two timers never run at once. In
	 * other modes gameTimer becomes null, and stopTimer and the pause and resume calls then do
	 * nothing.
	 */
	private void startTimer() {
		if (this.mode == 0) {
			// crear un thread de temporizacion
			if (gameTimer != null) {
				gameTimer.stop();
			}

			gameTimer = new GameTimer();
			// on the pool: a paused timer must not hold back the score server's requests
			gameTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BaseGameView[] { this });
		} else {
			gameTimer = null;
		}

	}

	/**
	 * fitTextSize runs before the size is read, so the paint never uses the unshrunk 50 once the
	 * view has a width.
	 */
	private Paint newHudPaint() {
		int color = this.getTextColor();
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		p.setAlpha(255);
		p.setTypeface(typeface);
		fitTextSize();
		p.setTextSize(textSize);
		return p;
	}

	/**
	 * Walks the list from the end so the sprite added last wins when sprites overlap. Only the
	 * first enabled sprite under the point is clicked. The menu, result, popup and help loops in
	 * onTouchEvent do not check isEnabled.
	 */
	private void tapSprites(float sx, float sy) {
		for (int i = gameSprites.size() - 1; i >= 0; i--) {
			ButtonSprite sprite = (ButtonSprite) gameSprites.get(i);
			if (sprite.isEnabled() && sprite.contains(sx, sy)) {
				sprite.onClick();
				break;
			}
		}
	}

	/**
	 * Only state 11 requests again. In state 10 the local rows are not reloaded by a page change.
	 */
	private void setPage(int page) {
		this.page = page;

		if (state == 11) {
			requestScores();
		}

	}

	private Paint newColorPaint(int mColor) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(mColor);
		p.setAlpha(255);
		p.setAntiAlias(true);
		p.setTypeface(typeface);
		fitTextSize();
		p.setTextSize(textSize);
		return p;
	}

	/**
	 * Overridable hook. The default only empties gameSprites.
	 */
	protected void buildAttemptSprites() {
		gameSprites.clear();
	}

	protected void buildScoreSprites() {
		gameSprites.clear();
	}

	protected void buildResultSprites() {
		resultSprites.clear();
	}

	/**
	 * Back goes from states 10 and 11 to help state 16, or in state 11 to the previous page first.
	 * In state 3 it counts attempts down, leaving at 1 and clearing the bitmap cache. States 1 and
	 * 6 are suspended into state 2 with the exit dialog. State 2 resumes through goBack. States 8,
	 * 9 and 18 go to popup state 13, and any other state goes to menu state 0.
	 */
	public void onBack() {
		if (state == 10) {
			setState(16);
		} else if (state == 11) {
			if (page == 1) {
				setState(16);
			} else {
				// page is already lowered here; setPage stores it again and requests the server
				// list.
				page--;
				setPage(page);
			}
		} else if (state == 3) {
			if (attempts == 1) {
				setState(16);
				BitmapPool.clearCache();
			} else {
				attempts--;
			}
		} else if (state == 1 || state == 6) {
			// suspender el juego y preguntar
			menuChoice = 0;
			setState(2);
			activity.showExitDialog(menuChoice);
		} else if (state == 2) {
			goBack();
		} else if (state == 8 || state == 9 || state == 18) {
			setState(13);
		} else {
			setState(0);
		}

	}

	/**
	 * Same suspend path as onBack but with menu choice 1. Any other state except 0 jumps straight
	 * to the menu.
	 */
	public final void onMenu() {
		if (state == 1 || state == 6) {
			menuChoice = 1;
			// suspender el juego y preguntar
			setState(2);
			activity.showExitDialog(menuChoice);
		} else if (state != 0) {
			setState(0);
		}
	}

	/**
	 * Default rating is a fixed 3, which drawEndScreen shows as the star count.
	 */
	protected int rateBonus() {
		bonus = 3;
		return bonus;
	}

	/**
	 * A record is saved only on the end screen 18, and only when the score is above the stored
	 * best and above 0. The bonus saved with it is the 3 set by rateBonus.
	 */
	protected void checkNewRecord() {
		newRecord = false;
		int record;
		// Runs before the state check, so bonus is 3 even when no record is saved.
		rateBonus();

		if (state == 18) {
			record = ScoreStore.getRecord(round, difficulty, mode);
			if (score > record && score > 0) {
				newRecord = true;
				MusicManager.playEffect(19);
				ScoreStore.saveRecord(round, difficulty, mode, score, bonus);
			}
		}
	}

	/**
	 * True in states -2 and -1, and in every state until markReady has run.
	 */
	public final boolean isLoading() {
		return state == -2 || state == -1 || !ready;
	}

	public final void ensureThread() {
		// The replacement thread wraps the same view as the old one.
		if (drawThread != null ? !drawThread.isRunning() : true) {
			drawThread = new DrawThread(drawThread.getView());
			drawThread.setRunning(true);
			drawThread.start();
		}
	}

	/**
	 * A running game is suspended into state 2, and its timer is stopped rather than paused;
	 * goBack later handles a timer that is no longer running. Exceptions, for example from halt,
	 * are only logged.
	 */
	public final void stopGame() {
		try {
			if (state == 1 || state == 6) {
				setState(2);
				stopTimer();
			}

			drawThread.halt();
		} catch (Exception e) {
			Log.e("GameView::" + "stop::exception::", e.toString());
		}
	}

	/**
	 * round is one-based. Round 3 reads element 2. An empty array or a round outside it gives -1,
	 * which is what the empty default getBoardValues always yields.
	 */
	protected final int getRoundValue() {
		int[] roundValues = getBoardValues();
		int i = round - 1;

		if (roundValues != null && roundValues.length > 0 && i >= 0 && i < roundValues.length) {
			return roundValues[i];
		}

		return -1;
	}

	/**
	 * Overridable hook called on every round or card change. The default only requests garbage
	 * collection.
	 */
	protected void createCard() {
		System.gc();
	}

	protected int[] getBoardValues() {
		return new int[0];
	}

	/**
	 * Works only while textSize is still 50. It lowers the size one step at a time until the
	 * sample label fits the view width. Example: if the sample measures 1200 px at size 50 on a
	 * 1000 px view, the loop stops near 41. Every paint factory calls this, so the first paint
	 * built after layout fixes the size for the rest of the view's life.
	 */
	protected void fitTextSize() {
		if (textSize == 50) {
			Paint p = new Paint();
			p.setColor(Color.WHITE);
			p.setAlpha(255);
			p.setAntiAlias(true);
			p.setTypeface(typeface);
			p.setTextSize(textSize);
			int w = getWidth();
			String s = "XXXX: X" + " XXXXXXXX: X" + " XXXXXX: X" + " XXXXX: X";

			while (w < textWidth(s, p)) {
				textSize--;
				p.setTextSize(textSize);
			}
		}
	}

	/**
	 * Same colour, typeface and size as newLabelPaint.
	 */
	public final Paint newStatePaint() {
		return newColorPaint(this.getTextColor());
	}

	public final Paint newLabelPaint() {
		int color = this.getTextColor();
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		p.setAlpha(255);
		p.setAntiAlias(true);
		p.setTypeface(typeface);
		fitTextSize();
		p.setTextSize(textSize);
		return p;
	}

	/**
	 * Text at 1.8 times the fitted size, using integer math: 50 gives 90, and 41 gives 73.
	 */
	public final Paint newWhitePaint() {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.WHITE);
		p.setAlpha(255);
		p.setAntiAlias(true);
		p.setTypeface(typeface);
		fitTextSize();
		p.setTextSize(textSize * 18 / 10);
		return p;
	}

	/**
	 * Unlike the other factories this does not call fitTextSize, so it uses whatever textSize
	 * holds at that moment.
	 */
	public Paint newCustomPaint() {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(this.getTextColor());
		p.setAlpha(255);
		p.setAntiAlias(true);
		if (customTypeface == null) {
			customTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/robin_schooler.ttf");
		}
		p.setTypeface(customTypeface);
		p.setTextSize(textSize);
		return p;
	}

	/**
	 * Drawn full-screen in state 0, where onDraw caches it in backgroundBitmap.
	 */
	public final int getBackgroundResource() {
		return activity.getDrawableId(0);
	}

	/**
	 * ARGB values: an opaque dark blue for text and an opaque pale blue used for tinting and as
	 * the fill when colorMode is 1.
	 */
	public int getTextColor() {
		return 0xFF05088C;
	}

	public int getAccentColor() {
		return 0xFFD0DFF0;
	}

	public void reportScore() {
		offerSubmit(round);
	}

	protected void onTap(float x, float y) {

	}

	public final String getPlayerName() {
		return activity.getNickname();
	}

	/**
	 * The selection index is passed as the last request argument, alongside the current page,
	 * category and variant.
	 */
	public final void requestScores() {
		fetchScores(selection);
	}

	public final float getTextHeight() {
		return lineHeight(newStatePaint());
	}

	public final float getButtonTextHeight() {
		return lineHeight(newWhitePaint());
	}

	public final void showNicknameDialog() {
		activity.showNicknameDialog();
	}

	/**
	 * The local score pages and the popup paging both use three times this value, 9 by default.
	 */
	public int getRowsPerPage() {
		return 3;
	}

	/**
	 * Bitmaps come from BitmapPool, so clearing that cache can affect sprites built earlier.
	 */
	protected final ButtonSprite createSprite(int resource, int x, int y, int type) {
		Bitmap bitmap = BitmapPool.getBitmap(resource);
		return new ButtonSprite(this, x, y, bitmap, type);
	}

	protected final ButtonSprite createLabelSprite(int resource, int x, int y, String text) {
		Bitmap bitmap = BitmapPool.getBitmap(resource);
		return new LabelSprite(this, x, y, bitmap, text);
	}

	protected final ButtonSprite createTextSprite(int resource, String text, int x, int y, int type) {
		Bitmap bitmap = BitmapPool.getBitmap(resource);
		return new ButtonSprite(this, x, y, bitmap, text, type);
	}

	/**
	 * One pooled bitmap per resource, in the same order as resources.
	 */
	protected final ButtonSprite createMultiStateSprite(int[] resources, String[] texts, int x, int y, int type, int initial) {
		List bitmaps = new ArrayList();
		for (int i = 0; i < resources.length; i++) {
			bitmaps.add(BitmapPool.getBitmap(resources[i]));
		}
		return new MultiStateSprite(this, x, y, bitmaps, texts, type, initial);
	}

	/**
	 * level is one-based. A level beyond getBoardValues gives null, which callers skip. The tile
	 * type comes from the state and not from the type argument: 20 in state 20, 25 in state 21,
	 * otherwise 15.
	 */
	protected TileSprite createLevelTile(int level, int levelScore, int stars, float x, float y, int type) {
		TileSprite tile = null;
		int[] values = getBoardValues();
		if (level - 1 < values.length) {
			Bitmap bitmap = getBitmap(values[level - 1]);
			if (state == 20) {
				tile = new TileSprite(this, x, y, bitmap, 20, level, "" + levelScore, stars);
			} else if (state == 21) {
				tile = new TileSprite(this, x, y, bitmap, 25, level, "" + levelScore, stars);
			} else {
				tile = new TileSprite(this, x, y, bitmap, 15, level, "" + levelScore, stars);
			}
		}
		return tile;
	}

	// agrega una fila de tres niveles, usando los registros "nivel_puntos_estrellas"
	protected final void addLevelRow(float y, int level, List records, int type) {
		// getWidth() / 3 is integer division, so step and the tile centres are whole numbers. With
		// a width of 900 the tiles sit at x 150, 450 and 750, and levels level to level + 2 fill
		// them.
		float step = getWidth() / 3;
		float x = step / 2.0f;
		for (int k = 0; k < 3; k++) {
			TileSprite tile = null;
			if (!records.isEmpty()) {
				for (int r = 0; r < records.size(); r++) {
					String[] parts = ((String) records.get(r)).split("_");
					// The first record whose level matches supplies the score and stars. Levels
					// with no record get score 0 and 0 stars.
					if (level == TextUtil.toInt(parts[0])) {
						tile = createLevelTile(level, TextUtil.toInt(parts[1]), TextUtil.toInt(parts[2]), x, y, type);
						break;
					}
				}
				if (tile == null) {
					tile = createLevelTile(level, 0, 0, x, y, type);
				}
			} else {
				tile = createLevelTile(level, 0, 0, x, y, type);
			}
			if (tile != null) {
				popupSprites.add(tile);
			}
			level++;
			x += step;
		}
	}

	public final void setRound(int round) {
		this.round = round;
	}

	protected void init(Context context) {
		// The context must be a BaseMainActivity because of this cast, and it has to come first
		// since every setting below is read from it.
		activity = (BaseMainActivity) context;
		BitmapPool.getInstance(this);
		musicType = activity.getSound();
		gamesPlayed = activity.getExtras();
		colorMode = activity.getBackgroundIndex();
		difficulty = activity.getDifficulty();
		MusicManager.setSong(activity.getSong());
		variant = difficulty;
		drawThread = new DrawThread(this);
		getHolder().addCallback(new GameSurfaceCallback(this));
		ScoreStore.init(activity);
		// Together with the transparent format this places the surface above the window and lets
		// what is behind it show through wherever nothing is drawn.
		setZOrderOnTop(true);
		// superficie transparente
		getHolder().setFormat(PixelFormat.TRANSPARENT);
	}

	protected void drawScoreboard(Canvas canvas) {
		String text;
		int y;

		Paint p = newStatePaint();
		Paint b = newLabelPaint();
		// Row spacing is lineHeight, which already includes a 4/3 factor, times 4/3 again: a line
		// height of 30 gives rows 40 px apart.
		float renglon = lineHeight(p) * 4 / 3;

		text = getText(15) + "_" + this.getText(17) + "_" + this.getText(21);

		drawSegments(canvas, b, text, topMargin);

		if (messageLines == null || messageLines.isEmpty()) {
			// The first local page is loaded lazily with getRowsPerPage() * 3 rows.
			messageLines = ScoreStore.loadPage(this.category, this.variant, 1, this.getRowsPerPage() * 3, true);
		}

		y = topMargin;

		if (messageLines != null && !messageLines.isEmpty()) {

			for (int i = 0; i < messageLines.size(); i++) {
				// y is moved down before each row is drawn, so the first row lands one row below
				// the header drawn at topMargin.
				y = (int) (y + renglon);
				text = (String) messageLines.get(i);
				drawSegments(canvas, p, text, y);
			}
		} else {
			// no hay datos, reemplazar los botones por el mensaje de error
			// y dejar los mismos botones
			text = this.getText(18);
			this.drawCenteredText(canvas, text, this.getWidth() / 2, this.getHeight() / 2);

		}

		// dibujar los botones utilizando esta misma clase
		for (int i = gameSprites.size() - 1; i >= 0; i--) {
			ButtonSprite s = (ButtonSprite) gameSprites.get(i);
			// Type-20 sprites are shown only when there are rows. setVisible also records that for
			// tap handling elsewhere.
			if (s.getType() != 20) {
				s.draw(canvas);
			} else if (messageLines != null && !messageLines.isEmpty()) {
				s.draw(canvas);
				s.setVisible(true);
			} else {
				s.setVisible(false);
			}
		}

	}

	public void drawHighscores(Canvas canvas, int page) {
		String msg;
		int id;

		Paint p = newStatePaint();
		float renglon = lineHeight(p) * 4 / 3;
		int y;
		// definir los pesos de las columnas
		float col = 0.05f * this.getWidth();
		float[] weights = { 0.15f, 0.15f, 0.3f, 0.3f };
		int i = 0;

		String[] items = { getText(14), this.getText(15), this.getText(16), this.getText(17) };
		String noData = this.getText(18);
		String records = this.getText(19);
		String pages = this.getText(20);

		this.drawShadowText(canvas, "Highscores", this.getWidth() / 2, topMargin / 3);
		y = topMargin;
		// Rank numbering assumes 10 rows per server page: page 3 starts at rank 21.
		i = ((page - 1) * 10) + 1;
		y = Math.round(y + (lineHeight(newStatePaint())));
		// dibujar los encabezados de cada columna
		try {
			if (scores == null || scores.length() == 0) {
				// no hay datos, reemplazar los botones por el mensaje de error
				// y dejar los mismos botones
				y = (int) (y + renglon);
				this.drawCenteredText(canvas, noData, this.getWidth() / 2, y);

			} else {
				Paint b = newLabelPaint();
				for (int j = 0; j < items.length; j++) {
					// Header right edges fall at 0.2, 0.35, 0.65 and 0.95 of the width, and each
					// row repeats the same steps.
					col += (weights[j] * this.getWidth());
					canvas.drawText(items[j], col - textWidth(items[j], b), y, b);
				}
				for (int j = 0; j < scores.length(); j++) {
					col = 0.05f * this.getWidth();
					y = (int) (y + renglon);
					JSONObject item = scores.getJSONObject(j);

					id = JsonHelper.getInt(item, "id");

					// Items without an id carry only a message, which is stored and drawn after
					// the list.
					if (id == JsonHelper.NO_VALUE) {
						message = JsonHelper.getString(item, "msg");
						continue;
					}

					if (item.getInt("id") == -1) {
						// no hay datos, reemplazar los botones por el mensaje
						// de error
						// y dejar los mismos botones
						this.drawCenteredText(canvas, noData, this.getWidth() / 2, this.getHeight() / 2);
						break;

					} else if (item.getInt("id") >= 0) {
						col += (weights[0] * this.getWidth());
						msg = "" + i;
						canvas.drawText(msg, col - textWidth(msg, p), y, p);
						col += (weights[1] * this.getWidth());
						msg = "" + item.getInt("level");
						canvas.drawText(msg, col - textWidth(msg, p), y, p);
						col += (weights[2] * this.getWidth());
						msg = "" + item.getString("user");
						canvas.drawText(msg, col - textWidth(msg, p), y, p);
						col += (weights[3] * this.getWidth());
						msg = "" + item.getInt("score");
						canvas.drawText(msg, col - textWidth(msg, p), y, p);
						i++;
					} else if (item.getInt("id") == -2) {
						int regs = item.getInt("total_regs");
						totalPages = item.getInt("total_pags");
						y = (int) (y + renglon);

						msg = records + ":" + regs + " " + pages + ": " + page + "/" + totalPages;
						this.drawCenteredText(canvas, msg, this.getWidth() / 2, y);

					}

				}
			}

		} catch (JSONException ex) {
			// error al parsear los datos, reemplazar los botones por el mensaje
			// de error
			// y dejar los mismos botones
			msg = this.getErrorMessage(1);
			this.drawCenteredText(canvas, msg, this.getWidth() / 2, this.getHeight() / 2);

		}
		y = (int) (y + renglon);
		if (message != null) {
			this.drawCenteredText(canvas, message, this.getWidth() / 2, y);
		}
		// dibujar los botones utilizando esta misma clase
		for (int j = gameSprites.size() - 1; j >= 0; j--) {
			ButtonSprite s = (ButtonSprite) gameSprites.get(j);
			if (s.getType() != 19) {
				// The sprite whose index matches selection gets a white outline grown outward by
				// one twentieth of its width on each side.
				if (selection == s.getIndex()) {
					Rect r = s.getBounds();
					r.inset(-r.width() / 20, -r.width() / 20);
					Paint pPos = newColorPaint(Color.WHITE);
					pPos.setAlpha(200);
					pPos.setStyle(Paint.Style.STROKE);
					pPos.setStrokeJoin(Paint.Join.ROUND);
					pPos.setStrokeCap(Paint.Cap.ROUND);
					pPos.setStrokeWidth(5);
					canvas.drawRect(r, pPos);
				}
				s.draw(canvas);
			} else if (totalPages > this.page) {
				// mostrar el boton de siguiente pagina
				s.draw(canvas);
				s.setVisible(true);
			} else {
				s.setVisible(false);
			}
		}
	}

	public final void drawStringRes(Canvas canvas, int id, int x, int y) {
		// Looks up an Android string resource id, while getText asks the activity by its own
		// index.
		String msg = this.getStringRes(id);
		this.drawShadowText(canvas, msg, x, y);
	}

	/**
	 * The default draws the count as text centred on x. The width and height arguments are not
	 * used here.
	 */
	public void drawStars(Canvas canvas, int count, int x, int y, int w, int h) {
		this.drawShadowText(canvas, "STARS =" + count, x, y);
	}

	/**
	 * x and y are the centre. Each clamp keeps the bitmap on screen, but the lower bound for the
	 * top is one bitmap height, not 0: a 50 px bitmap centred at y 10 is drawn with its top at 50.
	 */
	public final void drawBitmapCentered(Canvas canvas, Bitmap bitmap, int x, int y) {
		int lx, ly;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		lx = x - width / 2;
		ly = y - height / 2;
		lx = Math.min(Math.max(lx, 5), getWidth() - width);
		ly = Math.min(Math.max(ly, height), getHeight() - height);
		canvas.drawBitmap(bitmap, lx, ly, null);

	}

	/**
	 * Multiplies the bitmap by the accent colour and scales it into dst. A new drawable is built
	 * on every call.
	 */
	public final void drawTintedBitmap(Canvas canvas, Bitmap bitmap, Rect dst) {
		int color = this.getAccentColor();
		PorterDuff.Mode mode = PorterDuff.Mode.MULTIPLY;
		BitmapDrawable mBitmapDrawable = new BitmapDrawable(bitmap);
		mBitmapDrawable.setColorFilter(color, mode);
		mBitmapDrawable.setFilterBitmap(true);
		mBitmapDrawable.setBounds(dst);
		mBitmapDrawable.draw(canvas);

	}

	/**
	 * x is the horizontal centre and y is raised by half a line before clamping to the baseline
	 * range. The dark grey copy is drawn first, offset by one 25th of the line height (a height of
	 * 100 gives 4 px), so the white text lands on top.
	 */
	public final void drawShadowText(Canvas canvas, String msg, int x, int y) {

		Paint p = newWhitePaint();
		int lx = x, ly = y;
		int width = Math.round(textWidth(msg, p));
		int height = Math.round(lineHeight(p));
		lx = Math.min(Math.max(lx - width / 2, 5), getWidth() - width);
		ly = Math.min(Math.max(ly - height / 2, height), getHeight() - height);
		float offset = height / 25f;
		p.setColor(Color.DKGRAY);
		canvas.drawText(msg, lx + offset, ly + offset, p);
		p.setColor(Color.WHITE);
		canvas.drawText(msg, lx, ly, p);

	}

	/**
	 * Draws the message on one line, word by word, clamped so the full width fits. A word with ':'
	 * after its first character, or any word following a plain word, uses the label paint; a plain
	 * word after a ':' word uses the HUD paint. "Mode: TIME TRIAL" therefore draws "Mode:" and
	 * "TRIAL" with the label paint and "TIME" with the HUD paint. Both paints get the same colour
	 * below.
	 */
	public final void drawWrappedText(Canvas canvas, String msg, int x, int y, boolean centered, int color) {
		int startX, startY;
		Paint p = newHudPaint();
		Paint p1 = newLabelPaint();
		int width = Math.round(textWidth(msg, p1));
		int height = Math.round(lineHeight(p1));
		if (centered) {
			startX = Math.min(Math.max(x - width / 2, 5), getWidth() - width);
		} else {
			startX = Math.min(Math.max(x, 5), getWidth() - width);
		}

		startY = Math.min(Math.max(y - height / 2, height), getHeight() - height);
		// For white text a black rectangle sized from the HUD paint is drawn before the words.
		if (color == Color.WHITE) {
			Paint p2 = newHudPaint();
			int width2 = Math.round(textWidth(msg, p2));
			int height2 = Math.round(lineHeight(p2));
			p2.setColor(Color.BLACK);
			Rect r = new Rect(startX - 1, startY + 1, width2 + startX + 1, startY - height2);
			canvas.drawRect(r, p2);
		}
		p.setColor(color);
		p1.setColor(color);
		String[] items = msg.split(" ");

		if (items != null && items.length > 0) {
			boolean emphasize = true;
			int w;
			for (int i = 0; i < items.length; i++) {
				if (items[i].indexOf(":") > 0 || emphasize) {
					if (items[i].indexOf(":") > 0) {
						emphasize = false;
					}
					canvas.drawText(items[i] + " ", startX, startY, p1);
					w = Math.round(textWidth(items[i] + " ", p1));
					startX += w;
				} else {
					emphasize = true;
					w = Math.round(textWidth(items[i] + " ", p));
					canvas.drawText(items[i] + " ", startX, startY, p);
					startX += w;
				}

			}
		} else if (msg.indexOf(":") > 0) {
			canvas.drawText(msg + " ", startX, startY, p1);
		} else {
			canvas.drawText(msg + " ", startX, startY, p);
		}

	}

	public final void openUrl(String url) {
		// The URL opens through an ACTION_VIEW intent started from the hosting activity.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(intent);
	}

	public final void addFloatingText(String msg, int x, int y) {
		floatingTexts.add(0, new TimedSprite(this, msg, x, y));
	}

	public final void removeFloatingText(TimedSprite s) {
		floatingTexts.remove(s);
	}

	public void onCandyLanded(TextSprite candy) {

	}

	public final void setScores(JSONArray data) {
		scores = data;
		// Any "msg" entry in the data becomes the message that drawHighscores shows below the
		// list.
		message = JsonHelper.getString(data, "msg");

		// Entering state 11 resets page and selection to 1. Data arriving while state 11 is
		// already shown keeps the current page.
		if (state != 11) {
			setState(11);
		}
	}

	protected final ButtonSprite createSpriteWithOpacity(int resource, int x, int y, int type) {
		Bitmap bitmap = BitmapPool.getBitmap(resource);
		return new ButtonSprite(this, x, y, bitmap, type, (byte) 0);
	}

	public final void setMode(int mode) {
		// Category follows the mode so the score tables match. Resetting pending makes the popup
		// open at its first item, in state 21 when coming from 22 and in state 13 otherwise.
		this.mode = mode;
		this.category = this.mode;
		pending = 1;
		if (state == 22) {
			setState(21);
		} else {
			setState(13);
		}

	}

	protected void drawHud(Canvas canvas) {
	}

	public final void drawCenteredText(Canvas canvas, String msg, int x, int y) {
		// Same placement rules as drawShadowText, in the state paint and without the shadow.
		Paint p = newStatePaint();
		int lx, ly;
		int width = Math.round(textWidth(msg, p));
		int height = Math.round(lineHeight(p));
		lx = Math.min(Math.max(x - width / 2, 5), getWidth() - width);
		ly = Math.min(Math.max(y - height / 2, height), getHeight() - height);
		canvas.drawText(msg, lx, ly, p);
	}

	public final void setMessage(JSONArray data) {
		message = JsonHelper.getString(data, "msg");

		if (message != null) {

			this.activity.showToast(message);

		}
	}

	public int getGameCode() {
		// Sent as the second integer of every server request.
		return 2;
	}

	public final void addScore(int points) {
		// Negative points can lower the score but never below 0: a score of 30 plus -50 gives 0.
		score += points;
		if (score < 0) {
			score = 0;
		}
	}

	public final void submitRecord(int level, int mode, int difficulty, int score) {
		message = null;
		// Request kind 2, with the integers in order level, game code, mode, difficulty and score.
		new ServerRequestTask(this, 2).execute(new Integer[] { level, this.getGameCode(), mode, difficulty, score });
	}

	protected void drawResults(Canvas canvas) {
		if (this.state == 22) {
			this.drawShadowText(canvas, "Highscores", this.getWidth() / 2, topMargin * 2 / 5);
			this.drawCenteredText(canvas, getText(13), this.getWidth() / 2, Math.round(this.topMargin - lineHeight(newStatePaint())));
		} else {
			this.drawShadowText(canvas, getText(0), this.getWidth() / 2, topMargin * 3 / 4);
			this.drawShadowText(canvas, getText(3), this.getWidth() / 2, Math.round(topMargin * 3 / 4 + lineHeight(newWhitePaint())));
		}

		for (int i = resultSprites.size() - 1; i >= 0; i--) {
			ButtonSprite s = (ButtonSprite) resultSprites.get(i);
			s.draw(canvas);
		}
	}

	public final void clearBusy() {
		busy = false;
	}

	public void setMusicType(int type) {
		// The choice is saved first. 0 plays music, 1 pauses it, and any other value stops the
		// player and releases it.
		musicType = type;
		// guardar la seleccion del usuario
		this.activity.setSound(type);
		if (musicType == 0 || musicType == 1) {
			// configurar el modo
			if (musicType == 0) {
				MusicManager.setMode(0);
				soundTrack = MusicManager.getInstance();
				MusicManager.play();

			} else {
				MusicManager.setMode(1);
				MusicManager.pauseMusic();
			}

		} else {
			MusicManager.setMode(2);
			MusicManager.stop();
			MusicManager.release();

		}
	}

	public void drawPopup(Canvas canvas) {
		// The heading depends on the state: text 5 in state 20, "Highscores" with text 2 in state
		// 21, text 1 otherwise. The mode line under it uses getModeName.
		if (this.state == 20) {
			this.drawShadowText(canvas, getText(5), this.getWidth() / 2, topMargin * 2 / 5);
		} else if (this.state == 21) {
			this.drawShadowText(canvas, "Highscores", this.getWidth() / 2, topMargin * 2 / 5);
			this.drawCenteredText(canvas, getText(2), this.getWidth() / 2, Math.round(this.topMargin - lineHeight(newStatePaint())));
		} else {
			this.drawShadowText(canvas, getText(1), this.getWidth() / 2, topMargin * 2 / 5);
		}

		String text = this.getModeName(mode);
		this.drawWrappedText(canvas, getText(3) + ": " + text, this.getWidth() / 2, topMargin * 3 / 5, true, this.getTextColor());

		for (int i = popupSprites.size() - 1; i >= 0; i--) {
			ButtonSprite s = (ButtonSprite) popupSprites.get(i);
			s.draw(canvas);
		}
	}

	public final Typeface getTypeface() {
		return typeface;
	}

	public final void setColorMode(int mode) {
		// Mode 1 also clears the bitmap cache. In that mode onDraw fills states other than 0 and 3
		// with the accent colour.
		colorMode = mode;
		if (colorMode == 1) {
			BitmapPool.clearCache();
		}
		activity.setBackgroundIndex(mode);
	}

	protected void drawHelp(Canvas canvas) {
		this.drawShadowText(canvas, getText(4), this.getWidth() / 2, topMargin * 3 / 4);
		for (int i = helpSprites.size() - 1; i >= 0; i--) {
			ButtonSprite s = (ButtonSprite) helpSprites.get(i);
			s.draw(canvas);
		}

	}

	public final float getScaleCorrection() {
		return activity.getScale();
	}

	public final void setSubMode(int mode) {
		this.subMode = mode;
	}

	protected void drawEndScreen(Canvas canvas) {
		// Only states 18 and 19 get the record banner, stars and message, but floating texts and
		// gameSprites are drawn for any caller.
		if (this.state == 18 || this.state == 19) {

			if (newRecord) {
				this.drawShadowText(canvas, "New Record", canvas.getWidth() / 2, canvas.getHeight() / 3);
			}
			String msg = "";
			if (this.mode == 1) {
				msg = "Game over";
			} else {
				msg = "Timeout";
			}

			int length = Math.round(this.getWidth() * 0.7f);
			int height = canvas.getHeight() / 8;
			// Stars start at 0.15 of the width with a length of 0.7 of the width and a height of
			// one eighth of the canvas, and their count is the bonus set by rateBonus.
			drawStars(canvas, bonus, Math.round(this.getWidth() * 0.15f), canvas.getHeight() / 2 + height, length, height);
			if (this.state == 19) {
				msg = "Not available card";
			}
			this.drawShadowText(canvas, msg, canvas.getWidth() / 2, canvas.getHeight() / 2);
		}

		this.drawFloatingTexts(canvas);

		for (int i = gameSprites.size() - 1; i >= 0; i--) {
			ButtonSprite s = (ButtonSprite) gameSprites.get(i);

			// A type-20 sprite shows only on a new record whose mode is listed in getSubmitModes(). The
			// default {0} allows mode 0 only.
			if (s.getType() != 20) {
				s.draw(canvas);
			} else {
				if (newRecord) {
					boolean found = false;
					int mode = this.mode;
					int[] candidates = this.getSubmitModes();
					for (int j = 0; j < candidates.length; j++) {
						if (mode == candidates[j]) {
							found = true;
							break;
						}
					}
					if (found) {
						s.draw(canvas);
						s.setVisible(true);
						continue;
					}
				}
				s.setVisible(false);
			}
		}
	}

	public int[] getSubmitModes() {
		// A new one-element int array holds 0, so by default the count below is 1.
		return new int[1];
	}

	public final int getSubmitModeCount() {
		int[] candidates = this.getSubmitModes();
		return candidates != null ? candidates.length : 0;
	}

	public final int getScale() {
		// Integer steps of the height over 320, plus one: a height of 800 gives round(2.5) = 3,
		// and then 4.
		return Math.round(this.getHeight() / 320f) + 1;
	}

	public String getDifficultyName(int difficulty) {
		String text = null;

		// Any value other than 0, 1 or 2 returns null.
		switch (difficulty) {
		case 0:
			text = "EASY";
			break;
		case 1:
			text = "MEDIUM";
			break;
		case 2:
			text = "HARD";
			break;
		}

		return text;
	}

	public void setDifficulty(int difficulty) {
		// The variant follows the difficulty so the local score table matches, and the choice is
		// saved in the activity.
		this.difficulty = difficulty;
		this.variant = difficulty;
		// guardar la seleccion del usuario
		this.activity.setDifficulty(difficulty);
	}

	public final void drawFloatingTexts(Canvas canvas) {

		// Drawn from the end so the newest text, at index 0, comes last.
		for (int i = floatingTexts.size() - 1; i >= 0; i--) {
			TimedSprite text = (TimedSprite) floatingTexts.get(i);
			text.draw(canvas);
		}
	}

	public final int getMoves() {
		return moves;
	}

	public void setSong(int song) {
		// Playback starts right away, whatever the current music type.
		MusicManager.setSong(song);
		// activar la musica de fondo
		MusicManager.play();

		// guardar la seleccion del usuario
		this.activity.setSong(song);

	}

	public String getModeName(int gameMode) {
		String text = null;

		// Any mode other than 0 or 1 returns null.
		switch (gameMode) {
		case 0:
			text = "TIME TRIAL";
			break;
		case 1:
			text = "TEN CARDS";
			break;
		}

		return text;
	}

	protected void buildMenuSprites() {
		menuSprites.clear();
	}

	public Bitmap getBitmap(int resource) {
		// Default returns null, so level tiles get no bitmap unless this is overridden.
		return null;
	}

	public String getErrorMessage(int errorType) {
		// Types outside 0 to 3 give an empty string.
		String result = "";
		if (errorType == 0) {
			result = "Error in http connection";
		} else if (errorType == 1) {
			result = "Error parsing data";
		} else if (errorType == 2) {
			result = "Error: Illegal nickname";
		} else if (errorType == 3) {
			result = "Error: missing nickname";
		}

		return result;
	}

	protected void drawPlay(Canvas canvas) {

	}

	protected void buildHelpSprites() {
		helpSprites.clear();
	}

	protected void buildEndSprites() {
		gameSprites.clear();
	}

	public final void incrementTries() {
		tries++;
	}

	public final void setSelection(int which) {
		// A new selection starts again at page 1. In state 10 the local rows for that selection
		// are loaded; in state 11 the list is requested and its sprites are rebuilt.
		selection = which;
		page = 1;
		if (state == 10) {
			messageLines = ScoreStore.loadPage(this.category, this.variant, selection, this.getRowsPerPage() * 3, true);
		} else if (state == 11) {
			requestScores();
			buildScoreSprites();
		}
	}

	public final void incrementFaults() {
		faults++;
	}

	public final void setVariant(int difficulty) {
		// Unlike setDifficulty this changes only the variant and does not save anything. State 10
		// reloads with 1 as the third argument rather than the selection.
		variant = difficulty;
		page = 1;
		if (state == 10) {
			messageLines = ScoreStore.loadPage(this.category, this.variant, 1, this.getRowsPerPage() * 3, true);
		} else if (state == 11) {
			requestScores();

		}
	}

	public final int getRound() {
		return round;
	}

	public final void setCategory(int category) {
		this.category = category;
		this.page = 1;
		if (state == 10) {
			messageLines = ScoreStore.loadPage(this.category, this.variant, 1, this.getRowsPerPage() * 3, true);
		} else if (state == 11) {
			requestScores();

		}
	}

	public final int getMode() {
		return mode;
	}

	// ************************** State transition handling
	// *********************************
	public void setState(int state) {
		// Holds the surface holder's lock, the same one onTouchEvent takes, so a touch cannot act
		// on a half-finished change.
		synchronized (getHolder()) {
			Log.d("BaseGameView", "setState::estado=" + state);
			previousState = this.state;
			// Leaving state 2 restarts the draw loop. Leaving a state other than 1, 2, 6 or 7 puts
			// the touch delay back to 600.
			if (this.state == 2) {
				// reiniciar el hilo de animacion
				this.ensureThread();
			} else if (this.state != 1 && this.state != 6 && this.state != 7) {
				touchDelay = 600;
			}
			this.state = state;
			activity.resetBackPressed();
			if (this.state == 18) {
				checkNewRecord();
				buildEndSprites();

			} else if (this.state == 1) {
				resetRound();
				createCard();
				startTimer();

			} else if (this.state == 4) {
				// State 4 is never kept: it becomes 1 with a new round, card and timer.
				this.state = 1;
				resetRound();
				createCard();
				startTimer();

			} else if (this.state == 6) {
				// Only a new card; round, score and timer carry on.
				createCard();

			} else if (this.state == 7) {
				// sumar a la ronda cuando se resuelve el nivel
				// en el modo timeTrial se vuelve a acumular un tiempo de juego
				this.state = 1;
				// Round goes up, the per-round counters reset, and mode 0 gets a fresh 60000 ms
				// timer.
				this.round++;
				resetRound();
				createCard();
				startTimer();

			} else if (this.state == 2) {
				// If the loop is running it is only told to stop. If it is already stopped, the
				// nested call returns at once to the previous state, running that state's entry
				// work again (state 1 resets the round), and the outer call still pauses the
				// timer.
				if (drawThread.isRunning()) {
					drawThread.setRunning(false);
				} else {
					setState(previousState);
					this.ensureThread();
				}

				if (gameTimer != null) {
					gameTimer.pause();
				}

			} else if (this.state == 0) {
				// The state is already 0 here, so !isLoading() reduces to ready. The cache is
				// cleared once markReady has run, or on the first entry from the loading state -2.
				if (!this.isLoading() || previousState == -2) {
					BitmapPool.clearCache();
				}
				buildMenuSprites();

			} else if (this.state == 8 || this.state == 9) {

				// States 9 and 8 both continue as state 1 without resetting the round or the
				// timer; 9 plays an effect and 8 deals a new card.
				if (this.state == 9) {
					this.state = 1;
					MusicManager.playEffect(15);
				}

				if (this.state == 8) {
					this.state = 1;
					this.createCard();
				}

			} else if (this.state == 19) {
				// Drops the scene and stops the timer, so collectBonus scores nothing afterwards.
				BitmapPool.clearCache();
				scene = null;
				stopTimer();
				buildEndSprites();
			} else if (this.state == 3) {
				attempts = 1;
				buildAttemptSprites();

			} else if (this.state == 10) {
				messageLines = ScoreStore.loadPage(this.category, this.variant, 1, this.getRowsPerPage() * 3, true);
				buildScoreSprites();
			} else if (this.state == 11) {
				// Resets paging but does not request data. setScores and setTotalPages enter this
				// state after data or a page count arrives.
				page = 1;
				selection = 1;
				buildScoreSprites();

			} else if (this.state == 13 || this.state == 20 || this.state == 21) {

				buildPopupSprites(pending);
			} else if (this.state == 12) {
				// States 12 and 22 take the same entry steps, starting again from round 1.
				round = 1;
				resetRound();
				setBusy();
				buildResultSprites();

			} else if (this.state == 22) {
				round = 1;
				resetRound();
				setBusy();
				buildResultSprites();

			} else if (this.state == 14) {
				// States 14 and 15 page the popup by getRowsPerPage() * 3 items, which is 9 by
				// default, and then return to the popup state. Example: pending goes from 1 to 10
				// to 19. Going back from 1 gives -8, which resets pending to 1 and leaves to the
				// results state, 22 when coming from 21 and 12 otherwise.
				pending += this.getRowsPerPage() * 3;
				this.state = previousState;
				buildPopupSprites(pending);
			} else if (this.state == 15) {
				pending -= this.getRowsPerPage() * 3;
				if (pending <= 0) {
					pending = 1;
					if (previousState == 21) {
						this.setState(22);
					} else {
						this.setState(12);
					}
				} else {
					this.state = previousState;
					buildPopupSprites(pending);
				}
			} else if (this.state == 16) {
				buildHelpSprites();
			}

			// With no draw loop running, one frame is drawn so the new state shows at once.
			if (drawThread != null && !drawThread.isRunning()) {
				drawThread.drawFrame();
			}
		}

	}

	public final int getState() {
		return this.state;
	}

	public final void resetPending() {
		pending = 1;
	}

	protected void buildPopupSprites(int items) {

		popupSprites.clear();

	}

	public int getTopMargin() {
		return topMargin;
	}

	/**
	 * Example: totalTime 60000 and elapsed 15000 leave 45000. After extendTime(5000), the next
	 * call with elapsed 15000 gives 50000.
	 */
	public final void setElapsedTime(int elapsed) {
		// Time added by extendTime shows up at the next call.
		remainingTime = totalTime - elapsed;
	}

	public void collectBonus() {
		int points = 0;

		// Scene state 5 is worth a flat 50, states 3 and 4 use the scene's own scores, and with no
		// scene 0 is added. addScore keeps the total at 0 or above.
		if (scene != null) {
			if (scene.isState(5)) {
				points = 50;
			} else if (scene.isState(3)) {
				points = scene.getMatchScore();
			} else if (scene.isState(4)) {
				points = scene.getMismatchScore();
			}
		}
		addScore(points);
	}

	public void extendTime(int dt) {
		if (state != 18 && mode == 0) {
			totalTime += dt;

			// Under a second the label shows milliseconds. Otherwise it shows whole seconds,
			// truncated: 2500 gives "+2 s".
			if (dt < 1000) {
				addFloatingText("+" + dt + " ms", 0, topMargin / 4);
			} else {
				addFloatingText("+" + dt / 1000 + " s", 0, topMargin / 4);
			}
		}
	}

	/**
	 * Counts frames in the loading states so the status text is drawn only on even frames.
	 */
	int frameCounter = 0;

	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas == null) {
			// nothing to do
		} else if (state == -2) {
			// dibujar un mensaje
			if (getWidth() != 0 && frameCounter % 2 == 0) {
				drawStatusText(canvas, this.getText(7));
			}
			frameCounter++;
		} else if (state == -1) {
			// dibujar un mensaje
			if (getWidth() != 0 && frameCounter % 2 == 0) {
				drawStatusText(canvas, this.getText(7));
			}
			frameCounter++;

		} else {
			// State 0 draws the cached background, state 3 only clamps attempts, and other states
			// get the accent fill when colorMode is 1. The HUD is drawn next, under the state's
			// own content.
			if (state == 0) {
				if (backgroundBitmap == null) {
					backgroundBitmap = BitmapPool.getBitmap(getBackgroundResource());
				}

				if (backgroundBitmap != null) {
					canvas.drawBitmap(backgroundBitmap, 0, 0, null);
				}

			} else if (state == 3) {
				// Keeping attempts at 4 or less means the type-21 sprite below is hidden once it
				// reaches 4.
				if (attempts > 4) {
					attempts = 4;
				}
			} else if (colorMode == 1) {
				canvas.drawColor(getAccentColor());
			}

			if (state == 1 || state == 2 || state == 6 || state == 8 || state == 9 || state == 18 || state == 19) {
				this.drawHud(canvas);
			}

			if (state == 0) {
				for (int i = menuSprites.size() - 1; i >= 0; i--) {
					ButtonSprite s = (ButtonSprite) menuSprites.get(i);
					s.draw(canvas);
				}

			} else if (state == 1 || state == 6 || state == 7 || state == 2) {
				this.drawPlay(canvas);

			} else if (state == 8 || state == 9) {
				this.drawPlay(canvas);

			} else if (state == 18 || state == 19) {
				this.drawEndScreen(canvas);

			} else if (state == 3) {
				for (int i = gameSprites.size() - 1; i >= 0; i--) {
					ButtonSprite s = (ButtonSprite) gameSprites.get(i);
					if (s.getType() != 21) {
						s.draw(canvas);
					} else if (attempts < 4) {
						// mostrar el boton de regreso
						s.draw(canvas);
						s.setVisible(true);
					} else {
						s.setVisible(false);
					}
				}

			} else if (state == 10) {
				this.drawScoreboard(canvas);
			} else if (state == 11) {

				this.drawHighscores(canvas, page);
			} else if (state == 12 || state == 22) {
				this.drawResults(canvas);
			} else if (state == 13 || state == 20 || state == 21) {
				this.drawPopup(canvas);
			} else if (state == 16) {
				this.drawHelp(canvas);
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			synchronized (getHolder()) {

				float sx = event.getX();
				float sy = event.getY();
				// Only ACTION_DOWN events count, and only when more than touchDelay ms have passed
				// since the last accepted one. Every event is still consumed because the method
				// returns true.
				if (System.currentTimeMillis() - lastTouchTime > touchDelay && event.getAction() == MotionEvent.ACTION_DOWN) {
					lastTouchTime = System.currentTimeMillis();
					// Each state hands the tap to its own sprite list, walked from the end so the
					// top-most sprite wins, or to onTap for states 1, 6 and 7.
					if (state == 0) {

						for (int i = menuSprites.size() - 1; i >= 0; i--) {
							ButtonSprite s = (ButtonSprite) menuSprites.get(i);
							if (s.contains(sx, sy)) {
								s.onClick();
								break;
							}
						}
					} else if (state == 1 || state == 7) {
						this.onTap(sx, sy);
					} else if (state == 6) {
						onTap(sx, sy);
					} else if (state == 8 || state == 9) {
						tapSprites(sx, sy);
					} else if (state == 18 || state == 19) {
						tapSprites(sx, sy);
					} else if (state == 3) {
						tapSprites(sx, sy);
					} else if (state == 10) {

						tapSprites(sx, sy);
					} else if (state == 11) {
						tapSprites(sx, sy);
					} else if (state == 12 || state == 22) {
						for (int i = resultSprites.size() - 1; i >= 0; i--) {
							ButtonSprite s = (ButtonSprite) resultSprites.get(i);
							if (s.contains(sx, sy)) {
								s.onClick();
								break;
							}
						}
					} else if (state == 13 || state == 20 || state == 21) {
						for (int i = popupSprites.size() - 1; i >= 0; i--) {
							ButtonSprite s = (ButtonSprite) popupSprites.get(i);
							if (s.contains(sx, sy)) {
								s.onClick();
								break;
							}
						}
					} else if (state == 16) {
						for (int i = helpSprites.size() - 1; i >= 0; i--) {
							ButtonSprite s = (ButtonSprite) helpSprites.get(i);
							if (s.contains(sx, sy)) {
								s.onClick();
								break;
							}
						}
					}
				}
			}

		} catch (OutOfMemoryError e) {
			Log.e("GameView", "onTouchEvent::Error de memoria", e);
			// Any error, out-of-memory included, while handling a tap moves to state 19, which
			// clears the bitmap cache and stops the timer.
			this.setState(19);
		} catch (Exception e) {
			Log.e("GameView", "onTouchEvent::Excepci\u00f3n", e);
			this.setState(19);
		}

		return true;
	}

	public final int getDifficulty() {
		return difficulty;
	}

	public void offerSubmit(int level) {
		// In states 20 and 10 the stored local record for the level is offered. In state 18 the
		// current level, mode, difficulty and score are offered. Other states do nothing.
		if (state == 20 || state == 10) {
			// A missing record shows text 22 as a toast.
			String record = ScoreStore.getLevelRecord(category, variant, level);
			if (record == null) {
				activity.showToast(getText(22));
			} else {
				// The record is "level_score".
				String[] parts = record.split("_");
				activity.showSubmitDialog(parts[0], this.category, this.variant, parts[1]);
			}
		} else if (state == 18) {
			activity.showSubmitDialog("" + level, mode, difficulty, "" + score);
		}
	}

	public final void nextPage() {
		// setPage requests the next page when in state 11.
		page++;
		setPage(page);
	}

	public void fetchScores(int categoryIndex) {
		message = null;

		// Request kind 0, with the integers in order page, game code, category, variant and
		// category index.
		new ServerRequestTask(this, 0).execute(new Integer[] { page, this.getGameCode(), this.category, this.variant, categoryIndex });

		if (message != null) {
			this.activity.showToast(message);
		}
	}

	public final void incrementAttempts() {
		attempts++;
	}

	public final void setTotalPages(int pages) {
		// -1 means the server gave no page count and also sets a connection message. State 11
		// then shows the result.
		totalPages = pages;
		if (totalPages == -1) {
			message = "Error: Server not response, check your connection";
		}
		this.setState(11);
	}

	public final String getStringRes(int resourceId) {
		Context context = this.getContext();

		// Without a context an empty string is returned.
		return context != null ? context.getString(resourceId) : "";
	}

	public final String getText(int resourceId) {
		return activity != null ? this.activity.getResourceString(resourceId) : "";
	}

	public final void goBack() {
		// Restarts the draw loop and resumes a paused timer. A stopped timer is replaced by one
		// that starts from the remaining time.
		if (state == 1 || state == 6 || state == 2) {
			// reiniciar el hilo de animacion
			ensureThread();

			if (gameTimer != null) {
				gameTimer.resume();
			}
			// a timer stopped when the activity left is followed by one that goes on from the time left
			if (gameTimer != null && !gameTimer.running) {
				totalTime = remainingTime;
				startTimer();
			}
		}
		// The state is set directly and not through setState, so no entry work runs and no sprites
		// are rebuilt. After onBack from state 1 into state 2, goBack returns to 1 with the round
		// intact.
		state = previousState;
	}
}
