/*
 * Opens activities through Robolectric controllers and records each one in opened and visited,
 * which close() tears down and empties. The Surface shadow gives each SurfaceView a bitmap-backed
 * Holder. surface() fires that holder's callbacks so the app starts drawing, and every posted
 * frame lands in frame. Every input helper ends with idle(), which advances the main looper and
 * real time together, so posted tasks and other threads both react before the caller checks.
 */
package net.garlelia.android.tale_puzzles_4_kids;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.fenvato.android.BaseGameView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays the phone's part around the app under Robolectric: the launcher that follows each started
 * activity, the game view's surface (a canvas over a screen bitmap, so the app's DrawThread draws
 * real frames), the clock, touches, keys and dialogs.
 */
public final class Phone {

	/** The last frame the app's DrawThread posted. */
	public static volatile Bitmap frame;
	/** The activities the launcher opened, in order. */
	public static final List<String> visited = new ArrayList<String>();
	/**
	 * Every controller that launch(), main() or open() created is listed here, so close() can shut
	 * all of them down.
	 */
	private static final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Holds MainActivity's controller for the current run, set by launch() or main().
	 */
	public static ActivityController<MainActivity> controller;

	@Implements(SurfaceView.class)
	public static class Surface extends ShadowSurfaceView {
		@RealObject SurfaceView real;
		private final Holder holder = new Holder(this);

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	static final class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
		private final Surface owner;
		private Bitmap screen;

		Holder(Surface owner) {
			this.owner = owner;
		}

		@Override
		public Canvas lockCanvas() {
			SurfaceView v = owner.real;
			// The bitmap is reused until the view's size changes. The view must already have a
			// nonzero width and height, because createBitmap rejects zero.
			if (screen == null || screen.getWidth() != v.getWidth() || screen.getHeight() != v.getHeight()) {
				screen = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			}
			return new Canvas(screen);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			// A read-only copy is published, so drawing the next frame into screen never alters a
			// frame already handed out. volatile makes each new copy visible to other threads.
			frame = screen.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	private Phone() {
	}

	/** Starts the app from its launcher intent and follows each activity it starts until MainActivity. */
	public static MainActivity launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity current = open(intent);
		// Follows each intermediate activity to the one it starts, polling every 50 ms for up to
		// 10 s. An activity that starts nothing ends the launch with an exception.
		while (!(current instanceof MainActivity)) {
			Intent next = null;
			for (int ms = 0; next == null && ms < 10000; ms += 50) {
				idle(50);
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			if (next == null) {
				throw new IllegalStateException(current + " started no activity");
			}
			current = open(next);
		}
		controller = (ActivityController<MainActivity>) opened.get(opened.size() - 1);
		return surface((MainActivity) current);
	}

	/** MainActivity as the app opens it, behind the licence check. */
	public static MainActivity main() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		opened.add(controller);
		return surface(controller.get());
	}

	/** Closes what the test opened, so no draw thread outlives it. */
	public static void close() {
		for (ActivityController<? extends Activity> c : opened) {
			c.pause().stop().destroy();
		}
		// The lists are static and shared by all tests, so they are emptied here for the next
		// test.
		opened.clear();
		visited.clear();
		idle(200);
	}

	private static Activity open(Intent intent) throws Exception {
		// The class comes from the intent's explicit component, so an intent without one cannot be
		// opened.
		Class<?> type = Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> c = Robolectric.buildActivity(type.asSubclass(Activity.class), intent);
		opened.add(c);
		visited.add(type.getSimpleName());
		return c.setup().get();
	}

	/** Fires the game view's surface callbacks with its size, as the phone's window does. */
	public static MainActivity surface(MainActivity activity) {
		// idle(0) still makes one pass over the main looper, so tasks that setup() left run before
		// the view's size is read.
		idle(0);
		BaseGameView view = activity.gameView;
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback cb : ((Holder) holder).getCallbacks()) {
			cb.surfaceCreated(holder);
			cb.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		}
		idle(100);
		return activity;
	}

	/** Lets real and Robolectric time pass, running what the main looper holds. */
	public static void idle(int ms) {
		do {
			// Time moves in slices of at most 20 ms, each slept and then given to the looper. For
			// example, idle(50) runs slices of 20, 20 and 10, and idle(0) runs one slice of 0.
			int step = Math.min(ms, 20);
			try {
				Thread.sleep(step);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			ms -= step;
		} while (ms > 0);
	}

	public static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both the current uptime, and the event is recycled once it
		// has been dispatched.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	public static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		idle(700);
	}

	public static void drag(View view, float x1, float y1, float x2, float y2) {
		touch(view, MotionEvent.ACTION_DOWN, x1, y1);
		idle(50);
		// Four moves at the quarter points. From (0, 0) to (100, 40) they fall at (25, 10), (50,
		// 20), (75, 30) and (100, 40), and the finger lifts at the last point.
		for (int i = 1; i <= 4; i++) {
			touch(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
			idle(20);
		}
		touch(view, MotionEvent.ACTION_UP, x2, y2);
		idle(700);
	}

	public static void key(Activity activity, int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle(100);
	}

	/** The showing dialog, or null. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog is checked, so an older one still showing beneath it is never
		// returned.
		return d != null && d.isShowing() ? d : null;
	}

	public static void press(boolean yes) {
		// Does nothing when no dialog is showing. A showing dialog must be an AlertDialog for the
		// cast to hold.
		if (dialog() == null) {
			return;
		}
		((AlertDialog) dialog()).getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(100);
	}

	public static void type(String text) {
		if (dialog() == null) {
			return;
		}
		// Fills the dialog's first text field. If the dialog has none, edit() returns null and
		// this call fails.
		edit().setText(text);
	}

	/** The showing dialog's text field. */
	public static EditText edit() {
		return findEdit(dialog().getWindow().getDecorView());
	}

	private static EditText findEdit(View v) {
		// Searches depth first in child order, so the first EditText in the layout is the one
		// returned.
		if (v instanceof EditText) {
			return (EditText) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = findEdit(((ViewGroup) v).getChildAt(i));
				if (e != null) {
					return e;
				}
			}
		}
		return null;
	}
}
