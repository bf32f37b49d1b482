/*
 * Parses a page liveback scheme. Flick triggers and a transition are read directly under the
 * liveback element, and each background inside the transition becomes a PageLayer added to the
 * page list. A stack of open tag names checks the nesting, and pages loop only when there is more
 * than one.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.util.Log;

import com.prinedex.theme.liveback2d.transition.Transition;
import com.prinedex.theme.liveback2d.util.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 페이지 라이브 백. 
 * 라이브 백 스킴을 파싱하고 페이지 배경을 생성한다.
 */
public final class PageLivebackDrawer extends CommonLivebackDrawer {
	public PageLivebackDrawer(Context context) {
		super(context);

		this.name = "page";
	}

	/** 라이브 백 XML 파일을 파싱하고 모든 페이지 배경을 생성한다. */
	@Override
	public final boolean loadScheme(XmlPullParser parser, ThemePackage pack) {
		// The stack is seeded with the element the parser is on. The first loop pass sees that
		// element again without pushing it, and its end tag later pops it.
		ArrayList tags = new ArrayList();
		String name;
		
		name = parser.getName();
		Log.i("LivebackScheme", "[PageLivebackDrawer.loadScheme]<"+name+">");
		tags.add(name);

		try {
			while (true)
			{
				int eventType = parser.getEventType();
				name = parser.getName();
			
				if (eventType == XmlPullParser.START_TAG)
				{
					String parentName = (String) tags.get(tags.size() - 1);

					/* trigger */
					if (name.equals("trigger")) {
						// A trigger must sit directly under liveback. It may carry only type,
						// which must be flick, and interval, which is accepted and ignored.
						if (!parentName.equals("liveback")) {
							return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
						}

						String attrName, attrValue;
						int pos = 0, length = parser.getAttributeCount();

						for (; pos < length; pos++) {
							attrName = parser.getAttributeName(pos);
							attrValue = parser.getAttributeValue(pos);

							if (attrName.equals("type")) {
								if (!attrValue.equals("flick")) {
									return LivebackLog.logErrorAtLine("invalid attribute value", parser.getLineNumber());
								}
							} else if (attrName.equals("interval")) {
								/* interval 속성은 허용만 한다 */
							} else {
								return LivebackLog.logErrorAtLine("unknown attribute " + attrName, parser.getLineNumber());
							}
						}

						Log.i("LivebackScheme", "[PageLivebackDrawer.loadScheme]<"+name+">");
						tags.add(name);
					}

					/* transition */
					else if (name.equals("transition")) {
						if (!parentName.equals("liveback")) {
							return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
						}

						if (parser.getAttributeCount() != 1) {
							return LivebackLog.logErrorAtLine("incorrect attribute count", parser.getLineNumber());
						}

						String attrName = parser.getAttributeName(0);
						if (!attrName.equals("type")) {
							return LivebackLog.logErrorAtLine("unknown attribute" + attrName, parser.getLineNumber());
						}

						boolean flag;
						int pos;
						String attrValue = parser.getAttributeValue(0);
						// Scans TRANSITIONS until an entry equals the value. The update step
						// compares entry pos and then advances pos, so the loop stops right after
						// the first match, and flag stays false if nothing matches.
						for (flag = false, pos = 0; pos < LivebackLog.TRANSITIONS.length && !flag; flag = attrValue.equals(LivebackLog.TRANSITIONS[pos++]))
						{

						}

						if (!flag) {
							return LivebackLog.logErrorAtLine("unknown attribute value " + attrValue, parser.getLineNumber());
						}

						// A later transition element replaces the one created here.
						this.transition = Transition.create(attrValue);
						Log.i("LivebackScheme", "[PageLivebackDrawer.loadScheme]<"+name+">");
						tags.add(name);
					}

					/* background */
					else if (name.equals("background")) {
						if (!parentName.equals("transition")) {
							return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
						}

						// The PageLayer parses the background itself. Background is not pushed on
						// the stack, so its parse must leave the parser on the background end tag,
						// or the match check below fails.
						PageLayer page = new PageLayer(this.context, this);
						if (!page.loadScheme(parser, pack)) {
							return false;
						}

						this.pageList.add(page);
					}
				}
				else if (eventType == XmlPullParser.END_TAG) {
					String parentName = (String) tags.get(tags.size() - 1);

					Log.i("LivebackScheme", "[PageLivebackDrawer.loadScheme]</"+parser.getName()+">");
					// Every end tag must close the top of the stack. An element that was not
					// pushed fails here unless its name happens to equal the top entry.
					if (!parentName.equals(parser.getName())) {
						Log.i("LivebackScheme", "[PageLivebackDrawer.loadScheme]loadScheme : not match tag!");
						return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
					}

					tags.remove(tags.size() - 1);
				}

				// Parsing continues to the end of the document, not just to the close of the first
				// element.
				if (parser.next() == XmlPullParser.END_DOCUMENT) {
					break;
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		} catch (IOException e) {
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		}
		// Looping is enabled only with two or more pages, and display starts at the first page.
		this.looping = this.pageList.size() > 1;
		this.pageIndex = 0;

		tags.clear();
		return true;
	}

}
