/*
 * Holds the list of conditional actions that one trigger element of a scheme runs, and the static
 * helpers that recognise and build each trigger kind from its element name. parse is called once
 * per child start tag; each "do" child becomes a DoItem appended to the action list.
 * resolveTargets then looks up each item's target layer by name through the context layer and runs
 * the item's init expression against it. getMatchingActions filters the list by each item's
 * condition at fire time. copyTo gives a copy its own list of copied items, for subclasses
 * building fresh instances.
 */
package com.prinedex.theme.liveback2d.trigger;

import static com.prinedex.theme.liveback2d.util.LivebackLog.DO;
import static com.prinedex.theme.liveback2d.util.LivebackLog.FOCUS_TRIGGER;
import static com.prinedex.theme.liveback2d.util.LivebackLog.INVALID_SCHEME;
import static com.prinedex.theme.liveback2d.util.LivebackLog.STATE_TRIGGER;
import static com.prinedex.theme.liveback2d.util.LivebackLog.SYSTEM_TRIGGER;
import static com.prinedex.theme.liveback2d.util.LivebackLog.TIME_TRIGGER;
import static com.prinedex.theme.liveback2d.util.LivebackLog.TOUCH_DOWN_TRIGGER;
import static com.prinedex.theme.liveback2d.util.LivebackLog.TOUCH_MOVE_TRIGGER;
import static com.prinedex.theme.liveback2d.util.LivebackLog.TOUCH_TRIGGER;
import static com.prinedex.theme.liveback2d.util.LivebackLog.TOUCH_UP_TRIGGER;
import static com.prinedex.theme.liveback2d.util.LivebackLog.UNKNOWN_ELEMENT;
import static com.prinedex.theme.liveback2d.util.LivebackLog.UNKNOWN_ERROR;
import static com.prinedex.theme.liveback2d.util.LivebackLog.logError;
import static com.prinedex.theme.liveback2d.util.LivebackLog.logErrorAtLine;

import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.prinedex.theme.themepackage.ThemePackage;

public abstract class Trigger {
	protected String name;
	/**
	 * Raw list of DoItem, kept in the order the "do" elements appeared; every read casts its
	 * entries to DoItem.
	 */
	protected ArrayList actions = new ArrayList();
	/**
	 * New triggers start enabled; copyTo carries the current value over to the copy.
	 */
	protected boolean enabled = true;
	/**
	 * Layer that resolves target names in resolveTargets; the constructor sets it and copyTo
	 * leaves the destination's own value in place.
	 */
	protected Layer context;
	
	public Trigger(Layer context) {
		this.context = context;
	}
	
	/**
	 * Binds each action to its target layer. Items whose target name finds no layer are skipped,
	 * so their targetHandle keeps whatever it held and their init expression does not run.
	 */
	public final void resolveTargets() {
		for (Iterator it = actions.iterator(); it.hasNext();) {
			DoItem doItem = (DoItem)it.next();
			Layer target = context.findElement(doItem.target);
			
			if (target != null) {
				// The init expression runs before targetHandle is assigned and is given the
				// target's screen rather than the context's, with this trigger and the item as
				// arguments.
				if (doItem.initExpr != null)
					doItem.initExpr.execute(target.getScreen(), this, doItem);
				
				doItem.targetHandle = target;
			}
		}
	}
	
	private ArrayList collectMatching(Trigger instance) {
		ArrayList matchingActions = null;
		
		for (int i = 0, count = actions.size(); i < count; i++) {
			DoItem doItem = (DoItem)actions.get(i);
			Expression condExpr = doItem.condition;
			
			if (condExpr != null
			&& !condExpr.evalBoolean(context.getScreen(), instance, null))
				continue;
			
			if (matchingActions == null)
				matchingActions = new ArrayList();
			
			matchingActions.add(doItem);
		}
		
		return matchingActions;
	}
	
	/**
	 * Returns the items whose condition is absent or evaluates true, in list order, or null when
	 * none match or the list is empty, so callers must check for null. Conditions are evaluated
	 * with the screen of the layer passed in, not the context field, and with the given instance
	 * as the trigger argument.
	 */
	public final ArrayList getMatchingActions(Layer context, Trigger instance) {
		ArrayList matchingActions = null;
		
		for (int i = 0, count = actions.size(); i < count; i++) {
			DoItem doItem = (DoItem)actions.get(i);
			Expression condExpr = doItem.condition;
			
			if (condExpr != null
			&& !condExpr.evalBoolean(context.getScreen(), instance, null))
				continue;
			
			if (matchingActions == null)
				matchingActions = new ArrayList();
			
			matchingActions.add(doItem);
		}
		
		return matchingActions;
	}
	
