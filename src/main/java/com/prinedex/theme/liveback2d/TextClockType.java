/*
 * Draws a clock as separate hour, minute and AM/PM text children inside a clipped, transformable
 * box, on top of ClockElement's time source. loadXml reads the textClock element's base
 * attributes, a 24-hour flag and a shared text style. It then loads the three text children, an
 * optional shadow, nested components, and triggers and actions. After loading, the group style and
 * shadow are pushed down into the Text children. Each visible draw refreshes the time, writes the
 * current values into the text children, then draws every child in document order. The pause,
 * resume, update and release calls are passed on to every child.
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

public final class TextClockType extends ClockElement {

    /**
     * Each of these text fields, when present, is also held in children; draw only rewrites its
     * text.
     */
    private Text.WeekText hourText;
    private Text.WeekText minuteText;
    private Text.WeekText amPmText;

    /**
     * Document order here is drawing order, so later children paint over earlier ones.
     */
    private ArrayList children = new ArrayList();
    private Text.TextStyle style;
    private Text.Shadow shadow;
    
    /**
     * Defaults to false, giving 12-hour hours unless the attribute says "true";
     * Boolean.parseBoolean ignores case and treats any other value as false.
     */
    private boolean use24hourFormat;
    
    public TextClockType(Context context, ComponentContainer container, Component parent) {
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
        // The shared variables are freed before the children, and the base release is not called
        // here.
        if (variables != null) {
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
        // This component updates before its children, so the children see this frame's values.
        super.update();
        
        for (Iterator i = children.iterator(); i.hasNext();) {
            Component component = (Component)i.next();
            component.update();
        }
    }
    
    /** @hide */
    @Override
    public final void draw(Canvas canvas, Paint parentPaint) {
        // While invisible, neither the time nor the texts are refreshed.
        if (!visible) return;
        
        // The time is refreshed before the alpha check, so it advances even when the computed
        // alpha is 0 and nothing is drawn.
        updateTime();
        
        // The parent alpha, or 255, is scaled by alphaPercent clamped to 0..100; for example, 255
        // at 40 percent gives 102.
        int alpha = (int)((parentPaint != null ? parentPaint.getAlpha() : 255) * 
                                                    Math.min(100, Math.max(0,alphaPercent)) / 100.f);
        if (alpha == 0) return;
        
        // save and restore keep the translate, clip, rotate and scale local to this component.
        canvas.save();
        {
            canvas.translate(posX, posY);

            // The clip covers the local box after translation, so content outside 0..width by
            // 0..height is cut off.
            canvas.clipRect(0, 0, width, height);

            // Rotation is about the box centre, and angles that are multiples of 360 skip the
            // call.
            if (angle % 360 != 0) {
                canvas.rotate(angle, width/2, height/2);
            }

            if (scalePercent != 100) {
                // A scalePercent of 50 halves the drawing about the centre; 100 skips the call.
                canvas.scale(scalePercent / 100.f, scalePercent / 100.f, width/2, height/2);
            }
            
            // The own paint is reused, overwritten from the parent when present, then given the
            // combined alpha.
            Paint pnt = this.paint;
            if (parentPaint != null) {
                pnt.set(parentPaint);
            }
            pnt.setAlpha(alpha);
            
            super.draw(canvas, pnt);

            if (amPmText != null) {
                int pm = getAmPm();
                // A getAmPm result of 0 shows "AM" and any other value shows "PM"; the labels are
                // fixed English strings.
                String amOrPm = pm == 0 ? "AM" : "PM";
                amPmText.setText(amOrPm);
            }
            if (hourText != null) {
                // The flag read from the textClock tag picks 24-hour or 12-hour hours.
                int hour = use24hourFormat ? getHour24() : getHour12(); 
                String format = hourText.getFormat();
                // Without a format the hour is zero-padded to two digits, so 9 becomes "09"; a
                // format from the element is applied to the same value.
                String txt = format == null ? String.format("%02d", hour) : String.format(format, hour);
                hourText.setText(txt);
            }
            if (minuteText != null) {
                int minute = getMinute();
                String format = minuteText.getFormat();
                // Minutes follow the same rule, so 5 becomes "05".
                String txt = format == null ? String.format("%02d", minute) : String.format(format, minute);
                minuteText.setText(txt);
            }
            
            for (Iterator i = children.iterator(); i.hasNext();) {
                Component component = (Component)i.next();
                // Children draw after all three texts are set, so they show this frame's time.
                component.draw(canvas, pnt);
            }
        }
        canvas.restore();
    }
    
    /** @hide */
    @Override
    public final boolean loadXml(XmlPullParser rootParser, ThemePackage theme) {
        // Expects the parser on the textClock start tag and returns with it on the matching end
        // tag; tagList is the stack of open element names.
        String element;
        ArrayList tagList = new ArrayList();
       
        try {
            int eventType = rootParser.getEventType();
            while (true) {
                element = rootParser.getName();
                
                if (eventType == XmlPullParser.START_TAG) {
                    if(element.equals("textClock")) {
                        // The base loader reads the shared attributes first. The loop below looks
                        // only for use24hourFormat and leaves the other attributes to the base
                        // loader and the style.
                        if (super.loadXml(rootParser, theme) == false) return false;
                        
                        int count = rootParser.getAttributeCount();
                        for (int i=0; i < count; i++) {
                            String attrName = rootParser.getAttributeName(i);
                            String attrVal = rootParser.getAttributeValue(i);
                            
                            if (attrName.equals("use24hourFormat")) {
                                use24hourFormat = Boolean.parseBoolean(attrVal); 
                            }
                        }
                        
                        if (style == null) {
                            style = new Text.TextStyle();
                        }
                        // The text style reads its own attributes from the same textClock tag.
                        if (style.loadScheme(rootParser) == false) {
                            return false;
                        }
                        
                        Log.i("LivebackScheme", "[TextClock.loadScheme]<" + element + ">");
                        tagList.add(element);
                    } // hourText
                    else if (element.equals("hourText")) {
                        // hourText, minuteText and amPmText must each be a direct child of
                        // textClock.
                        if (((String)tagList.get(tagList.size()-1)).equals("textClock") == false) {
                            return LivebackLog.logErrorAtLine("invalid scheme", rootParser.getLineNumber());
                        }
                        
                        if (hourText == null) {
                            hourText = new Text.WeekText(context, scheme, this);
                        }
                        // Each text element parses its own subtree; if it fails, the whole load
                        // fails.
                        if (hourText.loadXml(rootParser, theme) == false) return false;
                        children.add(hourText);
                    }  // minuteText
                    else if (element.equals("minuteText")) {
                        if (((String)tagList.get(tagList.size()-1)).equals("textClock") == false) {
                            return LivebackLog.logErrorAtLine("invalid scheme", rootParser.getLineNumber());
                        }
                        
                        if (minuteText == null) {
                            minuteText = new Text.WeekText(context, scheme, this);
                        }
                        if (minuteText.loadXml(rootParser, theme) == false) return false;
                        children.add(minuteText);
                    } // amPmText
                    else if (element.equals("amPmText")) {
                        if (((String)tagList.get(tagList.size()-1)).equals("textClock") == false) {
                            return LivebackLog.logErrorAtLine("invalid scheme", rootParser.getLineNumber());
                        }
                        
                        if (amPmText == null) {
                            amPmText = new Text.WeekText(context, scheme, this);
                        }
                        if (amPmText.loadXml(rootParser, theme) == false) return false;
                        children.add(amPmText);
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
                        // Other known component types are built through the scheme with this as
                        // their parent, loaded recursively, and added as children.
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
                        // Triggers and actions are accepted only directly under textClock, and the
                        // base loader parses them.
                        if(tagList.get(tagList.size()-1).equals("textClock") == false) {
                            return LivebackLog.logErrorAtLine("invalid scheme", rootParser.getLineNumber());
                        }
                        if (super.loadXml(rootParser, theme) == false) {
                            return false;
                        }
                    }
                    else if(element.equals("action")) {
                        if(tagList.get(tagList.size()-1).equals("textClock") == false) {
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
                    // An end tag must match the top of the stack; closing textClock ends the loop.
                    String currentTag = (String)tagList.get(tagList.size() - 1);
                    Log.i("LivebackScheme", "[TextClock.loadScheme]</" + rootParser.getName() + ">");
                    if (currentTag.equals(rootParser.getName())) {
                        tagList.remove(tagList.size()-1);
                        if (currentTag.equals("textClock") == true) {
                            break;
                        }
                    }
                    else {
                        Log.i("LivebackScheme", "[TextClock.loadScheme]loadScheme : not match tag!");
                        return LivebackLog.logErrorAtLine("invalid scheme", rootParser.getLineNumber());
                    }
                }
                eventType = rootParser.next();
            }
        }
        catch (XmlPullParserException e) {
            // Parser and I/O failures become the logged error result instead of being thrown.
            e.printStackTrace();

            return LivebackLog.logError("unknown error");
        } 
        catch (IOException e) {
            e.printStackTrace();

            return LivebackLog.logError("unknown error");
        }
        
        // Runs after parsing so every Text child, including the hour, minute and AM/PM texts,
        // receives the group style.
        Text.TextStyle textMask = this.style;
        Iterator childIter = children.iterator(); 
        while (childIter.hasNext()) {
            Object child = childIter.next();
            if (child instanceof Text) {
                Text textChild = (Text) child;
                textChild.style.mergeFrom(textMask);    

                // A child's own shadow wins; the others share the group shadow object, which may
                // be null.
                if (textChild.shadow == null) {
                    textChild.shadow = this.shadow;
                }
            }
        }
        return true;
    }
}
