package com.prinedex.theme.liveback2d.trigger;

import android.graphics.drawable.BitmapDrawable;

import com.prinedex.theme.liveback2d.transition.Transition;

/**
 * Host surface of the Liveback renderer, giving control over its layers,
 * offsets, alpha and size.
 */
public interface LivebackSurface extends ActionHost {

	void setForeground(BitmapDrawable srcLayer);

	void setBackground(BitmapDrawable destLayer);

	@Override
	int getWidth();

	@Override
	int getHeight();

	/**
	 * Sets the horizontal offset.
	 */
	void setOffsetX(int offsetX);

	/**
	 * Sets the vertical offset.
	 */
	void setOffsetY(int offsetY);

	int getOffsetX2();

	int getOffsetY2();

	/**
	 * Sets the surface alpha.
	 */
	void setAlpha(int alpha);

	int getIndex();

	void applyLayer(Transition transition, boolean forced);

	/**
	 * Sets the new size of the drawable surface.
	 * 
	 * @param width The width of the desired surface size
	 * @param height The height of the desired surface size
	 */
	void setSize(int width, int height);

	/**
	 * Redraws the scene; called when an item resets.
	 */
	void refreshScene();

	/**
	 * Notified after a scheme item finishes.
	 */
	void onLayoutChanged();
}
