/*
 * Draws the battery level as a number. Each draw copies the static ComponentContainer.batteryLevel
 * into the inherited number through setNumber, then lets NumberItemComponent render it. The value
 * is read afresh every frame.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * NumberItemComponent를 상속받아 ComponentContainer의 배터리 값을
 * 프레임으로 그리는 컴포넌트.
 */
public final class BatteryLivebackDrawer extends NumberItemComponent {
    public BatteryLivebackDrawer(Context context, ComponentContainer container,
            Component parent) {
        super(context, container, parent, "battery");
    }

    @Override
    public final void draw(Canvas canvas, Paint paint) {
        super.setNumber(ComponentContainer.batteryLevel);
        super.draw(canvas, paint);
    }
}
