/*
 * Draws one image picked from up to seven preloaded frames, chosen through setFrame, on top of the
 * ImageScheme drawing path. loadXml reads this component's own element from the parser. Its src
 * attribute fills the frame array, its layout attributes become expressions, and trigger or action
 * children inside it are handed to the shared variables object. After the own closing tag, the
 * expressions are evaluated to fix size, position, scale, angle and alpha. draw then sets the
 * current frame as background before delegating, so setFrame must get an index below seven.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.prinedex.theme.liveback2d.trigger.Expression;
import com.prinedex.theme.liveback2d.trigger.Trigger;
import com.prinedex.theme.liveback2d.util.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;

/**
 * 날짜 중 한 부분을 이미지로 출력하는 항목
 */
final class DateItemComponent extends ImageScheme {

	/**
	 * Index into frames that draw reads; it starts at 0 and changes only through setFrame.
	 */
	private int frameIndex;
	/**
	 * Seven slots that src files fill in order from slot 0; an eighth file throws an out-of-range
	 * exception, which loadXml catches and turns into false.
	 */
	private BitmapDrawable[] frames = new BitmapDrawable[7];
	/**
	 * Element name this component answers to, given by the creator; loadXml treats it as the
	 * opening and closing tag of its own subtree.
	 */
	private String tagName;

	public DateItemComponent(final Context context,
			final ComponentContainer container, final Component parent,
			final String tagName) {
		super(context, container, parent);
		this.tagName = tagName;
	}

	public final void setFrame(final int frame) {
		frameIndex = frame;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.prinedex.theme.liveback2d.ImageScheme#draw(android.graphics.Canvas,
	 * android.graphics.Paint)
	 */
	@Override
	public final void draw(final Canvas canvas, final Paint paint) {
		// The background is reset on every draw, so a setFrame change shows on the next draw with
		// no further call.
		setBackground(frames[frameIndex]);
		super.draw(canvas, paint);
	}

