/*
 * Base for steps that animate over time. The Handler posts run repeatedly: the first run records
 * startTime, calls canFinish and then prepare. Each later run computes elapsed time over duration,
 * clamps it to 1 and maps it through the optional interpolator. It calls apply only when that
 * value has changed, then reposts itself with a delay derived from the rate of change. At fraction
 * 1 it calls ActionStep.run to queue the next step and then calls onFinish. stop/start and
 * pause/resume store the elapsed time in pauseTime and rebase startTime, so the animation
 * continues where it stopped.
 */
package com.prinedex.theme.liveback2d.trigger;

import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import java.util.HashMap;
import java.util.Iterator;

public abstract class InterpolatedAction extends ActionStep {
	private static final int PHASE_IDLE = 0;
	private static final int PHASE_RUNNING = 1;
	private static final int PHASE_DONE = 2;

	/**
	 * Static cache shared by every instance and keyed by type name. An unknown type caches nothing
	 * and leaves interpolator null, so the raw fraction is used.
	 */
	private static HashMap interpolators = new HashMap();

	protected long startTime;
	protected long pauseTime;
	protected long duration;
	protected Interpolator interpolator;

	/**
	 * Moves from IDLE on the first run to RUNNING, and then to DONE once the fraction reaches 1.
	 */
	protected int phase = PHASE_IDLE;

	protected boolean started = false;
	
	protected boolean stopped = false;

	public InterpolatedAction(ActionHost host, ActionItem action,	Iterator remaining, Handler handler) {
		super(host, action, remaining, handler);
	}

	private long getDuration() {
		return duration;
	}

	public final boolean isStopped() {
		return stopped;
	}
	
	/**
	 * While stopped, the elapsed time is kept in pauseTime so that start can rebase startTime and
	 * continue the animation.
	 */
	@Override
	public final void stop() { 
		if (!stopped) {
			super.stop();
			if(!paused)
			{
				// A startTime of 0 means run has not yet started the clock, so pauseTime keeps its
				// value. When paused, pause has already stored the elapsed time.
				if (startTime != 0) {
					pauseTime = SystemClock.uptimeMillis() - startTime;
				}
			}
			stopped = true;
		}
	}
	
	@Override
	public final void start() {
		// Acts only after stop; ActionStep.start still does not post while the step is paused.
		if (stopped) {
			startTime = SystemClock.uptimeMillis() - pauseTime;
			super.start();
			stopped = false;
		}
	}
	
	@Override
	public final void pause() { 
		if(!paused)
		{
			super.pause();
			// The elapsed time is stored so that resume can rebase startTime, for example 300 ms
			// elapsed resumes with startTime set 300 ms before now.
			pauseTime = SystemClock.uptimeMillis() - startTime;
		}
	}
	
	@Override
	public final void resume() {
		if(paused)
		{
			startTime = SystemClock.uptimeMillis() - pauseTime;
			super.resume();
		}		
	}
	
	protected final void setInterpolator(String type) {
		interpolator = null;
		if (type != null) {
			interpolator = (Interpolator) interpolators.get(type);
			if (interpolator == null) {
				if (type.equals("normal")) {
					interpolator = new LinearInterpolator();
				} else if (type.equals("accelerate")) {
					interpolator = new AccelerateInterpolator();
				} else if (type.equals("accelerateDecelerate")) {
					interpolator = new AccelerateDecelerateInterpolator();
				} else if (type.equals("decelerate")) {
					interpolator = new DecelerateInterpolator();
				} else if (type.equals("overshoot")) {
					interpolator = new OvershootInterpolator();
				}
				if (interpolator != null) {
					interpolators.put(type, interpolator);
				}
			}
		}
	}
	
	protected abstract void apply(float interpolatedProgress);

	/**
	 * Both start at 0, so a first step whose interpolated value is still 0 skips apply and reposts
	 * at once.
	 */
	private float lastInterpolated = 0f;
	private float lastFraction = 0f;
	private int stepCount = 0;
	
	@Override
	public void run() {
		if (phase == PHASE_IDLE) {
			startTime = SystemClock.uptimeMillis();
			phase = PHASE_RUNNING;
			/* stop here if the action does not start */
			if (!canFinish())
				return;
			/* otherwise, reset initial values */
			prepare();
		}
		long nextDelay;
		// in-betweening
		if (phase == PHASE_RUNNING) {
			// A duration of 0 gives fraction 1 immediately and avoids dividing by zero; otherwise,
			// for example, 250 ms into a 500 ms duration gives 0.5.
			float fraction = Math.min(duration == 0 ? 1f : (float) (SystemClock.uptimeMillis() - startTime) / duration, 1f);

			float interpolated;
			if (interpolator != null) {
				interpolated = interpolator.getInterpolation(fraction);
			} else {
				interpolated = fraction;
			}
			
			if (fraction == 1) {
				phase = PHASE_DONE;
			}
			
			// 다음 딜레이 시간 구하기
			float dT = (fraction - lastFraction) * 1000f;
			float dV = (interpolated - lastInterpolated) * 1000f;

			lastInterpolated = interpolated;
			lastFraction = fraction;
			
			if (dV != 0) {
				apply(interpolated);
				nextDelay = (long) Math.min(Math.max(0, Math.pow(duration, 2) / (dV / dT * 2e7f)), 2000);
				stepCount++;
			} else {
				nextDelay = 0;
			}
		} else {
			nextDelay = 0;
		}
		// animation done
		if (phase == PHASE_DONE) {
			// The next step is queued before onFinish runs.
			super.run();
			onFinish();
		}
		// schedule the next step unless stopped
		else if (false == stopped) {
			// pause removes the pending callback from outside run, while stop sets this flag so
			// that a run already in progress does not repost.
			handler.postDelayed(this, nextDelay);
		}
	}

	/**
	 * Called once when the action first runs. If it returns false, prepare() is
	 * not invoked and this run ends without scheduling another step.
	 */
	protected boolean canFinish() {
		return true;
	}

	/**
	 * Invoked once before the in-betweening starts; applies the start delay.
	 */
	protected void prepare() {
		// delay is multiplied by 1000 and moves startTime back; with delay 1 and duration 2000,
		// the first fraction is already at least 0.5.
		if (delay > 0)
			startTime -= delay * 1000;
		started = true;
	}

	/**
	 * Invoked after the in-betweening is finished.
	 */
	protected void onFinish() {
		
	    if (started) {
	        started = false;
	    }
	}

}
