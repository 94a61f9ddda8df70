/*
 * The first word of each line picks a Phone call against the launched activity or its gameView. A
 * step's report is built only after the call, including its built-in idle time, has returned, so
 * state, toasts and dialog reflect that step. Blank lines and unknown commands print nothing.
 */
package net.garlelia.android.tale_puzzles_4_kids;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start here: launches it as a phone does, then runs the script named by -Dscript, one
 * step a line (tap X Y, drag X1 Y1 X2 Y2, back, menu, home, wait MS, shot FILE.png, dialog yes|no,
 * type TEXT), printing the game's state, any new toast and the showing dialog's title after each.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Surface.class)
public class AppLauncher {

	@Test
	public void run() throws Exception {
		MainActivity activity = Phone.launch();
		int toasts = 0;
		BufferedReader script = Files.newBufferedReader(Paths.get(System.getProperty("script")));
		for (String line = script.readLine(); line != null; line = script.readLine()) {
			// The limit of 2 keeps everything after the command in one piece, so type receives its
			// text with inner spaces intact. A blank line gives an empty command and falls to
			// default.
			String[] w = line.trim().split("\\s+", 2);
			String[] a = w.length > 1 ? w[1].split("\\s+") : new String[0];
			switch (w[0]) {
			case "tap": Phone.tap(activity.gameView, Float.parseFloat(a[0]), Float.parseFloat(a[1])); break;
			case "drag": Phone.drag(activity.gameView, Float.parseFloat(a[0]), Float.parseFloat(a[1]),
				Float.parseFloat(a[2]), Float.parseFloat(a[3])); break;
			case "back": Phone.key(activity, KeyEvent.KEYCODE_BACK); break;
			case "menu": Phone.key(activity, KeyEvent.KEYCODE_MENU); break;
			// Takes MainActivity's controller, stored by launch(), through pause, stop, restart
			// and resume.
			case "home": Phone.controller.pause().stop().restart().resume(); Phone.idle(100); break;
			case "wait": Phone.idle(Integer.parseInt(a[0])); break;
			case "shot":
				// the window as the phone shows it: the layout's background under the last frame
				View root = activity.getWindow().getDecorView();
				Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(screen);
				root.draw(canvas);
				// The decor view's draw() leaves out what a SurfaceView shows, so the last posted
				// frame is drawn over it at the game view's offset in the window.
				int[] at = new int[2];
				activity.gameView.getLocationInWindow(at);
				canvas.drawBitmap(Phone.frame, at[0], at[1], null);
				try (FileOutputStream out = new FileOutputStream(a[0])) {
					screen.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				break;
			case "dialog": Phone.press(a[0].equals("yes")); break;
			case "type": Phone.type(w.length > 1 ? w[1] : ""); break;
			// Skips the report, so unknown commands leave no output line.
			default: continue;
			}
			StringBuilder out = new StringBuilder(line.trim() + " -> state " + activity.gameView.getState());
			List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
			// toasts counts the toasts already reported across steps, so each step adds only those
			// shown since the previous report.
			for (; toasts < shown.size(); toasts++) {
				out.append(" | toast \"").append(ShadowToast.getTextOfLatestToast()).append('"');
			}
			Dialog d = Phone.dialog();
			if (d != null) {
				// A dialog that is not an AlertDialog is printed through its toString(), because
				// only alert titles are read.
				out.append(" | dialog \"").append(d instanceof AlertDialog ? shadowOf((AlertDialog) d).getTitle() : d).append('"');
			}
			System.out.println(out);
		}
	}
}
