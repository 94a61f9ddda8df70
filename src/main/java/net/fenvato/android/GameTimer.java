/*
 * Counts elapsed play time on an AsyncTask background thread in tenth-of-a-second steps and
 * reports it to the view. The view must be the first argument to execute. runTimer keeps ticking
 * until stop is called, and pause freezes both the counters and the progress reports without
 * ending the loop.
 */
package net.fenvato.android;

import android.os.AsyncTask;

public final class GameTimer extends AsyncTask{
	
	BaseGameView view;
	volatile boolean running = false;
	volatile boolean paused = false;
	
	// Tiempo transcurrido
	int minutes= 0;
	int seconds = 0;
	int hours = 0;
	int tenths = 0;
	// tick interval in milliseconds
    private int interval = 100;
    
    public final int getElapsedMillis() {
    	// For example, 0 h, 1 min, 5 s and 3 tenths give 65000 + 300 = 65300 ms.
    	return ((hours * 3600 + minutes * 60 + seconds) * 1000) + (tenths * 100);
    }

    private Long runTimer(BaseGameView... param) {
    	// Ponemos running a true.
        running = true;
        view = param[0];
        try {
			while (running) {
			     // Si no estamos en pausa.
				 if(!paused) { 
					 // Sumamos una décima
					 tenths++;
					 // Carries cascade in order, from tenths to seconds to minutes to hours.
					 if(tenths == 10 ) { 
						 tenths = 0; 
						 seconds++; 
					 }
					 if(seconds == 60) {
						 seconds = 0; 
						 minutes++; 
					 }
					 if(minutes == 60)  {
						 minutes = 0; 
						 hours++;
					 }
				 }
				 // Each pass adds exactly one tenth, however long the sleep and the loop body
				 // actually took.
				 Thread.sleep(interval);
				 if(!paused) {
					 // Enviamos una notificación de progreso
					 Integer[] vals = { hours, minutes, seconds, tenths };
					 publishProgress(vals);
				 }
			 }
		} catch (InterruptedException e) {
			// An interrupt ends the loop, but running is left true.
			System.out.println(e.getMessage());
		}
		return 0L;
    }
        
    public final void pause() {
		paused = true;
	}
    
    public final void resume() {
    	paused= false;
	}
    
    public final void stop() {
        running = false;
    }
    
    protected final Object doInBackground(Object... param) {
    	BaseGameView[] args = (BaseGameView[]) param;
    	return runTimer(args);
    }
    
    protected final void onPostExecute(Object result) {}
    	
    protected final void onProgressUpdate(Object... values) {
    	// the published hours, minutes, seconds and tenths, not the counters the loop is changing
    	Integer[] t = (Integer[]) values;
    	view.setElapsedTime(((t[0] * 3600 + t[1] * 60 + t[2]) * 1000) + (t[3] * 100));
    }

}
