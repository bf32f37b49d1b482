/*
 * Holds one do element and evaluates it. loadScheme turns the element's attributes into a target
 * name and parsed expressions; action and command are mutually exclusive. resolveTarget finds the
 * named element under a root layer, runs the init expression against it and caches the layer.
 * evaluateParams turns each parameter expression into an ActionParam, reusing a single output
 * list. copyTo hands the parsed expressions to another DoItem.
 */
package com.prinedex.theme.liveback2d.trigger;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;

import com.prinedex.theme.liveback2d.util.LivebackLog;

public final class DoItem {
	
	/**
	 * Name passed to Layer.findElement; it stays null when the element has no target attribute.
	 */
	String target;
	/**
	 * Set only when resolveTarget finds the element; a failed lookup leaves the earlier handle in
	 * place.
	 */
	Layer targetHandle;
	
	/**
	 * Parameter expressions from the param attribute; null when that attribute is absent or empty.
	 */
	ArrayList params = null;
	/**
	 * evaluateParams clears this list and returns it on every call, so a list kept from an earlier
	 * call changes on the next one.
	 */
	ArrayList paramValues = new ArrayList();
	
	Expression initExpr = null;
	Expression preExpr = null;
	
	/**
	 * Only one of cmdAction and command can be set: whichever attribute comes second is rejected
	 * as invalid scheme. Both must parse as string operands.
	 */
	Expression cmdAction;
	Expression command;
	Expression condition;
	
	public DoItem() {
	}
	
	private void resolveTarget(Layer rootLayer, Trigger state) {
		Layer target = rootLayer.findElement(this.target);
		if (target != null) {
			// initExpr receives this DoItem and runs on every call that finds the element, not
			// only the first.
			if (initExpr != null) {
				initExpr.execute(target.getScreen(), state, this);
			}
			
			targetHandle = target;			
		}
	}
	
	private ArrayList evaluateParams(Layer rootLayer, Trigger state) {
		
		// Returns null, not an empty list, when there are no parameters.
		if (params == null || params.size() == 0) {
			return null;
		}
		
		paramValues.clear();
		
		Iterator iter = params.iterator();
		while (iter.hasNext()) {
			Expression expr = (Expression) iter.next();
			ActionParam param = new ActionParam();
			
			// The checks run in order boolean, long, string, float, and only the first match fills
			// a slot. An expression of none of these types gets its boolean, long and string slots
			// filled, while its float slot stays 0.
			if (Expression.isBooleanOperand(expr)) {
				// Parameters are evaluated with a null DoItem, unlike initExpr, which receives
				// this.
				param.setBoolean(expr.evalBoolean(rootLayer.getScreen(), state, null));
			} else if (Expression.isLongOperand(expr)) {
				param.setLong(expr.evalLong(rootLayer.getScreen(), state, null));
			} else if (Expression.isStringOperand(expr)) {
				param.setString(expr.evalString(rootLayer.getScreen(), state, null));
			} else if (Expression.isFloatOperand(expr)) {
				param.setFloat(expr.evalFloat(rootLayer.getScreen(), state, null));
			} else {
				param.setBoolean(expr.evalBoolean(rootLayer.getScreen(), state, null));
				param.setLong(expr.evalLong(rootLayer.getScreen(), state, null));
				param.setString(expr.evalString(rootLayer.getScreen(), state, null));
			}
			
			paramValues.add(param);
		}
		
		return paramValues;
		
	}
	
