/*
 * Runnable that, each time it runs, vibrates the stored Vibrator for the stored duration in
 * milliseconds.
 */
package com.prinedex.theme.liveback2d.trigger;

import android.os.Vibrator;

final class VibrateTask implements Runnable
{
	final ActionItem.VibrateActionItem.VibrateRunnable action;
	final Vibrator vibrator;
	final long duration;
	
	VibrateTask(ActionItem.VibrateActionItem.VibrateRunnable action, Vibrator vibrator, long duration)
	{
		this.action = action;
		this.vibrator = vibrator;
		this.duration = duration;
	}

	@Override
	public final void run()
	{
		vibrator.vibrate(duration);
	}
}
