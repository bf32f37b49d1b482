/*
 * Builds a tree of named layers, each tied to an ActionHost, and runs actions when its triggers
 * fire. parseFromXml fills a layer's trigger list and its ActionManager. registerTriggers then
 * resolves targets, fires matching state triggers and subscribes the layer to shared time,
 * battery/power and badge broadcast receivers. Touch input enters through hitTest and
 * hitTestWithId, clock changes through onTimeChanged and onMinuteTick, and device events through
 * fireSystemTriggers. A fired trigger finds each action's target layer by name in the tree,
 * evaluates parameters into that layer's maps and posts sequences through the ActionManager.
 * Command listeners, a key-value store, the vibrator flag and the receiver singletons are static
 * and shared by every layer; release undoes what registerTriggers subscribed.
 */
package com.prinedex.theme.liveback2d.trigger;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.format.Time;

import com.prinedex.badge.IBadgeService;
import com.prinedex.theme.themepackage.ThemePackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Layer {

	/**
	 * Receives the command strings that notifyCommand evaluates from a DoItem, and those passed to
	 * broadcastCommand. Listeners sit in one static list shared by every layer.
	 */
	public interface CommandListener {
		
		void onCommandReceive(String command, Object[] params);
	}
	
	/**
	 * Holds the named action sequences loaded by parseFromXml. The fire and run methods look
	 * sequences up in this layer's manager by evaluated name, even when they post them to another
	 * target layer.
	 */
	private ActionManager action;
	/**
	 * Null until parseFromXml adds a trigger or setTriggers is called. Most methods return early
	 * on null, but setTriggerEnabled and isTriggerEnabled expect it to be set.
	 */
	private ArrayList triggers;
	/**
	 * Created on first use by runActions or runActionsAt, so it binds to the looper of the thread
	 * that first runs actions; later tasks are posted to that same thread.
	 */
	private Handler handler;
	private ActionHost screen;
	private ArrayList immediateTasks; // tasks posted by runActions
	private ArrayList deferredTasks; // tasks posted with a delay by runActionsAt
	
	/**
	 * Matched by findElement and findElementByName, so other layers can reach this one by name
	 * from anywhere in the tree.
	 */
	String name;
	/**
	 * Current state label; setLabel fires every enabled state trigger that matches it.
	 */
	String label;
	private static ArrayList commandListeners;
	
	/**
	 * True by default from the static block; changed only through applySetting with the key
	 * "vibrator".
	 */
	private static boolean vibratorEnabled;
	/**
	 * Each of these three holds the singleton last fetched by registerTriggers or activate, so
	 * release and deactivate can unsubscribe through it.
	 */
	private static BadgeReceiver badgeReceiver;
	private static TimeReceiver timeReceiver = null;
	private static BatteryReceiver batteryReceiver = null;
	/**
	 * Intent actions the badge receiver listens for; a count arrives in the extra named by
	 * BADGE_COUNT_EXTRA, defaulting to 0 when absent.
	 */
	private static final String ACTION_BADGE_MESSAGE = "NLAUNCHER_BADGE_COUNT_CHANGED_MESSAGE";
	private static final String ACTION_BADGE_PHONE = "NLAUNCHER_BADGE_COUNT_CHANGED_PHONE";
	private static final String ACTION_PREFIX = "NLAUNCHER_";
	private static final String BADGE_COUNT_EXTRA = "badge_count";

	/**
	 * Per-layer cache for findElement; names resolve relative to this layer, so the map cannot be
	 * shared. Cleared by release.
	 */
	private Map elementCache = new HashMap();
	/**
	 * Shared by all layers under one key namespace for every type; the getters return a default
	 * when a key holds another boxed type. Cleared by clearCaches.
	 */
	private static Map globalValues = new HashMap();

	/**
	 * Maps a DoItem to the ActionParam list last evaluated by updateActionResults; read by the
	 * getAction getters.
	 */
	private Map actionResults;
	/**
	 * Maps a Trigger to the raw parameter list stored by storeTriggerValues; read by getTriggerInt
	 * and getTriggerString.
	 */
	private Map triggerResults;

	/**
	 * Kept in step with each child's parent field through setParent and clearParent; walked by the
	 * name searches.
	 */
	private ArrayList children;
	private Layer parent = null;

	protected boolean dirty = false;
	/**
	 * Starts false, so tasks made by runActions before the first activate are registered but
	 * stopped, and activate starts them later.
	 */
	private boolean active = false;

	/**
	 * These flags are set by registerTriggers and read by release, activate and deactivate to
	 * decide which receivers to leave or rejoin.
	 */
	private boolean hasTimeTrigger = false;
	private boolean hasPowerTrigger = false;
	private boolean hasBatteryTrigger = false;
	private boolean hasBadgeTrigger = false;

	static {
		commandListeners = new ArrayList();
		vibratorEnabled = true;
	}

	public Layer(ActionHost screen) {

		actionResults = new HashMap();
		triggerResults = new HashMap();
		children = new ArrayList();
		triggers = null;
		parent = null;
		handler = null;
		immediateTasks = new ArrayList();
		deferredTasks = new ArrayList(); 
		this.screen = screen;
	}

	public final ActionHost getScreen() {

		return screen;
	}

	/**
	 * Adds this layer to the new parent's children only once. A null argument is ignored and keeps
	 * the current parent; an earlier parent keeps this layer in its children list unless
	 * clearParent is called first.
	 */
	public final void setParent(Layer parent) {

		if (parent == null)
			return;

		this.parent = parent;
		if (parent.children.contains(this) == false)
			parent.children.add(this);
	}
	
	public final void clearParent() {

		Layer parent = this.parent;
		if (parent == null)
			return;
		
		if (parent.children.contains(this) == true)
			parent.children.remove(this);
		this.parent = null;
	}
	
	
	private void addChild(Layer child) {

		if (children.contains(child) == false)
			children.add(child);
	}
	
	private void removeChild(Layer child) {

		if (children.contains(child) == true)
			children.remove(child);
	}

	public final void setName(String name) {

		this.name = name;
	}
	
	public final String getName() {

		return name;
	}
	
	public final String getLabel() {
		return label;
	}
	
	/**
	 * State triggers fire on every call, so setting the same label again fires its actions again.
	 */
	public final void setLabel(String label) {
		this.label = label;
		fireStateTriggers(this.label);
	}

	public final ActionManager getAction() {
		return action;
	}

	public final void setAction(ActionManager action) {
		this.action = action;
	}
	
	/**
	 * The previous list is emptied in place before being replaced, so any other holder of that
	 * same list object sees it cleared.
	 */
	public final void setTriggers(ArrayList triggers) {
		if (this.triggers != null)
			this.triggers.clear();
		
		this.triggers = triggers;
	}
	
	private ArrayList getTriggers() {
		return triggers;
	}
	
	/**
	 * Each trigger is cloned through newInstance bound to target, giving the target its own
	 * trigger objects; returns null when this layer has none.
	 */
	public final ArrayList copyTriggers(Layer target) {
		
		if (triggers == null)
			return null;

		ArrayList list = new ArrayList();

		for (Iterator it = triggers.iterator(); it.hasNext(); ) {
			Trigger t = (Trigger) it.next();
			list.add(t.newInstance(target));
		}
		
		return list;
	}
	
	/**
	 * The list is chosen by task.repeat, so repeat must be final before registering; runActionsAt
	 * sets it first. A task whose flag changes later is looked for in the other list by
	 * unregisterTask.
	 */
	final void registerTask(ActionStep task) {

		ArrayList list = task.repeat ? deferredTasks : immediateTasks;
		if (list.contains(task) == true)
			return;
		
		list.add(task);
	}
	
	final void unregisterTask(ActionStep task) {

		ArrayList list = task.repeat ? deferredTasks : immediateTasks;
		if (list.contains(task) == false)
			return;

		list.remove(task);
	}
	
	/**
	 * Calls pause() on every task in both lists.
	 */
	public final void pauseTasks() {

		for (Iterator it = immediateTasks.iterator(); it.hasNext(); ) {
			ActionStep as = (ActionStep) it.next();
			as.pause();
		}

		for (Iterator it = deferredTasks.iterator(); it.hasNext(); ) {
			ActionStep as = (ActionStep) it.next();
			as.pause();
		}
	}
	
	/**
	 * Calls resume() on every task in both lists.
	 */
	public final void resumeTasks() {

		for (Iterator it = immediateTasks.iterator(); it.hasNext(); ) {
			ActionStep as = (ActionStep) it.next();
			as.resume();
		}

		for (Iterator it = deferredTasks.iterator(); it.hasNext(); ) {
			ActionStep as = (ActionStep) it.next();
			as.resume();
		}
	}

	/**
	 * Started interpolated tasks get onFinish before cancel; unstarted ones and every other task
	 * are only cancelled. Both lists are emptied after their loops finish.
	 */
	public final void clearTasks() {

		for (Iterator it = immediateTasks.iterator(); it.hasNext(); ) {
			ActionStep as = (ActionStep) it.next();
			if (as instanceof InterpolatedAction) {
				InterpolatedAction ia = (InterpolatedAction) as;
				if (ia.started)
					ia.onFinish();
			}
			as.cancel();
		}
		immediateTasks.clear();

		for (Iterator it = deferredTasks.iterator(); it.hasNext(); ) {
			ActionStep as = (ActionStep) it.next();
			if (as instanceof InterpolatedAction) {
				InterpolatedAction ia = (InterpolatedAction) as;
				if (ia.started)
					ia.onFinish();
			}			
			as.cancel();
		}
		deferredTasks.clear();
	}

	/**
	 * Must run after parsing. Only hasTimeTrigger is reset here; the other flags keep a true value
	 * from earlier calls. A null screen returns early and skips every subscription after that
	 * point.
	 */
	public final void registerTriggers() {

		hasTimeTrigger = false;

		if (action != null) {
		}

		if (triggers != null) {
			for (Iterator it = triggers.iterator(); it.hasNext(); ) {
				Trigger trigger = (Trigger) it.next();

				if (trigger instanceof TimeTriggerItem) {
					if (!hasTimeTrigger)
						hasTimeTrigger = true;
				}

				if (trigger instanceof SystemTriggerItem) {
					SystemTriggerItem item = (SystemTriggerItem) trigger;

					if (!hasPowerTrigger && 
						(item.matchesType("powerConnected") ||
						 item.matchesType("powerDisconnected"))) {
						hasPowerTrigger = true;
					}

					if (!hasBadgeTrigger &&
						item.matchesType("badge")) {
						hasBadgeTrigger = true;
					}

					if (!hasBatteryTrigger &&
						item.matchesType("battery")) {
						hasBatteryTrigger = true;
					}
				}
				
				// Targets are resolved before fireStateTriggers below, so state actions fired at
				// registration can reach their layers.
				trigger.resolveTargets();
			}
		}

		fireStateTriggers(label);
		
		if (hasTimeTrigger) {
			ActionHost screen = this.screen;
			if (screen == null)
				return;
			
			// Evaluates time triggers once now, so a time range already in progress starts at
			// registration instead of waiting for the next clock broadcast.
			Time time = new Time();
			time.set(System.currentTimeMillis());

			onTimeChanged(time);
			
			TimeReceiver receiver = TimeReceiver.getInstance();
			timeReceiver = receiver;
			receiver.register(screen.getContext(), this);
		}

		if (hasPowerTrigger) {
			if (screen == null)
				return;

			// Power and battery triggers share one BatteryReceiver, which registers with the
			// system only for the first element in either list.
			BatteryReceiver receiver = BatteryReceiver.getInstance();
			batteryReceiver = receiver;
			receiver.registerPower(this);
		}

		if (hasBatteryTrigger) {
			if (screen == null)
				return;

			BatteryReceiver receiver = BatteryReceiver.getInstance();
			batteryReceiver = receiver;
			receiver.registerBattery(this);
		}

		if (hasBadgeTrigger) {
			if (screen == null)
				return;

			BadgeReceiver receiver = BadgeReceiver.getInstance();
			badgeReceiver = receiver;
			receiver.register(this);
		}
	}
	
	/**
	 * Clears actions and triggers first, then leaves the receivers named by the flags, which stay
	 * as set. With a null screen it returns before the maps are cleared and before the layer
	 * leaves its parent.
	 */
	public final void release() {

		if (action != null) {
			action.clearAll();
			action = null;
		}

		if (triggers != null) {
			triggers.clear();
			triggers = null;
		}		
		
		if (hasTimeTrigger) {
			ActionHost screen = this.screen;
			if (screen == null)
				return;

			Context context = screen.getContext();
			// Uses the static receiver saved by registerTriggers; when the last layer leaves,
			// reset drops the singleton so the next registration builds a new one.
			boolean empty = timeReceiver.unregister(context, this);
			if (empty == true)
				TimeReceiver.reset();
		}

		if (hasPowerTrigger) {
			if (screen == null)
				return;

			// The BatteryReceiver unregister methods clear its singleton themselves once both of
			// its lists are empty.
			BatteryReceiver receiver = BatteryReceiver.getInstance();
			batteryReceiver = receiver;
			receiver.unregisterPower(this);
		}

		if (hasBatteryTrigger) {
			if (screen == null)
				return;

			BatteryReceiver receiver = BatteryReceiver.getInstance();
			batteryReceiver = receiver;
			receiver.unregisterBattery(this);
		}

		if (hasBadgeTrigger) {
			if (screen == null)
				return;
			
			BadgeReceiver receiver = BadgeReceiver.getInstance();
			badgeReceiver = receiver;
			boolean empty = receiver.unregister(this);
			if (empty == true)
				BadgeReceiver.reset();
		}

		actionResults.clear();
		triggerResults.clear();
		elementCache.clear();

		clearParent();
	}

	/**
	 * Clears the key-value store for every layer at once.
	 */
	public static void clearCaches() {
		globalValues.clear();
	}

	private ActionManager createAction() {
		
		if (action != null)
			action.clearAll();
		
		action = new ActionManager();
		
		return action;
	}

	/**
	 * For each DoItem: resolve its target (cached in targetHandle), run its pre-expression, store
	 * the trigger parameters and evaluated item parameters on the target, evaluate the action name
	 * and post every matching sequence with the touch point. The command is sent whether or not an
	 * action ran. Called with no extra arguments, params is an empty array, not null, so an empty
	 * list still replaces the target's earlier values for this trigger. Returns false only for a
	 * null action list.
	 */
	private boolean fireTrigger(Trigger t, ArrayList actions, int x, int y, Object... params) {

		if (actions == null)
			return false;

		for (Iterator it = actions.iterator(); it.hasNext(); ) {
			DoItem item = (DoItem) it.next();

			if (item.cmdAction != null) {
				Layer target = item.targetHandle;
				if (target == null) {
					target = findElementByName(item.target);
					if (target != null)
						item.targetHandle = target;
				}

				// an unresolved target skips the action but still sends the command
				if (target != null) {
					if (item.preExpr != null) {
						item.preExpr.execute(target.screen, t, item);
					}
		
					if (params != null) {
						ArrayList paramList = new ArrayList();
						for (int i = 0; i < params.length; i++)
							paramList.add(params[i]);
						target.storeTriggerValues(t, paramList);
					}
					
					target.updateActionResults(item, t);

					String actionName = item.cmdAction.evalString(target.screen, t, item);
		
					ArrayList list = action.getSequences(actionName);
					if (list != null) {
						for (Iterator it2 = list.iterator(); it2.hasNext(); ) {
							ActionSequence as = (ActionSequence) it2.next();
							action.post(target, as, t, item, x, y);
						}
					}
				}
			}

			if (item.command != null)
				notifyCommand(item, params);
		}
		
		return true;
	}
	
	/**
	 * Delayed form of fireTrigger. An unresolved target skips the whole item, no command is sent,
	 * and trigger parameters are stored in this layer's map rather than the target's. Each
	 * matching sequence is posted with the given delay.
	 */
	private boolean fireTriggerAt(Trigger t, ArrayList actions, long delay, Object... params) {

		if (actions == null)
			return false;

		for (Iterator it = actions.iterator(); it.hasNext(); ) {
			DoItem item = (DoItem) it.next();

			Layer target = item.targetHandle;
			if (target == null) {
				target = findElementByName(item.target);
				if (target == null)
					continue;
				item.targetHandle = target;
			}
			if (item.preExpr != null) {
				item.preExpr.execute(target.screen, t, item);
			}

			if (params != null) {
				ArrayList paramList = new ArrayList();
				for (int i = 0; i < params.length; i++)
					paramList.add(params[i]);
				storeTriggerValues(t, paramList);
			}
			
			target.updateActionResults(item, t);

			// An item that only carries a command runs no action here.
			if (item.cmdAction == null) {
				continue;
			}
			String actionName = item.cmdAction.evalString(target.screen, t, item);

			ArrayList list = action.getSequences(actionName);
			if (list == null) {
				continue;
			}

			for (Iterator it2 = list.iterator(); it2.hasNext(); ) {
				ActionSequence as = (ActionSequence) it2.next();
				action.postDelayed(target, as, t, item, delay);
			}
		}
		
		return true;
	}
	
	/**
	 * Single-item form of fireTrigger without the command step; item.cmdAction must be non-null
	 * because it is evaluated without a check.
	 */
	private void runAction(Trigger t, DoItem item, int x, int y, Object... params) {

		Layer target = item.targetHandle;
		if (target == null) {
			target = findElementByName(item.target);
			if (target == null)
				return;
			item.targetHandle = target;
		}
		if (item.preExpr != null) {
			item.preExpr.execute(target.screen, t, item);
		}

		if (params != null) {
			ArrayList paramList = new ArrayList();
			for (int i = 0; i < params.length; i++)
				paramList.add(params[i]);
			storeTriggerValues(t, paramList);
		}
		
		target.updateActionResults(item, t);

		String actionName = item.cmdAction.evalString(target.screen, t, item);

		ArrayList list = action.getSequences(actionName);
		if (list == null) {
			return;
		}

		for (Iterator it2 = list.iterator(); it2.hasNext(); ) {
			ActionSequence as = (ActionSequence) it2.next();
			action.post(target, as, t, item, x, y);
		}
	}

	/**
	 * Like runAction, but sequences are posted with the given delay instead of a touch point.
	 */
	private void runActionAt(Trigger t, DoItem item, long delay, Object... params) {

		Layer target = item.targetHandle;
		if (target == null) {
			target = findElementByName(item.target);
			if (target == null)
				return;
			item.targetHandle = target;
		}
		if (item.preExpr != null) {
			item.preExpr.execute(target.screen, t, item);
		}

		if (params != null) {
			ArrayList paramList = new ArrayList();
			for (int i = 0; i < params.length; i++)
				paramList.add(params[i]);
			storeTriggerValues(t, paramList);
		}
		
		target.updateActionResults(item, t);

		String actionName = item.cmdAction.evalString(target.screen, t, item);

		ArrayList list = action.getSequences(actionName);
		if (list == null) {
			return;
		}

		for (Iterator it2 = list.iterator(); it2.hasNext(); ) {
			ActionSequence as = (ActionSequence) it2.next();
			action.postDelayed(target, as, t, item, delay);
		}
	}

	/**
	 * The command is evaluated against this layer's screen with no trigger; every listener
	 * receives the same command and params array, in the order they were added.
	 */
	private void notifyCommand(DoItem item, Object... params) {

		String command = item.command.evalString(screen, null, item);

		for (Iterator it = commandListeners.iterator(); it.hasNext(); ) {
			CommandListener listener = (CommandListener) it.next();
			listener.onCommandReceive(command, params);
		}
	}

	/**
	 * Stops only tasks in immediateTasks; repeating tasks from runActionsAt keep running. With a
	 * null screen and a badge trigger it returns before clearing active, so the layer still counts
	 * as active.
	 */
	public final void deactivate() {

		if (active == false)
			return;

		for (Iterator it = immediateTasks.iterator(); it.hasNext(); ) {
			ActionStep as = (ActionStep) it.next();
			as.stop();
		}

		if (hasBadgeTrigger) {
			if (screen == null)
				return;

			boolean empty = badgeReceiver.unregister(this);
			if (empty)
				BadgeReceiver.reset();
		}

		active = false;
	}
	
	/**
	 * Rejoins the badge receiver that deactivate left. With a null screen it returns before
	 * setting active.
	 */
	public final void activate() {

		if (active == true)
			return;

		// Interpolated tasks restart only if they are stopped. Every other task is restarted
		// unconditionally.
		for (Iterator it = immediateTasks.iterator(); it.hasNext(); ) {
			ActionStep as = (ActionStep) it.next();
			if (as instanceof InterpolatedAction) {
				InterpolatedAction ia = (InterpolatedAction) as;
				if (ia.isStopped())
					ia.start();
			} else {
				as.start();
			}
		}
		
		if (hasBadgeTrigger) {
			if (screen == null)
				return;

			BadgeReceiver receiver = BadgeReceiver.getInstance();
			badgeReceiver = receiver;
			receiver.register(this);
		}

		active = true;
	}
	
	/**
	 * The list must hold at least one item, as it.next() is called without a check. The first
	 * ActionItem builds the step and gets the iterator with the rest of the list, so the step
	 * drives the remaining items. A step made while inactive is registered but stopped until
	 * activate.
	 */
	public final void runActions(ArrayList list, Trigger t, DoItem item) {

		if (list == null) {
			return;
		}

		Iterator it = list.iterator();
		ActionItem ai = (ActionItem) it.next();
		if (handler == null)
			handler = new Handler();

		ActionStep as = ai.createRunnable(screen, it, handler);
		if (as != null) {
			as.setState(t);
			as.setDoItem(item);
			registerTask(as);
			if (active)
				handler.post(as);
			else
				as.stop();
		}
	}

	/**
	 * The task repeats every delay. It is registered, so clearTasks can cancel it. Unlike
	 * runActions, a null list is not checked.
	 */
	public final void runActionsAt(ArrayList list, Trigger t, DoItem item, long delay) {

		Iterator it = list.iterator();
		ActionItem ai = (ActionItem) it.next();
		if (handler == null)
			handler = new Handler();

		ActionStep as = ai.createRunnable(screen, it, handler);
		if (as != null) {
			as.setState(t);
			as.setDoItem(item);
			// Set before registerTask, so the task goes into deferredTasks. It is posted whatever
			// the active state is, and deactivate does not stop it.
			as.delay = delay;
			as.repeat = true;
			registerTask(as);
			handler.post(as);
		}
	}

	/**
	 * Only value[0] is read. "enable", "positionX" and "positionY" act on the named element's host
	 * and do nothing for a null or empty target or a name that is not found; "vibrator" sets the
	 * static flag. Integer.parseInt throws on non-numeric text, and unknown keys are ignored.
	 */
	public final void applySetting(String target, String key, String[] value) {
		
		if (key.equals("enable")) {
			if (target != null && target.length() != 0) {
				Layer element = findElementByName(target);
				if (element != null) {
					boolean flag = Boolean.parseBoolean(value[0]);
					element.screen.setVisible(flag);
				}
			}
		} else if (key.equals("vibrator")) {
			vibratorEnabled = Boolean.parseBoolean(value[0]);
		} else if (key.equals("positionX")) {
			if (target != null && target.length() != 0) {
				Layer element = findElementByName(target);
				if (element != null) {
					int page = Integer.parseInt(value[0]);
					element.screen.setLeft(page);
				}
			}
		} else if (key.equals("positionY")) {
			if (target != null && target.length() != 0) {
				Layer element = findElementByName(target);
				if (element != null) {
					int index = Integer.parseInt(value[0]);
					element.screen.setTop(index);
				}
			}
		}
	}
	
	/**
	 * Results are cached by name in this layer's own map, as names resolve relative to the layer.
	 * Misses are not cached.
	 */
	public final Layer findElement(String target) {

		// These three cases return this layer without touching the cache.
		if (target == null || target.equals("this") || target.equals(name))
			return this;
		
		if (elementCache.containsKey(target)) {
			Layer le = (Layer) elementCache.get(target);

			return le;
		} else {
			Layer le = findElementByName(target);
			if (le != null) {
				elementCache.put(target, le);
			}

			return le;
		}
		
	}

	/**
	 * Sets the flag on every trigger with this name, not just the first; isTriggerEnabled below
	 * reports the first match only.
	 */
	public final void setTriggerEnabled(String name, boolean enabled) {

		if (name == null || name.length() == 0)
			return;

		for (Iterator it = triggers.iterator(); it.hasNext(); ) {
			Trigger t = (Trigger) it.next();

			if (t.name != null && name.equals(t.name))
				t.enabled = enabled;
		}
	}

	public final boolean isTriggerEnabled(String name) {

		if (name == null || name.length() == 0)
			return false;

		for (Iterator it = triggers.iterator(); it.hasNext(); ) {
			Trigger t = (Trigger) it.next();

			if (t.name != null && name.equals(t.name))
				return t.enabled;
		}

		return false;
	}

	/**
	 * Depth-first, pre-order search of the subtree; the first match in child order wins, so
	 * duplicate names below resolve to the earliest one.
	 */
	private Layer findDescendant(String name) {

		for (Iterator it = children.iterator(); it.hasNext(); ) {
			Layer le = (Layer) it.next();
			if (le.name != null && le.name.equals(name))
				return le;

			Layer desc = le.findDescendant(name);
			if (desc != null)
				return desc;
		}

		return null;
	}

	/**
	 * Walks up the tree, checking each ancestor and then that ancestor's other children and their
	 * subtrees; the subtree just searched is skipped through the identity check. Returns null when
	 * nothing matches.
	 */
	private Layer findRelative(String name) {

		Layer result = null;
		Layer descendant = this;

		while (descendant.parent != null) {
			Layer parent = descendant.parent;

			if (name.equals(parent.name))
				return parent;

			ArrayList list = parent.children;
			for (Iterator it = list.iterator(); it.hasNext(); ) {
				Layer sibling = (Layer) it.next();
				if (descendant == sibling)
					continue;

				if (name.equals(sibling.name))
					return sibling;

				Layer desc = sibling.findDescendant(name);
				if (desc != null)
					return desc;
			}
			descendant = parent;
		}

		return result;
	}
	
	/**
	 * Search order: this layer, its own subtree depth-first, then the upward walk of findRelative.
	 * Example: in root{A{a1}, B{b1}}, a1 looking for "b1" has no children; its parent A does not
	 * match and has only a1; at root, A is skipped as already searched, B does not match, and B's
	 * subtree yields b1.
	 */
	private Layer findElementByName(String target) {

		if (target == null || target.equals("this") || target.equals(name))
			return this;
		
		for (Iterator it = children.iterator(); it.hasNext(); ) {
			Layer le = (Layer) it.next();
			if (le.name != null && le.name.equals(target))
				return le;

			Layer desc = le.findDescendant(target);
			if (desc != null) {
				return desc;
			}
		}

		Layer descendant = this;
		while (descendant.parent != null) {
			Layer parent = descendant.parent;

			if (target.equals(parent.name))
				return parent;

			ArrayList list = parent.children;
			for (Iterator it = list.iterator(); it.hasNext(); ) {
				Layer sibling = (Layer) it.next();
				if (descendant == sibling)
					continue;

				if (target.equals(sibling.name))
					return sibling;

				Layer desc = sibling.findDescendant(target);
				if (desc != null) {
					return desc;
				}
			}
			descendant = parent;
		}

		return null;
	}
	
	/**
	 * Evaluates each parameter expression against this layer's screen, testing boolean, long,
	 * string and float types in that order; an expression of none of these is evaluated three
	 * ways. The list stored is the item's own paramValues, so every map holding this item points
	 * to one list whose contents the next evaluation replaces. Without params the map is left
	 * unchanged, keeping earlier values.
	 */
	private void updateActionResults(DoItem item, Trigger t) {

		ArrayList actionValues = null;
		
		if (item.params == null || item.params.size() == 0)
			actionValues = null;
		else {
			item.paramValues.clear();
			actionValues = item.paramValues;
			for (Iterator it = item.params.iterator(); it.hasNext(); ) {
				Expression p = (Expression) it.next();
				ActionParam value = new ActionParam();
	
				if (Expression.isBooleanOperand(p)) {
					value.setBoolean(p.evalBoolean(screen, t, null));
				} else if (Expression.isLongOperand(p)) {
					value.setLong(p.evalLong(screen, t, null));
				} else if (Expression.isStringOperand(p)) {
					value.setString(p.evalString(screen, t, null));
				} else if (Expression.isFloatOperand(p)) {
					value.setFloat(p.evalFloat(screen, t, null));
				} else {
					value.setBoolean(p.evalBoolean(screen, t, null));
					value.setLong(p.evalLong(screen, t, null));
					value.setString(p.evalString(screen, t, null));
				}
				actionValues.add(value);
			}
		}

		if (actionValues != null) {
			if (actionResults.containsKey(item))
				actionResults.remove(item);

			actionResults.put(item, actionValues);
		}
	}

	/**
	 * Replaces any earlier list for the trigger; a null list just removes the entry.
	 */
	private void storeTriggerValues(Trigger t, ArrayList values) {
		
		if (triggerResults.containsKey(t))
			triggerResults.remove(t);

		if (values != null)
			triggerResults.put(t, values);
	}

	public final boolean hitTest(int x, int y) {

		return hitTestOn(this, x, y);
	}
	
	public final boolean hitTestWithId(int id, int x, int y) {

		return hitTestOnId(this, id, x, y);
	}
	
	/**
	 * Scales the target host's rectangle, fires every enabled touch trigger of this layer whose
	 * area contains the point (the whole host when a trigger has no area), then reports whether
	 * the point lies in the host rectangle, whatever the triggers did. Actions fire on target.
	 */
	public final boolean hitTestOn(Layer target, int x, int y) {

		ActionHost host = target.screen;
		float scaleX = host.getScaleX();
		float scaleY = host.getScaleY();
		int offset_x = (int) (host.getLeft() * scaleX);
		int offset_y = (int) (host.getTop() * scaleY);
		int width = (int) (host.getWidth() * scaleX);
		int height = (int) (host.getHeight() * scaleY);
		int scalePercent = 100;

		// The hit area of a host that is a LivebackSurface is scaled about its centre by
		// getScale() percent. A value of 100 leaves it unchanged.
		if (host instanceof LivebackSurface) {
			scalePercent = ((LivebackSurface) host).getScale();
			if (scalePercent != 100) {
				int cx = width >> 1;
				int cy = height >> 1;
				int hx = (int) (cx * (scalePercent / 100.0f));
				int hy = (int) (cy * (scalePercent / 100.0f));
				width = cx + hx;
				// This reduces to width = 2*hx. With cx 200 and scalePercent 50, hx is 100, the width
				// becomes 200 and the origin shifts right by cx - hx = 100.
				width = width - (width - (hx << 1));
				height = cy + hy;
				height = height - (height - (hy << 1));
				offset_x = offset_x + cx - hx;
				offset_y = offset_y + cy - hy;
			}
		}
		
		if (triggers != null) {
			for (Iterator it = triggers.iterator(); it.hasNext(); ) {
				Trigger t = (Trigger) it.next();
				if (t.enabled == true) {
					if (t instanceof TouchTriggerItem) {
						TouchTriggerItem tti = (TouchTriggerItem) t;
						// adjust offset
						Rect area = tti.getArea();
						Rect r;
						if (area != null) {
							r = new Rect((int) (area.left * scaleX), (int) (area.top * scaleY), 
									(int) (area.right * scaleX), (int) (area.bottom * scaleY));
							// Example: area left 100, right 300, scale 1 and scalePercent 50 give
							// cx 100, ax 200 and hx 50, so the rect becomes 150..250; the offset
							// adds offset_x + 100 - 200, leaving 50..150 from offset_x.
							if (scalePercent != 100) {
								int cx = r.width() >> 1;
								int cy = r.height() >> 1;
								int ax = r.left + cx;
								int ay = r.top + cy;
								int hx = (int) (cx * (scalePercent / 100.0f));
								int hy = (int) (cy * (scalePercent / 100.0f));
								r.left = ax - hx;
								r.top = ay - hy;
								r.right = ax + hx;
								r.bottom = ay + hy;
								// The centre moves with the layer's scaling too, so the area keeps
								// its place in the scaled layer.
								r.offset(offset_x + (int) (ax * (scalePercent / 100.0f)) - ax, offset_y + (int) (ay * (scalePercent / 100.0f)) - ay);
							} else {
								r.offset(offset_x, offset_y);
							}
						} else
							r = new Rect(offset_x, offset_y, offset_x + width, offset_y + height);
						
						if (r.contains(x, y) == true) {
							ArrayList list = tti.getMatchingActions(target, tti);
							if (list != null) {
								target.fireTrigger(tti, list, x, y);
							}
						}
					} 
				}
			}
		}
		
		return (offset_x <= x && x < offset_x + width &&
				offset_y <= y && y < offset_y + height);
	}

	/**
	 * Same as hitTestOn, except only touch triggers whose getTouchAction equals touchId are
	 * considered.
	 */
	public final boolean hitTestOnId(Layer target, int touchId, int x, int y) {

		ActionHost host = target.screen;
		float scaleX = host.getScaleX();
		float scaleY = host.getScaleY();
		int offset_x = (int) (host.getLeft() * scaleX);
		int offset_y = (int) (host.getTop() * scaleY);
		int width = (int) (host.getWidth() * scaleX);
		int height = (int) (host.getHeight() * scaleY);
		int scalePercent = 100;

		if (host instanceof LivebackSurface) {
			scalePercent = ((LivebackSurface) host).getScale();
			if (scalePercent != 100) {
				int cx = width >> 1;
				int cy = height >> 1;
				int hx = (int) (cx * (scalePercent / 100.0f));
				int hy = (int) (cy * (scalePercent / 100.0f));
				width = cx + hx;
				width = width - (width - (hx << 1));
				height = cy + hy;
				height = height - (height - (hy << 1));
				offset_x = offset_x + cx - hx;
				offset_y = offset_y + cy - hy;
			}
		}
		
		if (triggers != null) {
			for (Iterator it = triggers.iterator(); it.hasNext(); ) {
				Trigger t = (Trigger) it.next();
				if (t.enabled == true) {
					if (t instanceof TouchTriggerItem) {
						TouchTriggerItem tti = (TouchTriggerItem) t;
						if (tti.getTouchAction() != touchId)
							continue;
						
						// adjust offset
						Rect area = tti.getArea();
						Rect r;
						if (area != null) {
							r = new Rect((int) (area.left * scaleX), (int) (area.top * scaleY), 
									(int) (area.right * scaleX), (int) (area.bottom * scaleY));
							if (scalePercent != 100) {
								int cx = r.width() >> 1;
								int cy = r.height() >> 1;
								int ax = r.left + cx;
								int ay = r.top + cy;
								int hx = (int) (cx * (scalePercent / 100.0f));
								int hy = (int) (cy * (scalePercent / 100.0f));
								r.left = ax - hx;
								r.top = ay - hy;
								r.right = ax + hx;
								r.bottom = ay + hy;
								r.offset(offset_x + (int) (ax * (scalePercent / 100.0f)) - ax, offset_y + (int) (ay * (scalePercent / 100.0f)) - ay);
							} else {
								r.offset(offset_x, offset_y);
							}
						} else
							r = new Rect(offset_x, offset_y, offset_x + width, offset_y + height);
						
						if (r.contains(x, y) == true) {
							ArrayList list = tti.getMatchingActions(target, tti);
							if (list != null) {
								target.fireTrigger(tti, list, x, y);
							}
						}
					} 
				}
			}
		}
		
		return (offset_x <= x && x < offset_x + width &&
				offset_y <= y && y < offset_y + height);
	}

	/**
	 * Does nothing for a null label or no triggers; each enabled state trigger matching the label
	 * fires with no touch point (-1, -1).
	 */
	private void fireStateTriggers(String label) {

		if (label == null)
			return;

		if (triggers == null)
			return;

		for (Iterator it = triggers.iterator(); it.hasNext(); ) {
			Trigger t = (Trigger) it.next();
			if (t.enabled == true) {
				if (t instanceof StateTriggerItem) {
					StateTriggerItem sti = (StateTriggerItem) t;
					if (sti.matchesState(label)) {
						ArrayList list = sti.getMatchingActions(this, sti);
						if (list != null) {
							fireTrigger(sti, list, -1, -1);
						}
					}
				} 
			}
		}		
	}

	/**
	 * Fires time triggers whose start hour and minute equal the current ones, ignoring seconds,
	 * with zero delay. Because this goes through fireTriggerAt, command-only items send nothing.
	 */
	public final void onMinuteTick(Time time) {

		if (triggers == null || screen == null)
			return;

		for (Iterator it = triggers.iterator(); it.hasNext(); ) {
			Trigger t = (Trigger) it.next();
			if (t.enabled == false)
				continue;

			if (t instanceof TimeTriggerItem) {
				TimeTriggerItem tti = (TimeTriggerItem) t;
				boolean flag = (time.hour == tti.startHour && time.minute == tti.startMinute);
				if (flag) {
					ArrayList list = tti.getMatchingActions(this, tti);
					if (list != null) {
						fireTriggerAt(tti, list, 0);
					}
				}
			} 
		}
	}

	/**
	 * First collects every enabled time trigger in range, then fires each one with a delay equal
	 * to the seconds elapsed since its start. Returns whether any matched.
	 */
	public final boolean onTimeChanged(Time time) {

		if (triggers == null || screen == null)
			return false;

		ArrayList list = null;
		boolean matched = false;

		for (Iterator it = triggers.iterator(); it.hasNext(); ) {
			Trigger t = (Trigger) it.next();
			if (t.enabled == false)
				continue;

			if (t instanceof TimeTriggerItem) {
				TimeTriggerItem tti = (TimeTriggerItem) t;
				if (tti.isInTimeRange(time) == true) {
					if (list == null)
						list = new ArrayList();
					list.add(tti);
					matched = true;
				}
			} 
		}

		if (matched) {
			for (Iterator it = list.iterator(); it.hasNext(); ) {
				TimeTriggerItem tti = (TimeTriggerItem) it.next();

				ArrayList actions = tti.getMatchingActions(this, tti);
				if (actions != null) {
					long delay = 0;
					// Example: start 08:30 and now 09:15:20 give time1 30600, time2 33320 and
					// delay 2720. Start 23:00 and now 01:00:00 give 3600 - 82800 = -79200, and
					// adding a day yields 7200.
					long time1 = tti.startMinute * 60 + tti.startHour * 60 * 60;
					long time2 = time.minute * 60 + time.hour * 60 * 60 + time.second;
					
					delay = time2 - time1;
					if (delay < 0)
						delay += 24 * 60 * 60;
					
					fireTriggerAt(tti, actions, delay);
				}
			}
		}

		return matched;
	}

	/**
	 * Fires every focus trigger with no touch point; the enabled flag is not read here.
	 */
	public final void fireFocusTriggers() {
		
		if (triggers == null)
			return;

		for (Iterator it = triggers.iterator(); it.hasNext(); ) {
			Trigger t = (Trigger) it.next();
			if (t instanceof FocusTriggerItem) {
				FocusTriggerItem fti = (FocusTriggerItem) t;
				ArrayList actions = fti.getMatchingActions(this, fti);
				if (actions != null) {
					fireTrigger(fti, actions, -1, -1);
				}
			} 
		}
	}

	/**
	 * Every system trigger whose type matches fires; the enabled flag is not read. Parameters are
	 * stored in this layer's map and again on the target by fireTrigger. Example: "battery" with
	 * 75 stores [75], so getTriggerInt(t, 0) returns 75.
	 */
	public final void fireSystemTriggers(String trigger, Object... params) {

		if (triggers == null)
			return;

		for (Iterator it = triggers.iterator(); it.hasNext(); ) {
			Trigger t = (Trigger) it.next();
			if (t instanceof SystemTriggerItem) {
				SystemTriggerItem sti = (SystemTriggerItem) t;
				if (sti.matchesType(trigger)) {
					if (params != null) {
						ArrayList paramList = new ArrayList();
						for (int i = 0; i < params.length; i++)
							paramList.add(params[i]);
						storeTriggerValues(sti, paramList);
					}
					
					ArrayList list = t.getMatchingActions(this, sti);
					if (list != null) {
						fireTrigger(sti, list, -1, -1, params);
					}
				}
			} 
		}
	}
	
	/**
	 * Handles one element and needs the parser on a START_TAG. A trigger tag builds the matching
	 * subtype and lets it parse itself; "action" loads into one ActionManager created on first
	 * use, so repeated action tags add to the same manager. Returns false for any other tag or
	 * event, a failed sub-parse or a parser exception.
	 */
	public final boolean parseFromXml(XmlPullParser parser, ThemePackage themePack) {

		int type;

		try {

			type = parser.getEventType();
			String tag = parser.getName();

			if (type == XmlPullParser.START_TAG) {
				if (Trigger.isTriggerType(tag)) {
					Trigger trigger = null;
						
					if (tag.equals("touchTrigger"))
						trigger = new TouchTriggerItem(this);
					else if (tag.equals("touchDownTrigger")) {
						trigger = new TouchDownTriggerItem(this);
					} 
					else if (tag.equals("touchUpTrigger")) {
							trigger = new TouchUpTriggerItem(this);
					} 
					else if (tag.equals("touchMoveTrigger")) {
							trigger = new TouchMoveTriggerItem(this);
					} 
					else if (tag.equals("stateTrigger"))
						trigger = new StateTriggerItem(this);
					else if (tag.equals("timeTrigger"))
						trigger = new TimeTriggerItem(this);
					else if (tag.equals("focusTrigger"))
						trigger = new FocusTriggerItem(this);
					else if (tag.equals("systemTrigger"))
						trigger = new SystemTriggerItem(this);

					boolean ret = trigger.parse(parser, themePack);
					if (ret == false)
						return false;

					if (triggers == null)
						triggers = new ArrayList();
					triggers.add(trigger);

				} else if (tag.equals("action")) {

					if (action == null) {
						if (action != null)
							action.clearAll();

						action = new ActionManager();
						action = action;
					}

					if (action.loadScheme(parser, themePack) == false)
						return false;
				} else
					return false;
			} else
				return false;

		} catch (XmlPullParserException ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * A listener already in the list is not added twice.
	 */
	public static void addCommandListener(CommandListener listener) {

		if (commandListeners.contains(listener) == false)
			commandListeners.add(listener);
	}

	public static void removeCommandListener(CommandListener listener) {

		if (commandListeners.contains(listener) == true)
			commandListeners.remove(listener);
	}
	
	/**
	 * Calls every listener on the caller's thread in the order they were added; the same params
	 * array reaches each one.
	 */
	public static void broadcastCommand(String command, Object[] params) {
		
		for (Iterator it = commandListeners.iterator(); it.hasNext(); ) {
			CommandListener listener = (CommandListener) it.next();
			listener.onCommandReceive(command, params);
		}
	}

	/**
	 * Returns false when nothing is stored for the item. index is cast to int, and an index past
	 * the stored list throws from ArrayList.get; the other getAction getters follow the same rules
	 * with their own defaults.
	 */
	public final boolean getActionBoolean(DoItem item, long index) {

		boolean data = false;
		ArrayList list = (ArrayList) actionResults.get(item);

		if (list != null) {
			ActionParam p = (ActionParam) list.get((int) index);
			data = p.getBoolean();
		}

		return data;
	}

	public final long getActionLong(DoItem item, long index) {

		long data = 0;
		ArrayList list = (ArrayList) actionResults.get(item);

		if (list != null) {
			ActionParam p = (ActionParam) list.get((int) index);
			data = p.getLong();
		}

		return data;
	}
	
	public final String getActionString(DoItem item, long index) {

		String data = null;
		ArrayList list = (ArrayList) actionResults.get(item);

		if (list != null) {
			ActionParam p = (ActionParam) list.get((int) index);
			data = p.getString();
		}

		return data;
	}

	public final float getActionFloat(DoItem item, long index) {

		float data = 0.0f;
		ArrayList list = (ArrayList) actionResults.get(item);

		if (list != null) {
			ActionParam p = (ActionParam) list.get((int) index);
			data = p.getFloat();
		}

		return data;
	}

	/**
	 * Returns -1 when nothing is stored. The element must be an Integer; with a badge list
	 * ["message", 3], index 1 gives 3 while index 0 fails the cast.
	 */
	public final long getTriggerInt(Trigger t, long index) {

		long data = -1;
		ArrayList list = (ArrayList) triggerResults.get(t);

		if (list != null) {
			int p = (Integer) list.get((int) index);
			data = p;
		}

		return data;
	}
	
	public final String getTriggerString(Trigger t, long index) {

		String data = null;
		ArrayList list = (ArrayList) triggerResults.get(t);

		if (list != null) {
			data = (String) list.get((int) index);
		}

		return data;
	}
	
	public static boolean isVibratorEnabled() {
		return vibratorEnabled;
	}

	/**
	 * Values are boxed by type, so a key written with putFloat and read with getLong returns 0
	 * through the caught ClassCastException.
	 */
	public static void putLong(String key, long value) {

		globalValues.put(key, value);
	}
	
	/**
	 * Returns 0 for a missing key or a value of another type; the other getters return their own
	 * defaults the same way.
	 */
	public static long getLong(String key) {

		Object result = globalValues.get(key);
		if (result == null)
			return 0;

		long value = 0;

		try {
			value = (Long) result;
		} 
		catch (ClassCastException ex) {}

		return value;
	}

	public static void putFloat(String key, float value) {

		globalValues.put(key, value);
	}

	public static float getFloat(String key) {

		Object result = globalValues.get(key);
		if (result == null)
			return 0.0f;

		float value = 0.0f;

		try {
			value = (Float) result;
		} 
		catch (ClassCastException ex) {}

		return value;
	}

	public static void putString(String key, String value) {

		globalValues.put(key, value);
	}

	public static String getString(String key) {

		Object result = globalValues.get(key);
		if (result == null)
			return null;

		String value = null;

		try {
			value = (String) result;
		} 
		catch (ClassCastException ex) {}

		return value;
	}

	public static void putBoolean(String key, boolean value) {

		globalValues.put(key, value);
	}

	public static boolean getBoolean(String key) {
		
		Object result = globalValues.get(key);
		if (result == null)
			return false;

		boolean value = false;

		try {
			value = (Boolean) result;
		} 
		catch (ClassCastException ex) {}

		return value;
	}

	/**
	 * One receiver serves both power and battery layers: it registers with the system when the
	 * first element joins either list and unregisters, dropping the singleton, when both lists are
	 * empty. Its charging and lastLevel state live on the instance, so they start over with a new
	 * one.
	 */
	private static final class BatteryReceiver extends BroadcastReceiver {
	
		private static BatteryReceiver instance;
		private static ArrayList powerElements;
		private static ArrayList batteryElements;
		
		private boolean charging = false;
		private int lastLevel = -1;

		static {
			instance = null;
			powerElements = new ArrayList();
			batteryElements = new ArrayList();
		}

		public static BatteryReceiver getInstance() {

			if (instance != null)
				return instance;
		
			instance = new BatteryReceiver();
			return instance;
		}

		private BatteryReceiver() {
			super();
		}

		public final void registerPower(Layer element) {

			if (powerElements.contains(element))
				return;
			
			powerElements.add(element);

			// Example: after registerPower the power list has one element, so a later
			// registerBattery sees power size 1 and does not register a second time.
			if (powerElements.size() == 1 && batteryElements.size() == 0) {
				Context context = element.getScreen().getContext();

				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_BATTERY_CHANGED);

				context.registerReceiver(this, filter);
			}
		}

		/**
		 * Returns true only when this call emptied both lists and unregistered the receiver.
		 */
		public final boolean unregisterPower(Layer element) {

			if (powerElements.contains(element) == false)
				return false;

			powerElements.remove(element);

			if (instance != null && powerElements.size() == 0 && batteryElements.size() == 0) {
				Context context = element.getScreen().getContext();
				context.unregisterReceiver(this);

				instance = null;

				return true;
			}

			return false;
		}

		public final void registerBattery(Layer element) {

			if (batteryElements.contains(element))
				return;
			
			batteryElements.add(element);

			if (batteryElements.size() == 1 && powerElements.size() == 0) {
				Context context = element.getScreen().getContext();

				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_BATTERY_CHANGED);

				context.registerReceiver(this, filter);
			}
		}

		public final boolean unregisterBattery(Layer element) {

			if (batteryElements.contains(element) == false)
				return false;

			batteryElements.remove(element);

			if (instance != null && powerElements.size() == 0 && batteryElements.size() == 0) {
				Context context = element.getScreen().getContext();
				context.unregisterReceiver(this);

				instance = null;

				return true;
			}

			return false;
		}

		/**
		 * Power triggers fire only when the plugged state changes; only USB and AC count as
		 * plugged. charging starts false, so a first broadcast while unplugged fires nothing.
		 */
		public final void onReceive(Context context, Intent intent) {

    		if (powerElements.size() > 0) {
            	int pluggedType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                boolean pluggedStatus = 
                	(pluggedType == BatteryManager.BATTERY_PLUGGED_USB |
                	 pluggedType == BatteryManager.BATTERY_PLUGGED_AC);

                if (charging != pluggedStatus) {
                	charging = pluggedStatus;

                	for (Iterator it = powerElements.iterator(); it.hasNext(); ) {
                		Layer element = (Layer) it.next();
                		String battery = pluggedStatus ? 
                				"powerConnected" :
                				"powerDisconnected";

                		element.fireSystemTriggers(battery);
                	}
                }
            }

    		if (batteryElements.size() > 0) {
            	int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (level >= 0 && scale > 0) {
                	// Scales to a percentage, for example level 150 with scale 200 gives 75;
                	// triggers fire only when the percentage changes.
                	level = level * 100 / scale;

                	if (lastLevel != level) {
                		lastLevel = level;

                		for (Iterator it = batteryElements.iterator(); it.hasNext(); ) {
                			Layer element = (Layer) it.next();
                			element.fireSystemTriggers("battery", level);
                		}
                	}
                }
            }
    	}
	}
	
	/*
	 * !!! singleton object !!!
	 */
	private static final class BadgeReceiver extends BroadcastReceiver implements ServiceConnection {
		
		private IBadgeService badgeService;
		private static ArrayList badgeElements;
		private static BadgeReceiver instance;

		static {
			instance = null;
			badgeElements = new ArrayList();
		}

		public static BadgeReceiver getInstance() {

			if (instance != null)
				return instance;
		
			instance = new BadgeReceiver();
			return instance;
		}
	
		/**
		 * Empties the element list and drops the singleton so the next getInstance builds a new
		 * receiver.
		 */
		public static void reset() {
			
			if (badgeElements.size() > 0) {
				badgeElements.clear();
			}

			instance = null;
		}

		private BadgeReceiver() {
			super();
		}
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			badgeService = IBadgeService.Stub.asInterface(service);
			try {
				badgeService.requestBroadcastAllBadgeCount();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			badgeService = null;
		}

		public final void register(Layer element) {

			if (badgeElements.contains(element))
				return;
			
			badgeElements.add(element);

			if (badgeElements.size() == 1) {
				Context context = element.getScreen().getContext();

				IntentFilter filter = new IntentFilter();
				filter.addAction(ACTION_BADGE_MESSAGE);
				filter.addAction(ACTION_BADGE_PHONE);

				context.registerReceiver(this, filter);
				context.bindService(new Intent("com.prinedex.badge.IBadgeService"), this, Context.BIND_AUTO_CREATE);
			}
		}

		public final boolean unregister(Layer element) {
			
			if (badgeElements.contains(element) == false)
				return false;
			
			badgeElements.remove(element);

			if (badgeElements.size() == 0) {
				Context context = element.getScreen().getContext();

				context.unregisterReceiver(this);
				context.unbindService(this);

				return true;
			}

			return false;
		}
		
		/**
		 * badgeService is set only between onServiceConnected and onServiceDisconnected, so this
		 * needs an active connection.
		 */
		private void requestCounts() {

			try {
				badgeService.requestBroadcastAllBadgeCount();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Maps the message action to "message" and the phone action to "call", then fires "badge"
		 * with the module and count on every element; any other action is ignored.
		 */
		public final void onReceive(Context context, Intent intent) {
			
			String module = null;

			if (intent.getAction().equals(ACTION_BADGE_MESSAGE)) {
				module = "message";
			} else if (intent.getAction().equals(ACTION_BADGE_PHONE)) {
				module = "call";
			}

			if (module != null) {
				int counts = intent.getIntExtra(BADGE_COUNT_EXTRA, 0);

				for (Iterator it = badgeElements.iterator(); it.hasNext(); ) {
					Layer element = (Layer) it.next();
				    element.fireSystemTriggers("badge", module, counts);
				}
			}
		}
	}

	/**
	 * Registers for time-zone, time-set and minute-tick broadcasts when the first element joins
	 * and unregisters when the last one leaves; release then calls reset.
	 */
	private static final class TimeReceiver extends BroadcastReceiver {

		private static TimeReceiver instance;
		private static ArrayList timeElements;

		static {
			instance = null;
			timeElements = new ArrayList();
		}

		public static TimeReceiver getInstance() {

			if (instance != null)
				return instance;
		
			instance = new TimeReceiver();
			return instance;
		}
	
		public static void reset() {
			
			if (timeElements.size() > 0) {
				timeElements.clear();
			}

			instance = null;
		}

		private TimeReceiver() {
			super();
		}
		
		public final void register(Context context, Layer element) {

			if (timeElements.contains(element))
				return;
			
			timeElements.add(element);

			if (timeElements.size() == 1) {
				IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
				filter.addAction(Intent.ACTION_TIME_CHANGED);
				filter.addAction(Intent.ACTION_TIME_TICK);

				context.registerReceiver(this, filter);
			}
		}
		
		public final boolean unregister(Context context, Layer element) {

			if (timeElements.contains(element) == false)
				return false;
			
			timeElements.remove(element);

			if (timeElements.size() == 0) {
				context.unregisterReceiver(this);
				return true;
			}
			
			return false;
		}		

		/**
		 * Zone and clock changes rerun range matching through onTimeChanged, and a zone change
		 * builds its Time in the new zone's ID; a minute tick only checks exact start matches
		 * through onMinuteTick.
		 */
		public final void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
				String tz = intent.getStringExtra("time-zone");
				Time time = new Time(TimeZone.getTimeZone(tz).getID());
				time.set(System.currentTimeMillis());
				
				for (Iterator it = timeElements.iterator(); it.hasNext(); ) {
					Layer element = (Layer) it.next();
					element.onTimeChanged(time);
				}
			} else if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)){
				Time time = new Time();
				time.set(System.currentTimeMillis());
				for (Iterator it = timeElements.iterator(); it.hasNext(); ) {
					Layer element = (Layer) it.next();
					element.onTimeChanged(time);
				}
			} else if (intent.getAction().equals(Intent.ACTION_TIME_TICK)){
				Time time = new Time();
				time.set(System.currentTimeMillis());
				for (Iterator it = timeElements.iterator(); it.hasNext(); ) {
					Layer element = (Layer) it.next();
					element.onMinuteTick(time);
				}
			}
		}
	}
}
