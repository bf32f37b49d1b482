/*
 * Touch trigger for touchUpTrigger elements, tied to MotionEvent.ACTION_UP; parsing and the touch
 * area come from TouchTriggerItem.
 */
package com.prinedex.theme.liveback2d.trigger;

import android.view.MotionEvent;

public final class TouchUpTriggerItem extends TouchTriggerItem {
	public TouchUpTriggerItem(Layer parentLayer) {
		super(parentLayer);
		this.touchAction = MotionEvent.ACTION_UP;
		this.tagName = "touchUpTrigger";
	}

}