	@Override
	public final boolean loadXml(final XmlPullParser parser,
			final ThemePackage theme) {
		// Stack of open tags; only this component's own tag is ever pushed, so child tags are
		// checked against it as their direct parent.
		List<String> tags = new ArrayList<String>();
		try {
			int eventType;
			String tagName;
			// The loop reads the event the parser is already on before advancing. It ends only on
			// the own closing tag, a failed return or an exception; other unlisted start tags are
			// skipped.
			while (true) {
				eventType = parser.getEventType();
				tagName = parser.getName();
				if (eventType == XmlPullParser.START_TAG) {
					if (Trigger.isTriggerType(tagName)) {
						// Trigger children are valid only while the own tag is open; with an empty
						// stack get(-1) throws and the catch returns false.
						if (!tags
								.get(tags.size() - 1)
								.equals(this.tagName)) {
							return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
						}
						if (!super.variables.parseFromXml(parser, theme)) {
							return false;
						}
					} else if (tagName.equals("action")) {
						if (!tags
								.get(tags.size() - 1)
								.equals(this.tagName)) {
							return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
						}
						if (!super.variables.parseFromXml(parser, theme)) {
							return false;
						}
					} else if (tagName.equals(this.tagName)) {
						// Attributes are handled in document order, and an unlisted name fails the
						// whole load.
						int attrCount = parser.getAttributeCount();
						for (int i = 0; i < attrCount; ++i) {
							final String attrName = parser.getAttributeName(i);
							final String attrValue = parser.getAttributeValue(i);
							if (attrName.equals("src")) {
								if (attrValue.length() > 0) {
									/*
									 * src 안에 세미콜론이 들어오면 다중 이미지이다.
									 */
									StringTokenizer st = new StringTokenizer(
											attrValue, ";");
									// Tokens are file names split on ';', so "a.png;b.png" fills
									// slots 0 and 1.
									if (st.hasMoreTokens()) {
										int j = 0;
										while (st.hasMoreTokens()) {
											String file = st.nextToken();
											BitmapDrawable b = (BitmapDrawable) theme
													.loadDrawable(file, true);
											if (b == null) {
												return LivebackLog.logErrorAtLine("resource not found " + file, parser.getLineNumber());
											}
											// Each frame is bounded to its own intrinsic size.
											b.setBounds(0, 0,
													b.getIntrinsicWidth(),
													b.getIntrinsicHeight());
											frames[j] = b;
											++j;
										}
									} else {
										BitmapDrawable b = (BitmapDrawable) theme
												.loadDrawable(attrValue, true);
										if (b == null) {
											return LivebackLog.logErrorAtLine("resource not found " + attrValue, parser.getLineNumber());
										}
										frames[0] = b;
									}
								}
							} else if (attrName.equals("left")) {
								// Whitespace is stripped before parsing, so "10 + x" and "10+x"
								// parse alike; a null result is reported as a syntax error.
								super.leftExpr = Expression.parse(new StringBuffer(attrValue.replaceAll("\\s+", "")));
								if (super.leftExpr == null) {
									return LivebackLog.logErrorAtLine("function or condition syntax error " + attrValue, parser.getLineNumber());
								}
							} else if (attrName.equals("top")) {
								super.topExpr = Expression.parse(new StringBuffer(attrValue.replaceAll("\\s+", "")));
								if (super.topExpr == null) {
									return LivebackLog.logErrorAtLine("function or condition syntax error " + attrValue, parser.getLineNumber());
								}
							} else if (attrName.equals("width")) {
								super.widthExpr = Expression.parse(new StringBuffer(attrValue.replaceAll("\\s+", "")));
								if (super.widthExpr == null) {
									return LivebackLog.logErrorAtLine("function or condition syntax error " + attrValue, parser.getLineNumber());
								}
							} else if (attrName.equals("height")) {
								super.heightExpr = Expression.parse(new StringBuffer(attrValue.replaceAll("\\s+", "")));
								if (super.heightExpr == null) {
									return LivebackLog.logErrorAtLine("function or condition syntax error " + attrValue, parser.getLineNumber());
								}
							} else if (attrName.equals("name")) {
								super.variables.setName(attrValue);
							} else if (attrName.equals("alpha")) {
								super.alphaExpr = Expression.parse(new StringBuffer(attrValue.replaceAll("\\s+", "")));
								if (super.alphaExpr == null) {
									return LivebackLog.logErrorAtLine("function or condition syntax error", parser.getLineNumber());
								}
							} else if (attrName.equals("angle")) {
								super.angleExpr = Expression.parse(new StringBuffer(attrValue.replaceAll("\\s+", "")));
								if (super.angleExpr == null) {
									return LivebackLog.logErrorAtLine("function or condition syntax error", parser.getLineNumber());
								}
							} else if (attrName.equals("scale")) {
								super.scaleExpr = Expression.parse(new StringBuffer(attrValue.replaceAll("\\s+", "")));
								if (super.scaleExpr == null) {
									return LivebackLog.logErrorAtLine("function or condition syntax error", parser.getLineNumber());
								}
							} else if (attrName.equals("state")) {
								super.variables.setLabel(attrValue);
							} else {
								return LivebackLog.logErrorAtLine("unknown attribute " + attrName, parser.getLineNumber());
							}
						}
						// The tag is pushed only after every attribute has parsed, so a failing
						// attribute returns before the tag is recorded.
						tags.add(tagName);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// An end tag that arrives with nothing pushed throws here, and the load fails
					// through the catch.
					String t = tags.get(tags.size() - 1);
					Log.i("LivebackScheme", "[DateItem.loadScheme]</" + parser.getName() + ">");

					// 종료 태그가 마지막으로 열린 태그와 짝이 맞지 않으면 실패한다.
					if (!t.equals(parser.getName())) {
						Log.i("LivebackScheme", "[DateItem.loadScheme]loadScheme : not match tag!");
						return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
					}

					tags.remove(tags.size() - 1);
					// Closing its own tag ends the load and leaves the parser on that end tag.
					if (t.equals(this.tagName)) {
						break;
					}
				}

				parser.next();
			}
		} catch (Exception e) {
			// Any exception, parser errors included, becomes a false result.
			e.printStackTrace();
			return false;
		}

		// Without an image, width and height change only when expressions are given; with one,
		// they default to its intrinsic size and the image is bounded to the result.
		if (super.image == null) {
			if (super.widthExpr != null) {
				// Expressions are evaluated here, after all attributes are read, with this
				// component passed in.
				super.width = (int) super.widthExpr.evalLong(this, null, null);
			}
			if (super.heightExpr != null) {
				super.height = (int) super.heightExpr.evalLong(this, null, null);
			}
		} else {
			super.width = (int) (super.widthExpr != null ? super.widthExpr.evalLong(this, null, null) : super.image.getIntrinsicWidth());
			super.height = (int) (super.heightExpr != null ? super.heightExpr.evalLong(this, null, null) : super.image.getIntrinsicHeight());
			super.image.setBounds(0, 0, super.width, super.height);
		}

		// Defaults when an attribute is absent: position 0,0, scale 100 percent, angle 0 and alpha
		// 100 percent.
		super.posX = (int) (super.leftExpr != null ? super.leftExpr.evalLong(this, null, null) : 0);
		super.posY = (int) (super.topExpr != null ? super.topExpr.evalLong(this, null, null) : 0);
		super.scalePercent = (int) (super.scaleExpr != null ? super.scaleExpr.evalLong(this, null, null) : 100);
		super.angle = (int) (super.angleExpr != null ? super.angleExpr.evalLong(this, null, null) : 0);
		super.alphaPercent = (int) (super.alphaExpr != null ? super.alphaExpr.evalLong(this, null, null) : 100);

		return true;
	}
}
