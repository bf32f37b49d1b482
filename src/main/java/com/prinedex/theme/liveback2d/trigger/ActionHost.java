package com.prinedex.theme.liveback2d.trigger;

import android.content.Context;

/**
 * Operations the action runner needs from the element that hosts the actions: states, targets,
 * pages, playback and screen geometry.
 */
public interface ActionHost {
	public boolean hasState(String stateName);
	
	public Layer findTarget(String name);
	
	public void setState(String stateName);
	
	public ActionHost findChild(String alias);

	public void removeTarget(String targetName);
	
	public void setIndex(int index);

	public int getPageCount();
	public int getPageIndex();
	
	public Layer getCurrentTarget();

	public void restart();
	
	public void pauseAll();
	
	public void resumeAll();
	
	public void setFlag(String varName, boolean value);
	
	public void setLocked(boolean lock);

	public void setPage(int idx);
	
	public String getPageName();

	public boolean isPlaying();

	public float getScale();
	
	public int getWidth();

	public int getHeight();
	
	public int getOffsetX();
	
	public int getOffsetY();

	public int getCenterX();

	public int getCenterY();

	public float getDensity();

	public Context getContext();
	
}
