package com.prinedex.theme.liveback2d;

import android.content.Context;

/**
 * Host of the liveback items and their objects (LivebackManager2): objects are added to it and
 * removed from it, and read its size, the touch and scale.
 */
public interface LivebackHost2 {
	public Context getContext();

	public void addObject(LivebackComponent object, boolean immediate);

	public void removeObject(LivebackComponent object, boolean immediate);

	public void startAnimation();

	public void stopAnimation();

	public int getWidth();

	public int getHeight();

	public int getTouchX();

	public int getTouchY();

	public int getTouchDeltaX();

	public int getTouchDeltaY();

	public float getScaleX();

	public float getScaleY();
}
