/*
 * Reads a focusTrigger element from a scheme's XML and can clone the resulting trigger for another
 * layer. parse walks the pull parser one event at a time. The opening tag supplies name and
 * enable, each nested do element goes to Trigger's own parse, and the matching closing tag ends
 * the walk. Any other element or attribute stops the load with a logged error.
 */
package com.prinedex.theme.liveback2d.trigger;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.prinedex.theme.liveback2d.util.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

public final class FocusTriggerItem extends Trigger {

	public FocusTriggerItem(Layer parentLayer) {
		super(parentLayer);
	}

	@Override
	public final boolean parse(XmlPullParser xmlpull, ThemePackage themePkg) {
		// Stack of open element names. The first event handled must be the focusTrigger start tag,
		// because do and end tags read the top entry.
		ArrayList<String> checkList = new ArrayList<String>();
		try {
			while(true) {
				int type = xmlpull.getEventType();
				String tag = xmlpull.getName();
				if(type == XmlPullParser.START_TAG) {
					if(tag.equals("focusTrigger")) {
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
								// Boolean.parseBoolean gives true only for "true" in any letter
								// case, so any other value disables the trigger.
								enabled = Boolean.parseBoolean(attrValue);
							} else {
								return LivebackLog.logErrorAtLine("unknown attribute " + attrName, xmlpull.getLineNumber());
							}
						}
						Log.i("LivebackScheme", "[FocusTriggerItem.loadScheme]<"+tag+">");
						checkList.add(tag);
					} else if(tag.equals("do")) {
						if(!checkList.get(checkList.size()-1).equals("focusTrigger"))
							return LivebackLog.logErrorAtLine("invalid scheme", xmlpull.getLineNumber());
						if(!super.parse(xmlpull, themePkg))
							return false;
					} else {
						return LivebackLog.logErrorAtLine("unknown element " + tag, xmlpull.getLineNumber());
					}
				} else if(type == XmlPullParser.END_TAG) {
					// A closing tag must match the most recent open one. Popping focusTrigger
					// itself ends the loop with the parser still on that end tag.
					String check = checkList.get(checkList.size()-1);
					Log.i("LivebackScheme", "[FocusTriggerItem.loadScheme]</"+ xmlpull.getName() +">");
					if(!check.equals(xmlpull.getName())) {
						Log.i("LivebackScheme", "[FocusTriggerItem.loadScheme]loadScheme : not match tag!");
						return LivebackLog.logErrorAtLine("invalid scheme", xmlpull.getLineNumber());
					}
					checkList.remove(checkList.size()-1);
					if(check.equals("focusTrigger")) break;
				}
				// Text and other event kinds reach this point untouched and are skipped.
				xmlpull.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		} catch (IOException e) {
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		}
		return true;
	}

	@Override
	public final Trigger newInstance(Layer parentLayer) {
		FocusTriggerItem item = new FocusTriggerItem(parentLayer);
		// copyTo carries the base Trigger state into the clone; this class adds no fields of its
		// own to copy.
		copyTo(item);
		return item;
	}

}
