/*
 * Touch trigger for touchDownTrigger elements, tied to MotionEvent.ACTION_DOWN; parsing and the
 * touch area come from TouchTriggerItem.
 */
package com.prinedex.theme.liveback2d.trigger;

import android.view.MotionEvent;

public final class TouchDownTriggerItem extends TouchTriggerItem {

	public TouchDownTriggerItem(Layer parentLayer) {
		super(parentLayer);
		this.touchAction = MotionEvent.ACTION_DOWN;
		this.tagName = "touchDownTrigger";
	}

}
