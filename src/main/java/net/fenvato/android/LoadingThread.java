/*
 * Background thread that feeds loading progress to the given handler as message what 0, with the
 * percentage in arg1. Ten steps of 10 reach exactly 100.
 */
package net.fenvato.android;

import android.os.Handler;

/**
 * Reports the loading progress, 10 % every 100 ms, to the dialog's handler.
 */
final class LoadingThread extends Thread {

	final BaseMainActivity activity;
	private final Handler handler;

	LoadingThread(BaseMainActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	@Override
	public final void run() {
		try {
			for (int progress = 10; progress <= 100; progress += 10) {
				sleep(100);
				handler.sendMessage(handler.obtainMessage(0, progress, 0));
			}
		} catch (InterruptedException e) {
			// An interrupt still sends 100, so a receiver that closes on 100 always gets its final
			// message.
			handler.sendMessage(handler.obtainMessage(0, 100, 0));
		}
	}
}
