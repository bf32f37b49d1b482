/*
 * Draws a single bitmap object placed by a simple object type, and exposes it to triggers and
 * transitions through its own layer. loadScheme reads per-instance attributes from an instance
 * element. initFromScheme or initAt then ties the object to its type, taking each property from
 * the instance expression, else the type expression, else a default. draw applies position,
 * rotation, scale and alpha, or hands drawing to a transition when one is set. Touch, context and
 * scale queries are answered by the type's host, so the type must be set before they are called.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.prinedex.theme.liveback2d.transition.Page;
import com.prinedex.theme.liveback2d.transition.Transition;
import com.prinedex.theme.liveback2d.trigger.ActionHost;
import com.prinedex.theme.liveback2d.trigger.Expression;
import com.prinedex.theme.liveback2d.trigger.Layer;
import com.prinedex.theme.liveback2d.trigger.LivebackRenderer;
import com.prinedex.theme.liveback2d.util.LivebackLog;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 독립적인 라이브 백 객체를 정의하고 화면에 표시한다. 
 */
public final class SimpleObjectItem extends LivebackComponent implements LivebackRenderer, Page {

	private Expression leftExpr, topExpr;
	private Expression alphaExpr, scaleExpr, angleExpr;

	/**
	 * bitmap is the type image, drawn normally and as the old page; overlayBitmap is the new page,
	 * drawn by drawNew.
	 */
	private BitmapDrawable bitmap, overlayBitmap;
	private int angle = 0;
	/**
	 * The intrinsic bitmap size, used as the pivot for rotation and scale and reported as width
	 * and height.
	 */
	private int width2, height2;
	private Transition effect;
	private boolean effectForward = false;

	private int alpha = 100;
	private int scale = 100;
	private boolean visible = true;
	
	private static Paint paint = new Paint();

	/** 생성자. */
	public SimpleObjectItem(SimpleObjectType owner) {
		// Each object owns its layer, parented under the manager's handle. The cast requires the
		// type's host to be a LivebackManager2 and throws ClassCastException otherwise.
		this.layer = new Layer(this);

		Layer elem = ((LivebackManager2) owner.host).getHandle();
		this.layer.setParent(elem);
	}

