/*
 * Turns a simpleObject scheme element into a type that can stamp out SimpleObjectItem instances.
 * loadScheme reads the element's attributes into the image, the position, alpha, angle and scale
 * expressions, and the Layer handle. It then creates one item per nested instance element and
 * gives trigger and action elements to the handle. createObject and createObjectAt build items
 * that copy their setup from this type and register them with the host when one is set. The handle
 * is parented under the container's handle from construction until release clears that link.
 */
package com.prinedex.theme.liveback2d;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.prinedex.theme.liveback2d.trigger.Expression;
import com.prinedex.theme.liveback2d.trigger.Layer;
import com.prinedex.theme.liveback2d.trigger.Trigger;
import com.prinedex.theme.liveback2d.util.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** 심플 동적 객체. */
public final class SimpleObjectType extends LivebackItem
{
    /**
     * Loaded from the src attribute, with its bounds set to the bitmap's intrinsic size so it
     * draws at its natural size from the origin; it stays null if src is absent.
     */
    BitmapDrawable image;
    
    /**
     * Parsed from the attributes of the same names after all whitespace is removed; any of these
     * stays null when its attribute is absent.
     */
    Expression left, top, alpha, scale, angle;
    
    /** 
     * 심플 객체 생성자. 
     * @param container 최대 루트 모듈 
     */
    public SimpleObjectType(LivebackManager2 container)
    {
        super(container);
        
        // The layer starts with no parent and is attached to the root module's layer, where it
        // stays until release calls clearParent.
        handle = new Layer(null);
        handle.setParent(container.getHandle());
    }
    
    /** @hide */
    @Override
    public final void dragBy(int dx, int dy) { 
        // nothing to do
    }
    
    /** @hide */
    @Override
    public final LivebackComponent createObject()
    {
        // The item takes its image, expressions and layer setup from this type.
        SimpleObjectItem s = new SimpleObjectItem(this);
        s.initFromScheme(this);
        
        // With no host the item is not registered anywhere and is only returned to the caller.
        if(host != null) {
            host.addObject(s, false);
        }
        
        // Its triggers are registered by the host's bindObjects, on the thread that runs them.

        return s;
    }
    
    /** @hide */
    @Override
    public final LivebackComponent createObjectAt(int x, int y)
    {
        SimpleObjectItem s = new SimpleObjectItem(this);
        // Unlike initFromScheme, this places the item at the given x, y coordinates.
        s.initAt(this, x, y);
        
        if(host != null) {
            host.addObject(s, false);
        }
        
        // Binding happens right after registration, so an item created here is live at once,
        // unlike one made through createObject.
        s.bind();

        return s;
    }
    
