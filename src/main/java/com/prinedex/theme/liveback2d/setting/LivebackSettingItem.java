/*
 * Holds one selectable choice of a setting: a title, a source string, a default flag and an
 * ordered list of LivebackSettingItemAction entries. parse follows the same pattern as the section
 * and setting parsers. It starts on the item start tag and gives each action element to
 * LivebackSettingItemAction.parse. It stops on the item end tag, and the caller advances past it.
 */
package com.prinedex.theme.liveback2d.setting;

import com.prinedex.theme.liveback2d.util.LivebackLog;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public final class LivebackSettingItem {
	private String title;
    private String source;
    /**
     * LivebackSettingItemAction objects in document order, read by index through
     * getSettingItemAction.
     */
    private ArrayList actions = new ArrayList();
    private boolean defaultFlag = false;
    
    /**
     * Only empties the action list; title, source and the default flag keep their values.
     */
    public final void clear() {
        this.actions.clear();
    }
	
	public final String getTitle() {
        return this.title;
    }

    public final String getSource() {
        return this.source;
    }
    
    public final boolean isDefault() {
        return this.defaultFlag;
    }
    
    public final int getSettingItemActionCount() {
    	return this.actions.size();
    }
    
    public final LivebackSettingItemAction getSettingItemAction(int index)
    {
    	return (LivebackSettingItemAction) this.actions.get(index);
    }
    
    final boolean parse(XmlPullParser parser) {
    	ArrayList path = new ArrayList();
    	while (true)
    	{
    		try {
	            int event = parser.getEventType();
	            String name = parser.getName();
	            int count;
	            if (event == XmlPullParser.START_TAG) {
	                if (name.equals("item")) {
	                    // A nested item start tag is rejected because the stack already holds this
	                    // item.
	                    if (path.size() != 0) {
	                        return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
	                    }

	                    count = parser.getAttributeCount();
	                    for (int i = 0; i < count; ++i) {
	                        String attrName = parser.getAttributeName(i);
	                        String attrValue = parser.getAttributeValue(i);

	                        if (attrName.equals("title")) {
	                            this.title = attrValue;
	                        } else if (attrName.equals("src")) {
	                            this.source = attrValue;
	                        } else if (attrName.equals("default")) {
	                        	// Boolean.parseBoolean is true only for "true" in any letter case,
	                        	// so "TRUE" gives true while "yes" or "1" give false.
	                        	this.defaultFlag = Boolean.parseBoolean(attrValue);
	                        } else {
	                            return LivebackLog.logErrorAtLine("unknown attribute " + attrName, parser.getLineNumber());
	                        }
	                    }

	                    path.add(name);
	                } else if (name.equals("action")) {
	                    if (((String) path.get(path.size() - 1)).equals("item") == false) {
	                        return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
	                    }
	                    
                        LivebackSettingItemAction action = new LivebackSettingItemAction();
                        // The action parse stops on the action end tag; next() at the bottom of
                        // this loop steps past it.
                        if (action.parse(parser) == false) {
                        	return false;
                        }
                        this.actions.add(action);
	                } else {
	                    return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
	                }

	            } else if (event == XmlPullParser.END_TAG) {
	                // An end tag seen before the item start tag finds the stack empty, so get(-1)
	                // throws and the catch reports an unknown error.
	                String prevName = (String) path.get(path.size() - 1);

	                if (prevName.equals(parser.getName()) == false) {
	                    return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
	                } else {
	                    path.remove(path.size() - 1);

	                    if (prevName.equals("item")) {
	                        return true;
	                    }
	                }
	            } 

	            parser.next();
    		} catch (Exception e) {
    			e.printStackTrace();
    			return LivebackLog.logError("unknown error");
    		}
    	}
    }
}