	/** XML 파일을 분석하고 {@link SimpleObjectItem}의 속성을 초기화한다. */
	public final boolean loadScheme(XmlPullParser parser) {
		// Stack of open tag names. Only instance elements are accepted, so any nested start tag
		// makes the parse return false.
		ArrayList tags = new ArrayList();
		String name, attrName, attrValue;
		int pos, length;

		try {
			for (;;) {
				int eventType = parser.getEventType();
				name = parser.getName();
				/* Start Tag */
				if (eventType == XmlPullParser.START_TAG) {
					if (!name.equals("instance")) {
						return false;
					}
					for (pos = 0, length = parser.getAttributeCount(); pos < length; pos++) {
						attrName = parser.getAttributeName(pos);
						attrValue = parser.getAttributeValue(pos);

						if (attrName.equals("name")) {
							this.layer.setName(attrValue);
						} else if (attrName.equals("left")) {
							// Whitespace is stripped before parsing, so "10 + 5" is parsed as
							// "10+5"; a null result means a syntax error.
							this.leftExpr = Expression.parse(new StringBuffer(attrValue.replaceAll("\\s+", "")));
							if (this.leftExpr == null) {
								return LivebackLog.logErrorAtLine("function or condition syntax error", parser.getLineNumber());
							}
						} else if (attrName.equals("top")) {
							this.topExpr = Expression.parse(new StringBuffer(attrValue.replaceAll("\\s+", "")));
							if (this.topExpr == null) {
								return LivebackLog.logErrorAtLine("function or condition syntax error", parser.getLineNumber());
							}
						} else if (attrName.equals("alpha")) {
							this.alphaExpr = Expression.parse(new StringBuffer(attrValue.replaceAll("\\s+", "")));
							if (this.alphaExpr == null) {
								return LivebackLog.logErrorAtLine("function or condition syntax error", parser.getLineNumber());
							}
						} else if (attrName.equals("angle")) {
							this.angleExpr = Expression.parse(new StringBuffer(attrValue.replaceAll("\\s+", "")));
							if (this.angleExpr == null) {
								return LivebackLog.logErrorAtLine("function or condition syntax error", parser.getLineNumber());
							}
						} else if (attrName.equals("scale")) {
							this.scaleExpr = Expression.parse(new StringBuffer(attrValue.replaceAll("\\s+", "")));
							if (this.scaleExpr == null) {
								return LivebackLog.logErrorAtLine("function or condition syntax error", parser.getLineNumber());
							}
						} else if (attrName.equals("state")) {
							// state sets the layer label, which initFromScheme and initAt then
							// keep instead of taking the type's label.
							this.layer.setLabel(attrValue);
						} else {
							return LivebackLog.logErrorAtLine("unknown attribute " + attrName, parser.getLineNumber());
						}
					}

					Log.i("LivebackScheme", "[SimpleObjectItem.loadScheme]<"+name+">");
					tags.add(name);
				}
				/* End Tag */
				else if (eventType == XmlPullParser.END_TAG) {
					String parentName = (String) tags.get(tags.size() - 1);
					Log.i("LivebackScheme", "[SimpleObjectItem.loadScheme]</"+parser.getName()+">");
					
					if (!parentName.equals(parser.getName())) {
						Log.i("LivebackScheme", "[SimpleObjectItem.loadScheme]loadScheme : not match tag!");
						return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
					}

					tags.remove(tags.size() - 1);

					// Stops on the instance end tag, leaving the parser positioned on it.
					if (parentName.equals("instance")) {
						break;
					}
				}

				parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		} catch (IOException e) {
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		}

		/* Set initial property */
		if (this.leftExpr != null) {
			// The expressions are evaluated once here, with null arguments, to seed the
			// properties; initFromScheme and initAt evaluate them again.
			this.origin.x = (int) this.leftExpr.evalLong(this, null, null);
		}

		if (this.topExpr != null) {
			this.origin.y = (int) this.topExpr.evalLong(this, null, null);
		}

		if (this.alphaExpr != null) {
			this.alpha = (int) this.alphaExpr.evalLong(this, null, null);
		}

		if (this.scaleExpr != null) {
			this.scale = (int) this.scaleExpr.evalLong(this, null, null);
		}

		if (this.angleExpr != null) {
			this.angle = (int) this.angleExpr.evalLong(this, null, null);
		}

		tags.clear();
		return true;
	}

	/** 라이브 백 객체를 표시한다. */
	@Override
	public final void draw(Canvas canvas, Paint upPaint) {
		
		if (this.visible == false) {
			return;
		}

		canvas.save();
		canvas.translate(this.origin.x, this.origin.y);
		
		// Rotation is skipped only for whole turns: 720 or -360 leave a remainder of 0, while 450
		// still rotates, since 450 % 360 is 90.
		if (this.angle % 360 != 0) {
			canvas.rotate(this.angle, this.width2 / 2, this.height2 / 2);
		}

		if (this.scale != 100) {
			// Scale is a percentage applied about the bitmap centre, so 150 becomes 1.5.
			float fscale = this.scale / 100f;
			canvas.scale(fscale, fscale, this.width2 / 2, this.height2 / 2);
		}

		// Alpha is a clamped percentage of the caller's paint alpha, or of 255 when there is no
		// paint. Alpha 50 under paint alpha 200 draws at 200 * 50 / 100 = 100, and alpha 130 is
		// treated as 100.
		int clampedAlpha = Math.min(100, Math.max(0, alpha));

		int baseAlpha = upPaint != null ? upPaint.getAlpha() : 0xFF;
		int drawAlpha = (int)(baseAlpha * clampedAlpha / 100.0f);
		// The static paint is shared by every instance, so its alpha is set on each draw just
		// before use.
		paint.setAlpha(drawAlpha);
		
		// With no transition the bitmap is drawn at the translated origin; otherwise the effect
		// draws the object, using the forward flag given to setTransition.
		if (this.effect == null) {
			canvas.drawBitmap(this.bitmap.getBitmap(), 0, 0, paint);
		} else {
			this.effect.draw(canvas, this, this.effectForward, paint);
		}

		canvas.restore();

	}
	
	@Override
	public final void update() {
	}
	
	/** 핸들 리소스를 해제한다. */
	@Override
	public final void release() {
		if (this.layer != null) {
			// The actions are the type's, shared by all its objects: releasing them is the type's.
			this.layer.setAction(null);
			this.layer.release();
		}
	}
	
	@Override
	public final void bind() {
		
		// Each object gets its own copy of the type's triggers, bound to its layer, while the
		// action stays the type's and is shared. Triggers are registered only after both are in
		// place.
		this.layer.setTriggers(this.type.handle.copyTriggers(this.layer));
		this.layer.setAction(this.type.handle.getAction());
		
		if (this.layer != null) {
			this.layer.registerTriggers();
		}
	}
	
	/** 라이브 백 재생을 일시 중지한다. */
	@Override
	public final void stop() {
		if (this.layer != null) {
			this.layer.deactivate();
		}
	}

	/** 라이브 백 재생을 재개한다. */
	@Override
	public final void resume() {
		if (this.layer != null) {
			this.layer.activate();
		}
	}

	/** 호스트 항목으로부터 초기화한다. */
	public final void initFromScheme(SimpleObjectType owner) {
		this.type = owner;

		// A state given on the instance wins; otherwise the type's label is used.
		if (this.layer.getLabel() == null) {
			this.layer.setLabel(owner.getHandle().getLabel());
		}
		
		// Width and height come from the type image, which must be non-null.
		this.bitmap = owner.image;
		this.width2 = this.bitmap.getIntrinsicWidth();
		this.height2 = this.bitmap.getIntrinsicHeight();
		
		// Each property takes the instance expression, else the type expression, else a default: 0
		// for left, top and angle, and 100 for scale and alpha.
		this.origin.x = (int) (this.leftExpr != null ? this.leftExpr.evalLong(this, null, null)
								: owner.left != null ? owner.left.evalLong(this, null, null) : 0);

		this.origin.y = (int) (this.topExpr != null ? this.topExpr.evalLong(this, null, null)
								: owner.top != null ? owner.top.evalLong(this, null, null) : 0);

		this.scale = (int) (this.scaleExpr != null ? this.scaleExpr.evalLong(this, null, null)
								: owner.scale != null ? owner.scale.evalLong(this, null, null) : 100);

		this.angle = (int) (this.angleExpr != null ? this.angleExpr.evalLong(this, null, null)
								: owner.angle != null ? owner.angle.evalLong(this, null, null) : 0);

		this.alpha = (int) (this.alphaExpr != null ? this.alphaExpr.evalLong(this, null, null)
								: owner.alpha != null ? owner.alpha.evalLong(this, null, null) : 100);
	}

	/** 지시된 위치에 모든 요소를 초기화한다. */
	public final void initAt(SimpleObjectType owner, int x, int y) {
		this.type = owner;

		if (this.layer.getLabel() == null) {
			this.layer.setLabel(owner.getHandle().getLabel());
		}

		// The given position replaces any left or top expression; scale, angle and alpha resolve
		// as in initFromScheme.
		this.origin.x = x;
		this.origin.y = y;
		this.bitmap = owner.image;
		this.width2 = this.bitmap.getIntrinsicWidth();
		this.height2 = this.bitmap.getIntrinsicHeight();
		this.scale = (int) (this.scaleExpr != null ? this.scaleExpr.evalLong(this, null, null)
														: owner.scale != null ? owner.scale.evalLong(this, null, null) : 100);

		this.angle = (int) (this.angleExpr != null ? this.angleExpr.evalLong(this, null, null)
													: owner.angle != null ? owner.angle.evalLong(this, null, null) : 0);

		this.alpha = (int) (this.alphaExpr != null ? this.alphaExpr.evalLong(this, null, null)
													: owner.alpha != null ? owner.alpha.evalLong(this, null, null) : 100);
	}

	@Override
	public final void setPosition(int left, int top) {
		this.origin.x = left;
		this.origin.y = top;
	}

	@Override
	public final int getLeft() {
		return this.origin.x;
	}

	@Override
	public final int getTop() {
		return this.origin.y;
	}

	@Override
	public final void setLeft(int left) {
		this.origin.x = left;
	}

	@Override
	public final void setTop(int top) {
		this.origin.y = top;
	}

	@Override
	public final void startAnimation() {
		if (this.type.host != null) {
			this.type.host.startAnimation();
		}
	}

	@Override
	public final void stopAnimation() {
		if (this.type.host != null) {
			this.type.host.stopAnimation();
		}
	}

	@Override
	public final int getAngle() {
		return this.angle;
	}

	@Override
	public final void setAngle(int angle) {
		this.angle = angle;
	}

	/** 이전 화면 정보를 설정한다. */
	@Override
	public final void setBackground(BitmapDrawable bd) {
		// Replaces the bitmap used by draw and drawOld.
		this.bitmap = bd;
	}

	/** 배경 그림을 설정한다. */
	@Override
	public final void setForeground(BitmapDrawable bd) {
		this.overlayBitmap = bd;
	}

	/**  배경 화면을 그린다. */
	@Override
	public final void drawNew(Canvas canvas, Paint paint) {
		// The overlay is optional; when none is set, nothing is drawn.
		if (this.overlayBitmap != null) {
			canvas.drawBitmap(this.overlayBitmap.getBitmap(), 0, 0, paint);
		}
	}

	/** 삭제될 화면을 그린다. */
	@Override
	public final void drawOld(Canvas canvas, Paint paint) {
		canvas.drawBitmap(this.bitmap.getBitmap(), 0, 0, paint);
	}

	/** 페이지 이동용 라이브 백 효과를 설정한다. */
	@Override
	public final void setTransition(Transition effect, boolean forward) {
		// A non-null effect makes draw delegate to it; passing null returns to plain bitmap
		// drawing.
		this.effect = effect;
		this.effectForward = forward;
	}

	@Override
	public final int getAlpha() {
		return this.alpha;
	}

	@Override
	public final int getScale() {
		return this.scale;
	}

	@Override
	public final void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	@Override
	public final void setScale(int scale) {
		this.scale = scale;
	}

	@Override
	public final int getX() {
		return this.origin.x;
	}

	@Override
	public final int getY() {
		return this.origin.y;
	}

	@Override
	public final int getWidth() {
		return this.width2;
	}

	@Override
	public final int getHeight() {
		return this.height2;
	}

	@Override
	public final void setState(String state) {
		if (this.layer != null) {
			// The state is kept as the layer label.
			this.layer.setLabel(state);
		}
	}

	@Override
	public final void setText(String text) {
	}

	@Override
	public final Layer getCurrentTarget() {
		return this.layer;
	}

	@Override
	public final void pauseAll() {
		if (this.layer != null) {
			this.layer.pauseTasks();
		}
	}

	@Override
	public final void resumeAll() {
		if (this.layer != null) {
			this.layer.resumeTasks();
		}
	}

	@Override
	public final void cancelAll() {
		if (this.layer != null) {
			this.layer.clearTasks();
		}
	}

	@Override
	public final void setTriggerEnabled(String name, boolean flag) {
		if (this.layer != null) {
			this.layer.setTriggerEnabled(name, flag);
		}
		
	}

	@Override
	public final boolean isTriggerEnabled(String name) {
		return this.layer != null ? this.layer.isTriggerEnabled(name) : false;
	}

	@Override
	public final void setVisible(boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;
		}
	}

