package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.prinedex.theme.liveback2d.setting.LivebackSettingManager;
import com.prinedex.theme.themepackage.ThemePackage;

import org.xmlpull.v1.XmlPullParser;

/**
 * LivebackType
 * Base object type of any liveback entry.
 */
public abstract class LivebackType {

	protected SurfaceHolder holder;
	
	/**
	 * Starts at 1; the meaning of state values is defined by callers of setState.
	 */
	protected int state = 1;
	protected String name;
	protected Context context;
	/**
	 * Decay type chosen by setDecay; zero until set.
	 */
	protected int decay = 0;
	protected boolean paused = false;
	protected float scale;
	
	/**
	 * Constructor
	 * @param c Application context.
	 */
	public LivebackType(Context c) {
		context = c;
	}
	
	public final void setHolder(SurfaceHolder h) {
		holder = h;
	}
	public final String getName() {
		return name;
	}
	public final void setState(int s) {
		state = s;
	}
	/**
	 * Handles a touch event.
	 * @param event {@link MotionEvent} object.
	 * @return false by default.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
	/**
	 * Sets the decay type.
	 * @param d decay type.
	 */
	public void setDecay(int d) {
		decay = d;
	}
	/**
	 * Sets the scale.
	 * @param s scale
	 */
	public void setScale(float s) {
		scale = s;
	}
	/**
	 * Default does nothing; subclasses override to read user settings.
	 */
	public void applySettings(LivebackSettingManager manager) { }
	public abstract void createObject();
	/**
	 * this parses the {@link LivebackType} objects' attribute/element.
	 * every {@link LivebackType} objects and derived objects must implement this.
	 * @param xpp xml pull parser, points object start tag.
	 * @param pkg theme package used for resource manager.
	 * @return if theme package loads successfully, return true.
	 */
	public abstract boolean loadScheme(XmlPullParser xpp, ThemePackage pkg);
	/**
	 * Resets the offset.
	 */
	public abstract void resetOffset();
	/**
	 * Life cycle.
	 */
	public void resume() {
		// Only clears the flag; subclasses that run timers must restart them themselves.
		paused = false;
	}
	/**
	 * Life cycle.
	 */
	public void pause() {
		paused = true;
	}
	public final boolean isPaused() {
		return this.paused;
	}
}
