/*
 * Keeps one shared cache of resource bitmaps, decoded and resized by the view's scale correction.
 * Only the private constructor, run through getInstance, stores the view and creates the map, so
 * getInstance must run before getBitmap, loadBitmap, loadResource or clearCache. getBitmap decodes
 * on a miss or a recycled entry and caches the result. loadBitmap decodes a fresh copy without
 * caching it, and loadResource returns the unscaled resource.
 */
package net.fenvato.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.HashMap;

public final class BitmapPool{
	
	private static BaseGameView gameView = null;
	private static HashMap cache = null;
	private static BitmapPool instance = null;
	/**
	 * This is the power-of-two decode divisor from the most recent createScaledBitmap call, shared
	 * by all calls.
	 */
	private static int sampleSize = 1;
	
	private BitmapPool(BaseGameView gameView) {
		BitmapPool.gameView = gameView;
		cache=new HashMap();
	}
	
	public final static Bitmap getBitmap(int res) {
		Bitmap bmp=(Bitmap)cache.get(res);
		// A recycled bitmap can no longer be drawn, so it is treated as a miss and decoded again.
		if(bmp==null || bmp.isRecycled()) {
			bmp = createScaledBitmap(res);
			Bitmap old = (Bitmap)cache.get(res);
			if(old!=null) {
				old.recycle();
				if (!gameView.isLoading()) System.gc();
			}
			cache.put(res, bmp);
		}
		return bmp;
	}
	
	public static synchronized BitmapPool getInstance(BaseGameView gameView) {
		// Later calls return the first instance and ignore their argument.
		if (instance == null) instance = new BitmapPool(gameView);		
		return instance;
	}
	
	public static void clearCache() {
		// While the view is loading nothing is cleared, and clearBusy is skipped too.
		if (cache != null && !gameView.isLoading()) {
			cache.clear();
			System.gc();
			gameView.clearBusy();
		}
	}
	
	public final static Bitmap loadBitmap(int res) {
		return createScaledBitmap(res);
	}
	
	public final static Bitmap loadResource(int res) {
		return BitmapFactory.decodeResource(gameView.getResources(), res);
	}
	
	private static Bitmap createScaledBitmap(int res) {
		Bitmap bmp = null;		
		try {
			BitmapFactory.Options options_image = new BitmapFactory.Options();
			options_image.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(gameView.getResources(), res, options_image);
			
			// This is the target width in source pixels: outWidth 800 with scale correction 0.3
			// gives 240.
			int requiredLength = Math.round(options_image.outWidth * gameView.getScaleCorrection());

			int width = options_image.outWidth;
		    int height = options_image.outHeight;
		    // With 800 and 240, the loop runs once (400 >= 240, so sampleSize becomes 2), then
		    // stops at 200 < 240. A correction above one half leaves sampleSize at 1.
		    sampleSize = 1;
		    // Mayor potencia de 2 que no reduzca el ancho por debajo del requerido
		    while ((width/2) >= requiredLength) {
		    	width /= 2;
		        sampleSize *= 2;
		    }
		    
		    // Decode bitmap with inSampleSize set
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inSampleSize = sampleSize;
		    bmp = BitmapFactory.decodeResource(gameView.getResources(), res,options);
			
			Log.d("BitmapPool","createScaledBitmap");
			Log.d("BitmapPool","createScaledBitmap bmp.getWidth()="+bmp.getWidth()+" bmp.getHeight()="+bmp.getHeight()+
	                " scale="+sampleSize+" gameView.getScaleCorrection()="+gameView.getScaleCorrection());
			
			// Multiplying by sampleSize undoes the subsampling, so the final size is the source
			// size times the correction: 400*2*0.3 = 240.
			int bmpHeight = (int) (bmp.getHeight()*sampleSize*gameView.getScaleCorrection());
			int bmpWidth = (int) (bmp.getWidth()*sampleSize*gameView.getScaleCorrection());
			int gameHeight = gameView.getHeight();
			int gameWidth = gameView.getWidth();
			Log.d("BitmapPool","createScaledBitmap bmpWidth="+bmpWidth+" bmpHeight="+bmpHeight);
			Log.d("BitmapPool","createScaledBitmap gameWidth="+gameWidth+" gameHeight="+gameHeight);
			bmp = Bitmap.createScaledBitmap(bmp,bmpWidth, bmpHeight, true);
		}catch(Exception e) {
			// On failure, bmp keeps its last value: null if decoding failed, or the unscaled
			// decode if only the resize failed.
			Log.e("BitmapPool", "Excepcion en getScaledBitmapResource", e);
		}
		return bmp;
	}

}
