/*
 * Ties the game view to its drawing surface. Creation starts the draw thread. A size change
 * recomputes layout and marks the view ready. Destruction stops drawing and then asks the bitmap
 * pool to clear its cache.
 */
package net.fenvato.android;

import android.util.Log;
import android.view.SurfaceHolder;

final class GameSurfaceCallback implements SurfaceHolder.Callback{
	
	final BaseGameView view;

	GameSurfaceCallback(BaseGameView view) {
		this.view = view;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d("GameView", "SurfaceHolder.Callback()::::surfaceChanged width=" + width + " height=" + height);
		// The top margin is a quarter of the view height, for example 200 for an 800-pixel view.
		view.topMargin = view.getHeight()/4;
		// The background is decoded here only so its size can be logged; it is recycled and
		// cleared a few lines below, after setBusy.
		view.backgroundBitmap = BitmapPool.loadResource(view.getBackgroundResource());
		float scaleCorrection = view.getScaleCorrection();
		
		Log.d("GameView", "SurfaceHolder.Callback()::::surfaceChanged bmpLogo.width=" + 
			view.backgroundBitmap.getWidth() + " bmpLogo.height=" +  view.backgroundBitmap.getHeight());
		Log.d("GameView", "SurfaceHolder.Callback()::::surfaceChanged scaleCorrection=" + scaleCorrection);
		view.setBusy();
        
        if (view.backgroundBitmap != null) {
        	view.backgroundBitmap.recycle();
        	view.backgroundBitmap = null;
        }        
		// Only states -2 and -1 are reset to 0; any other state survives a surface change.
		if (view.state==-2 || view.state==-1) {
			view.setState(0);
		}
		
		BaseGameView.markReady(view);
	}

	
	public final void surfaceCreated(SurfaceHolder holder) {
		Log.d("GameView", "SurfaceHolder.Callback()::::surfaceCreated");
		// Iniciamos la animación de la vista
		BaseGameView.startDrawThread(view);
	}
	
	
	public final void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("GameView", "SurfaceHolder.Callback()::::surfaceDestroyed");
		BaseGameView.stopDrawThread(view);
		BitmapPool.clearCache();
	}
}
