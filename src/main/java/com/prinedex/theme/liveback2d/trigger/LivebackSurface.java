package com.prinedex.theme.liveback2d.trigger;

import android.graphics.drawable.BitmapDrawable;

import com.prinedex.theme.liveback2d.transition.Transition;

/**
 * Host surface of the Liveback renderer, giving control over its images,
 * position, angle, scale and alpha.
 */
public interface LivebackSurface extends ActionHost {

	void setForeground(BitmapDrawable srcLayer);

	void setBackground(BitmapDrawable destLayer);

	@Override
	int getLeft();

	@Override
	int getTop();

	/**
	 * Sets the angle in degrees.
	 */
	void setAngle(int angle);

	/**
	 * Sets the scale in percent.
	 */
	void setScale(int scale);

	int getAngle();

	int getScale();

	/**
	 * Sets the surface alpha.
	 */
	void setAlpha(int alpha);

	int getAlpha();

	void setTransition(Transition transition, boolean forward);

	/**
	 * Moves the surface.
	 * 
	 * @param left The new left edge
	 * @param top The new top edge
	 */
	void setPosition(int left, int top);

	/**
	 * Called when an animation of the surface starts; the scene keeps redrawing until it stops.
	 */
	void startAnimation();

	/**
	 * Called when that animation finishes.
	 */
	void stopAnimation();
}
