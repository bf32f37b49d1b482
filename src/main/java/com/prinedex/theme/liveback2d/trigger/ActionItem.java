/*
 * Turns action elements of a theme scheme into executable steps. Each nested subclass handles one
 * element name: its loadScheme walks the pull parser from that element's start tag to its matching
 * end tag, checks the attributes, and stores them on the item as parsed Expressions or plain
 * values. Later, createRunnable binds the item to a host, an Iterator and a Handler and returns a
 * fresh ActionStep, so one loaded item can back many runs while per-run numbers stay in the step.
 * Instant actions do their work in run and then call the base run; timed ones compute a duration
 * in prepare and update a surface or page in apply from a progress fraction. loadScheme must
 * finish before any step is created, because the steps read the item's fields.
 */
package com.prinedex.theme.liveback2d.trigger;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;

import com.prinedex.theme.liveback2d.transition.Transition;
import com.prinedex.theme.liveback2d.util.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;

/**
 * Holds the parsed settings of one action element. The steps created from an item only read these
 * fields and never write them, so every run of the same item sees the same configuration.
 */
public abstract class ActionItem {
    protected String label;
    
    private String getLabel() {
        return label;
    }
    
    /**
     * Subclass hook behind createRunnable that builds the step for one execution. It may assume
     * target is non-null. Several overrides also require a specific host type and throw
     * IllegalArgumentException for any other, rather than returning a step that would fail later
     * on a cast.
     */
    protected abstract ActionStep newRunnable(ActionHost target, Iterator itr, Handler handler);
    
    /**
     * Does nothing by default. The only override in this file is also empty, so calling reset on
     * any item defined here leaves its loaded settings unchanged.
     */
    public void reset() { }
    
    /**
     * Final, so every subclass keeps the null guard: a null host gives a null step instead of
     * reaching newRunnable, and callers have to handle that null result.
     */
    public final ActionStep createRunnable(ActionHost target, Iterator itr, Handler handler) {
        if (target == null)
            return null;
        return newRunnable(target, itr, handler);
    }
    
    /**
     * Maps an element name to a new item that holds no settings yet. Matching uses equals, so it
     * is case-sensitive: "Move" or any name not listed gives null. The returned item stays empty
     * until loadScheme runs on it with the parser on that element's start tag. A null action
     * throws NullPointerException at the first equals call.
     */
    private static ActionItem createItem(String action) {
        ActionItem task = null;
        if (action.equals("changePage")) {
            task = new ChangePageActionItem();
        }
        else if (action.equals("create")) {
            task = new CreateObjectActionItem();
        }
        else if (action.equals("remove")) {
            task = new RemoveObjectActionItem();
        }
        else if (action.equals("changeState")) {
            task = new ChangeStateActionItem();
        }
        else if (action.equals("move")) {
            task = new MoveActionItem();
        }
        else if (action.equals("deltaMove")) {
            task = new DeltaMoveActionItem();
        }
        else if (action.equals("rotate")) {
            task = new RotateActionItem();
        }
        else if (action.equals("scale")) {
            task = new ScaleActionItem();
        }
        else if (action.equals("changeImage")) {
            task = new ChangeImageActionItem();
        }
        else if (action.equals("changeAlpha")) {
            task = new ChangeAlphaActionItem();
        }
        else if (action.equals("pause")) {
            task = new PauseActionItem();
        }
        else if (action.equals("resume")) {
            task = new ResumeActionItem();
        }
        else if (action.equals("cancel")) {
            task = new CancelActionItem();
        }
        else if (action.equals("wait")) {
            task = new WaitActionItem();
        }
        else if (action.equals("enableTrigger")) {
            task = new EnableTriggerActionItem();
        }
        else if (action.equals("vibrate")) {
            task = new VibrateActionItem();
        }
        else if (action.equals("changeText")) {
            task = new ChangeTextActionItem();
        }
        else if (action.equals("sendCommand")) {
            task = new SendCommandActionItem();
        }
        return task;
    }

    /**
     * Reads this item's element from the parser, which must be positioned on the element's start
     * tag. Returns true on success. On bad input it returns the result of the LivebackLog call
     * that reports the problem, and for some unknown attributes it returns false directly.
     */
    public abstract boolean loadScheme(XmlPullParser parser, ThemePackage pack);

    /**
     * Creates a named object on a SchemeHost at a position that is computed at run time from the
     * left and top expressions.
     */
    final static class CreateObjectActionItem extends ActionItem {
        private String objectName;
        private Expression x;
        private Expression y;
        
        
        @Override
        public final boolean loadScheme(XmlPullParser parser, ThemePackage pack) {
            // Stack of open element names. Only this item's own element name may open, so the
            // stack normally holds one entry. A nested element with the same name would be pushed
            // and must be closed before the outer one can end the loop.
            ArrayList<String> tags = new ArrayList<String>();

            try {
                // The current event is read before the parser advances, so the first pass handles
                // the start tag the parser was left on. Events other than start and end tags fall
                // straight through to parser.next().
                while (true) {
                    int event = parser.getEventType();
                    String tagName = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // A child element with any other name stops the load, so this element
                        // cannot contain other elements.
                        if (!tagName.equals("create")) {
                            return LivebackLog.logErrorAtLine("unknown element " + tagName, 
                                    parser.getLineNumber());
                        }
                        int attrCount = parser.getAttributeCount();
                        for (int i=0; i<attrCount; i++) {
                            String name = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if (name.equals("name")) {
                                objectName = value;
                            }
                            else if (name.equals("left")) {
                                // Every run of whitespace in the value is removed before parsing,
                                // so "a / 2" and "a/2" produce the same expression. The result
                                // must be usable as a long, or the load fails and reports the line
                                // number.
                                Expression expr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
                                if (!Expression.isLongOperand(expr)) {
                                    return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber()); 
                                }
                                this.x = expr;
                            }
                            else if (name.equals("top")) {
                                Expression expr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
                                if (!Expression.isLongOperand(expr)) {
                                    return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber()); 
                                }
                                this.y = expr;
                            }
                            else {
                                // An unrecognised attribute ends the load with false and writes no
                                // log line.
                                return false;
                            }
                        }
                        Log.i("LivebackScheme", "[CreateObjectActionItem.loadScheme]<" + tagName + ">");
                        tags.add(tagName);
                    } else if (event == XmlPullParser.END_TAG) {
                        // An end tag must close the most recently opened name, and a mismatch
                        // fails as "invalid scheme". If an end tag arrives while the stack is
                        // empty, tags.get(-1) throws, and the catch below reports that as "unknown
                        // error".
                        String openedTag = tags.get(tags.size()-1);
                        Log.i("LivebackScheme", "[CreateObjectActionItem.loadScheme]</" + parser.getName() + ">");
                        if (openedTag.equals(parser.getName())) {
                            tags.remove(tags.size()-1);
                            // Breaking before parser.next() leaves the parser on this element's
                            // end tag, so whatever reads the parser next starts from that tag.
                            if (openedTag.equals("create"))
                                break;
                        } else {
                            return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                    }
                    parser.next();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return LivebackLog.logError("unknown error");
            } 
            return true;
        }

        @Override
        protected final ActionStep newRunnable(ActionHost target, Iterator itr, Handler handler) {
            // Only a SchemeHost can create objects, so any other host type throws here instead of
            // returning a step.
            if (!(target instanceof SchemeHost)) {
                throw new IllegalArgumentException("CreateObjectActionRunnable target's type must be only PageActionTarget");
            }
            return new CreateObjectRunnable((SchemeHost)target, this, itr, handler);
        }
        
        private final class CreateObjectRunnable extends ActionStep {
            private SchemeHost target;
            public CreateObjectRunnable(SchemeHost target, ActionItem task, Iterator itr, Handler handler) {
                super(target, task, itr, handler);
                this.target = target;
            }

