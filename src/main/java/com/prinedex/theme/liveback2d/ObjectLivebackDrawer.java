/*
 * Loads an object-type live background scheme, starting from the root tag the parser is on and
 * walking to the end of the document. Each background element becomes a PageLayer added to
 * pageList, and each object element goes to one LivebackManager2 created on first use. Both are
 * accepted only when the root is liveback. The load fails if more than one page was read and
 * otherwise selects page 0.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.util.Log;

import com.prinedex.theme.liveback2d.util.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ObjectLivebackDrawer extends CommonLivebackDrawer {

	public ObjectLivebackDrawer(final Context context) {
		super(context);
		name = "object";
	}

	@Override
	public final boolean loadScheme(final XmlPullParser parser,
			final ThemePackage theme) {
		List<String> tags = new ArrayList<String>();

		String tagName = parser.getName();
		Log.i("LivebackScheme", "[ObjectLivebackDrawer.loadScheme]<" + tagName + ">");
		// Only this root tag is ever pushed, so the liveback checks below test the root itself.
		tags.add(tagName);

		try {
			int eventType;
			// The root's own start event is seen first but matches neither branch; the loop runs
			// until the end of the document.
			do {
				eventType = parser.getEventType();
				tagName = parser.getName();

				if (eventType == XmlPullParser.START_TAG) {
					String t = tags.get(tags.size() - 1);

					if (tagName.equals("background")) {
						if (!t.equals("liveback")) {
							return LivebackLog.logErrorAtLine("invalid scheme",
									parser.getLineNumber());
						}

						PageLayer pageLayer = new PageLayer(context, this);
						if (!pageLayer.loadScheme(parser, theme)) {
							return false;
						}
						pageList.add(pageLayer);
					} else if (tagName.equals("object")) {
						if (!t.equals("liveback")) {
							return LivebackLog.logErrorAtLine("invalid scheme",
									parser.getLineNumber());
						}

						// One manager is shared by every object element.
						if (manager == null) {
							manager = new LivebackManager2(context, this);
						}

						if (!manager.loadItem(parser, theme)) {
							return false;
						}

					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String t = tags.get(tags.size() - 1);
					Log.i("LivebackScheme", "[ObjectLivebackDrawer.loadScheme]</" + parser.getName() + ">");

					// An end tag must close the tag on top of the stack.
					if (!t.equals(parser.getName())) {
						Log.i("LivebackScheme", "[ObjectLivebackDrawer.loadScheme]not match tag!");
						return LivebackLog.logErrorAtLine("invalid scheme",
								parser.getLineNumber());
					}

					tags.remove(tags.size() - 1);
				}
			} while (parser.next() != XmlPullParser.END_DOCUMENT);

		} catch (XmlPullParserException e) {
			// Only parser and I/O exceptions become false; others, such as an empty-stack lookup,
			// reach the caller.
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		} catch (IOException e) {
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		}

		/*
		 * object 타입 라이브백은 한 페이지만 가질 수 있다.
		 */
		looping = pageList.size() > 1;

		// Zero pages pass and still select page 0; two or more fail.
		if (looping) {
			return LivebackLog.logError("object type liveback have only one page");
		} else {
			pageIndex = 0;
		}

		tags.clear();

		return true;
	}
}
