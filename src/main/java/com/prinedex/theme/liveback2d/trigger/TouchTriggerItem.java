/*
 * Parses touch trigger elements and exposes the touch area and motion action a trigger responds
 * to. Subclasses choose the element name and MotionEvent action by overwriting tagName and
 * touchAction in their constructors. parse matches tagName, so one loop serves each touch kind.
 * The opening tag gives name, enable and an optional rectangle, nested do blocks go to Trigger's
 * parse, and the matching end tag ends the walk.
 */
package com.prinedex.theme.liveback2d.trigger;

import android.graphics.Rect;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.prinedex.theme.liveback2d.util.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

public class TouchTriggerItem extends Trigger {

	//   Fullscreen parameter for normal touch trigger
	private boolean fullScreen = false;
	
	//   Touch area for trigger
	private Rect area = null;
	
	/**
	 * Stays -1 unless a subclass constructor sets a MotionEvent action.
	 */
	protected int touchAction = -1;
	
	protected String tagName = "touchTrigger";

	public TouchTriggerItem(Layer parentLayer) {
		super(parentLayer);
	}

	public final Rect getArea() {
		// A null result means the whole view is the touch area. area is also still null if parse
		// never read the opening tag.
		if(this.fullScreen) {
			return null;
		} else {
			return this.area;
		}
	}

	@Override
	public final boolean parse(XmlPullParser xmlpull, ThemePackage themePkg) {
		ArrayList<String> checkList = new ArrayList<String>();
		try {
			while(true) {
				int type = xmlpull.getEventType();
				String tag = xmlpull.getName();
				if(type == XmlPullParser.START_TAG) {
					if(tag.equals(tagName)) {
						// Missing position or size attributes count as 0, and these values are
						// reset for each opening tag.
						int left=0, top=0, width=0, height=0;
						int count = xmlpull.getAttributeCount();
						for(int i = 0 ; i < count ; ++i) {
							String attrName = xmlpull.getAttributeName(i);
							String attrValue = xmlpull.getAttributeValue(i);
							if(attrName.equals("name")) {
								//  name 속성값은 Trigger 에 하나 뿐이며 "empty" value 는 해당하지 않다.
								if(attrValue.length() > 0) {
									name = attrValue;
								}
							} else if(attrName.equals("enable")) {
								enabled = Boolean.parseBoolean(attrValue);
							} else if(attrName.equals("left")) {
								// A non-numeric value fails the load below.
								left = Integer.parseInt(attrValue);
							} else if(attrName.equals("top")) {
								top = Integer.parseInt(attrValue);
							} else if(attrName.equals("width")){
								width = Integer.parseInt(attrValue);
							} else if(attrName.equals("height")) {
								height = Integer.parseInt(attrValue);
							} else {
								return LivebackLog.logErrorAtLine("unknown attribute " + attrName, xmlpull.getLineNumber());
							}
						}
						// if both the width and the height are 0, then the 
						// trigger area is assumed the full view.
						if(width == 0 && height == 0) {
							this.fullScreen = true;
						} else {
							// Rect takes right and bottom edges, so left 10, top 20, width 100 and
							// height 50 give Rect(10, 20, 110, 70).
							area = new Rect(left, top, left + width, top + height);
						}

						Log.i("LivebackScheme", "[TouchTriggerItem.loadScheme]<"+tag+">");
						checkList.add(tag);
						
					} else if(tag.equals("do")) {
						if(!checkList.get(checkList.size()-1).equals(tagName))
							return LivebackLog.logErrorAtLine("invalid scheme", xmlpull.getLineNumber());
						if(!super.parse(xmlpull, themePkg))
							return false;
					} else {
						return LivebackLog.logErrorAtLine("unknown element " + tag, xmlpull.getLineNumber());
					}
				} else if(type == XmlPullParser.END_TAG) {
					String check = checkList.get(checkList.size()-1);
					Log.i("LivebackScheme", "[TouchTriggerItem.loadScheme]</"+ xmlpull.getName()+">");
					if(!check.equals(xmlpull.getName())) {
						Log.i("LivebackScheme", "[TouchTriggerItem.loadScheme]loadScheme : not match tag!");
						return LivebackLog.logErrorAtLine("invalid scheme", xmlpull.getLineNumber());
					}
					checkList.remove(checkList.size()-1);
					if(check.equals(tagName)) break;
				}
				xmlpull.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		} catch (IOException e) {
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		} catch (NumberFormatException e) {
			// Reports the line where the parser stands when a position or size value fails to
			// parse.
			return LivebackLog.logErrorAtLine("invalid attribute value", xmlpull.getLineNumber());
		}
		return true;
	}
	
	public final int getTouchAction() {
		return this.touchAction;
	}

	@Override
	public final Trigger newInstance(Layer parentLayer) {
		TouchTriggerItem item = new TouchTriggerItem(parentLayer);

		item.fullScreen = this.fullScreen;
		// A fresh Rect with the same edges keeps the clone from sharing this trigger's mutable
		// Rect.
		if(area != null)
			item.area = new Rect(area.left, area.top, area.left + area.width(), area.top + area.height());
		item.touchAction = this.touchAction;

		copyTo(item);
		return item;
	}
	
}
