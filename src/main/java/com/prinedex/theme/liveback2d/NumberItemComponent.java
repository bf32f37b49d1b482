/*
 * Renders an integer as a row of digit images. Each num child element becomes an ImageScheme, and
 * draw gives every child the digit for its place before drawing it. The ten digit images come
 * either from a semicolon-separated src list, loaded straight into frames, or from one strip image
 * that loadXml slices into ten equal-width pieces after parsing. setNumber stores the value that
 * the next draw splits. pause, resume and update run on this component first and then on each
 * child in order, while release frees the variables and then each child.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Bitmap;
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
 * 숫자를 자릿수별 이미지로 그리는 항목.
 * 숫자가 모두 하나의 이미지로 되어 있으면 10개의 숫자 이미지로 쪼개어 사용한다.
 */
class NumberItemComponent extends Component {

	/**
	 * Digit children in document order, most significant place first; their count fixes how many
	 * digits are shown.
	 */
	private ArrayList children = new ArrayList();
	/**
	 * Value split into digits on each draw.
	 */
	private int number;
	private String tagName;
	/**
	 * One image per digit value, indexed 0 to 9 by the digit itself.
	 */
	private BitmapDrawable[] frames = new BitmapDrawable[10];

	public NumberItemComponent(final Context context,
			final ComponentContainer container, final Component parent,
			final String tagName) {
		super(context, container, parent);

		this.tagName = tagName;

	}

