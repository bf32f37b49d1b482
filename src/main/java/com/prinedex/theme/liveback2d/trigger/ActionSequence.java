package com.prinedex.theme.liveback2d.trigger;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.prinedex.theme.liveback2d.util.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

public final class ActionSequence {

	/**
	 * The field is package-private because ActionManager reads it for dispatch and clears it
	 * directly.
	 */
	ArrayList actions;
	
	public ActionSequence() {
		this.actions = new ArrayList();
	}

	private void clearActions() {
		actions.clear();
	}
	
	/**
	 * Must be called with the parser on the actionSequence start tag. On success the parser is
	 * left on the matching end tag.
	 */
	public final boolean loadScheme(XmlPullParser parser,	ThemePackage pack)
	{
		ArrayList tagStack = new ArrayList();
		try {
			while (true) {
				// Parses one actionSequence element into an ordered list of ActionItem objects,
				// one for each child element. Each child tag name is mapped to an ActionItem
				// subclass, and that item then reads its own attributes and content. Items are
				// added in document order. ActionManager passes the list to a layer when it posts
				// the sequence and empties it in clearAll.
				int event = parser.getEventType();
				String tag = parser.getName();

				if (event == XmlPullParser.START_TAG) {
					if (tag.equals("actionSequence")) {
						// actionSequence
						Log.i("LivebackScheme",
								"[ActionSequence.loadScheme]<" + tag + ">");
						tagStack.add(tag);
					} else {
						// Only "actionSequence" is ever pushed here, so this requires each action
						// element to sit directly inside it.
						String parentTag = (String) tagStack.get(tagStack.size() - 1);
						if (!(parentTag.equals("actionSequence"))) {
							return LivebackLog.logErrorAtLine("invalid scheme",	parser.getLineNumber());
						}

						ActionItem actionItem = null;
						// Tag names are matched exactly and case-sensitively. Any other name
						// leaves actionItem null and fails just below with "invalid actionItem".
						if (tag.equals("changePage")) {
							actionItem = new ActionItem.ChangePageActionItem();
						} else if (tag.equals("create")) {
							actionItem = new ActionItem.CreateObjectActionItem();
						} else if (tag.equals("remove")) {
							actionItem = new ActionItem.RemoveObjectActionItem();
						} else if (tag.equals("changeState")) {
							actionItem = new ActionItem.ChangeStateActionItem();
						} else if (tag.equals("move")) {
							actionItem = new ActionItem.MoveActionItem();
						} else if (tag.equals("deltaMove")) {
							actionItem = new ActionItem.DeltaMoveActionItem();
						} else if (tag.equals("rotate")) {
							actionItem = new ActionItem.RotateActionItem();
						} else if (tag.equals("scale")) {
							actionItem = new ActionItem.ScaleActionItem();
						} else if (tag.equals("changeImage")) {
							actionItem = new ActionItem.ChangeImageActionItem();
						} else if (tag.equals("changeAlpha")) {
							actionItem = new ActionItem.ChangeAlphaActionItem();
						} else if (tag.equals("pause")) {
							actionItem = new ActionItem.PauseActionItem();
						} else if (tag.equals("resume")) {
							actionItem = new ActionItem.ResumeActionItem();
						} else if (tag.equals("cancel")) {
							actionItem = new ActionItem.CancelActionItem();
						} else if (tag.equals("wait")) {
							actionItem = new ActionItem.WaitActionItem();
						} else if (tag.equals("enableTrigger")) {
							actionItem = new ActionItem.EnableTriggerActionItem();
						} else if (tag.equals("vibrate")) {
							actionItem = new ActionItem.VibrateActionItem();
						} else if (tag.equals("changeText")) {
							actionItem = new ActionItem.ChangeTextActionItem();
						} else if (tag.equals("sendCommand")) {
							actionItem = new ActionItem.SendCommandActionItem();
						}
						
						Log.i("LivebackScheme",
								"[ActionSequence.loadScheme]actionItem=" + actionItem);
						
						if (actionItem == null) {
							return LivebackLog.logErrorAtLine("invalid actionItem " + tag,
									parser.getLineNumber());
						}
						
						// A failing item aborts the whole sequence before it is added; items
						// parsed earlier stay in the list.
						if (!actionItem.loadScheme(parser, pack)) {
							return false;
						}
						actions.add(actionItem);
						
					}
				} else if (event == XmlPullParser.END_TAG) {
					String parentTag = (String) tagStack.get(tagStack.size() - 1);

					Log.i("LivebackScheme",
							"[ActionSequence.loadScheme]</" + parser.getName() + ">");

					if (!(parentTag.equals(parser.getName()))) {
						Log.i("LivebackScheme",
								"[ActionSequence.loadScheme]loadScheme : not match tag!");
						return LivebackLog.logErrorAtLine("invalid scheme",
								parser.getLineNumber());
					}
					tagStack.remove(tagStack.size() - 1);

					// Stops before parser.next(), so ActionManager's loop advances past this end
					// tag.
					if (parentTag.equals("actionSequence")) {
						// end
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

		return true;
	}
}
