/*
 * Reads a systemTrigger element whose type attribute names a system event, and answers whether an
 * event type matches it. While parsing, the type is checked against the fixed list
 * LivebackLog.SYSTEM_TRIGGER_TYPES, so only listed values are stored. Nested do blocks go to
 * Trigger's parse, and the matching end tag ends the walk. newInstance copies the type and the
 * base state into a clone for another layer.
 */
package com.prinedex.theme.liveback2d.trigger;

import android.util.Log;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import com.prinedex.theme.liveback2d.util.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

public final class SystemTriggerItem extends Trigger {

	/**
	 * One of LivebackLog.SYSTEM_TRIGGER_TYPES, or null when no type attribute was given.
	 */
	private String systemType; 

	public SystemTriggerItem(Layer parentLayer) {
		super(parentLayer);
	}
	
	public final boolean matchesType(String type) {
		// Without a type the trigger matches nothing; otherwise the comparison is exact and
		// case-sensitive.
		if(systemType == null)
			return false;
		else
			return this.systemType.equals(type);
	}

	@Override
	public final boolean parse(XmlPullParser xmlpull, ThemePackage themePkg) {
		ArrayList<String> checkList = new ArrayList<String>();
		try {
			while(true) {
				int type = xmlpull.getEventType();
				String tag = xmlpull.getName();
				if(type == XmlPullParser.START_TAG) {
					if(tag.equals("systemTrigger")) {
						int count = xmlpull.getAttributeCount();
						for(int i = 0 ; i < count ; ++i) {
							String attrName = xmlpull.getAttributeName(i);
							String attrValue = xmlpull.getAttributeValue(i);
							if(attrName.equals("name")) {
								//  name 속성값은 Trigger 에 하나 뿐이며 "empty" value 는 해당하지 않다.
								if(attrValue.length() > 0) {
									name = attrValue;
								}
							} else if(attrName.equals("type")){
								boolean contains_key = false;
								// Linear search of the allowed types; the first equal entry is
								// stored and the search stops.
								for(int j=0; j<LivebackLog.SYSTEM_TRIGGER_TYPES.length; j++) {
									if(attrValue.equals(LivebackLog.SYSTEM_TRIGGER_TYPES[j])) {
										this.systemType = attrValue;
										contains_key = true;
										break;
									}
								}
								// A value outside the list fails the whole load and leaves
								// systemType as it was.
								if(!contains_key) 
									return LivebackLog.logErrorAtLine("unknown attribute value " + attrValue, xmlpull.getLineNumber());
							} else if(attrName.equals("enable")){
								enabled = Boolean.parseBoolean(attrValue);
							} else {
								return LivebackLog.logErrorAtLine("unknown attribute " + attrName, xmlpull.getLineNumber());
							}
						}

						Log.i("LivebackScheme", "[SystemTriggerItem.loadScheme]<"+tag+">");
						checkList.add(tag);
						
					} else if(tag.equals("do")) {
						if(!checkList.get(checkList.size()-1).equals("systemTrigger"))
							return LivebackLog.logErrorAtLine("invalid scheme", xmlpull.getLineNumber());
						if(!super.parse(xmlpull, themePkg))
							return false;
					} else {
						return LivebackLog.logErrorAtLine("unknown element " + tag, xmlpull.getLineNumber());
					}
				} else if(type == XmlPullParser.END_TAG) {
					String check = checkList.get(checkList.size()-1);
					Log.i("LivebackScheme", "[SystemTriggerItem.loadScheme]</"+ xmlpull.getName()+">");
					if(!check.equals(xmlpull.getName())) {
						Log.i("LivebackScheme", "[SystemTriggerItem.loadScheme]loadScheme : not match tag!");
						return LivebackLog.logErrorAtLine("invalid scheme", xmlpull.getLineNumber());
					}
					checkList.remove(checkList.size()-1);
					if(check.equals("systemTrigger")) break;
				}
				xmlpull.next();
			}
		} catch (Exception e) {
			// Every exception from the loop, not only parser and I/O errors, is printed and
			// reported as an unknown error.
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		}
		return true;
	}

	@Override
	public final Trigger newInstance(Layer parentLayer) {
		SystemTriggerItem item = new SystemTriggerItem(parentLayer);

		item.systemType = this.systemType;
		copyTo(item);
		return item;
	}
	
}