            @Override
            public final void run() {
                // Both expressions are evaluated on every run against this step's state and
                // doItem, so the position can differ from one run to the next. The long results
                // are narrowed to int, which keeps only the low 32 bits of values outside the int
                // range. Both left and top must have been set by loadScheme, because each one is
                // evaluated unconditionally.
                int x = (int) CreateObjectActionItem.this.x.evalLong(target, state, doItem);
                int y = (int) CreateObjectActionItem.this.y.evalLong(target, state, doItem);
                target.createObject(CreateObjectActionItem.this.objectName, x, y);
                // The base run is called only after createObject has returned.
                super.run();
            }//run
        }//CreateObjectRunnable
    }//CreateObjectActionItem
    
    /**
     * Removes the host this step is bound to. The element carries no settings.
     */
    final static class RemoveObjectActionItem extends ActionItem {

        @Override
        protected final ActionStep newRunnable(ActionHost target, Iterator itr, Handler handler) {
            // Removal is supported only on a LivebackRenderer host. RemoveObjectRunnable relies on
            // this check for the cast in its constructor.
            if (!(target instanceof LivebackRenderer)) {
                throw new IllegalArgumentException("RemoveObjectActionRunnable target's type must be only LivebackRenderer");
            }
            return new RemoveObjectRunnable(target, this, itr, handler);
        }
        
        @Override
        public final boolean loadScheme(XmlPullParser parser, ThemePackage pack) {
            ArrayList<String> tags = new ArrayList<String>();

            try {
                while (true) {
                    int event = parser.getEventType();
                    String tagName = parser.getName();
                    // Attributes are never read here, so any attribute on a remove element is
                    // accepted and ignored.
                    if (event == XmlPullParser.START_TAG) {
                        if (!tagName.equals("remove")) {
                            return LivebackLog.logErrorAtLine("unknown element " + tagName, 
                                    parser.getLineNumber());
                        }
                        Log.i("LivebackScheme", "[RemoveObjectActionItem.loadScheme]<" + tagName + ">");
                        tags.add(tagName);
                    } else if (event == XmlPullParser.END_TAG) {
                        String openedTag = tags.get(tags.size()-1);
                        Log.i("LivebackScheme", "[RemoveObjectActionItem.loadScheme]</" + parser.getName() + ">");
                        if (openedTag.equals(parser.getName())) {
                            tags.remove(tags.size()-1);
                            if (openedTag.equals("remove"))
                                break;
                        } else {
                            return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                    }
                    parser.next();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return LivebackLog.logError("unknown error");
            } 
            return true;
        }
        
        private final class RemoveObjectRunnable extends ActionStep {
            private LivebackRenderer target;
            public RemoveObjectRunnable(ActionHost target, ActionItem task, Iterator itr, Handler handler) {
                super(target, task, itr, handler);
                this.target = (LivebackRenderer) target;
            }

            @Override
            public final void run() {
                // remove is called on the host first, and super.run follows afterwards.
                target.remove();
                super.run();
            }//run
        }//RemoveObjectRunnable
    }//RemoveObjectActionItem

    /**
     * Switches a SchemeHost to another page with an animated transition. The duration, effect,
     * interpolator and side all come from attributes.
     */
    final static class ChangePageActionItem extends ActionItem {

        private String pageName;
        private Expression duration;
        private String effect = null;
        private String interpolator;
        /**
         * True only for direction="left". Every other accepted side value, and a missing
         * attribute, leave it false.
         */
        private boolean leftDirection = false;
       
        
        @Override
        public final boolean loadScheme(XmlPullParser parser, ThemePackage pack) {
            ArrayList<String> tags = new ArrayList<String>();

            try {
                while (true) {
                    int event = parser.getEventType();
                    String tagName = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if (!tagName.equals("changePage")) 
                            return LivebackLog.logErrorAtLine("unknown element " + tagName, 
                                    parser.getLineNumber());
                        int attrCount = parser.getAttributeCount();
                        for (int i=0; i<attrCount; i++) {
                            String name = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if (name.equals("toPage")) {
                                pageName = value;
                            }
                            else if (name.equals("duration")) {
                                Expression expr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
                                if (!Expression.isLongOperand(expr)) {
                                    return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
                                }
                                this.duration = expr;
                            }
                            else if (name.equals("effect")) {
                                // Effect names are checked against Transition's known types during
                                // loading. Because of this, Transition.create later receives
                                // either an accepted name or null when the attribute is absent.
                                if (Transition.isValidType(value)) {
                                    this.effect = value;
                                } else {
                                    return LivebackLog.logErrorAtLine("invalid attribute value " + value, parser.getLineNumber());
                                }
                            }
                            else if (name.equals("interpolator")) {
                                boolean hasName = false;
                                // Linear scan of the allowed interpolator names. The match is
                                // exact and case-sensitive, and a miss fails the load with
                                // "unknown attribute value".
                                for (int idx=0; idx<LivebackLog.INTERPOLATORS.length; idx++) {
                                    if (value.equals(LivebackLog.INTERPOLATORS[idx])) {
                                        hasName = true;
                                        break;
                                    }
                                }
                                if (!hasName)
                                    return LivebackLog.logErrorAtLine("unknown attribute value " + value, parser.getLineNumber());
                                interpolator = value;
                            }
                            else if (name.equals("direction")) {
                                boolean hasName = false;
                                // The same exact-match check, this time against the allowed side
                                // names.
                                for (int idx=0; idx<LivebackLog.SIDES.length; idx++) {
                                    if (value.equals(LivebackLog.SIDES[idx])) {
                                        hasName = true;
                                        break;
                                    }
                                }
                                if (!hasName)
                                    return LivebackLog.logErrorAtLine("unknown attribute value " + value, parser.getLineNumber());
                                this.leftDirection = value.equals("left");
                            }
                            else {
                                return LivebackLog.logErrorAtLine("unknown attribute " + name, parser.getLineNumber());
                            }
                        }
                        Log.i("LivebackScheme", "[ChangePageActionItem.loadScheme]<" + tagName + ">");
                        tags.add(tagName);
                    } else if (event == XmlPullParser.END_TAG) {
                        String openedTag = tags.get(tags.size()-1);
                        Log.i("LivebackScheme", "[ChangePageActionItem.loadScheme]</" + parser.getName() + ">");
                        if (openedTag.equals(parser.getName())) {
                            tags.remove(tags.size()-1);
                            if (openedTag.equals("changePage"))
                                break;
                        } else {
                            return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                    }
                    parser.next();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return LivebackLog.logError("unknown error");
            } 
            return true;
        }

        @Override
        protected final ActionStep newRunnable(ActionHost target, Iterator itr, Handler handler) {
            if (!(target instanceof SchemeHost)) {
                throw new IllegalArgumentException("ChangePageActionRunnable target's type must be PageActionTarget");
            }
            return new ChangePageRunnable((SchemeHost)target, this, itr, handler);
        }
        
        private final class ChangePageRunnable extends TargetedAction {

            /**
             * Initialised when the step is built: after the base constructor returns and before
             * the constructor body runs. Each step therefore creates its own Transition, and
             * setProgress in the body finds it already assigned.
             */
            private final Transition effectCurve = Transition.create(ChangePageActionItem.this.effect);
            
            public ChangePageRunnable(SchemeHost target, ActionItem task, Iterator itr, Handler handler) {
                super(target, task, itr, handler);
                
                effectCurve.setProgress(0.0f);
                // When the interpolator attribute was absent, null is passed through here.
                setInterpolator(ChangePageActionItem.this.interpolator);
            }
            
            @Override
            protected final boolean canFinish() {
                // Finishing also requires that the target page can be linked. If linkPage returns
                // false, the step reports that it cannot finish even when the base conditions
                // hold. linkPage is called on every check; the result is not cached.
                boolean finishable = super.canFinish();
                boolean hasTargetPage = page.linkPage(ChangePageActionItem.this.pageName);
                return finishable && hasTargetPage;
            }
            
            @Override
            protected final void prepare() {
                // All page setup happens before the base prepare: first the duration is evaluated
                // from the expression for this run, then the transition is set on the page, then
                // the linked page is attached.
                this.duration = ChangePageActionItem.this.duration.evalLong(target, state, doItem);
                page.setTransition(effectCurve, ChangePageActionItem.this.leftDirection);
                page.attachLinkedPage();
                super.prepare();
            }
            
            @Override
            protected final void apply(float elapsedTimePer) {
                // Each progress update moves the effect curve and asks the page to redraw so the
                // new frame is drawn.
                effectCurve.setProgress(elapsedTimePer);
                page.requestRedraw();
            }
            
            @Override
            protected final void onFinish() {
                // The base finish runs before the linked page replaces the current one.
                super.onFinish();
                page.replaceWithLinkedPage();
            }//finish
        }//ChangePageRunnable
    }//ChangePageActionItem
    
    /**
     * Sets the host's state to a string that is evaluated at run time from the toState expression.
     */
    final static class ChangeStateActionItem extends ActionItem {
        private Expression state = null;
        

        @Override
        public final boolean loadScheme(XmlPullParser parser, ThemePackage pack) {
            ArrayList<String> tags = new ArrayList<String>();

            try {
                while (true) {
                    int event = parser.getEventType();
                    String tagName = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if (!tagName.equals("changeState")) {
                            return LivebackLog.logErrorAtLine("unknown element " + tagName, 
                                    parser.getLineNumber());
                        }
                        int attrCount = parser.getAttributeCount();
                        for (int i=0; i<attrCount; i++) {
                            String name = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if (name.equals("toState")) {
                                // An empty toState is skipped and the expression stays null. Since
                                // run evaluates it unconditionally, a usable element needs a
                                // non-empty toState.
                                if (value.length() > 0) {
                                    Expression expr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
                                    // toState must parse as an expression that yields a string.
                                    if (!Expression.isStringOperand(expr)) {
                                        return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
                                    }
                                    state = expr;
                                }
                            }
                            else {
                                return false;
                            }
                        }
                        Log.i("LivebackScheme", "[ChangeStateActionItem.loadScheme]<" + tagName + ">");
                        tags.add(tagName);
                    } else if (event == XmlPullParser.END_TAG) {
                        String openedTag = tags.get(tags.size()-1);
                        Log.i("LivebackScheme", "[ChangeStateActionItem.loadScheme]</" + parser.getName() + ">");
                        if (openedTag.equals(parser.getName())) {
                            tags.remove(tags.size()-1);
                            if (openedTag.equals("changeState"))
                                break;
                        } else {
                            return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                    }
                    parser.next();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return LivebackLog.logError("unknown error");
            } 
            return true;
        }

        @Override
        protected final ActionStep newRunnable(ActionHost target, Iterator itr, Handler handler) {
            return new ChangeStateRunnable(target, this, itr, handler);
        }
        
        private final class ChangeStateRunnable extends ActionStep {
            public ChangeStateRunnable(ActionHost target, ActionItem task, Iterator itr, Handler handler) {
                super(target, task, itr, handler);
            }

            @Override
            public final void run() {
                
                // The qualified ChangeStateActionItem.this.state is required because plain state
                // here refers to the step's inherited field. That inherited field is what gets
                // passed as the evaluation context.
                target.setState(ChangeStateActionItem.this.state.evalString(target, state, doItem));
                super.run();
            }//run
        }//ChangeStateRunnable
    }//ChangeStateActionItem
    
    /**
     * Same shape as ChangeStateActionItem, but the evaluated string is passed to the host's
     * setText.
     */
    final static class ChangeTextActionItem extends ActionItem {
        private Expression text = null;
        

        @Override
        public final boolean loadScheme(XmlPullParser parser, ThemePackage pack) {
            ArrayList<String> tags = new ArrayList<String>();

            try {
                while (true) {
                    int event = parser.getEventType();
                    String tagName = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if (!tagName.equals("changeText")) {
                            return LivebackLog.logErrorAtLine("unknown element " + tagName, 
                                    parser.getLineNumber());
                        }
                        int attrCount = parser.getAttributeCount();
                        for (int i=0; i<attrCount; i++) {
                            String name = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if (name.equals("toText")) {
                                // An empty toText leaves text null, in the same way an empty
                                // toState does.
                                if (value.length() > 0) {
                                    Expression expr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
                                    if (!Expression.isStringOperand(expr)) {
                                        return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
                                    }
                                    text = expr;
                                }
                            }
                            else {
                                return false;
                            }
                        }
                        Log.i("LivebackScheme", "[ChangeTextActionItem.loadScheme]<" + tagName + ">");
                        tags.add(tagName);
                    } else if (event == XmlPullParser.END_TAG) {
                        String openedTag = tags.get(tags.size()-1);
                        Log.i("LivebackScheme", "[ChangeTextActionItem.loadScheme]</" + parser.getName() + ">");
                        if (openedTag.equals(parser.getName())) {
                            tags.remove(tags.size()-1);
                            if (openedTag.equals("changeText"))
                                break;
                        } else {
                            return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                    }
                    parser.next();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return LivebackLog.logError("unknown error");
            } 
            return true;
        }

        @Override
        protected final ActionStep newRunnable(ActionHost target, Iterator itr, Handler handler) {
            return new ChangeTextRunnable(target, this, itr, handler);
        }
        
        private final class ChangeTextRunnable extends ActionStep {
            public ChangeTextRunnable(ActionHost target, ActionItem task, Iterator itr, Handler handler) {
                super(target, task, itr, handler);
            }

            @Override
            public final void run() {
                // The expression is evaluated on every run, so the text shown can follow the
                // current state.
                target.setText(ChangeTextActionItem.this.text.evalString(target, state, doItem));
                super.run();
            }//run
        }//ChangeTextRunnable
    }//ChangeTextActionItem
    
    /**
     * Vibrates the device for a duration evaluated at run time, but only while the vibrator is
     * enabled.
     */
    final static class VibrateActionItem extends ActionItem {
        private Expression duration;

        @Override
        public final boolean loadScheme(XmlPullParser parser, ThemePackage pack) {
            ArrayList<String> tags = new ArrayList<String>();

            try {
                while (true) {
                    int event = parser.getEventType();
                    String tagName = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if (!tagName.equals("vibrate")) {
                            return LivebackLog.logErrorAtLine("unknown element " + tagName, 
                                    parser.getLineNumber());
                        }
                        Log.i("LivebackScheme", "[VibrateActionItem.loadScheme]<" + tagName + ">");
                        int attrCount = parser.getAttributeCount();
                        for (int i=0; i<attrCount; i++) {
                            String name = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if (name.equals("duration")) {
                                Expression expr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
                                // Here a null parse result is rejected explicitly before the
                                // long-operand check.
                                if (expr == null || !Expression.isLongOperand(expr)) {
                                    return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
                                }
                                this.duration = expr;
                            } else {
                                return LivebackLog.logErrorAtLine("unknown attribute " + name, 
                                        parser.getLineNumber());
                            }
                        }
                        tags.add(tagName);
                    } else if (event == XmlPullParser.END_TAG) {
                        String openedTag = tags.get(tags.size()-1);
                        Log.i("LivebackScheme", "[VibrateActionItem.loadScheme]</" + parser.getName() + ">");
                        if (openedTag.equals(parser.getName())) {
                            tags.remove(tags.size()-1);
                            if (openedTag.equals("vibrate"))
                                break;
                        } else {
                            return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                    }
                    parser.next();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return LivebackLog.logError("unknown error");
            } 
            return true;
        }

        @Override
        protected final ActionStep newRunnable(ActionHost target, Iterator itr, Handler handler) {
            return new VibrateRunnable(target, this, itr, handler);
        }
        
        final class VibrateRunnable extends ActionStep {
            public VibrateRunnable(ActionHost target, ActionItem task, Iterator itr, Handler handler) {
                super(target, task, itr, handler);
            }

            @Override
            public final void run() {
                // With vibration off, the step skips this block and still reaches super.run below.
                if (Layer.isVibratorEnabled()) {
                    // The Vibrator is looked up from the host's Context on every run rather than
                    // being held by the item.
                    Vibrator v = (Vibrator)target.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    long duration = VibrateActionItem.this.duration.evalLong(target, state, doItem);
                    
                    // The vibration runs on a new thread that is started but never joined.
                    // super.run therefore follows immediately instead of waiting for the vibration
                    // to finish.
                    Thread vibrator = new Thread(new VibrateTask(this, v, duration));
                    vibrator.start();
                }
                super.run();
            }//run
        }//VibrateRunnable
    }//VibrateActionItem
    
    /**
     * Broadcasts a command through Layer at run time, with optional string parameters. The command
     * is one expression and the parameters are a list of expressions.
     */
    final static class SendCommandActionItem extends ActionItem {
        private Expression command;
        /**
         * Parameter expressions, in the order they appear in the param attribute. The list lives
         * on the item, so every run evaluates the same expressions.
         */
        private ArrayList<Expression> commands = new ArrayList<Expression>();

        @Override
        public final boolean loadScheme(XmlPullParser parser, ThemePackage pack) {
            ArrayList<String> tags = new ArrayList<String>();

            try {
                while (true) {
                    int event = parser.getEventType();
                    String tagName = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if (!tagName.equals("sendCommand")) {
                            return LivebackLog.logErrorAtLine("unknown element " + tagName, 
                                    parser.getLineNumber());
                        }
                        Log.i("LivebackScheme", "[SendCommandActionItem.loadScheme]<" + tagName + ">");
                        int attrCount = parser.getAttributeCount();
                        for (int i=0; i<attrCount; i++) {
                            String name = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if (name.equals("command")) {
                                Expression expr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
                                if (expr == null || !Expression.isStringOperand(expr)) {
                                    return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
                                }
                                this.command = expr;
                            } 
                            else if (name.equals("param")) {
                                // param holds one or more expressions separated by ';'. For
                                // example, param="a;b" gives two tokens; each is stripped of
                                // whitespace, parsed and appended. StringTokenizer skips empty
                                // tokens, so "a;;b" also gives two entries.
                                StringTokenizer tok = new StringTokenizer(value, ";");
                                // No tokens means the value is empty or contains only separators.
                                // In that case the whole value is parsed as a single expression,
                                // which still has to pass the string-operand check.
                                if (!tok.hasMoreTokens()) {
                                    Expression expr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
                                    if (expr == null || !Expression.isStringOperand(expr)) {
                                        return LivebackLog.logErrorAtLine("function or condition syntax error", parser.getLineNumber());
                                    }
                                    this.commands.add(expr);
                                } else {
                                    while (tok.hasMoreTokens()) {
                                        String command = tok.nextToken();
                                        Expression expr = Expression.parse(new StringBuffer(command.replaceAll("\\s+", "")));
                                        if (expr == null || !Expression.isStringOperand(expr)) {
                                            return LivebackLog.logErrorAtLine("function or condition syntax error", parser.getLineNumber());
                                        }
                                        this.commands.add(expr);
                                    }
                                }
                            } 
                            else {
                                return LivebackLog.logErrorAtLine("unknown attribute " + name, 
                                        parser.getLineNumber());
                            }
                        }
                        tags.add(tagName);
                    } else if (event == XmlPullParser.END_TAG) {
                        String openedTag = tags.get(tags.size()-1);
                        Log.i("LivebackScheme", "[SendCommandActionItem.loadScheme]</" + parser.getName() + ">");
                        if (openedTag.equals(parser.getName())) {
                            tags.remove(tags.size()-1);
                            if (openedTag.equals("sendCommand"))
                                break;
                        } else {
                            return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                    }
                    parser.next();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return LivebackLog.logError("unknown error");
            } 
            return true;
        }

        @Override
        protected final ActionStep newRunnable(ActionHost target, Iterator itr, Handler handler) {
            return new SendCommandRunnable(target, this, itr, handler);
        }
        
        private final class SendCommandRunnable extends ActionStep {
            public SendCommandRunnable(ActionHost target, ActionItem task, Iterator itr, Handler handler) {
                super(target, task, itr, handler);
            }

            @Override
            public final void run() {
                String command =  SendCommandActionItem.this.command.evalString(target, state, doItem);
                Object[] params = null;
                // With no parameters, params stays null rather than becoming an empty array.
                // Otherwise each expression is evaluated now, in list order, into a new array of
                // the same length.
                if (SendCommandActionItem.this.commands.size() > 0) {
                    params = new Object[SendCommandActionItem.this.commands.size()]; 
                    for (int i=0; i<SendCommandActionItem.this.commands.size(); i++) {
                        params[i] = SendCommandActionItem.this.commands.get(i).evalString(target, state, doItem);
                    }
                }
                // broadcastCommand is a static call on Layer, so the host this step is bound to
                // only supplies the evaluation context.
                Layer.broadcastCommand(command, params);
                super.run();
            }
        }//SendCommandRunnable
    }//SendCommandActionItem
    
    /**
     * Turns a named trigger on or off on the host. Both the name and the flag are fixed at load
     * time.
     */
    final static class EnableTriggerActionItem extends ActionItem {
        private String triggerName;
        private boolean enabled;

        @Override
        public final boolean loadScheme(XmlPullParser parser, ThemePackage pack) {
            ArrayList<String> tags = new ArrayList<String>();

            try {
                while (true) {
                    int event = parser.getEventType();
                    String tagName = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if (!tagName.equals("enableTrigger")) {
                            return LivebackLog.logErrorAtLine("unknown element " + tagName, 
                                    parser.getLineNumber());
                        }
                        Log.i("LivebackScheme", "[EnableTriggerActionItem.loadScheme]<" + tagName + ">");
                        int attrCount = parser.getAttributeCount();
                        for (int i=0; i<attrCount; i++) {
                            String name = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if (name.equals("name")) {
                                // An empty name is ignored, so triggerName stays null unless a
                                // non-empty name is given.
                                if (value.length() > 0) {
                                    this.triggerName = value;
                                }
                            } else if (name.equals("enable")) {
                                // Boolean.parseBoolean returns true only for "true" in any letter
                                // case. Any other text, and a missing attribute, mean false.
                                this.enabled = Boolean.parseBoolean(value);
                            } else {
                                return LivebackLog.logErrorAtLine("unknown attribute " + name, 
                                        parser.getLineNumber());
                            }
                        }
                        tags.add(tagName);
                    } else if (event == XmlPullParser.END_TAG) {
                        String openedTag = tags.get(tags.size()-1);
                        Log.i("LivebackScheme", "[EnableTriggerActionItem.loadScheme]</" + parser.getName() + ">");
                        if (openedTag.equals(parser.getName())) {
                            tags.remove(tags.size()-1);
                            if (openedTag.equals("enableTrigger"))
                                break;
                        } else {
                            return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                    }
                    parser.next();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return LivebackLog.logError("unknown error");
            } 
            return true;
        }

        @Override
        protected final ActionStep newRunnable(ActionHost target, Iterator itr, Handler handler) {
            return new EnableTriggerRunnable(target, this, itr, handler);
        }
        
        private final class EnableTriggerRunnable extends ActionStep {
            public EnableTriggerRunnable(ActionHost target, ActionItem task, Iterator itr, Handler handler) {
                super(target, task, itr, handler);
            }

            @Override
            public final void run() {
                // Nothing is evaluated per run; the same name and flag go to setTriggerEnabled
                // every time.
                target.setTriggerEnabled(EnableTriggerActionItem.this.triggerName, EnableTriggerActionItem.this.enabled);
                super.run();
            }//run
        }//EnableTriggerRunnable
    }//EnableTriggerActionItem

    /**
     * Transitions a LivebackSurface to a bitmap taken from the theme package. The effect falls
     * back to dissolve when none is given.
     */
    final static class ChangeImageActionItem extends ActionItem {

        /**
         * Loaded once at load time and shared by every step built from this item.
         */
        private BitmapDrawable image;
        private Expression duration;
        private String effect = null;
        private String interpolator;
        private boolean leftDirection = false;
              
        @Override
        protected final ActionStep newRunnable(ActionHost target, Iterator itr, Handler handler) {
            if (!(target instanceof LivebackSurface)) {
                throw new IllegalArgumentException("ChangeImageActionRunnable target's type must be LivebackSurface");
            }
            return new ChangeImageRunnable((LivebackSurface)target, this, itr, handler);
        }

        /**
         * Explicitly does nothing, so the loaded image stays in place across resets.
         */
        @Override
        public final void reset() { }

        //<changeImage toImage="" .../>
        @Override
        public final boolean loadScheme(XmlPullParser parser, ThemePackage pack) {
            ArrayList<String> tags = new ArrayList<String>();

            try {
                while (true) {
                    int event = parser.getEventType();
                    String tagName = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if (!tagName.equals("changeImage")) { return LivebackLog.logErrorAtLine("unknown element " + tagName, parser.getLineNumber()); }
                        int attrCount = parser.getAttributeCount();
                        for (int i=0; i<attrCount; i++) {
                            String name = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if (name.equals("toImage")) {
                                // The drawable is loaded at parse time and cast to BitmapDrawable.
                                // A drawable of another type throws ClassCastException here, which
                                // the catch below reports as "unknown error". The bounds are set
                                // to the intrinsic size, anchoring the image at 0,0.
                                this.image = (BitmapDrawable)pack.loadDrawable("" + value, true);
                                if (image == null) {
                                    return LivebackLog.logErrorAtLine("resource not found " + value, parser.getLineNumber());
                                }
                                image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
                            }
                            else if (name.equals("duration")) {
                                Expression expr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
                                if (!Expression.isLongOperand(expr)) {
                                    return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
                                }
                                this.duration = expr;
                            }
                            else if (name.equals("effect")) {
                                if (Transition.isValidType(value)) {
                                    this.effect = value;
                                } else {
                                    return LivebackLog.logErrorAtLine("invalid attribute value " + value, parser.getLineNumber());
                                }
                            }
                            else if (name.equals("interpolator")) {
                                boolean hasName = false;
                                for (int idx=0; idx<LivebackLog.INTERPOLATORS.length; idx++) {
                                    if (value.equals(LivebackLog.INTERPOLATORS[idx])) {
                                        hasName = true;
                                        break;
                                    }
                                }
                                if (!hasName)
                                    return LivebackLog.logErrorAtLine("unknown attribute value " + value, parser.getLineNumber());
                                interpolator = value;
                            }
                            else if (name.equals("direction")) {
                                boolean hasName = false;
                                for (int idx=0; idx<LivebackLog.SIDES.length; idx++) {
                                    if (value.equals(LivebackLog.SIDES[idx])) {
                                        hasName = true;
                                        break;
                                    }
                                }
                                if (!hasName)
                                    return LivebackLog.logErrorAtLine("unknown attribute value " + value, parser.getLineNumber());
                                this.leftDirection = value.equals("left");
                            }
                            else {
                                return LivebackLog.logErrorAtLine("unknown attribute " + name, parser.getLineNumber());
                            }
                        }
                        Log.i("LivebackScheme", "[ChangeImageActionItem.loadScheme]<" + tagName + ">");
                        tags.add(tagName);
                    } else if (event == XmlPullParser.END_TAG) {
                        String openedTag = tags.get(tags.size()-1);
                        Log.i("LivebackScheme", "[ChangeImageActionItem.loadScheme]</" + parser.getName() + ">");
                        if (openedTag.equals(parser.getName())) {
                            tags.remove(tags.size()-1);
                            if (openedTag.equals("changeImage"))
                                break;
                        } else {
                            return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                    }
                    parser.next();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return LivebackLog.logError("unknown error");
            } 

            // Reached only after a successful load. An element without an effect uses "dissolve",
            // so every successfully loaded item has an effect name.
            if (this.effect == null)
                this.effect =  "dissolve";

            return true;
        }
        
        private final class ChangeImageRunnable extends ThemeSchemeItem {
            
            private LivebackSurface target;
            /**
             * Created once per step from the item's effect name, after the base constructor has
             * run.
             */
            private final Transition effectCurve = Transition.create(ChangeImageActionItem.this.effect);
            
            public ChangeImageRunnable(LivebackSurface target, ActionItem task, Iterator itr, Handler h) {
                super(target, task, itr, h);
                
                effectCurve.setProgress(0.0f);
                this.target = target;
                setInterpolator(ChangeImageActionItem.this.interpolator);
            }

            @Override
            protected final void prepare() {
                // super.target is the host reference held by the base class. The field declared
                // here shadows it with the same object, typed as LivebackSurface.
                this.duration = ChangeImageActionItem.this.duration.evalLong(super.target, state, doItem);
                // The new image becomes the foreground and the transition is attached before the
                // base prepare runs, so the surface has both settings before any progress update
                // arrives.
                target.setForeground(ChangeImageActionItem.this.image);
                target.setTransition(effectCurve, leftDirection);
                super.prepare();
            }
            
            @Override
            protected final void apply(float elapsedTimePer) {
                effectCurve.setProgress(elapsedTimePer);
                // Once progress reaches 1.0 or beyond, the new image becomes the background and
                // the transition is removed. The finished state therefore no longer depends on the
                // effect.
                if (elapsedTimePer >= 1.0f) {
                    target.setBackground(ChangeImageActionItem.this.image);
                    target.setTransition(null, true);
                }
            } //apply
        }//ChangeImageRunnable
    }//ChangeImageActionItem
    
    /**
     * Animates a surface's alpha from its current value to a target that is clamped to the range
     * 0..100.
     */
    final static class ChangeAlphaActionItem extends AnimatedActionItem {

        
        private Expression toAlpha;
        private String interpolator;

        @Override
        public final boolean loadScheme(XmlPullParser parser, ThemePackage pack) {
            ArrayList<String> tags = new ArrayList<String>();

            try {
                while (true) {
                    int event = parser.getEventType();
                    String tagName = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if (!tagName.equals("changeAlpha")) { 
                            return LivebackLog.logErrorAtLine("unknown element " + tagName, 
                                    parser.getLineNumber()); 
                        }
                        int attrCount = parser.getAttributeCount();
                        for (int i=0; i<attrCount; i++) {
                            String name = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if (name.equals("toAlpha")) {
                                Expression expr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
                                if (!Expression.isLongOperand(expr)) {
                                    return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
                                }
                                this.toAlpha = expr;
                            }
                            else if (name.equals("duration")) {
                                // parseDuration returns true only when the value is neither a
                                // plain number nor a positive speed:millis pair. Only then is the
                                // value parsed as an expression into durationExpr; otherwise
                                // durationExpr stays null.
                                if(parseDuration(value)){
                                    Expression expr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
                                    if (!Expression.isLongOperand(expr)) {
                                        return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
                                    }
                                    this.durationExpr = expr;
                                }
                            }
                            else if (name.equals("interpolator")) {
                                boolean hasName = false;
                                for (int idx=0; idx<LivebackLog.INTERPOLATORS.length; idx++) {
                                    if (value.equals(LivebackLog.INTERPOLATORS[idx])) {
                                        hasName = true;
                                        break;
                                    }
                                }
                                if (!hasName)
                                    return LivebackLog.logErrorAtLine("unknown attribute value " + value, parser.getLineNumber());
                                interpolator = value;
                            }
                            else {
                                return LivebackLog.logErrorAtLine("unknown attribute " + name, parser.getLineNumber());
                            }
                        }
                        Log.i("LivebackScheme", "[ChangeAlphaActionItem.loadScheme]<" + tagName + ">");
                        tags.add(tagName);
                    } else if (event == XmlPullParser.END_TAG) {
                        String openedTag = tags.get(tags.size()-1);
                        Log.i("LivebackScheme", "[ChangeAlphaActionItem.loadScheme]</" + parser.getName() + ">");
                        if (openedTag.equals(parser.getName())) {
                            tags.remove(tags.size()-1);
                            if (openedTag.equals("changeAlpha"))
                                break;
                        } else {
                            return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                    }
                    parser.next();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return LivebackLog.logError("unknown error");
            } 
            return true;
        }

        @Override
        protected final ActionStep newRunnable(ActionHost target, Iterator itr, Handler handler) {
            if (!(target instanceof LivebackSurface)) {
                throw new IllegalArgumentException("ChangeAlphaActionRunnable target's type must be only LivebackRenderer");
            }
            return new ChangeAlphaRunnable((LivebackSurface)target, this, itr, handler);
        }
        
        private final class ChangeAlphaRunnable extends ThemeSchemeItem {
            private int startAlpha;
            private int endAlpha;
            
            public ChangeAlphaRunnable(LivebackSurface target, ActionItem task, Iterator itr, Handler h) {
                super(target, task, itr, h);
                // The interpolator name was validated at load time and is null when the attribute
                // was absent.
                setInterpolator(ChangeAlphaActionItem.this.interpolator);
            }

            @Override
            protected final void prepare() {
               
                this.startAlpha = surface.getAlpha();
                // The target is clamped into 0..100, so toAlpha 150 gives 100 and -5 gives 0.
                // startAlpha is read from the surface when this step prepares, not when the item
                // loads.
                this.endAlpha = (int)Math.max(Math.min(ChangeAlphaActionItem.this.toAlpha.evalLong(surface, state, doItem), 100L), 0L);
                // Priority order: an expression duration wins, then a plain millisecond value
                // (speed -1), then the speed:millis form. With no duration attribute at all, speed
                // and durationMillis are both 0, so the last branch computes 0f/0. That is NaN,
                // which the long cast turns into 0.
                if(durationExpr != null){//time
                    this.duration = durationExpr.evalLong(target, state, doItem);
                }else if(speed < 0){//time
                    this.duration = durationMillis;
                }else{
                    // Speed mode scales durationMillis by the alpha distance. Example: start 80,
                    // end 20, durationMillis 10, speed 2 gives (60 * 10) / 2 = 300 ms. The absolute
                    // value keeps a rising alpha's duration positive.
                    this.duration = (long)Math.abs(((float)((int)((this.startAlpha-this.endAlpha))*durationMillis))/speed);
                }
                super.prepare();
            }
        
            @Override
            protected final void apply(float elapsedTimePer) {
                // The change is computed from the fixed start each time, not accumulated. For
                // example, start 80, end 20 and progress 0.5 give (int)(-60 * 0.5) = -30, so the
                // alpha is 50. The cast truncates toward zero.
                int alpha = (int)((this.endAlpha - this.startAlpha) * elapsedTimePer);
                surface.setAlpha(alpha + this.startAlpha);
            } 
        }//ChangeAlphaRunnable
    }//ChangeAlphaActionItem
    
    /**
     * Pauses everything on the host. The element reads no attributes.
     */
    final static class PauseActionItem extends ActionItem {
        
        @Override
        public final boolean loadScheme(XmlPullParser parser, ThemePackage pack) {
            ArrayList<String> tags = new ArrayList<String>();

            try {
                while (true) {
                    int event = parser.getEventType();
                    String tagName = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if (!tagName.equals("pause")) {
                            return LivebackLog.logErrorAtLine("unknown element " + tagName, 
                                    parser.getLineNumber());
                        }
                        Log.i("LivebackScheme", "[PauseActionItem.loadScheme]<" + tagName + ">");
                        tags.add(tagName);
                    } else if (event == XmlPullParser.END_TAG) {
                        String openedTag = tags.get(tags.size()-1);
                        Log.i("LivebackScheme", "[PauseActionItem.loadScheme]</" + parser.getName() + ">");
                        if (openedTag.equals(parser.getName())) {
                            tags.remove(tags.size()-1);
                            if (openedTag.equals("pause"))
                                break;
                        } else {
                            return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                    }
                    parser.next();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return LivebackLog.logError("unknown error");
            } 
            return true;
        }

        @Override
        protected final ActionStep newRunnable(ActionHost target, Iterator itr, Handler handler) {
            return new PauseRunnable(target, this, itr, handler);
        }
        
        private final class PauseRunnable extends ActionStep {

            public PauseRunnable(ActionHost target, ActionItem task, Iterator itr, Handler handler) {
                super(target, task, itr, handler);
            }

            @Override
            public final void run() {
                // pauseAll is issued on the host before the base run.
                target.pauseAll();
                super.run();
            }//run
        }//PauseRunnable
    }//PauseActionItem
    
    /**
     * Resumes everything on the host; this is the counterpart of PauseActionItem.
     */
    final static class ResumeActionItem extends ActionItem {
        
        @Override
        public final boolean loadScheme(XmlPullParser parser, ThemePackage pack) {
            ArrayList<String> tags = new ArrayList<String>();

            try {
                while (true) {
                    int event = parser.getEventType();
                    String tagName = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if (!tagName.equals("resume")) {
                            return LivebackLog.logErrorAtLine("unknown element " + tagName, 
                                    parser.getLineNumber());
                        }
                        Log.i("LivebackScheme", "[ResumeActionItem.loadScheme]<" + tagName + ">");
                        tags.add(tagName);
                    } else if (event == XmlPullParser.END_TAG) {
                        String openedTag = tags.get(tags.size()-1);
                        Log.i("LivebackScheme", "[ResumeActionItem.loadScheme]</" + parser.getName() + ">");
                        if (openedTag.equals(parser.getName())) {
                            tags.remove(tags.size()-1);
                            if (openedTag.equals("resume"))
                                break;
                        } else {
                            return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                    }
                    parser.next();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return LivebackLog.logError("unknown error");
            } 
            return true;
        }

        @Override
        protected final ActionStep newRunnable(ActionHost target, Iterator itr, Handler handler) {
            return new ResumeRunnable(target, this, itr, handler);
        }
        
        private final class ResumeRunnable extends ActionStep {

            public ResumeRunnable(ActionHost target, ActionItem task, Iterator itr, Handler handler) {
                super(target, task, itr, handler);
            }

            @Override
            public final void run() {
                // resumeAll is issued before the base run, in the same order PauseRunnable uses.
                target.resumeAll();
                super.run();
            }//run
        }//ResumeRunnable
    }//ResumeActionItem
    
    /**
     * Cancels everything on the host. The element reads no attributes.
     */
    final static class CancelActionItem extends ActionItem {
        
        @Override
        public final boolean loadScheme(XmlPullParser parser, ThemePackage pack) {
            ArrayList<String> tags = new ArrayList<String>();

            try {
                while (true) {
                    int event = parser.getEventType();
                    String tagName = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if (!tagName.equals("cancel")) {
                            return LivebackLog.logErrorAtLine("unknown element " + tagName, 
                                    parser.getLineNumber());
                        }
                        Log.i("LivebackScheme", "[CancelActionItem.loadScheme]<" + tagName + ">");
                        tags.add(tagName);
                    } else if (event == XmlPullParser.END_TAG) {
                        String openedTag = tags.get(tags.size()-1);
                        Log.i("LivebackScheme", "[CancelActionItem.loadScheme]</" + parser.getName() + ">");
                        if (openedTag.equals(parser.getName())) {
                            tags.remove(tags.size()-1);
                            if (openedTag.equals("cancel"))
                                break;
                        } else {
                            return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                    }
                    parser.next();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return LivebackLog.logError("unknown error");
            } 
            return true;
        }

        @Override
        protected final ActionStep newRunnable(ActionHost target, Iterator itr, Handler handler) {
            return new CancelRunnable(target, this, itr, handler);
        }
        
        private final class CancelRunnable extends ActionStep {

            public CancelRunnable(ActionHost target, ActionItem task, Iterator itr, Handler handler) {
                super(target, task, itr, handler);
            }

            @Override
            public final void run() {
                // cancelAll comes first, and super.run is still reached afterwards.
                target.cancelAll();
                super.run();
            }//run
        }//CancelRunnable
    }//CancelActionItem
    
    /**
     * Holds the action chain for a duration that is evaluated at run time. The step posts itself
     * on the Handler to measure the wait.
     */
    final static class WaitActionItem extends ActionItem {
        private Expression duration;

        @Override
        public final boolean loadScheme(XmlPullParser parser, ThemePackage pack) {
            ArrayList<String> tags = new ArrayList<String>();

            try {
                while (true) {
                    int event = parser.getEventType();
                    String tagName = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if (!tagName.equals("wait")) {
                            return LivebackLog.logErrorAtLine("unknown element " + tagName, 
                                    parser.getLineNumber());
                        }
                        Log.i("LivebackScheme", "[WaitActionItem.loadScheme]<" + tagName + ">");
                        int attrCount = parser.getAttributeCount();
                        // Exactly one attribute is allowed, and it must be duration. Zero
                        // attributes, or duration plus another, fail with "incorrect attribute
                        // count".
                        if (attrCount != 1) {
                            return LivebackLog.logErrorAtLine("incorrect attribute count", parser.getLineNumber());
                        }
                        String name = parser.getAttributeName(0);
                        String value = parser.getAttributeValue(0);
                        if (name.equals("duration")) {
                            Expression expr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
                            if (!Expression.isLongOperand(expr)) {
                                return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
                            }
                            this.duration = expr;
                        }
                        else {
                            return LivebackLog.logErrorAtLine("unknown attribute " + name, parser.getLineNumber());
                        }
                        tags.add(tagName);
                    } else if (event == XmlPullParser.END_TAG) {
                        String openedTag = tags.get(tags.size()-1);
                        Log.i("LivebackScheme", "[WaitActionItem.loadScheme]</" + parser.getName() + ">");
                        if (openedTag.equals(parser.getName())) {
                            tags.remove(tags.size()-1);
                            if (openedTag.equals("wait"))
                                break;
                        } else {
                            return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                    }
                    parser.next();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return LivebackLog.logError("unknown error");
            } 
            return true;
        }

        @Override
        protected final ActionStep newRunnable(ActionHost target, Iterator itr, Handler handler) {
            return new WaitRunnable(target, this, itr, handler);
        }
        
        private final class WaitRunnable extends ActionStep {
            /**
             * Uptime in milliseconds at which the wait began. pause and stop measure elapsed from
             * this value.
             */
            protected long startTime;
            /**
             * Wait length evaluated at the first run. It stays 0 until then.
             */
            protected long delay;
            /**
             * Time already spent when the step was paused or stopped. start and resume post only
             * delay minus this value.
             */
            protected long elapsed;
            /**
             * True until the first run. The first run starts the wait, and the second run, posted
             * after the delay, ends it.
             */
            private boolean started = true;

            public WaitRunnable(ActionHost target, ActionItem task, Iterator itr, Handler handler) {
                super(target, task, itr, handler);
            }

            @Override
            public final void pause() {
                // Records how much of the delay has passed so that resume can post only the rest.
                // For example, with delay 1000 and a pause 400 ms after the start, elapsed becomes
                // 400.
                this.elapsed = SystemClock.uptimeMillis() - this.startTime;
                super.pause();
            }//pause
            
            @Override
            public final void start() {
                // Posts the remainder rather than the whole delay. Before the first run, delay and
                // elapsed are both 0, so the post is immediate and that run starts the real wait.
                if (!this.paused) {
                    long remain = this.delay - this.elapsed;
                    this.handler.postDelayed(this, remain);
                }
            }//start
            
            @Override
            public final void stop() {
                // A paused step is left untouched. Otherwise the base stop runs and elapsed is
                // updated, so a later start posts only delay minus elapsed.
                if (!this.paused) {
                    super.stop();
                    this.elapsed = SystemClock.uptimeMillis() - this.startTime;
                }
            }//stop
            
            @Override
            public final void resume() {
                // Continuing the example, resume posts the remaining 1000 - 400 = 600 ms and
                // clears paused. A step that is not paused is ignored, so no second callback is
                // posted.
                if (this.paused) {
                    long remain = this.delay - this.elapsed;
                    this.handler.postDelayed(this, remain);
                    this.paused = false;
                }
            }//resume
        
            @Override
            public final void run() {
                // Two-phase run. The first call records the start time, evaluates the delay and
                // re-posts this same Runnable after it. The second call, arriving after the delay,
                // hands over to the base run.
                if (started) {
                    
                    this.startTime = SystemClock.uptimeMillis();
                    // The delay is evaluated at the first run, not at load time, so it can depend
                    // on the current state.
                    this.delay = WaitActionItem.this.duration.evalLong(target, state, doItem);
                    this.handler.postDelayed(this, delay);
                    
                    started = false;
                } else {
                    super.run();
                }
            }//run
        }//WaitRunnable
    }//WaitActionItem
    
    /**
     * Animates a surface to an absolute left/top position. The duration is given directly, as an
     * expression, or derived from distance and speed.
     */
    final static class MoveActionItem extends AnimatedActionItem {
        private Expression left;
        private Expression top;
        private String interpolator;
        
        
        @Override
        protected final ActionStep newRunnable(ActionHost target, Iterator itr, Handler handler) {
            if (!(target instanceof LivebackSurface)) {
                throw new IllegalArgumentException("MoveActionRunnable target's type must be only LivebackRenderer");
            }
            return new MoveRunnable((LivebackSurface)target, this, itr, handler);
        }
        
        @Override
        public final boolean loadScheme(XmlPullParser parser, ThemePackage pack) {
            ArrayList<String> tags = new ArrayList<String>();

            try {
                while (true) {
                    int event = parser.getEventType();
                    String tagName = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if (!tagName.equals("move")) {
                            return LivebackLog.logErrorAtLine("unknown element " + tagName, parser.getLineNumber());
                        }
                        int attrCount = parser.getAttributeCount();
                        for (int i=0; i<attrCount; i++) {
                            String name = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if (name.equals("left")) {
                                Expression expr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
                                if (!Expression.isLongOperand(expr)) {
                                    return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
                                }
                                this.left = expr;
                            }
                            else if (name.equals("top")) {
                                Expression expr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
                                if (!Expression.isLongOperand(expr)) {
                                    return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
                                }
                                this.top = expr;
                            }
                            else if (name.equals("duration")) {
                                if(parseDuration(value)){
                                    Expression expr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
                                    if (!Expression.isLongOperand(expr)) {
                                        return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
                                    }
                                    this.durationExpr = expr;
                                }
                            }
                            else if (name.equals("interpolator")) {
                                boolean hasName = false;
                                for (int idx=0; idx<LivebackLog.INTERPOLATORS.length; idx++) {
                                    if (value.equals(LivebackLog.INTERPOLATORS[idx])) {
                                        hasName = true;
                                        break;
                                    }
                                }
                                if (!hasName)
                                    return LivebackLog.logErrorAtLine("unknown attribute value " + value, parser.getLineNumber());
                                interpolator = value;
                            }
                            else {
                                return LivebackLog.logErrorAtLine("unknown attribute " + name, parser.getLineNumber());
                            }
                        }
                        Log.i("LivebackScheme", "[MoveActionItem.loadScheme]<" + tagName + ">");
                        tags.add(tagName);
                    } else if (event == XmlPullParser.END_TAG) {
                        String openedTag = tags.get(tags.size()-1);
                        Log.i("LivebackScheme", "[MoveActionItem.loadScheme]</" + parser.getName() + ">");
                        if (openedTag.equals(parser.getName())) {
                            tags.remove(tags.size()-1);
                            if (openedTag.equals("move"))
                                break;
                        } else {
                            return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                    }
                    parser.next();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return LivebackLog.logError("unknown error");
            } 
            return true;
        }


        private final class MoveRunnable extends ThemeSchemeItem {
            
            /**
             * Total horizontal distance, fixed in prepare as the end position minus the start
             * position.
             */
            private int deltaLeft;
            private int deltaTop;
            /**
             * Part of deltaLeft already applied. It is zeroed in prepare and advanced only when
             * apply actually moves the surface.
             */
            private int movedLeft;
            private int movedTop;
            
            public MoveRunnable(LivebackSurface target, ActionItem task, Iterator itr, Handler h) {
                super(target, task, itr, h);
                setInterpolator(MoveActionItem.this.interpolator);
            }

            @Override
            protected final void prepare() {
                int startLeft = surface.getLeft();
                int startTop = surface.getTop();
                             
                // The end position is evaluated against the surface when the step prepares, and
                // the start is the surface's position at that moment. Both left and top must be
                // set by loadScheme.
                int endLeft = (int)MoveActionItem.this.left.evalLong(surface, state, doItem);
                int endTop = (int)MoveActionItem.this.top.evalLong(surface, state, doItem);
                
                if(durationExpr != null){//time
                    this.duration = durationExpr.evalLong(target, state, doItem);
                }else if(speed < 0){//time
                    this.duration = durationMillis;
                }else{
                    // Speed mode uses the straight-line distance. For example, start (10,20) and
                    // end (40,60) give sqrt(30² + 40²) = 50 px. With speed 5 and durationMillis
                    // 20, the duration is 50 * 20 / 5 = 200 ms.
                    int deltaPixel = (int)Math.sqrt(Math.pow(endLeft - startLeft, 2) + Math.pow(endTop - startTop, 2));
                    this.duration = (long)((float)((int) deltaPixel * durationMillis) / speed);
                }
                // The deltas are stored and the moved counters zeroed so that a re-prepared step
                // starts from the surface's current position.
                deltaLeft = endLeft - startLeft;
                deltaTop = endTop - startTop;
                movedLeft = 0;
                movedTop = 0;
         
                super.prepare();
            }
        
            @Override
            protected final void apply(float elapsedTimePer) {
                // Applies only the difference between the rounded target offset and what has
                // already been moved, relative to the current position, so position changes made
                // by others during the animation are kept. For example, deltaLeft 30 at progress
                // 0.5 gives 15; with 10 already moved, the surface shifts by 5. At progress 1.0
                // the total applied is exactly deltaLeft.
                int newLeft = Math.round(deltaLeft * elapsedTimePer);
                int newTop = Math.round(deltaTop * elapsedTimePer);
                int curLeft = surface.getLeft();
                int curTop = surface.getTop();
                int diffLeft = newLeft - movedLeft;
                int diffTop = newTop - movedTop;
                
                // Skipping zero differences avoids calling setPosition on frames where rounding
                // leaves the offset unchanged.
                if(diffLeft != 0 || diffTop != 0){
                    surface.setPosition(curLeft + diffLeft, curTop + diffTop);
                    movedLeft = newLeft;
                    movedTop = newTop;
                }
            } //apply
        }//MoveRunnable
    }//MoveActionItem

    /**
     * Like MoveActionItem, except that deltaX and deltaY give the movement relative to where the
     * surface is, not an end position.
     */
    final static class DeltaMoveActionItem extends AnimatedActionItem {
        private Expression deltaX;
        private Expression deltaY;
        private String interpolator;
        
        @Override
        protected final ActionStep newRunnable(ActionHost target, Iterator itr, Handler handler) {
            if (!(target instanceof LivebackSurface)) {
                throw new IllegalArgumentException("DeltaMoveActionRunnable target's type must be only LivebackRenderer");
            }
            return new DeltaMoveRunnable((LivebackSurface)target, this, itr, handler);
        }
        
        @Override
        public final boolean loadScheme(XmlPullParser parser, ThemePackage pack) {
            ArrayList<String> tags = new ArrayList<String>();

            try {
                while (true) {
                    int event = parser.getEventType();
                    String tagName = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if (!tagName.equals("deltaMove")) {
                            return LivebackLog.logErrorAtLine("unknown element " + tagName, parser.getLineNumber());
                        }
                        int attrCount = parser.getAttributeCount();
                        for (int i=0; i<attrCount; i++) {
                            String name = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if (name.equals("deltaX")) {
                                Expression expr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
                                if (!Expression.isLongOperand(expr)) {
                                    return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
                                }
                                this.deltaX = expr;
                            }
                            else if (name.equals("deltaY")) {
                                Expression expr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
                                if (!Expression.isLongOperand(expr)) {
                                    return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
                                }
                                this.deltaY = expr;
                            }
                            else if (name.equals("duration")) {
                                if(parseDuration(value)){
                                    Expression expr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
                                    if (!Expression.isLongOperand(expr)) {
                                        return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
                                    }
                                    this.durationExpr = expr;
                                }
                            }
                            else if (name.equals("interpolator")) {
                                boolean hasName = false;
                                for (int idx=0; idx<LivebackLog.INTERPOLATORS.length; idx++) {
                                    if (value.equals(LivebackLog.INTERPOLATORS[idx])) {
                                        hasName = true;
                                        break;
                                    }
                                }
                                if (!hasName)
                                    return LivebackLog.logErrorAtLine("unknown attribute value " + value, parser.getLineNumber());
                                interpolator = value;
                            }
                            else {
                                return LivebackLog.logErrorAtLine("unknown attribute " + name, parser.getLineNumber());
                            }
                        }
                        Log.i("LivebackScheme", "[DeltaMoveActionItem.loadScheme]<" + tagName + ">");
                        tags.add(tagName);
                    } else if (event == XmlPullParser.END_TAG) {
                        String openedTag = tags.get(tags.size()-1);
                        Log.i("LivebackScheme", "[DeltaMoveActionItem.loadScheme]</" + parser.getName() + ">");
                        if (openedTag.equals(parser.getName())) {
                            tags.remove(tags.size()-1);
                            if (openedTag.equals("deltaMove"))
                                break;
                        } else {
                            return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                    }
                    parser.next();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return LivebackLog.logError("unknown error");
            } 
            return true;
        }


        private final class DeltaMoveRunnable extends ThemeSchemeItem {
            private int deltaLeft;
            private int deltaTop;
            private int movedLeft;
            private int movedTop;
            
            public DeltaMoveRunnable(LivebackSurface target, ActionItem task, Iterator itr, Handler h) {
                super(target, task, itr, h);
                setInterpolator(DeltaMoveActionItem.this.interpolator);
            }

            @Override
            protected final void prepare() {
                // The deltas are evaluated against the surface when the step prepares and are
                // narrowed from long to int.
                this.deltaLeft = (int)DeltaMoveActionItem.this.deltaX.evalLong(surface, state, doItem);
                this.deltaTop = (int)DeltaMoveActionItem.this.deltaY.evalLong(surface, state, doItem);
                
                if(durationExpr != null){//time
                    this.duration = durationExpr.evalLong(target, state, doItem);
                }else if(speed < 0){//time
                    this.duration = durationMillis;
                }else{
                    // Speed mode uses the length of the delta vector. For example, deltaX 30 and
                    // deltaY 40 give 50 px; with speed 5 and durationMillis 20, the duration is
                    // 200 ms.
                    int deltaPixel = (int)Math.sqrt(Math.pow(this.deltaLeft, 2) + Math.pow(this.deltaTop, 2));
                    this.duration = (long)((float)((int)deltaPixel * durationMillis) / speed);
                }
                
                movedLeft = 0;
                movedTop = 0;
         
                super.prepare();
            }
        
            @Override
            protected final void apply(float elapsedTimePer) {
                // Same incremental scheme as MoveRunnable: only the change since the last applied
                // offset is added to the surface's current position.
                int newLeft = Math.round(deltaLeft * elapsedTimePer);
                int newTop = Math.round(deltaTop * elapsedTimePer);
                int curLeft = surface.getLeft();
                int curTop = surface.getTop();
                int diffLeft = newLeft - movedLeft;
                int diffTop = newTop - movedTop;
                
                if(diffLeft != 0 || diffTop != 0){
                    surface.setPosition(curLeft + diffLeft, curTop + diffTop);
                    movedLeft = newLeft;
                    movedTop = newTop;
                }
            } //apply
        }//DeltaMoveRunnable
    }//DeltaMoveActionItem
    
    /**
     * Rotates a surface by the amount toAngle gives, measured from the angle the surface has when
     * the step prepares.
     */
    final static class RotateActionItem extends AnimatedActionItem {
        private Expression toAngle;
        private String interpolator;

        @Override
        protected final ActionStep newRunnable(ActionHost target, Iterator itr, Handler handler) {
            if (!(target instanceof LivebackSurface)) {
                throw new IllegalArgumentException("RotateActionRunnable target's type must be only LivebackRenderer");
            }
            return new RotateRunnable((LivebackSurface)target, this, itr, handler);
        }
        
        //<rotate toAngle="100" duration="" .../>
        @Override
        public final boolean loadScheme(XmlPullParser parser, ThemePackage pack) {
            ArrayList<String> tags = new ArrayList<String>();

            try {
                while (true) {
                    int event = parser.getEventType();
                    String tagName = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if (!tagName.equals("rotate")) {
                            return LivebackLog.logErrorAtLine("unknown element " + tagName, parser.getLineNumber());
                        }
                        int attrCount = parser.getAttributeCount();
                        for (int i=0; i<attrCount; i++) {
                            String name = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if (name.equals("toAngle")) {
                                Expression expr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
                                if (!Expression.isLongOperand(expr)) {
                                    return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
                                }
                                this.toAngle = expr;
                            }
                            else if (name.equals("duration")) {
                                if(parseDuration(value)){
                                    Expression expr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
                                    if (!Expression.isLongOperand(expr)) {
                                        return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
                                    }
                                    this.durationExpr = expr;
                                }
                            }
                            else if (name.equals("interpolator")) {
                                boolean hasName = false;
                                for (int idx=0; idx<LivebackLog.INTERPOLATORS.length; idx++) {
                                    if (value.equals(LivebackLog.INTERPOLATORS[idx])) {
                                        hasName = true;
                                        break;
                                    }
                                }
                                if (!hasName)
                                    return LivebackLog.logErrorAtLine("unknown attribute value " + value, parser.getLineNumber());
                                interpolator = value;
                            }
                            else {
                                return LivebackLog.logErrorAtLine("unknown attribute " + name, parser.getLineNumber());
                            }
                        }
                        Log.i("LivebackScheme", "[RotateActionItem.loadScheme]<" + tagName + ">");
                        tags.add(tagName);
                    } else if (event == XmlPullParser.END_TAG) {
                        String openedTag = tags.get(tags.size()-1);
                        Log.i("LivebackScheme", "[RotateActionItem.loadScheme]</" + parser.getName() + ">");
                        if (openedTag.equals(parser.getName())) {
                            tags.remove(tags.size()-1);
                            if (openedTag.equals("rotate"))
                                break;
                        } else {
                            return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                    }
                    parser.next();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return LivebackLog.logError("unknown error");
            } 
            return true;
        }


        private final class RotateRunnable extends ThemeSchemeItem {
            /**
             * Total rotation to add over the animation, evaluated in prepare.
             */
            private int targetAngle;
            /**
             * Part of targetAngle already added. It is reset to 0 in prepare.
             */
            private int lastAngle;
            
            public RotateRunnable(LivebackSurface target, ActionItem task, Iterator itr, Handler h) {
                super(target, task, itr, h);
                setInterpolator(RotateActionItem.this.interpolator);
            }

            @Override
            protected final void prepare() {
                
                // toAngle is evaluated once per prepare and is added to the angle rather than used
                // as an absolute angle. A surface at 30 with toAngle 90 ends at 120.
                this.targetAngle = (int)RotateActionItem.this.toAngle.evalLong(surface, state, doItem);
                if(durationExpr != null){//time
                    this.duration = durationExpr.evalLong(target, state, doItem);
                }else if(speed < 0){//time
                    this.duration = durationMillis;
                }else{
                    // Speed mode scales by the rotation amount, and Math.abs keeps the duration of
                    // a negative angle positive. For example, toAngle -90, durationMillis 10 and
                    // speed 3 give 300 ms.
                    this.duration = (long)Math.abs(((float)(this.targetAngle * durationMillis)) / speed);
                }
                this.lastAngle = 0;
                super.prepare();
            }
            
            @Override
            protected final void apply(float elapsedTimePer) {
                // Truncation toward zero can repeat the same angle on nearby frames. lastAngle
                // makes each call add only the change since the previous call, so the total
                // reaches targetAngle at progress 1.0 and rotations made by others in between are
                // kept.
                int newAngle = (int)(this.targetAngle * elapsedTimePer);
                int rotX = surface.getAngle();
                surface.setAngle(rotX + (newAngle - this.lastAngle));
                this.lastAngle = newAngle;
            }
        }//RotateRunnable
    }//RotateActionItem
    
    /**
     * Animates a surface's scale from its current value to the value of toScale.
     */
    final static class ScaleActionItem extends AnimatedActionItem {
        private Expression toScale;
        private String interpolator;

        @Override
        protected final ActionStep newRunnable(ActionHost target, Iterator itr, Handler handler) {
            if (!(target instanceof LivebackSurface)) {
                throw new IllegalArgumentException("RotateActionRunnable target's type must be only LivebackRenderer");
            }
            return new ScaleRunnable((LivebackSurface)target, this, itr, handler);
        }
        
        @Override
        public final boolean loadScheme(XmlPullParser parser, ThemePackage pack) {
            ArrayList<String> tags = new ArrayList<String>();

            try {
                while (true) {
                    int event = parser.getEventType();
                    String tagName = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if (!tagName.equals("scale")) {
                            return LivebackLog.logErrorAtLine("unknown element " + tagName, parser.getLineNumber());
                        }
                        int attrCount = parser.getAttributeCount();
                        for (int i=0; i<attrCount; i++) {
                            String name = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if (name.equals("toScale")) {
                                Expression expr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
                                if (!Expression.isLongOperand(expr)) {
                                    return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
                                }
                                this.toScale = expr;
                            }
                            else if (name.equals("duration")) {
                                if(parseDuration(value)){
                                    Expression expr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
                                    if (!Expression.isLongOperand(expr)) {
                                        return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
                                    }
                                    this.durationExpr = expr;
                                }
                            }
                            else if (name.equals("interpolator")) {
                                boolean hasName = false;
                                for (int idx=0; idx<LivebackLog.INTERPOLATORS.length; idx++) {
                                    if (value.equals(LivebackLog.INTERPOLATORS[idx])) {
                                        hasName = true;
                                        break;
                                    }
                                }
                                if (!hasName)
                                    return LivebackLog.logErrorAtLine("unknown attribute value " + value, parser.getLineNumber());
                                interpolator = value;
                            }
                            else {
                                return LivebackLog.logErrorAtLine("unknown attribute " + name, parser.getLineNumber());
                            }
                        }
                        Log.i("LivebackScheme", "[RotateActionItem.loadScheme]<" + tagName + ">");
                        tags.add(tagName);
                    } else if (event == XmlPullParser.END_TAG) {
                        String openedTag = tags.get(tags.size()-1);
                        Log.i("LivebackScheme", "[RotateActionItem.loadScheme]</" + parser.getName() + ">");
                        if (openedTag.equals(parser.getName())) {
                            tags.remove(tags.size()-1);
                            if (openedTag.equals("scale"))
                                break;
                        } else {
                            return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                    }
                    parser.next();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return LivebackLog.logError("unknown error");
            } 
            return true;
        }


        private final class ScaleRunnable extends ThemeSchemeItem {
            private int startScale;
            private int endScale;
            
            public ScaleRunnable(ActionHost target, ActionItem task, Iterator itr, Handler h) {
                super(target, task, itr, h);
                setInterpolator(ScaleActionItem.this.interpolator);
            }

            @Override
            protected final void prepare() {
                
                // endScale is an absolute value, unlike RotateActionItem's angle. startScale is
                // read from the surface when the step prepares.
                this.endScale = (int)ScaleActionItem.this.toScale.evalLong(surface, state, doItem);
                this.startScale = surface.getScale();
                if(durationExpr != null){//time
                    this.duration = durationExpr.evalLong(target, state, doItem);
                }else if(speed < 0){//time
                    this.duration = durationMillis;
                }else{
                    // Speed mode scales by the magnitude of the end scale, not by the change from
                    // the start. For example, endScale 150, durationMillis 10 and speed 5 give 300
                    // ms.
                    this.duration = (long)Math.abs((float)((int)Math.abs((this.endScale)) * durationMillis) / speed);
                }
                super.prepare();
            }
            
            @Override
            protected final void apply(float elapsedTimePer) {
                // Interpolated from the fixed start on each frame and truncated to int. Start 100,
                // end 150 and progress 0.5 give 125.
                float newScale = this.startScale + (this.endScale - this.startScale) * elapsedTimePer;
                surface.setScale((int)(newScale));
            } //apply
        }//ScaleRunnable
    }//ScaleActionItem

    /**
     * Duration handling shared by the animated actions: a plain millisecond count, a speed:millis
     * pair, or an expression. The loadScheme methods fill these fields, and each runnable's
     * prepare picks a branch from them.
     */
    abstract static class AnimatedActionItem extends ActionItem {
        /**
         * Set only when the duration attribute had to be parsed as an expression. When it is
         * non-null, the runnables prefer it over speed and durationMillis.
         */
        protected Expression durationExpr;
        /**
         * -1 marks a plain millisecond duration and a positive value selects speed mode. It stays
         * 0, the field default, when no duration attribute was seen.
         */
        protected int speed;
        /**
         * The plain duration in milliseconds. In speed form it is the time per unit of distance,
         * angle, alpha or scale, before division by speed.
         */
        protected long durationMillis;

        // Reads "millis" or "speed:millis"; returns true when the value has to be parsed as an expression instead.
        protected final boolean parseDuration(String value) {
            // Examples: "500" sets speed -1 and durationMillis 500 and returns false. "2:10" sets
            // speed 2 and durationMillis 10 and returns false. "0:10" leaves speed 0 and returns
            // true. "a+1" sets speed to -1, then fails parseInt and returns true, so the caller
            // parses it as an expression.
            int colon = value.indexOf(":");
            boolean isExpression = true;
            try {
                if (colon < 0) {
                    speed = -1;
                    durationMillis = Integer.parseInt(value);
                    isExpression = false;
                } else {
                    speed = Integer.parseInt(value.substring(0, colon));
                    // A zero or negative speed cannot divide a duration, so such values are sent
                    // to the expression path and durationMillis is left as it was.
                    if (speed <= 0) {
                        isExpression = true;
                    } else {
                        // Steps past the colon so that only the millisecond part is parsed.
                        colon++;
                        durationMillis = Long.parseLong(value.substring(colon));
                        isExpression = false;
                    }
                }
            } catch (NumberFormatException e) { }
            // A NumberFormatException leaves isExpression at its initial true, but fields assigned
            // before the failure keep their new values.
            return isExpression;
        }
    }//AnimatedActionItem

}//ActionItem