    /** @hide */
    @Override
    public final boolean loadScheme(XmlPullParser rootParser, ThemePackage theme)
    {
        // Expects the parser to be on the simpleObject start tag. The method walks events until
        // that element's matching end tag and breaks out with the parser there; tagList is a stack
        // of open element names used to check nesting.
        String element;
        ArrayList<String> tagList = new ArrayList<String>();
        
        try {

            int eventType = rootParser.getEventType();
            while (true) {
                element = rootParser.getName();
                
                if (eventType == XmlPullParser.START_TAG) {
                    if(element.equals("simpleObject")) {
                        int count = rootParser.getAttributeCount();
                        
                        // Every attribute must be one of the recognised names; the first unknown
                        // name aborts the whole load with the logged error result.
                        for (int i=0; i < count; i++) {
                            String attrName = rootParser.getAttributeName(i), 
                            attrValue = rootParser.getAttributeValue(i);
                            
                            if (attrName.equals("name")) {
                                handle.setName(attrValue);
                            }  
                            else if (attrName.equals("src")) {
                                // The drawable is cast to BitmapDrawable, and a missing resource
                                // ends the load immediately.
                                image = (BitmapDrawable)theme.loadDrawable(attrValue, true);
                                if (image == null) {
                                    return LivebackLog.logErrorAtLine("resource not found " + attrValue, rootParser.getLineNumber());
                                }
                                image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
                            }
                            else if (attrName.equals("left")) {
                                // Whitespace is stripped before parsing, so "x + 10" is parsed as
                                // "x+10"; a null result means the expression failed to parse.
                                left = Expression.parse(new StringBuffer(attrValue.replaceAll("\\s+", "")));
                                if (left == null) {
                                    return LivebackLog.logErrorAtLine("function or condition syntax error " + attrValue, rootParser.getLineNumber());
                                }
                            }
                            else if (attrName.equals("top")) {
                                top = Expression.parse(new StringBuffer(attrValue.replaceAll("\\s+", "")));
                                if (top == null) {
                                    return LivebackLog.logErrorAtLine("function or condition syntax error " + attrValue, rootParser.getLineNumber());
                                }
                            }  
                            else if (attrName.equals("state")) {
                                // The state attribute becomes the layer's label rather than an
                                // expression.
                                handle.setLabel(attrValue);
                            }  
                            else if (attrName.equals("alpha")) {
                                alpha = Expression.parse(new StringBuffer(attrValue.replaceAll("\\s+", "")));
                                if (alpha == null) {
                                    return LivebackLog.logErrorAtLine("function or condition syntax error " + attrValue, rootParser.getLineNumber());
                                }
                            }  
                            else if (attrName.equals("angle")) {
                                angle = Expression.parse(new StringBuffer(attrValue.replaceAll("\\s+", "")));
                                if (angle == null) {
                                    return LivebackLog.logErrorAtLine("function or condition syntax error " + attrValue, rootParser.getLineNumber());
                                }
                            }  
                            else if (attrName.equals("scale")) {
                                scale = Expression.parse(new StringBuffer(attrValue.replaceAll("\\s+", "")));
                                if (scale == null) {
                                    return LivebackLog.logErrorAtLine("function or condition syntax error " + attrValue, rootParser.getLineNumber());
                                }
                            }  
                            else {
                                return LivebackLog.logErrorAtLine("unknown attribute " + attrName, rootParser.getLineNumber());
                            }
                        }
                        Log.i("LivebackScheme", "[SimpleObjectType.loadScheme]<" + element + ">");
                        // The tag is pushed only after all attributes are accepted, so nested
                        // elements find simpleObject on top of the stack.
                        tagList.add(element);
                    }
                    else if(element.equals("instance")) {
                        // An instance must sit directly inside simpleObject. Nested elements are
                        // never pushed; their own parsers consume them, and if they stop on their
                        // own end tag, the next() at the bottom of the loop steps over it.
                        if(tagList.get(tagList.size()-1).equals("simpleObject") == false) {
                            return LivebackLog.logErrorAtLine("invalid scheme", rootParser.getLineNumber());
                        }
                        
                        // createObject registers the item with the host but does not bind it; the
                        // item then reads its own attributes from the instance element.
                        SimpleObjectItem so = (SimpleObjectItem) createObject();
                        if(so.loadScheme(rootParser) == false) {
                            return false;
                        }
                    }
                    
                    // 트리거
                    else if(Trigger.isTriggerType(element)) {
                        if(tagList.get(tagList.size()-1).equals("simpleObject") == false) {
                            return LivebackLog.logErrorAtLine("invalid scheme", rootParser.getLineNumber());
                        }
                        // Trigger elements, like action elements below, are parsed by the layer
                        // handle, which keeps them for this type.
                        if(handle.parseFromXml(rootParser, theme) == false) {
                            return false;
                        }
                    }
                    
                    // 액션
                    else if(element.equals("action")) {
                        if(tagList.get(tagList.size()-1).equals("simpleObject") == false) {
                            return LivebackLog.logErrorAtLine("invalid scheme", rootParser.getLineNumber());
                        }
                        if(handle.parseFromXml(rootParser, theme) == false) {
                            return false;
                        }
                    }
                    
                    else {
                        // Any other start tag fails the load.
                        return LivebackLog.logErrorAtLine("invalid scheme", rootParser.getLineNumber());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // An end tag must close the element on top of the stack; closing simpleObject
                    // ends the loop, and any mismatch fails the load.
                    String currentTag = tagList.get(tagList.size() - 1);
                    Log.i("LivebackScheme", "[SimpleObjectType.loadScheme]</" + rootParser.getName() + ">");
                    if (currentTag.equals(rootParser.getName())) {
                        tagList.remove(tagList.size()-1);
                        if (currentTag.equals("simpleObject") == true) {
                            break;
                        }
                    }
                    else {
                        return LivebackLog.logErrorAtLine("invalid scheme", rootParser.getLineNumber());
                    }
                } 
                // Advances to the next event; every branch that does not return or break falls
                // through to this line.
                eventType = rootParser.next();
            }
        } 
        catch (XmlPullParserException e) {
            e.printStackTrace();
            return LivebackLog.logError("unknown error");
        } 
        catch (IOException e) {
            e.printStackTrace();
            return LivebackLog.logError("unknown error");
        }
        
        tagList.clear();
        
        // Success is reported only after the simpleObject end tag has been reached.
        return true;
    }
    
    /** @hide */
    @Override
    public final void resetOffset() {
    }

    /** 리소스 메모리를 해제한다. */
    @Override
    public final void release()
    {
        // The layer is detached from the root layer before the base class frees the rest.
        handle.clearParent();
        
        super.release();
    }

}
