/*
 * Builds one setting from a setting element: its id, title, description, a type given as an index
 * into LivebackSettingScheme's type names, and an ordered list of LivebackSettingItem choices. The
 * enclosing LivebackSection creates this object with itself as owner and runs parse on the parser
 * they share. Each item element is passed to LivebackSettingItem.parse, which stops on the item
 * end tag before this loop advances. Callers then read the choices by position and ask which one
 * is marked default.
 */
package com.prinedex.theme.liveback2d.setting;

import com.prinedex.theme.liveback2d.util.LivebackLog;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public final class LivebackSetting {
	private String id;
    private String title;
    private String desc;
    /**
     * Stays -1 when the element has no type attribute.
     */
    private int type = -1;
    private LivebackSection section;
    /**
     * Raw list of LivebackSettingItem objects in document order; positions passed to isDefault and
     * getSettingItem index into it.
     */
    private ArrayList items =new ArrayList();
	
	
    public LivebackSetting(LivebackSection section) {
    	this.section = section;
    }
    
    public final void clear() {
        for (LivebackSettingItem item : (ArrayList<LivebackSettingItem>) this.items) {
            item.clear();
        }
        
        this.items.clear();
    }

	public final String getTitle() {
        return this.title;
    }
    
	public final String getDesc() {
        return this.desc;
    }
	
	public final void setDesc(final String desc) {
		this.desc = desc;
	}

	/**
     * @return the index of the type in LivebackSettingScheme#PROPERTY_LIVEBACKSETTING_SETTING_TYPE_VALUE, or -1 if none was set
     */
    public final int getType() {
        return this.type;
    }
    
    public final LivebackSection getSection() {
    	return this.section;
    }

    /**
     * Delegates to the section passed to the constructor.
     */
    public final LivebackSettingManager getManager() {
    	return this.section.getManager();
    }
    
    public final ArrayList getItems() {
    	return this.items;
    }
    
    /**
     * Out-of-range positions, including negative ones, give false instead of throwing.
     */
    public final boolean isDefault(int position) {
    	if (position >= 0 && position < this.items.size()) {
    		final LivebackSettingItem item = (LivebackSettingItem) this.items.get(position);
    		return item.isDefault();
    	}
        return false;
    }
    
    /**
     * Returns the position of the first item marked default, or 0 when none is, so an empty list
     * also gives 0; for items flagged false, true, true the result is 1.
     */
    public final int getDefaultIndex() {
        int index = 0;

        for (LivebackSettingItem item : (ArrayList<LivebackSettingItem>) this.items) {
            if (item.isDefault()) {
                index = this.items.indexOf(item);
                break;
            }
        }

        return index;
    }
    
    public final LivebackSettingItem getSettingItem(int index) {
    	return (LivebackSettingItem) this.items.get(index);
    }
    
    /**
     * Expects the parser on the setting start tag and returns true with it left on the setting end
     * tag; errors are reported through LivebackLog and that call's result is returned.
     */
    final boolean parse(XmlPullParser parser) {
    	ArrayList path = new ArrayList();
    	while (true)
    	{
    		try {
	            int event = parser.getEventType();
	            String name = parser.getName();
	            int count;
	            // 2 and 3 are the values of XmlPullParser.START_TAG and END_TAG, the constants the
	            // sibling parsers name.
	            if (event == 2) {
	                if (name.equals("setting")) {
	                    if (path.size() != 0) {
	                        return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
	                    }

	                    count = parser.getAttributeCount();
	                    for (int i = 0; i < count; ++i) {
	                        String attrName = parser.getAttributeName(i);
	                        String attrValue = parser.getAttributeValue(i);

	                        if (attrName.equals("id")) {
	                        	this.id = attrValue;
	                        } else if (attrName.equals("title")) {
	                            this.title = attrValue;
	                        } else if (attrName.equals("desc")) {
	                            this.desc = attrValue;
	                        } else if (attrName.equals("type")) {
	                        	boolean found = false;
	                        	// Linear search for the first exact, case-sensitive match, whose
	                        	// index becomes the type; a value equal to entry 2 of the array
	                        	// sets type to 2.
	                        	for (int j = 0; j < LivebackSettingScheme.PROPERTY_LIVEBACKSETTING_SETTING_TYPE_VALUE.length; ++j) {
	                        		if (attrValue.equals(LivebackSettingScheme.PROPERTY_LIVEBACKSETTING_SETTING_TYPE_VALUE[j])) {
	                        			this.type = j;
	                        			found = true;
	                        			break;
	                        		}
	                        	}
	                        	// continue skips only the error below and moves on to the next
	                        	// attribute; a value matching no entry fails the whole parse.
	                        	if (found)
	                        		continue;
	                            return LivebackLog.logErrorAtLine("unknown attribute value " + attrValue, parser.getLineNumber());
	                        } else {
	                            return LivebackLog.logErrorAtLine("unknown attribute " + attrName, parser.getLineNumber());
	                        }
	                    }

	                    path.add(name);
	                } else if (name.equals("item")) {
	                    // An item outside a setting finds the stack empty; get(-1) then throws and
	                    // the catch reports an unknown error.
	                    if (((String) path.get(path.size() - 1)).equals("setting") == false) {
	                        return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
	                    }
	                    
                        LivebackSettingItem item = new LivebackSettingItem();
                        // On failure nothing is added and false goes straight back to the section
                        // parser.
                        if (item.parse(parser) == false) {
                        	return false;
                        }
                        items.add(item);
	                } else {
	                    return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
	                }

	            } else if (event == 3) {
	                String prevName = (String) path.get(path.size() - 1);

	                if (prevName.equals(parser.getName()) == false) {
	                    return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
	                } else {
	                    path.remove(path.size() - 1);

	                    if (prevName.equals("setting")) {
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
