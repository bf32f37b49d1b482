/*
 * Reads one action element into a target, a command and a list of parameters, for a
 * LivebackSettingItem to hold. parse must start on the action start tag. It returns true on the
 * action end tag without advancing, and the caller steps past that tag.
 */
package com.prinedex.theme.liveback2d.setting;

import com.prinedex.theme.liveback2d.util.LivebackLog;

import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;

public final class LivebackSettingItemAction {
	private String target;
	private String command;
	/**
	 * Stays null when the param attribute is absent or empty.
	 */
	private String[] params;
	
	public final String getTarget() {
        return this.target;
    }

    public final String getCommand() {
        return this.command;
    }

    public final String[] getParams() {
        return this.params;
    }
    
    final boolean parse(XmlPullParser parser) {
    	// No stack of open names is kept: any start tag other than action, and any end tag other
    	// than action, is rejected as an invalid scheme.
    	while (true)
    	{
    		try {
	            int event = parser.getEventType();
	            String name = parser.getName();
	            int count;
	            if (event == XmlPullParser.START_TAG) {
	                if (name.equals("action")) {
	                    count = parser.getAttributeCount();
	                    for (int i = 0; i < count; ++i) {
	                        String attrName = parser.getAttributeName(i);
	                        String attrValue = parser.getAttributeValue(i);

	                        if (attrName.equals("target")) {
	                            this.target = attrValue;
	                        } else if (attrName.equals("command")) {
	                            this.command = attrValue;
	                        } else if (attrName.equals("param")) {
	                            if (attrValue != null && attrValue.length() > 0) {
	                            	// StringTokenizer drops empty pieces, so "a;;b;" yields the
	                            	// two params a and b, and a value made only of semicolons
	                            	// yields an empty array.
	                            	StringTokenizer tokenizer = new StringTokenizer(attrValue, ";");
	                            	
	                            	this.params = new String[tokenizer.countTokens()];
	                            	int index = 0;
	                            	while (tokenizer.hasMoreTokens()) {
	                            		String token = tokenizer.nextToken();
	                            		this.params[index++] = token;
	                            	}
	                            }
	                            
	                        } else {
	                            return LivebackLog.logErrorAtLine("unknown attribute " + attrName, parser.getLineNumber());
	                        }
	                    }

	                } else {
	                    return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
	                }

	            } else if (event == XmlPullParser.END_TAG) {
	                if ("action".equals(parser.getName()) == false) {
	                    return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
	                } else {
	                        return true;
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
