/*
 * Touch trigger for touchMoveTrigger elements, tied to MotionEvent.ACTION_MOVE; parsing and the
 * touch area come from TouchTriggerItem.
 */
package com.prinedex.theme.liveback2d.trigger;

import android.view.MotionEvent;

public final class TouchMoveTriggerItem extends TouchTriggerItem {
	public TouchMoveTriggerItem(Layer parentLayer) {
		super(parentLayer);
		this.touchAction = MotionEvent.ACTION_MOVE;
		this.tagName = "touchMoveTrigger";
	}

}
