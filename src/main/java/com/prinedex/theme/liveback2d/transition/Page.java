package com.prinedex.theme.liveback2d.transition;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Supplies the old and new content that a Transition draws.
 */
public interface Page {
	/**
	 * Width of the content before scaling.
	 */
	int getWidth();
	
	/**
	 * Height of the content before scaling.
	 */
	int getHeight();
	
	void drawOld(Canvas canvas, Paint paint);
	
	void drawNew(Canvas canvas, Paint paint);
	
	int getX();

	int getY();
	
	float getScaleY();
	
	float getScaleX();

}
