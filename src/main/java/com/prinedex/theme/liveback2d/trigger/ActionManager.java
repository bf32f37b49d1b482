/*
 * Keeps named actions parsed from a theme scheme and dispatches them. loadScheme consumes one
 * action element, has ActionSequence parse each actionSequence child, and stores the resulting
 * list under the action's name; getSequences looks that list up again. post and postDelayed wrap
 * one sequence's action list in a Dispatcher and queue it on a Handler the class creates the first
 * time either is called. When the Dispatcher runs, it hands the list to the target layer's
 * runActions or runActionsAt. clearAll empties both the stored sequences and the map.
 */
package com.prinedex.theme.liveback2d.trigger;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.prinedex.theme.liveback2d.util.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

public final class ActionManager {

	/**
	 * Maps each action name to an ArrayList of ActionSequence, or to null when the action had no
	 * actionSequence child; loadScheme refuses a name that is already present.
	 */
	private HashMap actionSequences = new HashMap();
	
	public ActionManager() {
	}

	public final void clearAll()
	{
		Iterator iter = actionSequences.values().iterator();
		while (iter.hasNext()) {
			ArrayList seqs = (ArrayList) iter.next();
			if (seqs != null) {
				Iterator iter2 = seqs.iterator();
				while (iter2.hasNext()) {
					ActionSequence seq = (ActionSequence) iter2.next();
					// Each sequence's list is emptied as well as the map, and a queued Dispatcher
					// holds that same list object, so it runs with whatever the list holds when it
					// fires.
					seq.actions.clear();
				}
			}
		}
		actionSequences.clear();
	}
	
	public final ArrayList getSequences(String action) {
		// Returns null both for an unknown name and for an action defined with no actionSequence
		// child.
		return (ArrayList) actionSequences.get(action);
	}
	
	/**
	 * Must be called with the parser on the action start tag, since the loop reads the current
	 * event before advancing. On success the parser is left on the matching end tag. Any failure
	 * returns LivebackLog's result, and nothing is stored.
	 */
	public final boolean loadScheme(XmlPullParser parser,
			ThemePackage pack) {
		String action = null;
		
		// Only "action" is pushed here, because ActionSequence.loadScheme consumes its own
		// element; any end tag seen here must therefore close the action.
		ArrayList tagStack = new ArrayList();
		ArrayList seqs = null;
		
		try {
			while (true) {
				int event = parser.getEventType();
				String tag = parser.getName();

				if (event == XmlPullParser.START_TAG) {
					if (tag.equals("action")) {
						// action
						int attrCount = parser.getAttributeCount();
						for (int i = 0; i < attrCount; ++i) {
							String attrName = parser.getAttributeName(i);
							String attrValue = parser.getAttributeValue(i);
							if (attrName.equals("name")) {
								// ok
								action = attrValue;
							} else {
								return LivebackLog.logErrorAtLine("unknown attribute "
										+ attrName, parser.getLineNumber());
							}
						}
						Log.i("LivebackScheme",
								"[ActionManager.loadScheme]<" + tag + ">");
						tagStack.add(tag);
					} else if (tag.equals("actionSequence")) {
						// actionSequence
						if (!((String) tagStack.get(tagStack.size() - 1))
								.equals("action")) {
							return LivebackLog.logErrorAtLine("invalid scheme",
									parser.getLineNumber());
						}
						ActionSequence actionSequence = new ActionSequence();
						// The sequence parser stops on its own end tag without advancing; the
						// parser.next() at the bottom of this loop steps past it.
						if (!actionSequence.loadScheme(parser, pack)) {
							return false;
						}
						
						// The list is created only when the first sequence appears, which is why
						// an empty action is stored as null.
						if (seqs == null) {
							seqs = new ArrayList();
						}
						seqs.add(actionSequence);
					}
				} else if (event == XmlPullParser.END_TAG) {
					String parentTag = (String) tagStack
							.get(tagStack.size() - 1);

					Log.i("LivebackScheme",
							"[ActionManager.loadScheme]</" + parser.getName() + ">");

					if (!(parentTag.equals(parser.getName()))) {
						Log.i("LivebackScheme",
								"[ActionManager.loadScheme]loadScheme : not match tag!");
						return LivebackLog.logErrorAtLine("invalid scheme",
								parser.getLineNumber());
					}
					tagStack.remove(tagStack.size() - 1);

					// Breaking before parser.next() leaves the parser on the action end tag for
					// the caller to advance.
					if (parentTag.equals("action")) {
						// end of action
						break;
					}
				}
				parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		} catch (IOException e) {
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		}
		
		// An action without a name attribute is parsed fully but never stored, so its sequences
		// are dropped.
		if (action != null) {
			if (actionSequences.containsKey(action)) {
				return LivebackLog.logError("action " + action + " already defined");
			}
			actionSequences.put(action, seqs);
		}

		return true;
	}
	
	/**
	 * x and y only select the Dispatcher form that calls runActions; the layer never receives
	 * them.
	 */
	public final void post(Layer target, ActionSequence seq, Trigger state,	DoItem doItem, int x, int y) {
		Dispatcher dispatcher = new Dispatcher(target, seq.actions, state, doItem, x, y);
		// new Handler() binds to the calling thread's Looper, so the first post or postDelayed
		// must come from a thread that has one.
		if (handler == null) {
			handler = new Handler();
		}
		handler.post(dispatcher);
	}
	
	/**
	 * The Dispatcher is posted without a Handler delay; delayMillis instead reaches the layer as
	 * the time argument of runActionsAt.
	 */
	public final void postDelayed(Layer target, ActionSequence seq, Trigger state, DoItem doItem, long delayMillis) {
		Dispatcher dispatcher = new Dispatcher(target, seq.actions, state, doItem, delayMillis);
		if (handler == null) {
			handler = new Handler();
		}
		handler.post(dispatcher);
	}

    /**
     * A null target makes the dispatch do nothing.
     */
    private static void notifyResult(final Layer target, final ArrayList action, final Trigger trigger, final DoItem doItem) {
        if (target != null) target.runActions(action, trigger, doItem);
    }
    
    private static void notifyResultAt(final Layer target, final ArrayList action, final Trigger trigger, final DoItem doItem, final long timeMillis) {
        if (target != null) target.runActionsAt(action, trigger, doItem, timeMillis);
    }
    	
	private Handler handler = null;
	
	/**
	 * Carries either a point or a delay, chosen by useInts; the point is stored but never passed
	 * on, so only the choice between runActions and runActionsAt depends on it.
	 */
	private final class Dispatcher implements Runnable
	{
		Layer target;
		ArrayList actions;
		Trigger trigger;
		DoItem doItem;

		long delay;
		boolean useInts;
		int x;
		int y;

		public Dispatcher(Layer target, ArrayList actions,
				Trigger trigger, DoItem doItem, long delay) {
			this.target = target;
			this.actions = actions;
			this.trigger = trigger;
			this.doItem = doItem;
			this.delay = delay;
			useInts = false;
		}

		public Dispatcher(Layer target, ArrayList actions,
				Trigger trigger, DoItem doItem, int x, int y) {
			this.target = target;
			this.actions = actions;
			this.trigger = trigger;
			this.doItem = doItem;
			this.x = x;
			this.y = y;
			useInts = true;
		}

		@Override
		public final void run()
		{
			if (useInts) {
				ActionManager.notifyResult(target, actions, trigger, doItem);
			}
			else {
				ActionManager.notifyResultAt(target, actions, trigger, doItem, delay);
			}
		}
	}

}
