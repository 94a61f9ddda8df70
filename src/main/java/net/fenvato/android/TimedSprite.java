/*
 * A short-lived text sprite, centred on the given point and kept inside the view. It counts down
 * one unit per draw and asks the view to remove it once its lifetime reaches zero.
 */
package net.fenvato.android;

import android.graphics.Canvas;
import android.graphics.Rect;

public final class TimedSprite extends Sprite {
	
	protected int  animationType = -1;
	protected int lifetime = 25;
	private float scale= 0.5f;
	private boolean enabled = false;
	
	
	/**
	 * Clase que representa una animación de un texto enviado desde el motor
	 * del juego.
	 * 
	 * @param gameView Referencia al objeto GameView de la aplicación
	 * @param text Texto que se utilizará para la animación
	 * @param initx Ubicación en el eje x del texto
	 * @param inity Ubicación en el eje y del texto
	 */
	public TimedSprite(BaseGameView gameView, String text, int initx, int inity) {
		this(gameView, text, initx, inity, (byte)0);
	}
	
	private TimedSprite(BaseGameView gameView,String text, int initx, int inity, byte ts) {
		super(gameView, text, initx, inity);
		this.animationType = -1;
		// animationType is set to -1 just above, so this chain always gives a lifetime of 5 draws
		// here.
		if (animationType == -1) this.lifetime = 5;
		else if (animationType == 0) this.lifetime = 12;
		else if (animationType == 1) this.lifetime = 25;
		else if (animationType == 2) this.lifetime = 12;
		else if (animationType == 3) this.lifetime = 25;
		else this.lifetime = 12;
		// Centring subtracts half the size, then clamping keeps the sprite on screen: a 100-wide
		// sprite on a 480-wide view at initx 20 gives 0, and at initx 470 gives min(420, 380) =
		// 380.
		setLeft(Math.round(Math.min(Math.max(initx-getWidth()/2, 0), gameView.getWidth()-getWidth())));
        setTop(Math.round(Math.min(Math.max(inity-getHeight()/2, 0), gameView.getHeight()-getHeight())));
	} 
        
	@Override
	public final void draw(Canvas canvas) {
		// Descontamos 1 a la vida total del objeto
        lifetime--;
        if(lifetime<=0){
        	// The sprite is still drawn on the frame in which it asks to be removed.
        	gameView.removeFloatingText(this);
        }       
        if(animationType == 3) {
	        // Type 3 grows by 0.05 per frame while 15 or more frames remain, then shrinks by 1/15
	        // per frame. It redraws the bitmap scaled about its centre and updates the bounds to
	        // match.
	        if (lifetime<15) this.scale -= 2f/30f;
	        else this.scale +=0.05f;
	        int left = Math.round(getCenterX()-(scale*getWidth())/2);
	        int top = Math.round(getCenterY()-(scale*getHeight())/2);
	        int right =Math.round(getCenterX()+(scale*getWidth())/2);
	        int bottom = Math.round(getCenterY()+(scale*getHeight())/2);
	        Rect dst = new Rect(left, top, right, bottom);
	        setBounds(dst);
	        Rect src = new Rect(0,0, getWidth(),getHeight());
	        canvas.drawBitmap(getBitmap(), src,dst , null);            
	    }else {
	    	super.draw(canvas);
	    }   
	 }
	
}
