/*
 * Base class for a liveback item type. Subclasses parse the item's scheme from XML and create its
 * components. This class keeps the host, a layer handle and an active flag, and activate,
 * deactivate and release keep that flag in step with the handle.
 */
package com.prinedex.theme.liveback2d;

import com.prinedex.theme.liveback2d.trigger.Layer;
import com.prinedex.theme.themepackage.ThemePackage;

import org.xmlpull.v1.XmlPullParser;

abstract public class LivebackItem {

	protected LivebackHost2 host;
	protected Layer handle;

	protected long duration = -1;
	protected boolean active = false;
	protected float speed = 0;
	
	public LivebackItem(LivebackHost2 owner) {
		this.host = owner;
	}
	
	public final Layer getHandle() {
		return this.handle;
	}

	public abstract boolean loadScheme(XmlPullParser parser, ThemePackage pack);
	
	abstract public LivebackComponent createObject();

	/**
	 * A component without a current layer falls back to its own point test; otherwise its layer
	 * tests the point.
	 */
	public final boolean hitTest(LivebackComponent obj, int x, int y) {
		Layer handle = obj.getCurrentTarget();
		
		if (handle == null) {
			return obj.containsPoint(x, y);
		}
		return handle.hitTestOn(handle, x, y);
	}

	abstract public LivebackComponent createObjectAt(int x, int y);

	public final boolean hitTestExtended(LivebackComponent obj, int action, int x, int y) {
		Layer handle = obj.getCurrentTarget();
		
		if (handle == null) {
			return obj.containsPointInBounds(x, y);
		}
		return handle.hitTestOnId(handle, action, x, y);
	}

	public void release() {
		if (this.active) {
			deactivate();
		}
		
		if (this.handle != null) {
			this.handle.release();
		}
	}
	
	public void deactivate() {
		if (this.handle != null) {
			this.handle.deactivate();
		}

		this.active = false;
	}
	
	public void activate() {
		if (this.handle != null) {
			this.handle.activate();
		}

		this.active = true;
	}
	
	public void pause() {
	}

	abstract public void resetOffset();
	
	public final void setSpeed(float speed) {
		this.speed = speed;
	}

	abstract public void dragBy(int dx, int dy);
	
	public final long getDuration() {
		// Speed adds a fractional extra to the duration: duration 1000 at speed 0.5 gives 1000 +
		// 500 = 1500, and the default -1 stays -1 at speed 0.
		return this.duration + (long) (this.duration * this.speed);
	}
}