	/**
	 * Must be called with the parser on the do start tag. Any child element is rejected, so do
	 * must be empty. The parser is left on the end tag. Every exception is caught, including
	 * runtime errors from Expression.parse.
	 */
	public final boolean loadScheme(XmlPullParser parser) {
		ArrayList tagStack = new ArrayList();
		try {
			while (true) {
				int event = parser.getEventType();
				String tag = parser.getName();

				if (event == XmlPullParser.START_TAG) {
					if (tag.equals("do")) {
						int attrCount = parser.getAttributeCount();
						for (int i = 0; i < attrCount; ++i) {
							String attrName = parser.getAttributeName(i);
							String attrValue = parser.getAttributeValue(i);
							if (attrName.equals("target")) {
								this.target = attrValue;
							} else if (attrName.equals("action")) {
								if (this.command != null) {
									return LivebackLog.logErrorAtLine("invalid scheme",
											parser.getLineNumber());
								}
								
								// All whitespace is removed before parsing, including any inside
								// quoted text, so "a + b" and "a+b" parse the same way.
								StringBuffer sb = new StringBuffer(attrValue.replaceAll("\\s+", ""));
								Expression expr = Expression.parse(sb);
								if (!Expression.isStringOperand(expr)) {
									return LivebackLog
											.logErrorAtLine("function or condition syntax error",
													parser.getLineNumber());
								}
								this.cmdAction = expr;
							} else if (attrName.equals("command")) {
								if (this.cmdAction != null) {
									return LivebackLog.logErrorAtLine("invalid scheme",
											parser.getLineNumber());
								}
								
								StringBuffer sb = new StringBuffer(attrValue.replaceAll("\\s+", ""));
								Expression expr = Expression.parse(sb);
								if (!Expression.isStringOperand(expr)) {
									return LivebackLog
											.logErrorAtLine("function or condition syntax error",
													parser.getLineNumber());
								}
								this.command = expr;
							} else if (attrName.equals("if")) {
								StringBuffer condBuffer = new StringBuffer(attrValue
										.replaceAll("\\s+", ""));
								Expression expr = Expression.parse(condBuffer);

								if (!Expression.isBooleanOperand(expr)) {
									return LivebackLog
											.logErrorAtLine("function or condition syntax error",
													parser.getLineNumber());
								}
								
								condition = expr;
							} else if (attrName.equals("param")) {
								// An empty param attribute is ignored and leaves params null.
								if (attrValue != null && attrValue.length() > 0) {
									
									params = parseParams(attrValue);									
										
									if (params == null) {
										return LivebackLog.logErrorAtLine("function or condition syntax error",
												parser.getLineNumber());
									}
									
								}
								
							} else if (attrName.equals("init")) {
								
								Expression expr = Expression.parse(new StringBuffer(attrValue.replaceAll("\\s+", "")));
								
								// For init and pre, a null parse and a result that is not an
								// action operand both count as syntax errors.
								if (expr == null) {
									return LivebackLog.logErrorAtLine("function or condition syntax error",
											parser.getLineNumber());
								} else if (!Expression.isActionOperand(expr)) {
									return LivebackLog.logErrorAtLine("function or condition syntax error",
											parser.getLineNumber());
								}
								
								initExpr = expr;
								
							} else if (attrName.equals("pre")) {
								
								Expression expr = Expression.parse(new StringBuffer(attrValue.replaceAll("\\s+", "")));
								
								if (expr == null) {
									return LivebackLog.logErrorAtLine("function or condition syntax error",
											parser.getLineNumber());
								} else if (!Expression.isActionOperand(expr)) {
									return LivebackLog.logErrorAtLine("function or condition syntax error",
											parser.getLineNumber());
								}
								
								preExpr = expr;
								
							} else {
								return LivebackLog.logErrorAtLine("unknown attribute "	+ attrName,
										parser.getLineNumber());
							}
						}

						Log.i("LivebackScheme", "[DoItem.loadScheme]<" + tag + ">");
						tagStack.add(tag);
					} else {
						return LivebackLog.logErrorAtLine("unknown element " + tag, parser
								.getLineNumber());
					}
				} else if (event == XmlPullParser.END_TAG) {
					String parentTag = (String) tagStack.get(tagStack.size() - 1);

					Log.i("LivebackScheme",
							"[DoItem.loadScheme]</" + parser.getName() + ">");

					if (!(parentTag.equals(parser.getName()))) {
						Log.i("LivebackScheme",
								"[DoItem.loadScheme]loadScheme : not match tag!");
						return LivebackLog.logErrorAtLine("invalid scheme",
								parser.getLineNumber());
					}
					tagStack.remove(tagStack.size() - 1);

					if (parentTag.equals("do")) {
						// end
						break;
					}
				}
				parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		}

		return true;
	}
	
	/**
	 * Splits on ';' and parses each piece with its whitespace removed; a single null parse fails
	 * the whole list. StringTokenizer skips empty pieces, so "a;;b" yields two expressions. The
	 * else branch runs only when s has no tokens, as with ";;", and then parses the string as a
	 * whole.
	 */
	private static ArrayList parseParams(String s) {
		StringTokenizer st = new StringTokenizer(s, ";");
		ArrayList paramExpr = new ArrayList();
		Expression expr;
		
		if (st.hasMoreTokens()) {
			while (st.hasMoreTokens()) {
				String ss = st.nextToken();
				StringBuffer sb = new StringBuffer(ss.replaceAll("\\s+", ""));
				expr = Expression.parse(sb);
				if (expr == null) {
					return null;
				}
				
				paramExpr.add(expr);
			}
		} else {
			StringBuffer sb = new StringBuffer(s.replaceAll("\\s+", ""));
			expr = Expression.parse(sb);
			if (expr == null) {
				return null;
			}
			
			paramExpr.add(expr);
		}
		
		return paramExpr;
	}
	
	/**
	 * Expressions and the target name are shared with the copy and the parameter list is copied
	 * shallowly; targetHandle is not copied, and the copy gets a fresh value list.
	 */
	public final void copyTo(DoItem doItem) {
		// Prints the current stack trace to standard error on every copy.
		Thread.dumpStack();
		
		doItem.target = target;
		doItem.cmdAction = cmdAction;
		doItem.command = command;
		doItem.condition = condition;
		doItem.initExpr = initExpr;
		doItem.preExpr = preExpr;
		
		// When the source has no params, the destination keeps whatever params it already had.
		if (params != null) {
			ArrayList params = new ArrayList();
			Iterator it = this.params.iterator();
			while (it.hasNext()) {
				Expression expr = (Expression) it.next();
				params.add(expr);
			}
			doItem.params = params;
		}
		
		doItem.paramValues = new ArrayList();
	}
	
}