	@Override
	public final boolean isVisible() {
		return this.visible;
	}
	
	@Override
	public final String getText() {
		return null;
	}
	

	@Override
	public final void remove() {

		if (this.layer != null) {
			// Pending tasks are cleared first. Removal itself is only queued on the host with
			// immediate false; a LivebackManager2 host keeps the component in its list until
			// flushPending runs.
			this.layer.clearTasks();
		}
		
		if (this.type.host != null) {
			this.type.host.removeObject(this, false);
		}
	}

	@Override
	public final int getTouchDeltaX() {
		// Touch queries need the type, which initFromScheme or initAt sets; a LivebackManager2
		// host answers -1 once it has no page host.
		return this.type.host.getTouchDeltaX();
	}

	@Override
	public final int getTouchDeltaY() {
		return this.type.host.getTouchDeltaY();
	}

	@Override
	public final int getTouchX() {
		return this.type.host.getTouchX();
	}

	@Override
	public final int getTouchY() {
		return this.type.host.getTouchY();
	}

	@Override
	public final Layer findTarget(String name) {
		return (this.layer != null) ? this.layer.findElement(name) : null;
	}

	@Override
	public final ActionHost findChild(String name) {
		if (this.layer != null) {
			Layer elem = this.layer.findElement(name);
			if (elem != null) {
				// Returns the screen of the named element found from this layer, or null if there
				// is none.
				return elem.getScreen();
			}
		}

		return null;
	}

	@Override
	public final Context getContext() {
		return this.type.host.getContext();
	}

	@Override
	public final float getScaleX() {
		return this.type.host.getScaleX();
	}

	@Override
	public final float getScaleY() {
		return this.type.host.getScaleY();
	}
}
