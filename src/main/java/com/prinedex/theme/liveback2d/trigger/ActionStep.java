/*
 * Runs one link in a chain of actions on a shared Handler. When a step runs, it unregisters itself
 * from the host's current layer. If the iterator it shares with the other steps still has items,
 * it asks the next ActionItem for its step, passes state, doItem, delay and repeat on to that
 * step, registers it with the layer and posts it 10 ms later. start, pause, resume, stop and
 * cancel post this step on the Handler or remove its callbacks.
 */
package com.prinedex.theme.liveback2d.trigger;

import android.os.Handler;

import java.util.Iterator;

public class ActionStep implements Runnable {
	protected ActionHost target;
	protected ActionItem action;
	protected Iterator remaining;

	protected Handler handler;
	
	boolean repeat;
	
	/**
	 * Set by pause and cleared by resume; while it is set, start does not post.
	 */
	protected boolean paused = false;

	protected Trigger state;
	protected DoItem doItem;
	long delay;
	
	public ActionStep(ActionHost host, ActionItem action,	Iterator remaining, Handler handler) {
		this.target = host;
		this.action = action;
		this.remaining = remaining;
		this.handler = handler;
	}
	
	public void stop() {
		handler.removeCallbacks(this);
	}
	
	public void start() {
		if (!paused)
			handler.post(this);
	}
	
	public void pause() { 
		if (!paused) {
			handler.removeCallbacks(this); 
			paused = true;
		}
	}
	
	public void resume() { 
		if (paused) {
			handler.post(this);
			paused = false;
		}
	}
	
	public final void cancel()
	{
		handler.removeCallbacks(this);
	}
	
	public final void setDoItem(DoItem doItem) {
		this.doItem = doItem;
	}
	
	public final void setState(Trigger state) {
		this.state = state;
	}

	@Override
	public void run() {
		Layer targetLayer = target.getCurrentTarget();
		targetLayer.unregisterTask(this);
		if (remaining.hasNext()) {
			ActionItem nextAction = (ActionItem) remaining.next();
			// Because every step shares the same iterator, each run advances the chain by exactly
			// one item.
			ActionStep nextTask = nextAction.createRunnable(target, remaining,	handler);
			nextTask.state = this.state;
			nextTask.doItem = this.doItem;
			nextTask.delay = this.delay;
			nextTask.repeat = this.repeat;
			targetLayer.registerTask(nextTask);
			handler.postDelayed(nextTask, 10);
		}
	}
}
