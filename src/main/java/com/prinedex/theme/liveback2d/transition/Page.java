package com.prinedex.theme.liveback2d.transition;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Supplies the old and new content that a Transition draws.
 */
public interface Page {
	/**
	 * Used by Transition as the width factor.
	 */
	int getPageCount();
	
	/**
	 * Used by Transition as the height factor.
	 */
	int getPageIndex();
	
	void drawOld(Canvas canvas, Paint paint);
	
	void drawNew(Canvas canvas, Paint paint);
	
	int getX();

	int getY();
	
	float getDensity();
	
	float getScale();

}
