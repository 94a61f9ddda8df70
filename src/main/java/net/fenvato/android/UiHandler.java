/*
 * Receives progress messages on the main thread and sets the loading dialog's bar to arg1. At 100
 * or more it dismisses dialog 0.
 */
package net.fenvato.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Moves the loading dialog's progress and closes dialog 0 when it is done.
 */
final class UiHandler extends Handler {

	final BaseMainActivity activity;

	UiHandler(BaseMainActivity activity) {
		// Bound to the main looper, so dialog updates run on the UI thread whichever thread sends
		// the messages.
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		activity.progressDialog.setProgress(msg.arg1);
		// LoadingThread always ends by sending 100, even when interrupted, so the dialog always
		// closes.
		if (msg.arg1 >= 100) {
			activity.dismissDialog(0);
		}
	}
}
