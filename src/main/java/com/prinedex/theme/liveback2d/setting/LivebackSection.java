/*
 * Reads one section element of a settings scheme from an XmlPullParser into a title and an ordered
 * list of LivebackSetting children, and holds them for lookup by index. Parsing is recursive
 * descent over one shared parser. parse expects the parser to sit on the section start tag and
 * hands each setting start tag to LivebackSetting.parse. That call consumes up to the setting's
 * own end tag, and this loop then advances past it. Each child keeps a back-reference to this
 * section, through which it reaches the manager.
 */
package com.prinedex.theme.liveback2d.setting;

import com.prinedex.theme.liveback2d.util.LivebackLog;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public final class LivebackSection {
	private LivebackSettingManager manager;
    private String title;
    /**
     * Raw list of LivebackSetting objects in document order; getSetting and getSettingIndex use
     * positions in this order.
     */
    private ArrayList settings = new ArrayList();

    public LivebackSection(LivebackSettingManager manager) {
    	this.manager = manager;
    }
    

    /**
     * Empties each setting's item list before emptying this list, so settings still referenced
     * elsewhere are left without items too.
     */
    public final void clear() {
        for (LivebackSetting setting : (ArrayList<LivebackSetting>) this.settings) {
            setting.clear();
        }
        this.settings.clear();
    }
    
    public final LivebackSettingManager getManager() {
    	return this.manager;
    }
    
    public final String getTitle() {
        return this.title;
    }

    public final int getSettingCount() {
    	return this.settings.size();
    }
    
    public final LivebackSetting getSetting(int index) {
    	return (LivebackSetting) this.settings.get(index);
    }

    public final int getSettingIndex(final LivebackSetting setting)
    {
    	return this.settings.indexOf(setting);
    }
    
    /**
     * Returns the list itself, so changes made through it alter this section.
     */
    public final ArrayList getSettings() {
    	return this.settings;
    }
    
    /**
     * Returns true once the matching section end tag is reached, leaving the parser on that tag;
     * on any scheme error it reports through LivebackLog and returns that call's result.
     */
    final boolean parse(XmlPullParser parser) {
    	// Stack of open element names; child elements go to their own parsers, so it holds at most
    	// the section tag, and a second section start tag is rejected while it is non-empty.
    	ArrayList path = new ArrayList();
    	while (true)
    	{
    		try {
	            int event = parser.getEventType();
	            String name = parser.getName();
	            int count;
	            if (event == XmlPullParser.START_TAG) {
	                if (name.equals("section")) {
	                    if (path.size() != 0) {
	                        return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
	                    }

	                    count = parser.getAttributeCount();
	                    for (int i = 0; i < count; ++i) {
	                        String attrName = parser.getAttributeName(i);
	                        String attrValue = parser.getAttributeValue(i);

	                        if (attrName.equals("title")) {
	                            this.title = attrValue;
	                        } else {
	                            return LivebackLog.logErrorAtLine("unknown attribute " + attrName, parser.getLineNumber());
	                        }
	                    }

	                    path.add(name);
	                } else if (name.equals("setting")) {
	                    // A setting before any section start tag finds the stack empty, so get(-1)
	                    // throws and the catch below reports an unknown error.
	                    if (((String) path.get(path.size() - 1)).equals("section") == false) {
	                        return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
	                    }
	                    
                        LivebackSetting setting = new LivebackSetting(this);
                        // The child parse stops on the setting end tag; the next() at the bottom
                        // of this loop then moves past it.
                        if (setting.parse(parser) == false) {
                        	return false;
                        }
                        
                        this.settings.add(setting);
                    
	                } else {
	                    return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
	                }

	            } else if (event == XmlPullParser.END_TAG) {
	                String prevName = (String) path.get(path.size() - 1);

	                if (prevName.equals(parser.getName()) == false) {
	                    return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
	                } else {
	                    path.remove(path.size() - 1);

	                    if (prevName.equals("section")) {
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
