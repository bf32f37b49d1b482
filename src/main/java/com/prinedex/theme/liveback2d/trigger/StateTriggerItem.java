/*
 * Reads a stateTrigger element and answers whether a given state string selects it. The opening
 * tag's name, enable and state attributes are stored, nested do blocks go to Trigger's parse, and
 * the matching end tag stops the walk. newInstance copies stateValue before copyTo, so a clone on
 * another layer matches the same state.
 */
package com.prinedex.theme.liveback2d.trigger;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.prinedex.theme.liveback2d.util.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

public final class StateTriggerItem extends Trigger {
	
	/**
	 * Value of the state attribute, compared case-sensitively; it stays null if the attribute is
	 * missing.
	 */
	private String stateValue; 

	public StateTriggerItem(Layer parentLayer) {
		super(parentLayer);
	}
	
	/**
	 * Without a state attribute the trigger matches no state.
	 */
	public final boolean matchesState(String state) {
		// Example: with state="on", matchesState("on") is true, while "ON" or null give false.
		return this.stateValue != null && this.stateValue.equals(state);
	}

	@Override
	public final boolean parse(XmlPullParser xmlpull, ThemePackage themePkg) {
		// Open element names, used to check that do sits inside stateTrigger and that end tags
		// pair up.
		ArrayList<String> checkList = new ArrayList<String>();
		try {
			while(true) {
				int type = xmlpull.getEventType();
				String tag = xmlpull.getName();
				if(type == XmlPullParser.START_TAG) {
					if(tag.equals("stateTrigger")) {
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
							} else if(attrName.equals("state")){
								// Stored as given, including an empty string, which then matches
								// only an empty state.
								stateValue = attrValue;
							} else {
								return LivebackLog.logErrorAtLine("unknown attribute " + attrName, xmlpull.getLineNumber());
							}
						}
						Log.i("LivebackScheme", "[StateTriggerItem.loadScheme]<"+tag+">");
						checkList.add(tag);
					} else if(tag.equals("do")) {
						// A do block is accepted only while stateTrigger is the innermost open
						// element; Trigger's parse reads the block's actions.
						if(!checkList.get(checkList.size()-1).equals("stateTrigger"))
							return LivebackLog.logErrorAtLine("invalid scheme", xmlpull.getLineNumber());
						if(!super.parse(xmlpull, themePkg))
							return false;
					} else {
						return LivebackLog.logErrorAtLine("unknown element " + tag, xmlpull.getLineNumber());
					}
				} else if(type == XmlPullParser.END_TAG) {
					String check = checkList.get(checkList.size()-1);
					Log.i("LivebackScheme", "[StateTriggerItem.loadScheme]</"+ xmlpull.getName()+">");
					if(!check.equals(xmlpull.getName())) {
						Log.i("LivebackScheme", "[StateTriggerItem.loadScheme]loadScheme : not match tag!");
						return LivebackLog.logErrorAtLine("invalid scheme", xmlpull.getLineNumber());
					}
					checkList.remove(checkList.size()-1);
					// Closing stateTrigger ends parsing with the parser left on its end tag.
					if(check.equals("stateTrigger")) break;
				}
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
		StateTriggerItem item = new StateTriggerItem(parentLayer);

		item.stateValue = this.stateValue;
		copyTo(item);
		return item;
	}
	
}
