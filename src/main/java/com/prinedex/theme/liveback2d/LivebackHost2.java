package com.prinedex.theme.liveback2d;

import android.content.Context;

/**
 * Host of the liveback items and their objects (LivebackManager2): objects are added to it and
 * removed from it, and read its size, bounds and scale.
 */
public interface LivebackHost2 {
	public Context getContext();

	public void addObject(LivebackComponent object, boolean immediate);

	public void addPendingObject(LivebackComponent object, boolean immediate);

	public void refresh();

	public void invalidate();

	public int getWidth();

	public int getHeight();

	public int getLeft();

	public int getTop();

	public int getRight();

	public int getBottom();

	public float getScaleX();

	public float getScaleY();
}
