/*
 * Declares the operations that trigger actions perform on the object they run against: finding
 * layers and child hosts, switching state, enabling triggers, pausing, resuming or cancelling
 * work, and reading or changing position, size, scale, text, visibility and touch coordinates.
 */
package com.prinedex.theme.liveback2d.trigger;

import android.content.Context;

public interface ActionHost {
	public boolean isTriggerEnabled(String name);
	
	public Layer findTarget(String name);
	
	public void setState(String stateName);
	
	public ActionHost findChild(String alias);

	public void setText(String text);
	
	public void setTop(int top);

	public int getWidth();
	public int getHeight();
	
	/**
	 * ActionStep.run calls this on every step to reach the layer with which steps register and
	 * unregister themselves.
	 */
	public Layer getCurrentTarget();

	public void pauseAll();
	
	public void resumeAll();
	
	public void cancelAll();
	
	public void setTriggerEnabled(String name, boolean enabled);
	
	public void setVisible(boolean visible);

	public void setLeft(int left);
	
	public String getText();

	public boolean isVisible();

	public float getScaleX();
	
	public int getLeft();

	public int getTop();
	
	public int getTouchDeltaX();
	
	public int getTouchDeltaY();

	public int getTouchX();

	public int getTouchY();

	public float getScaleY();

	public Context getContext();
	
}
