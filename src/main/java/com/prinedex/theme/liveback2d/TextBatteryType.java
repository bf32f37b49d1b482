/*
 * Draws the battery level as text inside a clipped, transformable box. loadXml reads the
 * textBattery element's base attributes and shared text style, a batteryText child, an optional
 * shadow, nested components, and triggers and actions. After parsing, the group style is merged
 * into every Text child, and the group shadow goes to each one that lacks its own. On each visible
 * draw the current scheme.batteryLevel is formatted into batteryText before the children draw in
 * the order they were added. The pause, resume, update and release calls are passed on to every
 * child.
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

public final class TextBatteryType extends Component {

    /**
     * This is also held in children, so it is drawn, updated and released along with the rest;
     * draw only rewrites its text.
     */
    private Text.WeekText batteryText;
    
    /**
     * Children are kept in document order, which is also their drawing order: later children paint
     * over earlier ones.
     */
    private ArrayList children = new ArrayList();
    /**
     * Read from the textBattery attributes and merged into each Text child once loading ends.
     */
    private Text.TextStyle style;
    /**
     * Used as the default shadow for Text children that define none.
     */
    private Text.Shadow shadow;
    
    public TextBatteryType(Context context, ComponentContainer container, Component parent) {
        super(context, container, parent);
    }
    
    @Override
    public final void pause() {
        // The component pauses itself first, then each child in list order.
        super.pause();
        for (Iterator i = children.iterator(); i.hasNext();) {
            Component component = (Component)i.next();
            component.pause();
        }
    }
    
    @Override
    public final void resume() {
        super.resume();
        for (Iterator i = children.iterator(); i.hasNext();) {
            Component component = (Component)i.next();
            component.resume();
        }
    }
    
    /** @hide */
    @Override
    public final void release() {
        // Releases the variables before the children are released. The base release is not called
        // here.
        if (variables != null) {
            // The shared variables are freed before any child is released.
            variables.release();
        }
        
        for (Iterator i = children.iterator(); i.hasNext();) {
            Component component = (Component)i.next();
            component.release();
        }
    }

    /** @hide */
    @Override
    public final void update() {
        // This component's own state updates before its children, so the children see this frame's
        // values.
        super.update();
        
        for (Iterator i = children.iterator(); i.hasNext();) {
            Component component = (Component)i.next();
            component.update();
        }
    }
    
    /** @hide */
    @Override
    public final void draw(Canvas canvas, Paint parentPaint) {
        // While invisible, batteryText is not refreshed either, so its text can be stale when the
        // component becomes visible again.
        if (!visible) return;
        
        // The parent alpha, or 255 without a parent, is scaled by alphaPercent clamped to 0..100.
        // For example, parent 200 with 50 percent gives 100, and 150 percent counts as 100; a
        // result of 0 skips drawing.
        int alpha = (int)((parentPaint != null ? parentPaint.getAlpha() : 255) * 
                                                    Math.min(100, Math.max(0,alphaPercent)) / 100.f);
        if (alpha == 0) return;
        
        // save and restore wrap the translate, clip, rotate and scale so none of them leaks to
        // siblings.
        canvas.save();
        {
            canvas.translate(posX, posY);

            // The clip is applied after translation, so it covers the local box 0..width by
            // 0..height; children drawn outside it are cut off.
            canvas.clipRect(0, 0, width, height);

            // Rotation is about the box centre, and multiples of 360, including negative ones,
            // skip the call.
            if (angle % 360 != 0) {
                canvas.rotate(angle, width/2, height/2);
            }

            if (scalePercent != 100) {
                // A scalePercent of 150 scales by 1.5 about the centre; 100 skips the call.
                canvas.scale(scalePercent / 100.f, scalePercent / 100.f, width/2, height/2);
            }
            
            // The component's own paint is reused. It is overwritten from the parent's paint when
            // there is one; otherwise only its alpha changes.
            Paint pnt = this.paint;
            if (parentPaint != null) {
                pnt.set(parentPaint);
            }
            pnt.setAlpha(alpha);
            
            super.draw(canvas, pnt);

            if (batteryText != null) {
                String format = batteryText.getFormat();
                // With no format the level is printed as a plain decimal, so 57 becomes "57"; a
                // format such as "%d%%" would give "57%".
                String txt = format == null ? String.format("%d", scheme.batteryLevel) : String.format(format, scheme.batteryLevel);
                batteryText.setText(txt);
            }
            
            for (Iterator i = children.iterator(); i.hasNext();) {
                Component component = (Component)i.next();
                // Children draw after the text is set, so batteryText shows this frame's level.
                component.draw(canvas, pnt);
            }
        }
        canvas.restore();
    }
    
    /** @hide */
    @Override
    public final boolean loadXml(XmlPullParser rootParser, ThemePackage theme) {
        // Expects the parser on the textBattery start tag and returns with it on the matching end
        // tag; tagList tracks open element names for nesting checks.
        String element;
        ArrayList tagList = new ArrayList();
       
        try {
            int eventType = rootParser.getEventType();
            while (true) {
                element = rootParser.getName();
                
                if (eventType == XmlPullParser.START_TAG) {
                    if(element.equals("textBattery")) {
                        // The base loader reads the shared component attributes from this tag, and
                        // the text style then reads its own attributes from the same tag.
                        if (super.loadXml(rootParser, theme) == false) return false;
                        
                        if (style == null) {
                            style = new Text.TextStyle();
                        }
                        // If the style cannot read the tag's attributes, the whole load fails.
                        if (style.loadScheme(rootParser) == false) {
                            return false;
                        }
                        
                        Log.i("LivebackScheme", "[TextBattery.loadScheme]<" + element + ">");
                        tagList.add(element);
                    } // batteryText
                    else if (element.equals("batteryText")) {
                        // A batteryText element must be a direct child of textBattery.
                        if (((String)tagList.get(tagList.size()-1)).equals("textBattery") == false) {
                            return LivebackLog.logErrorAtLine("invalid scheme", rootParser.getLineNumber());
                        }
                        
                        if (batteryText == null) {
                            batteryText = new Text.WeekText(context, scheme, this);
                        }
                        // The text element parses its own subtree; only this child's failure, not
                        // an error for the parent, is reported.
                        if (batteryText.loadXml(rootParser, theme) == false) return false;
                        children.add(batteryText);
                    } 
                    else if (element.equals("shadow")) {
                        // A shadow element is accepted at any depth inside this element, since its
                        // parent tag is not checked.
                        if (shadow == null) {
                            shadow = new Text.Shadow();
                        }
                        if (shadow.loadScheme(rootParser) == false) return false;
                    }
                    else if (Component.isKnownType(element)) {
                        // Any other known component type is built through the scheme with this as
                        // its parent, loaded recursively, and added as a child.
                        Component component = scheme.createComponent(element, this);
                        if (component == null) {
                            return LivebackLog.logErrorAtLine("invalid scheme", rootParser.getLineNumber());
                        }
                        
                        if (!component.loadXml(rootParser, theme)) {
                            return LivebackLog.logFailure();
                        }
                        children.add(component);
                    }
                    else if(Trigger.isTriggerType(element)) {
                        // Triggers and actions are accepted only directly under textBattery, and
                        // the base loader parses them.
                        if(tagList.get(tagList.size()-1).equals("textBattery") == false) {
                            return LivebackLog.logErrorAtLine("invalid scheme", rootParser.getLineNumber());
                        }
                        if (super.loadXml(rootParser, theme) == false) {
                            return false;
                        }
                    }
                    else if(element.equals("action")) {
                        if(tagList.get(tagList.size()-1).equals("textBattery") == false) {
                            return LivebackLog.logErrorAtLine("invalid scheme", rootParser.getLineNumber());
                        }
                        if (super.loadXml(rootParser, theme) == false) {
                            return false;
                        }
                    }
                    else {
                        // Any unrecognised element fails the load.
                        return LivebackLog.logErrorAtLine("unknown element " + element, rootParser.getLineNumber());
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    // An end tag must match the top of the stack; closing textBattery ends the
                    // loop.
                    String currentTag = (String)tagList.get(tagList.size() - 1);
                    Log.i("LivebackScheme", "[TextBattery.loadScheme]</" + rootParser.getName() + ">");
                    if (currentTag.equals(rootParser.getName())) {
                        tagList.remove(tagList.size()-1);
                        if (currentTag.equals("textBattery") == true) {
                            break;
                        }
                    }
                    else {
                        Log.i("LivebackScheme", "[TextBattery.loadScheme]loadScheme : not match tag!");
                        return LivebackLog.logErrorAtLine("invalid scheme", rootParser.getLineNumber());
                    }
                }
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
        
        // Runs after parsing so the group style reaches Text children whatever their position in
        // the XML; style is always set here because the textBattery tag created it.
        Text.TextStyle textMask = this.style;
        Iterator childIter = children.iterator(); 
        while (childIter.hasNext()) {
            Object child = childIter.next();
            if (child instanceof Text) {
                Text textChild = (Text) child;
                textChild.style.mergeFrom(textMask);    

                // A child's own shadow wins, and children without one share the same group shadow
                // object, which may itself be null.
                if (textChild.shadow == null) {
                    textChild.shadow = this.shadow;
                }
            }
        }
        return true;
    }
}
