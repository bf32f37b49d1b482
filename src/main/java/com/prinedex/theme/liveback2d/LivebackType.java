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
	 * Starts at 1, a single workspace.
	 */
	protected int workspaceCount = 1;
	protected String name;
	protected Context context;
	/**
	 * The workspace the host shows; zero until set.
	 */
	protected int currentWorkspace = 0;
	protected boolean running = false;
	protected float offset;
	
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
	public final void setWorkspaceCount(int count) {
		workspaceCount = count;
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
	 * Sets the current workspace.
	 * @param workspace index of the workspace.
	 */
	public void setCurrentWorkspace(int workspace) {
		currentWorkspace = workspace;
	}
	/**
	 * Sets the scroll offset.
	 * @param offset 0 at the first workspace, 1 at the last
	 */
	public void setOffset(float offset) {
		this.offset = offset;
	}
	/**
	 * Default does nothing; subclasses override to read user settings.
	 */
	public void applySettings(LivebackSettingManager manager) { }
	public abstract void prepare();
	/**
	 * this parses the {@link LivebackType} objects' attribute/element.
	 * every {@link LivebackType} objects and derived objects must implement this.
	 * @param xpp xml pull parser, points object start tag.
	 * @param pkg theme package used for resource manager.
	 * @return if theme package loads successfully, return true.
	 */
	public abstract boolean loadScheme(XmlPullParser xpp, ThemePackage pkg);
	/**
	 * Releases what the scheme holds.
	 */
	public abstract void dispose();
	/**
	 * Life cycle.
	 */
	public void pause() {
		// Only clears the flag; subclasses that run timers must stop them themselves.
		running = false;
	}
	/**
	 * Life cycle.
	 */
	public void resume() {
		running = true;
	}
	public final boolean isRunning() {
		return this.running;
	}
}
