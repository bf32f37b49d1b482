/*
 * Draws a date display as a clipped, rotated and scaled group of child components, and builds that
 * group from a date XML element. loadXml runs first. It creates month, day, year, week and
 * separator children, and hands the date, trigger and action tags to the parent class. Each draw
 * reads the calendar and pushes the current month, day, year and weekday into the held children,
 * then draws every child in load order. Pause, resume, update and release are forwarded to all
 * children.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.prinedex.theme.liveback2d.trigger.Trigger;
import com.prinedex.theme.liveback2d.util.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;

public final class DateScheme extends ClockElement {
	/**
	 * Every child in the order its tag appeared, separators included; draw and the lifecycle
	 * methods walk this list.
	 */
	private ArrayList children = new ArrayList();
	/**
	 * Set only when loadXml reads a month tag, and otherwise null, so draw skips it; day, year and
	 * week work the same way. A repeated tag replaces the handle, but both instances stay in
	 * children.
	 */
	private NumberItemComponent month;
	private NumberItemComponent day;
	private NumberItemComponent year;
	private DateItemComponent week;
	
	public DateScheme(Context context, ComponentContainer container, Component parent) {
		super(context, container, parent);
	}

	public final void pause() {
		super.pause();
		
		Iterator it = children.iterator();
		while(it.hasNext()) {
			Component child = (Component)it.next();
			child.pause();
		}
	}

	public final void resume() {
		super.resume();
		
		Iterator it = children.iterator();
		while(it.hasNext()) {
			Component child = (Component)it.next();
			child.resume();
		}
		
	}

	/**
	 * Releases this element's variables and then every child; unlike pause, resume and update, it
	 * does not call the parent class's version.
	 */
	public final void release() {
		if (variables != null) {
			variables.release();
		}
		
		Iterator it = children.iterator();
		while(it.hasNext()) {
			Component child = (Component)it.next();
			child.release();
		}
		
	}

	public final void update() {
		super.update();

		Iterator it = children.iterator();
		while(it.hasNext()) {
			Component child = (Component)it.next();
			child.update();
		}
	}


	public final void draw(Canvas canvas, Paint globalPaint) {
		if (!visible)
			return;
		
		// The incoming paint alpha (255 when there is none) is scaled by alphaPercent clamped to
		// 0..100; for example, 200 at 50 percent gives 100.
		int alpha = (int) ((globalPaint != null ? globalPaint.getAlpha() : 255)
				* Math.min(100, Math.max(0, alphaPercent)) / 100.0f);
		// When fully transparent, updateTime and the calendar reads are skipped as well.
		if (alpha == 0)
			return;
		
		updateTime();

		// The transforms also apply to the children and are undone by the restore at the end;
		// rotation and scale pivot on the centre, so a 200x100 box turns about (100, 50).
		canvas.save();
		canvas.translate(posX, posY);
		canvas.clipRect(0, 0, width, height);

		if (angle % 360 != 0)
			canvas.rotate(angle , width / 2, height / 2);
		
		if (scalePercent != 100)
			canvas.scale(scalePercent / 100.0f, scalePercent / 100.0f, width / 2,
					height / 2);
		
		if (globalPaint != null)
			paint.set(globalPaint);
		
		paint.setAlpha(alpha);
		
		super.draw(canvas, paint);
		
        final Calendar c = getCalendar();

		if( month != null ) {
			// Calendar.MONTH counts from 0, so March reads 2 and is shown as 3.
			final int month = c.get(Calendar.MONTH);
			this.month.setNumber(month + 1);	/* 1월 시작 */
		}

		if( day != null ) {
			final int day = c.get(Calendar.DATE);
			this.day.setNumber(day);
		}

		if( year != null ) {
			final int year = c.get(Calendar.YEAR);
			// The full year value goes straight to setNumber, for example 2024 rather than 24.
			this.year.setNumber(year);
		}

		if( week != null ) {
			// Calendar.DAY_OF_WEEK runs from 1 to 7, so Wednesday (4) selects frame 3, and frames
			// span 0 to 6.
			final int week = c.get(Calendar.DAY_OF_WEEK);
			this.week.setFrame(week - 1);	/* 일요일 시작 */
		}

		{
			// Values are set before the children draw, so they show this frame's date; later
			// children paint over earlier ones.
			final Iterator it = children.iterator();
			while( it.hasNext() )
			{
				final Component child = (Component)it.next();
				child.draw(canvas, paint);
			}
		}

		canvas.restore();
	}


	/**
	 * Reads from the parser's current event up to the matching closing date tag, keeping a stack
	 * of open tags into which only date is pushed. Every other recognised tag must sit directly
	 * under date; any error is logged and returns false.
	 */
	public final boolean loadXml(XmlPullParser xpp, ThemePackage theme) {
		ArrayList tags = new ArrayList();
		String lastTag;
		int event;
		String name;
		
		try {
			for( event=xpp.getEventType(), name=xpp.getName() ; ; name=xpp.getName() ) {
				if (event == XmlPullParser.START_TAG) {
					if( name.equals("date") ) {
						if (!super.loadXml(xpp, theme))
							return false;
						
						Log.i("LivebackScheme","[Date.loadScheme]<"+name+">");
						
						tags.add(name);
					} else if ( name.equals("month") ) {
						// Before any date tag is pushed, reading the stack top throws, and the
						// catch below turns that into false.
						lastTag = (String)tags.get(tags.size()-1);
						if( lastTag.equals("date")==false ) {
							return LivebackLog.logErrorAtLine("invalid scheme",xpp.getLineNumber());
						}

						NumberItemComponent month = new NumberItemComponent(context, scheme, this, "month");
						if (!month.loadXml(xpp, theme))
							return false;
						
						this.month = month;
						
						children.add(month);
					} else if ( name.equals("day") ) {
						lastTag = (String)tags.get(tags.size()-1);
						if( lastTag.equals("date")==false ) {
							return LivebackLog.logErrorAtLine("invalid scheme",xpp.getLineNumber());
						}

						NumberItemComponent day = new NumberItemComponent(context, scheme, this, "day");
						if (!day.loadXml(xpp, theme))
							return false;
						
						this.day = day;
						
						children.add(day);
					} else if ( name.equals("year") ) {
						lastTag = (String)tags.get(tags.size()-1);
						if( lastTag.equals("date")==false ) {
							return LivebackLog.logErrorAtLine("invalid scheme",xpp.getLineNumber());
						}

						NumberItemComponent year = new NumberItemComponent(context, scheme, this, "year");
						if (!year.loadXml(xpp, theme))
							return false;
						
						this.year = year;
						
						children.add(year);
					} else if ( name.equals("separator") ) {
						lastTag = (String)tags.get(tags.size()-1);
						if( lastTag.equals("date")==false ) {
							return LivebackLog.logErrorAtLine("invalid scheme",xpp.getLineNumber());
						}

						// The separator is an ImageScheme that accepts separator as its root in
						// place of image, and its loadXml stops on the closing separator tag; the
						// tag is removed once loading returns.
						ImageScheme separator = new ImageScheme(context, scheme, this);
						
						separator.addGroupTag(name);
						if (!separator.loadXml(xpp, theme))
							return false;
						separator.removeGroupTag(name);
						
						children.add(separator);
					} else if ( name.equals("week") ) {
						lastTag = (String)tags.get(tags.size()-1);
						if( lastTag.equals("date")==false ) {
							return LivebackLog.logErrorAtLine("invalid scheme",xpp.getLineNumber());
						}

						DateItemComponent week = new DateItemComponent(context, scheme, this, "week");
						if (!week.loadXml(xpp, theme))
							return false;
						
						this.week = week;
						
						children.add(week);
					} else if (Trigger.isTriggerType(name)) {
						lastTag = (String)tags.get(tags.size()-1);
						if( lastTag.equals("date")==false ) {
							return LivebackLog.logErrorAtLine("invalid scheme",xpp.getLineNumber());
						}

						if (!super.loadXml(xpp, theme))
							return false;
					} else if (name.equals("action")) {
						lastTag = (String)tags.get(tags.size()-1);
						if( lastTag.equals("date")==false ) {
							return LivebackLog.logErrorAtLine("invalid scheme",xpp.getLineNumber());
						}

						if (!super.loadXml(xpp, theme))
							return false;
					} else {
						return LivebackLog.logErrorAtLine("unknown element " + name,xpp.getLineNumber());
					}

				} else if( event == XmlPullParser.END_TAG ) {
					lastTag = (String)tags.get(tags.size()-1);
					
					Log.i("LivebackScheme","[Date.loadScheme]</"+xpp.getName()+">");
					
					if( lastTag.equals(xpp.getName()) == false ) {
						Log.i("LivebackScheme","[Date.loadScheme]loadScheme : not match tag!");
						return LivebackLog.logErrorAtLine("invalid scheme",xpp.getLineNumber());
					}

					tags.remove(tags.size()-1);

					// Closing date ends the loop without another next(), so the parser is left on
					// that end tag for the caller.
					if( lastTag.equals("date") )
						break;
				}

				/* next. */
				event = xpp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		}
		
		return true;
	}

}
