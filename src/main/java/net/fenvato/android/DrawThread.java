/*
 * Runs the render loop on its own thread. Each pass locks the view's surface canvas, clears it to
 * transparent, lets the view draw, and posts the canvas. setRunning(true) must come before start,
 * because run returns as soon as running is false.
 */
package net.fenvato.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

public final class DrawThread extends Thread{
	
    long frameDelay = 100L;
    private BaseGameView view;
    private volatile boolean running = false;
    private Canvas c;
    
    public DrawThread(BaseGameView view) {
    	this.view = view;
    	c = new Canvas();
    }

	public final BaseGameView getView() {
		return view;
	}

	public final void setRunning(boolean run) {
        running = run;
    }
    
    public final boolean isRunning() {
    	return running;
    }
  
    public final void halt() {
    	running = false;
    	// The interrupt wakes a pending sleep; run swallows the exception and then sees running
    	// false.
    	super.interrupt();
    }
    
	public final void drawFrame() {
		Canvas canvas = null;
		try {
		    canvas = view.getHolder().lockCanvas();
		    synchronized (view.getHolder()) {
		       	canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		        view.onDraw(canvas);
		    }
		} catch (Exception e) {
		   e.printStackTrace();
		} finally {
		   if (canvas != null) {
		        view.getHolder().unlockCanvasAndPost(canvas);
		    }
		}
	}
    
    public final void run() {
		 while(running) {
			 long start = System.currentTimeMillis();
			 drawFrame();
			 // The loop aims at one frame every 100 ms: a 30 ms draw sleeps 70 ms, and slow frames
			 // still sleep at least 10 ms.
			 frameDelay = 100L-(System.currentTimeMillis()-start);
			 try {
		        sleep(Math.max(10, frameDelay));
			 } catch(Exception e) {};	
		 }
     }
    
}
