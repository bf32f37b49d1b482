/*
 * Draws a date clock as a container of child components. On each draw it reads the calendar,
 * builds the date and weekday strings, pushes them into its DateText and WeekText children through
 * setText, and then draws every child in the order the scheme listed them. loadXml parses the
 * textDate tag's own style and shadow, creates children for dateText, weekText and any other known
 * component tag, and then gives each Text child the style values and shadow it lacks. pause,
 * resume and update go to the base class first and then to each child, while release frees the
 * variables and each child.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.prinedex.theme.liveback2d.trigger.Trigger;
import com.prinedex.theme.liveback2d.util.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

/**
 * 2D구성요소중 <textDate>시계를 그리는 역할을 담당하는 <code>Component</code> 구현체.
 * <code>TextDate</code>는 하위 <code>Text</code>요소를 가진다. 이때 <code>textDate</code>는
 * 하위요소들이 글자를 만들기 위한 문자열을 제공하는 역할을 담당한다.
 */
public final class TextDate extends ClockElement{
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, since Calendar numbers Sunday as 1.
	 */
	private static String[] weekdayNames = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", 
        "Friday", "Saturday"};  
	/**
	 * 하위요소들을 스키마에 나온 순서로 보유한다.
	 */
	private ArrayList children = new ArrayList();
	/**
	 * Also held in children; these fields let draw push text into them.
	 */
	private DateText dateText;
	private Text.WeekText weekText;
	/**
	 * Parsed from the textDate tag and merged into each Text child after loading.
	 */
	private Text.TextStyle textStyle;
	private Text.Shadow shadow;
		
	/**
	 * 구성요소를 생성한다.
	 * @param context 컨텍스트값을 제공한다.
	 * @param scheme 스킨구성을 범위지정해준다.
	 * @param parent 상위구성요소를 제공한다.
	 */
	public TextDate(Context context, ComponentContainer scheme, Component parent) {
		super(context, scheme, parent);
	} 
	
	@Override
	public final void pause() {
		super.pause();
		Iterator iter = children.iterator();
		while(iter.hasNext()) {
			Component cell = (Component)iter.next();
			cell.pause();
		}
	}
	@Override
	public final void resume() {
		super.resume();
		Iterator iter = children.iterator();
		while(iter.hasNext()) {
			Component cell = (Component)iter.next();
			cell.resume();
		}
	}
	
	@Override
	public final void release() {
		// Frees the variables held by the base class, when present, and then each child in list
		// order.
		if(this.variables != null){
			this.variables.release();
		}
		Iterator iter = children.iterator();
		while(iter.hasNext()) {
			Component cell = (Component)iter.next();
			cell.release();
		}
	}
	
	/**
	 * 자식요소들에게 갱신요청한다.
	 */
	@Override
	public final void update() {
		super.update();
		Iterator iter = children.iterator();
		while(iter.hasNext()) {
			Component cell = (Component)iter.next();
			cell.update();
		}	
	}
	
	/**
	 * 이 시계컴포넌트의 그리기를 수행한다.
	 * @param	canvas	시스템의 스크린에 그려지는 용도를 가진다.
	 * @param	paint	이 엘레먼트를 그리기위해 오리지널이미지를 그리기위한 Paint 값.
	 */
	@Override
	public final void draw(Canvas canvas, Paint paint) { 
		if(!visible) return;
		updateTime();
		int alpha = (int)( (float)(paint==null ? 255 : paint.getAlpha()) * Math.min(100, Math.max(0, alphaPercent)) /100.0f);
		if(alpha == 0) return;
		
		canvas.save();
		canvas.translate(posX, posY);	
		canvas.clipRect(0, 0, width, height);
		if(angle%360 != 0)
			canvas.rotate(angle, width/2, height/2);
		if(scalePercent != 100)
			canvas.scale(scalePercent/100.0f, scalePercent/100.0f, width/2, height/2);
		
		Paint layerPaint = this.paint;
		if(paint != null)
			layerPaint.set(paint);
		layerPaint.setAlpha(alpha);
		super.draw(canvas, layerPaint);
		
		// The strings are set before the children are drawn below, so each frame shows the current
		// calendar values.
		Calendar calendar = getCalendar();
		if( dateText!=null ) {
			int year = calendar.get(Calendar.YEAR);
			// Calendar.MONTH는 0부터 시작한다.
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DATE);
			String format = ((DateText)dateText).getFormat();
			String date;
			// Without a format the date is year.month.day, with the year right-aligned in four
			// places and month and day zero-padded to two.
			if( format==null ) {
				date = String.format("%4d.%02d.%02d", year, month, day);
			} else {
				// With a format, the first Y, M and D mark where year, month and day go; their
				// positions are sorted so the values are passed in the order they appear, and each
				// letter then becomes d to form a %d conversion. For example, %02M-%02D gives
				// positions {-1, 3, 8}, the parameters month then day, and the pattern %02d-%02d.
				int [] idx = {
						format.indexOf('Y'),
						format.indexOf('M'),
						format.indexOf('D')
				};
				int nrParam = 0;
				for(int i=0; i<idx.length; i++) {
					if( idx[i]>=0 )
						nrParam++;
				}
				// A format with none of Y, M or D draws nothing more; the canvas is restored first.
				if( 0==nrParam ) {
					canvas.restore();
					return;
				}
				int [] sortedIdx = new int[nrParam];
				int nrSortedIdx = 0;
				for(int i=0; i<idx.length; i++) {
					if( idx[i]>=0 )
						sortedIdx[nrSortedIdx++] = idx[i];
				}
				Arrays.sort(sortedIdx);
				int [] parameters = new int[nrParam];
				int iParam = 0;
				for(int i=0; i<sortedIdx.length; i++) {
					for(int j=0; j<idx.length; j++) {
						if( sortedIdx[i]==idx[j] ) {
							if( j==0 )
								parameters[iParam++] = year;
							else if( j==1 )
								parameters[iParam++] = month;
							else
								parameters[iParam++] = day;
						}
					}
				}
				// replace changes every Y, M and D, not only the first of each, so these letters
				// cannot stay as literal text in the format.
				format = new String(format).replace('Y', 'd').replace('M', 'd').replace('D', 'd');
				// One to three values are passed, matching how many of the letters were found.
				if(parameters.length == 1) {
					date = String.format(format, parameters[0]);
				} else if(parameters.length == 2) {
					date = String.format(format, parameters[0], parameters[1]);
				} else {
					date = String.format(format, parameters[0], parameters[1], parameters[2]);
				}
			}
			((DateText)dateText).setText(date);	
		}
		if( weekText!=null ) {
			// Without a format the weekday name is used as it is; a format receives the name as
			// its single %s argument, so (%s) gives (Monday).
			int weekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
			String day;
			String format = ((Text.WeekText)weekText).getFormat();
			if( format==null )
				day =  String.format("%s", weekdayNames[weekIndex]);
			else
				day =  String.format(format, weekdayNames[weekIndex]);
			((Text.WeekText)weekText).setText(day);
		}
		// Every child, including any not tied to the calendar, is drawn with the layer paint that
		// already carries this clock's alpha.
		Iterator iter = children.iterator();
		while(iter.hasNext()) {
			Component cell = (Component)iter.next();
			cell.draw(canvas, layerPaint); 
		}		
		canvas.restore();
	}
	
	/**
	 * Parses from the textDate start tag to its end tag; only textDate is pushed on tagArray
	 * because each child loader reads its own element. dateText, weekText and any other known
	 * component type become children in scheme order, while trigger and action tags must be direct
	 * children and go to the base class.
	 */
	@Override
	public final boolean loadXml(XmlPullParser parser, ThemePackage themePackage) {
		String tag;
		int type;
		boolean result = true;
		ArrayList tagArray = new ArrayList();
		try {
			while (true) {
		        type = parser.getEventType();		        
		        tag = parser.getName();
		        if (type == XmlPullParser.START_TAG) {
		        	if (tag.equals("textDate")) {
			            if(!super.loadXml(parser, themePackage)) return false;
						// The style object is created once, filled from the textDate tag's
						// attributes, and used as the source of every Text child's missing values.
						if( this.textStyle==null )
							this.textStyle = new Text.TextStyle();
			            if(!textStyle.loadScheme(parser)) return  false;
			            Log.i("LivebackScheme", "[TextDate.loadScheme]<" + tag + ">");
				        tagArray.add(tag);
		        	} else if (tag.equals("dateText")) {
						String lastTag = (String)tagArray.get(tagArray.size() - 1);
						if(!lastTag.equals("textDate")) 
							return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
						// dateText and weekText must be direct children of textDate, and an object
						// created earlier is reused.
						if(dateText==null)
							dateText = new DateText(this.context, this.scheme, this);	
						if(!dateText.loadXml(parser, themePackage)) return false;
						children.add(dateText);
		        	} else if (tag.equals("weekText")) {
						String lastTag = (String)tagArray.get(tagArray.size() - 1);
						if(!lastTag.equals("textDate")) 
							return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
						if(weekText==null)
							weekText = new Text.WeekText(this.context, this.scheme, this);	
						if(!weekText.loadXml(parser, themePackage)) return false;
						children.add(weekText);
		        	} else if(tag.equals("shadow")) {
		        		// A shadow here is kept for Text children that declare none of their own.
		        		if(shadow==null)
		        			shadow = new Text.Shadow();
		        		if(!shadow.loadScheme(parser)) return false;
		        	} else if(Component.isKnownType(tag)) {
		        		// Any other known component type is created through the scheme with this
		        		// clock as its parent.
		        		Component cell = this.scheme.createComponent(tag, this);
		        		if(cell==null)
		        			return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
		        		if(!cell.loadXml(parser, themePackage)) return LivebackLog.logFailure();
		        		children.add(cell);	
		        	} else if(Trigger.isTriggerType(tag)) {
		        		String myTag = (String)tagArray.get(tagArray.size()-1);
		        		boolean nested = myTag.equals("textDate");		        		
		        		if(!nested) 
		        			return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
		        		if(!super.loadXml(parser, themePackage)) return false;
		        	} else if(tag.equals("action")) {
		        		String myTag = (String)tagArray.get(tagArray.size() - 1);
		        		boolean nested = myTag.equals("textDate");
		        		if(!nested) 
		        			return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
		        		if(!super.loadXml(parser, themePackage)) return false;
		        	} else {
		        		return LivebackLog.logErrorAtLine(
		        							"unknown element " + tag, parser.getLineNumber());
		        	}
		        } else if (type == XmlPullParser.END_TAG) {
		        	String tagName = (String)tagArray.get(tagArray.size()-1);
		            Log.i("LivebackScheme", "[TextDate.loadScheme]</" + parser.getName() + ">");
		            if(tagName.equals(parser.getName())) {
		            	tagArray.remove(tagArray.size()-1);
		            	// Stops on the textDate end tag without advancing, unlike Text.loadXml,
		            	// which steps past its own end tag.
		            	if(tagName.equals("textDate")) 
		        			break;
		            } else {
			            Log.i("LivebackScheme", "[TextDate.loadScheme]loadScheme : not match tag!");
		            	return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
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

	    // After parsing, every Text child, DateText and WeekText included, takes the textDate
	    // style for the values it left unset, which also rebuilds its typeface, and takes the
	    // textDate shadow only when it has none.
	    Text.TextStyle myStyle = this.textStyle;	    
	    Iterator iter = children.iterator();
	    while(iter.hasNext()) {
	    	Component cell = (Component)iter.next();
	    	if(cell instanceof Text) {
				((Text)cell).style.mergeFrom(myStyle);
	    		if(((Text)cell).shadow==null)
	    			((Text)cell).shadow = this.shadow;
	    	}
	    }

		return result;
	}
	
	
	/**
	 * textDate에 포함되는 하위요소로 "년/월/일"을 표기하는 <code>Text</code>의 요소이다.
	 * <code>TextDate</code>에 의해 문자열을 받는다.<code>Text</code>의 기능을 그대로 동작한다.
	 * 
	 */
	static final class DateText extends Text{
		
		/**
		 * The parsed text attribute, which draw uses as the date pattern in which Y, M and D mark
		 * the year, month and day.
		 */
		private String format; 
		
		/**
		 * <code>Text</code>의 생성자의 매개변수를 그대로 전달받는다.
		 * @param context 컨텍스트값을 제공한다.
		 * @param scheme 스킨구성을 범위지정해준다.
		 * @param parent 상위구성요소 <code>TextDate</code>값을 제공한다.
		 */
		public DateText(Context context, ComponentContainer scheme, Component parent) {
			super(context, scheme, parent);
		}
		@Override
		public final boolean loadXml(XmlPullParser parser, ThemePackage themePackage) {
			// Registers its own tag name so Text.loadXml accepts dateText as a text element.
			addTag(parser.getName());
		    if(!super.loadXml(parser, themePackage)) 
		    	return false;
		    else {
		    	format = text;
		    	return true;
		    }
		}
		@Override
		public final void setText(String text) {
			// Stores the string without a redraw request, since TextDate calls this during each of
			// its draws.
			this.text = text;
		} 
		
		public final String getFormat() {
			return this.format;
		}
	}
}
