/*
 * Draws an image component and its nested child components under one shared translation, clip,
 * rotation, scale and alpha. It loads them from an image element or from a tag name the caller
 * registers. loadXml builds each nested known component through the container's createComponent
 * and appends it to items. Draw, hit testing, event dispatch and the lifecycle methods all walk
 * that list.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.prinedex.theme.liveback2d.trigger.Trigger;
import com.prinedex.theme.liveback2d.util.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ImageScheme extends Component {

	/**
	 * Nested components in document order; they are drawn first to last, so the last one sits on
	 * top, and hit-tested last to first.
	 */
	private ArrayList items;
	/**
	 * Extra tag names accepted as the root in place of image; loadXml reads this list, so tags
	 * must be added before it runs.
	 */
	ArrayList groupTags;

	public ImageScheme(Context context, ComponentContainer scheme, Component parent) {
		super(context, scheme, parent);

		items = new ArrayList();
		groupTags = new ArrayList();
	}

	public void draw(Canvas canvas, Paint globalPaint) {
		if (!visible)
			return;
		
		int alpha = (int) ((globalPaint != null ? globalPaint.getAlpha() : 255)
				* Math.min(100, Math.max(0, alphaPercent)) / 100.0f);
		if (alpha == 0)
			return;

		canvas.save();
		canvas.translate(posX, posY);
		canvas.clipRect(0, 0, width, height);

		if (angle % 360 != 0)
			canvas.rotate(angle, width / 2, height / 2);
		
		if (scalePercent != 100)
			canvas.scale(scalePercent / 100.0f, scalePercent / 100.0f, width / 2,
					height / 2);
		
		if (globalPaint != null)
			paint.set(globalPaint);
		
		paint.setAlpha(alpha);
		
		super.draw(canvas, paint);
		
		Iterator it = items.iterator();
		while(it.hasNext()) {
			Component item = (Component)it.next();
			item.draw(canvas, paint);
		}
		
		canvas.restore();
	}
	
	public final void pause() {
		super.pause();
		
		Iterator it = items.iterator();
		while(it.hasNext()) {
			Component child = (Component)it.next();
			child.pause();
		}
	}

	public final void resume() {
		super.resume();
		
		Iterator it = items.iterator();
		while(it.hasNext()) {
			Component child = (Component)it.next();
			child.resume();
		}
		
	}

	public final void release() {
		if (variables != null) {
			variables.release();
		}
		
		Iterator it = items.iterator();
		while(it.hasNext()) {
			Component child = (Component)it.next();
			child.release();
		}
		
	}

	public final void update() {
		super.update();
		
		Iterator it = items.iterator();
		while(it.hasNext()) {
			Component child = (Component)it.next();
			child.update();
		}
	}
	
	public boolean loadXml(XmlPullParser xpp, ThemePackage theme) {
		ArrayList tags = new ArrayList();
		String lastTag;
		int event;
		String name;
		
		try {
			for( event=xpp.getEventType(), name=xpp.getName() ; ; name=xpp.getName() ) {
				if (event == XmlPullParser.START_TAG) {
					// image counts as the root only while the stack is empty, but a group tag
					// matches at any depth; each match passes its attributes to the parent class.
					if ((tags.size() == 0 && name.equals("image")) || groupTags.contains(name)) {
						if (!super.loadXml(xpp, theme))
							return false;
						
						Log.i("LivebackScheme","[Image.loadScheme]<"+name+">");
						
						tags.add(name);
					} else if (Trigger.isTriggerType(name)) {
						// Triggers and actions must sit directly under an image tag, so under a
						// group root such as separator they fail as invalid.
						lastTag = (String)tags.get(tags.size()-1);
						if( lastTag.equals("image")==false ) {
							return LivebackLog.logErrorAtLine("invalid scheme",xpp.getLineNumber());
						}

						if (!super.loadXml(xpp, theme))
							return false;
					} else if (name.equals("action")) {
						lastTag = (String)tags.get(tags.size()-1);
						if( lastTag.equals("image")==false ) {
							return LivebackLog.logErrorAtLine("invalid scheme",xpp.getLineNumber());
						}

						if (!super.loadXml(xpp, theme))
							return false;
					} else if (Component.isKnownType(name)) {
						// Any other known component tag becomes a child built by the container,
						// and that child's own loadXml reads its content.
						Component child = scheme.createComponent(name, this);
						
						if (child == null) {
							return LivebackLog.logErrorAtLine("invalid scheme",xpp.getLineNumber());
						}
						
						if (!child.loadXml(xpp, theme))
							return LivebackLog.logFailure();
						
						items.add(child);
					} else {
						return LivebackLog.logErrorAtLine("invalid scheme", xpp.getLineNumber());
					}
				} else if( event == XmlPullParser.END_TAG ) {
					lastTag = (String)tags.get(tags.size()-1);
					
					Log.i("LivebackScheme","[Image.loadScheme]</"+xpp.getName()+">");
					
					if( lastTag.equals(xpp.getName()) == false ) {
						Log.i("LivebackScheme","lastTag="+lastTag);
						return LivebackLog.logErrorAtLine("invalid scheme",xpp.getLineNumber());
					}

					tags.remove(tags.size()-1);

					// Loading stops on the end tag that empties the stack, and the parser is left
					// on it for the caller.
					if (tags.size() == 0 && (lastTag.equals("image") || groupTags.contains(lastTag)))
						break;
				}
	
				/* next. */
				event = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		} catch (IOException e) {
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		}

		tags.clear();
		
		return true;
	}
	
	/**
	 * True only when the point lies inside this component and inside at least one child, so with
	 * no children the result is false; every child is tested, last first.
	 */
	public final boolean containsPoint(int x, int y) {
		boolean flag = super.containsPoint(x, y);
		if (flag == true) {
			int size = items.size();
			// Child coordinates are offset by this component's scaled left and top edges before
			// testing.
			x -= (int)(getLeft() * getScaleX());
			y -= (int)(getTop() * getScaleY());
			flag = false;
			
			for(int i=size-1;i>=0;i--) {
				Component component = (Component)items.get(i);
				// Acts as flag = flag || hit, but the child call runs first, so no child is
				// skipped.
				flag = (component.containsPoint(x, y) && !flag) ? true : flag;
			}
		}
		
		return flag;
	}
	
	/**
	 * With no children, the parent's result is returned unchanged; otherwise every child receives
	 * the event, last first, and the result is true if any child handled it.
	 */
	public final boolean dispatchEvent(int action, int x, int y) {
		boolean handled = super.dispatchEvent(action, x, y);
		if (handled == true) {
			int size = items.size();
			if (size > 0) {
				x -= (int)(getLeft() * getScaleX());
				y -= (int)(getTop() * getScaleY());
				handled = false;
				for(int i=size-1;i>=0;i--) {
					Component component = (Component)items.get(i);
					handled = (component.dispatchEvent(action, x, y) && !handled) ? true : handled;
				}
			}
		}
		
		return handled;
	}
	
	/**
	 * Duplicates are never added, so one removeGroupTag call fully undoes one add.
	 */
	final void addGroupTag(String tag) {
		if (!groupTags.contains(tag)) {
			groupTags.add(tag);
		}
	}
	
	final void removeGroupTag(String tag) {
		if (groupTags.contains(tag)) {
			groupTags.remove(tag);
		}
	}
}
