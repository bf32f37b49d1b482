/*
 * Base for interpolated actions that animate a LivebackSurface. prepare starts the surface's
 * animation before subclasses apply progress, and onFinish stops it, but only when started is set.
 */
package com.prinedex.theme.liveback2d.trigger;

import android.os.Handler;

import java.util.Iterator;

public abstract class ThemeSchemeItem extends InterpolatedAction {

	/**
	 * The action host seen as a {@link LivebackSurface}.
	 */
	protected LivebackSurface surface;

	public ThemeSchemeItem(ActionHost actionHost, ActionItem parentItem, Iterator<ActionItem> parentList, Handler handler) {
		super(actionHost, parentItem, parentList, handler);
		// The host must implement LivebackSurface, or this cast throws ClassCastException at
		// construction.
		this.surface = (LivebackSurface) actionHost;
	}

	@Override
	protected void prepare() {
		super.prepare();
		surface.startAnimation();
	}

	@Override
	protected abstract void apply(float progress);

	@Override
	protected final void onFinish() {
		if(started) {
			super.onFinish();
			surface.stopAnimation();
		}
	}

}
