package com.prinedex.theme.liveback2d.trigger;

import android.os.Handler;

import java.util.Iterator;

/**
 * An interpolated action whose host is a SchemeHost, kept as the target for applying progress.
 */
public abstract class TargetedAction extends InterpolatedAction {
	protected SchemeHost target;

	public TargetedAction(SchemeHost host, ActionItem action, Iterator remaining, Handler handler) {
		super(host, action, remaining, handler);
		this.target = host;
	}

	@Override
    protected abstract void applyProgress(float interpolatedProgress);

	@Override
	protected void reset() {
		super.reset();
	}
	
	@Override
	protected void onFinish() {
	    // The started check here repeats the one inside the parent's onFinish.
	    if (started)
	        super.onFinish();
	}
}