	/**
	 * Handles one parser event, which must be a start tag; a "do" element is loaded and appended,
	 * any other tag or event type is logged with its line number. Returns false on every error
	 * path, because the logging helpers always return false.
	 */
	public boolean parse(XmlPullParser xpp, ThemePackage par) {
		final String elemName;
		
		try {
			final int eventType = xpp.getEventType();
			elemName = xpp.getName();
			
			if (eventType == XmlPullParser.START_TAG) {
				if (elemName.equals(DO)) {
					DoItem doItem = new DoItem();
					
					// When the item fails to load, it is not added, and no message is logged here.
					if (!doItem.loadScheme(xpp))
						return false;
					
					actions.add(doItem);
				}
				else
					return logErrorAtLine(UNKNOWN_ELEMENT + " " + elemName, 
									xpp.getLineNumber());
			}
			else
				return logErrorAtLine(INVALID_SCHEME, xpp.getLineNumber());
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
			// Raised by the parser calls above; the stack trace is printed, then the generic
			// message is logged and false returned.
			return logError(UNKNOWN_ERROR);
		}
		
		return true;
	}
	
	/**
	 * Copies name, enabled and a new list holding one fresh DoItem per source item, filled by
	 * DoItem.copyTo, so later changes to one trigger's list do not affect the other's. Returns dst
	 * so a newInstance body can end with it.
	 */
	protected final Trigger copyTo(Trigger dst) {
		dst.name = name;
		dst.enabled = enabled;
		
		// When actions is null, dst keeps the list it already holds.
		if (actions != null) {
			ArrayList dstActions = new ArrayList();
			
			for (Iterator it = actions.iterator(); it.hasNext();) {
				DoItem doItem = (DoItem)it.next();
				DoItem doItem2 = new DoItem();
				
				doItem.copyTo(doItem2);
				dstActions.add(doItem2);
			}
			
			dst.actions = dstActions;
		}
		
		return dst;
	}
	
	public abstract Trigger newInstance(Layer context);
	
	/**
	 * Maps an element name to a new trigger subclass bound to context; an unmatched name yields
	 * null, and a null name throws NullPointerException from equals.
	 */
	private static Trigger createTrigger(Layer context, String type) {
		Trigger trigger = null;
		
		if (type.equals(TOUCH_TRIGGER))
			trigger = new TouchTriggerItem(context);
		else if (type.equals(TOUCH_DOWN_TRIGGER))
			trigger = new TouchDownTriggerItem(context);
		else if (type.equals(TOUCH_UP_TRIGGER))
			trigger = new TouchUpTriggerItem(context);
		else if (type.equals(TOUCH_MOVE_TRIGGER))
			trigger = new TouchMoveTriggerItem(context);
		else if (type.equals(STATE_TRIGGER))
			trigger = new StateTriggerItem(context);
		else if (type.equals(TIME_TRIGGER))
			trigger = new TimeTriggerItem(context);
		else if (type.equals(FOCUS_TRIGGER))
			trigger = new FocusTriggerItem(context);
		else if (type.equals(SYSTEM_TRIGGER))
			trigger = new SystemTriggerItem(context);
		
		return trigger;
	}
	
	/**
	 * Accepts exactly the eight names createTrigger maps, so a true result means createTrigger
	 * returns a non-null trigger; null returns false.
	 */
	public static boolean isTriggerType(String type) {
		if (type != null)
			return type.equals(TOUCH_TRIGGER) || type.equals(TOUCH_DOWN_TRIGGER) 
					|| type.equals(TOUCH_UP_TRIGGER)
					|| type.equals(TOUCH_MOVE_TRIGGER) || type.equals(STATE_TRIGGER) 
					|| type.equals(TIME_TRIGGER) || type.equals(FOCUS_TRIGGER)
					|| type.equals(SYSTEM_TRIGGER);
		
		return false;
	}
}
