/*
 * An interpolated step whose host is a SchemeHost, kept as page for subclasses. prepare defers to
 * the base, and onFinish runs the base cleanup only when prepare has marked the step started.
 */
package com.prinedex.theme.liveback2d.trigger;

import android.os.Handler;

import java.util.Iterator;

public abstract class TargetedAction extends InterpolatedAction {
	protected SchemeHost page;

	public TargetedAction(SchemeHost host, ActionItem action, Iterator remaining, Handler handler) {
		super(host, action, remaining, handler);
		this.page = host;
	}

	@Override
    protected abstract void apply(float interpolatedProgress);

	@Override
	protected void prepare() {
		super.prepare();
	}
	
	@Override
	protected void onFinish() {
	    if (started)
	        super.onFinish();
	}
}