	public void setNumber(final int number) {
		this.number = number;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.prinedex.theme.liveback2d.Component#pause()
	 */
	@Override
	public void pause() {
		super.pause();
		for (ImageScheme child : (ArrayList<ImageScheme>) children) {
			child.pause();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.prinedex.theme.liveback2d.Component#resume()
	 */
	@Override
	public void resume() {
		super.resume();
		for (ImageScheme child : (ArrayList<ImageScheme>) children) {
			child.resume();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.prinedex.theme.liveback2d.Component#release()
	 */
	@Override
	public void release() {
		// Unlike the other lifecycle overrides, this does not call super.release; it frees
		// variables directly after a null check.
		if (super.variables != null) {
			super.variables.release();
		}
		for (ImageScheme child : (ArrayList<ImageScheme>) children) {
			child.release();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.prinedex.theme.liveback2d.Component#update()
	 */
	@Override
	public void update() {
		super.update();
		for (ImageScheme child : (ArrayList<ImageScheme>) children) {
			child.update();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.prinedex.theme.liveback2d.Component#draw(android.graphics.Canvas,
	 * android.graphics.Paint)
	 */
	@Override
	public void draw(final Canvas canvas, final Paint paint) {
		if (visible) {
			// Without a paint, full opacity 255 is the base.
			final int paintAlpha = paint != null ? paint.getAlpha() : 0xFF;
			/*
			 * XXX 최소, 최대값은 무엇인가?
			 */
			final int a = Math.min(100, Math.max(0, alphaPercent));
			// Example: paint alpha 200 with alphaPercent 50 gives 100, and alphaPercent 150 is
			// clamped to 100 and gives 200.
			final int alpha = (int) (paintAlpha * a / 100.0f);
			// A fully transparent result skips save, transforms and every child.
			if (alpha == 0) {
				return;
			}
			// Paired with the restore at the end, so translation, clip, rotation and scale don't
			// reach later drawing on the canvas.
			canvas.save();
			canvas.translate(posX, posY);
			/*
			 * 클리핑
			 */
			canvas.clipRect(0, 0, width, height);
			// Rotation and scale pivot on the center of the clipped box; rotation is skipped for
			// whole turns such as 360 or -720.
			if (angle % 360 != 0) {
				canvas.rotate(angle, width / 2, height / 2);
			}
			if (scalePercent != 100) {
				canvas.scale(scalePercent / 100.0f, scalePercent / 100.0f,
						width / 2, height / 2);
			}

			// The component's own paint is reused: the caller's settings are copied in and the
			// alpha replaced, so the caller's paint keeps its alpha.
			Paint p = super.paint;
			if (paint != null) {
				p.set(paint);
			}
			p.setAlpha(alpha);

			/*
			 * 입력된 숫자의 자릿수
			 */
			final int size = children.size();

			/*
			 * 숫자 자릿수 만큼 쪼개고, 각 자릿수에 넣는다.
			 */
			for (int i = 0; i < (children.size()); i++) {
				// Digits come from remainders, so indexes stay within 0 to 9 for a non-negative
				// number. Example with three children and 472: child 0 uses ten = 100 and gets
				// (472 % 1000) / 100 = 4, child 1 gets (472 % 100) / 10 = 7, and the last gets 472
				// % 10 = 2. Higher places beyond the child count are dropped, so 1234 with two
				// children shows 3 and 4, while 7 with two children shows 0 and 7.
				if ((size - 1) == i) { // 일의 자리
					((ImageScheme) children.get(i))
							.setBackground(frames[number % 10]);
				} else { // 나머지 자리
					int ten, inputNum, temp;
					ten = (int) Math.pow(10, size - (i + 1));
					temp = ten * 10;
					inputNum = (number % temp) / ten;
					((ImageScheme) children.get(i)).setBackground(frames[inputNum]);
				}
			}

			// Children draw inside the translated, clipped canvas with the alpha-adjusted paint.
			for (ImageScheme child : (ArrayList<ImageScheme>) children) {
				child.draw(canvas, p);
			}

			canvas.restore();
		}
	}

	@Override
	public boolean loadXml(final XmlPullParser parser,
			final ThemePackage theme) {
		// Stack of open tags; only the own tag is pushed, so num, trigger and action children are
		// accepted only directly under it.
		List<String> tags = new ArrayList<String>();
		try {
			int eventType;
			String tagName;
			// Starts from the parser's current event and ends only on the own closing tag, a
			// failed return or an exception.
			while (true) {
				eventType = parser.getEventType();
				tagName = parser.getName();

				if (eventType == XmlPullParser.START_TAG) {
					if (tagName.equals(this.tagName)) {
						int attrCount = parser.getAttributeCount();
						// Attributes are read in document order; names not listed below are
						// ignored rather than failing.
						for (int i = 0; i < attrCount; ++ i) {
							final String attrName = parser.getAttributeName(i);
							final String attrValue = parser.getAttributeValue(i);
							if (attrName.equals("src")) {
								if (attrValue.length() > 0) {
									/*
									 * src 안에 세미콜론 들어오면 다중 이미지이다.
									 */
									StringTokenizer st = new StringTokenizer(
											attrValue, ";");
									// A list is used only when ';' appears after the first
									// character: "a.png;b.png" fills frames 0 and 1 directly.
									// "a.png" alone, or a value starting with ';', is loaded as
									// one strip into image for slicing later. More than ten files
									// overflow frames and end in the catch.
									if (st.hasMoreTokens() && attrValue.indexOf(";") > 0) {
										int j = 0;
										while (st.hasMoreTokens()) {
											String file = st.nextToken();
											BitmapDrawable b = (BitmapDrawable) theme
													.loadDrawable(file, true);
											if (b == null) {
												return LivebackLog.logErrorAtLine("resource not found " + file, parser.getLineNumber());
											}
											b.setBounds(0, 0,
													b.getIntrinsicWidth(),
													b.getIntrinsicHeight());
											frames[j] = b;
											++j;
										} // while
									} else {
										BitmapDrawable b = (BitmapDrawable) theme
												.loadDrawable(attrValue, true);
										if (b == null) {
											return LivebackLog.logErrorAtLine("resource not found " + attrValue, parser.getLineNumber());
										}
										b.setBounds(0, 0,
												b.getIntrinsicWidth(),
												b.getIntrinsicHeight());
										image = b;
									}//if-else
								}//if
							} else if (attrName.equals("left")) {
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
							}
						}//for
						Log.i("LivebackScheme", "[NumberItemComponent.loadScheme]<" + tagName + ">");
						tags.add(tagName);
					} else if (tagName.equals("num")) {
						if(!tags.get(tags.size() - 1).equals(this.tagName)){
							return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
						}

						/*
						 * 각 자릿수는 하위 이미지 항목으로 읽는다.
						 */
						ImageScheme child = new ImageScheme(context, scheme, this);
						// The group tag is set only while the child's loadXml runs.
						child.addGroupTag(tagName);
						if (!child.loadXml(parser, theme)) {
							return false;
						}
						child.removeGroupTag(tagName);
						// Appended in document order, which decides the digit place each child
						// shows.
						children.add(child);
					} else if (Trigger.isTriggerType(tagName)) {
						if(!tags.get(tags.size() - 1).equals(this.tagName)){
								return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
						}
						// Trigger and action elements are parsed by Component's own loadXml.
						if (!super.loadXml(parser, theme)) {
							return false;
						}
					} else if (tagName.equals("action")) {
						if(!tags.get(tags.size() - 1).equals(this.tagName)){
							return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
						}
						if (!super.loadXml(parser, theme)) {
							return false;
						}
					} else {
						// Any other element fails the load.
						return LivebackLog.logErrorAtLine("unknown element " + tagName, parser.getLineNumber());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String t = tags.get(tags.size() - 1);
					Log.i("LivebackScheme", "[NumberItemComponent.loadScheme]</" + parser.getName() + ">");

					// 종료 태그가 마지막으로 열린 태그와 짝이 맞지 않으면 실패한다.
					if (!t.equals(parser.getName())) {
						Log.i("LivebackScheme", "[NumberItemComponent.loadScheme]loadScheme : not match tag!");
						return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
					}

					tags.remove(tags.size() - 1);
					if (t.equals(this.tagName)) {
						break;
					}
				}

				parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including an empty tag stack or frame overflow, is logged and returns
			// false.
			return LivebackLog.logError("unknown error");
		}

		// Without a strip image only given expressions set the size, and frames from a src list
		// are used as loaded.
		if (super.image == null) {
			if (super.widthExpr != null) {
				super.width = (int) super.widthExpr.evalLong(this, null, null);
			}
			if (super.heightExpr != null) {
				super.height = (int) super.heightExpr.evalLong(this, null, null);
			}
		} else {
			// The default size is the whole strip's intrinsic size, not one digit's, unless width
			// or height expressions are given.
			super.width = (int) (super.widthExpr != null ? super.widthExpr.evalLong(this, null, null) : super.image.getIntrinsicWidth());
			super.height = (int) (super.heightExpr != null ? super.heightExpr.evalLong(this, null, null) : super.image.getIntrinsicHeight());

			/*
			 * 이미지가 하나일 때 가로로 10개의 숫자 이미지로 쪼갠다.
			 */
			int num = 10;
			// bitmapWidth is srcWidth / 10, so a 200-pixel strip gives 20-pixel digits and a
			// 205-pixel one leaves its last 5 columns unused. For digit i the strip is bounded
			// from -i * bitmapWidth, moving its i-th piece to the origin; for i = 3 the bounds run
			// from -60 to 140, so source columns 60 to 79 land inside the clip.
			for (int i = 0; i < frames.length; ++i) {
				BitmapDrawable b = null;
				// Without a context every frame is left null.
				if (context != null && super.image != null) {
					int srcWidth = super.image.getIntrinsicWidth();
					int srcHeight = super.image.getIntrinsicHeight();
					/*
					 * 각 숫자의 너비는 같다고 가정한다.
					 */
					int bitmapWidth = srcWidth / num;

					Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, srcHeight,
							Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					super.image.setBounds((-i * bitmapWidth), 0, srcWidth + (-i * bitmapWidth), srcHeight);
					canvas.clipRect(0, 0, bitmapWidth, srcHeight);
					super.image.draw(canvas);

					b = new BitmapDrawable(context.getResources(),
							bitmap);
				}

				frames[i] = b;
			}

			// The strip is dropped once sliced; only frames carry the digits afterwards.
			super.image = null;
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
