package com.prinedex.theme.liveback2d;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.prinedex.theme.liveback2d.trigger.Layer;

/**
 * 라이브 백 항목.
 * 
 */
public abstract class LivebackComponent {
	/**
	 * Top-left corner of the item; containsPoint measures from it.
	 */
	protected Point origin = new Point();
	protected int width;
	protected int height;
	protected Layer layer;

	protected LivebackItem type;

	/**
	 * 이 항목의 layer를 반환한다.
	 */
	Layer getCurrentTarget() {
		return layer;
	}

	/**
	 * 입력된 점이 Component의 너비와 높이에 해당하는 영역 안에 있는지를 판단한다.
	 *
	 * @param pointX 조건을 만족하는지를 판단할 좌표
	 * @param pointY 조건을 만족하는지를 판단할 좌표
	 * @return 입력된 좌표가 해당하는 영역 안에 있으면 true
	 */
	public final boolean containsPoint(final int pointX, final int pointY) {
		final int x = pointX - origin.x;
		final int y = pointY - origin.y;
		return x >= 0 && x < width && y >= 0 && y < height;
	}

	/**
	 * 입력된 점이 Component의 너비와 높이에 해당하는 영역 안에 있는지를 판단한다.
	 *
	 * @param pointX 조건을 만족하는지를 판단할 좌표
	 * @param pointY 조건을 만족하는지를 판단할 좌표
	 * @return 입력된 좌표가 해당하는 영역 안에 있으면 true
	 */
	public final boolean containsPointInBounds(final int pointX, final int pointY) {
		final int x = pointX - origin.x;
		final int y = pointY - origin.y;
		return x >= 0 && x < width && y >= 0 && y < height;
	}

	public abstract void resume();
	public abstract void stop();
	public abstract void release();
	public abstract void update();
	public abstract void bind();
	
	public abstract void draw(Canvas canvas, Paint paint);
}
