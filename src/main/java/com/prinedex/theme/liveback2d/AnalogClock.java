/*
 * Draws an analog clock, with hour and minute hand bitmaps turned to the current time over the
 * base component's drawing. loadXml walks the analogClock element. It hands the element itself,
 * plus any trigger or action child, to the base loader, and loads the src drawable of hourArrow
 * and minArrow through the theme. A stack of open tags checks the nesting, and the loop ends when
 * the analogClock end tag is popped. draw works out the effective alpha and refreshes the time
 * through ClockElement. It then moves, clips, rotates and scales the canvas for this component,
 * and draws the base content and each hand turned about the centre.
 */
package com.prinedex.theme.liveback2d;

public final class AnalogClock extends com.prinedex.theme.liveback2d.ClockElement
{
	private android.graphics.drawable.BitmapDrawable hourHand = null;
	private android.graphics.drawable.BitmapDrawable minuteHand = null;
	
	public AnalogClock( android.content.Context context, com.prinedex.theme.liveback2d.ComponentContainer container, com.prinedex.theme.liveback2d.Component parent )
	{
		super( context, container, parent );
	}

	@Override
	public final boolean loadXml( org.xmlpull.v1.XmlPullParser xpp, com.prinedex.theme.themepackage.ThemePackage theme )
	{
		// Holds the open elements that this method pushed; every child and end tag is checked
		// against the top entry, so the first event seen must be the analogClock start tag.
		java.util.ArrayList<String> tagList = new java.util.ArrayList<String>();
		try
		{
// The loop handles the current event before calling xpp.next at the bottom; breaking out at the
// analogClock end tag leaves the parser on that tag.
Parse:		while( true )
			{
				int eventType = xpp.getEventType();
				String name = xpp.getName();
				if( eventType==org.xmlpull.v1.XmlPullParser.START_TAG )
				{
					if( name.equals( "analogClock" ) )
					{
						// Any false result from the base loader aborts the whole element.
						if( super.loadXml( xpp, theme ) == false ) return false;
		  				android.util.Log.i( "LivebackScheme", "[AnalogClock.loadScheme]<"+name+">" );
						tagList.add( name );
					}
					else if( name.equals( "hourArrow" ) )
					{
						// hourArrow is accepted only as a direct child of analogClock; in every
						// other position the method returns what logErrorAtLine gives.
						String parentTag = tagList.get( tagList.size()-1 );
						if( !parentTag.equals( "analogClock" ) ) return com.prinedex.theme.liveback2d.util.LivebackLog.logErrorAtLine( "invalid scheme", xpp.getLineNumber() );
				    	int attrCount = xpp.getAttributeCount();
						// src is the only attribute allowed; it must name a drawable that
						// loadDrawable returns as a BitmapDrawable, because the cast fails for any
						// other drawable type.
						for( int i=0; i<attrCount; i++ )
						{
							String attr = xpp.getAttributeName( i );
							String value = xpp.getAttributeValue( i );								
							if( attr.equals( "src" ) )
							{
								hourHand = (android.graphics.drawable.BitmapDrawable) theme.loadDrawable( value, true );
								if( hourHand == null ) return com.prinedex.theme.liveback2d.util.LivebackLog.logErrorAtLine( "resource not found "+value, xpp.getLineNumber() );
							}
							else return com.prinedex.theme.liveback2d.util.LivebackLog.logErrorAtLine( "unknown attribute "+attr, xpp.getLineNumber() );
						}
		  				android.util.Log.i( "LivebackScheme", "[AnalogClock.loadScheme]<"+name+">" );
		  				// Pushed so that its end tag matches the top of the stack and pops it.
		  				tagList.add( name );
					}
					else if( name.equals( "minArrow" ) )
					{
						String parentTag = tagList.get( tagList.size()-1 );
						if( !parentTag.equals( "analogClock" ) ) return com.prinedex.theme.liveback2d.util.LivebackLog.logErrorAtLine( "invalid scheme", xpp.getLineNumber() );
				    	int attrCount = xpp.getAttributeCount();
						for( int i=0; i<attrCount; i++ )
						{
							String attr = xpp.getAttributeName( i );
							String value = xpp.getAttributeValue( i );								
							if( attr.equals( "src" ) )
							{
								minuteHand = (android.graphics.drawable.BitmapDrawable) theme.loadDrawable( value, true );
								if( minuteHand == null ) return com.prinedex.theme.liveback2d.util.LivebackLog.logErrorAtLine( "resource not found "+value, xpp.getLineNumber() );
							}
							else return com.prinedex.theme.liveback2d.util.LivebackLog.logErrorAtLine( "unknown attribute "+attr, xpp.getLineNumber() );
						}
		  				android.util.Log.i( "LivebackScheme", "[AnalogClock.loadScheme]<"+name+">" );
						tagList.add( name );
					}
					else if( com.prinedex.theme.liveback2d.trigger.Trigger.isTriggerType( name ) )
					{
						String parentTag = tagList.get( tagList.size()-1 );
						if( !parentTag.equals( "analogClock" ) ) return com.prinedex.theme.liveback2d.util.LivebackLog.logErrorAtLine( "invalid scheme", xpp.getLineNumber() );
						// Triggers and actions go to the base loader and are not pushed onto
						// tagList.
						if( super.loadXml( xpp, theme ) == false ) return false;
					}
					else if( name.equals( "action" ) )
					{
						String parentTag = tagList.get( tagList.size()-1 );
						if( !parentTag.equals( "analogClock" ) ) return com.prinedex.theme.liveback2d.util.LivebackLog.logErrorAtLine( "invalid scheme", xpp.getLineNumber() );
						if( super.loadXml( xpp, theme ) == false ) return false;
					}
					else return com.prinedex.theme.liveback2d.util.LivebackLog.logErrorAtLine( "unknown element "+name, xpp.getLineNumber() );
				}
				else if( eventType==org.xmlpull.v1.XmlPullParser.END_TAG )
				{
					// An end tag must close the element on top of the stack; any mismatch aborts
					// the load as an invalid scheme.
					String parentTag = tagList.get( tagList.size()-1 );
	  				android.util.Log.i( "LivebackScheme", "[AnalogClock.loadScheme]</"+xpp.getName()+">" );
					if( parentTag.equals( xpp.getName() ) )
					{
						tagList.remove( tagList.size()-1 );
						if( parentTag.equals( "analogClock" ) )
						{
							break Parse;
						}
					}
					else
					{
		  				android.util.Log.i( "LivebackScheme", "[AnalogClock.loadScheme]loadScheme : not match tag!" );
						return com.prinedex.theme.liveback2d.util.LivebackLog.logErrorAtLine( "invalid scheme", xpp.getLineNumber() );
					}
				}

				xpp.next();
			}
		}
		catch( org.xmlpull.v1.XmlPullParserException e )
		{
			// Parser and I/O failures print the trace and return what logError gives.
			e.printStackTrace();
			return com.prinedex.theme.liveback2d.util.LivebackLog.logError( "unknown error" );
		}
		catch( java.io.IOException e )
		{
			e.printStackTrace();
			return com.prinedex.theme.liveback2d.util.LivebackLog.logError( "unknown error" );
		}
		return true;
	}
		
	@Override
	public final void draw( android.graphics.Canvas canvas, android.graphics.Paint paint )
	{
		if( visible )
		{
			// Scales the caller's alpha (255 when paint is null) by alphaPercent clamped to 0–100
			// and truncates the result. For example, alpha 200 at 50% gives 100, and 200 at 150%
			// is clamped to 100% and stays 200.
			int alpha = (int)(( ( paint!=null ) ? paint.getAlpha() : 255 ) * Math.min( 100, Math.max( 0, alphaPercent ) )/100f);
			// A fully transparent clock skips both the time update and all drawing.
			if( alpha == 0 ) return;
			
			updateTime();
			int hour = getHour12();
			// Seconds feed into the minutes and minutes into the hours, so both hands move
			// smoothly. At 3:30:30, m is 30.5 and h is about 3.508, which gives 183° for the
			// minute hand and about 105.3° for the hour hand.
			float m = getMinute() + (float)getSecond()/60f;
			float h = hour + m/60f;
			
			// This outer save is paired with the last restore; the translate and clip confine
			// drawing to the component's box, and the rotation and scale pivot on its centre.
			canvas.save();
			canvas.translate( posX, posY );
			canvas.clipRect( 0, 0, width, height );
			if( (angle%360)!=0 )
			{
				canvas.rotate( angle, width/2, height/2 );
			}
			if( scalePercent != 100 )
			{
				canvas.scale( scalePercent/100f, scalePercent/100f, width/2, height/2 );
			}
			
			// Draws with the component's own paint field, copying the caller's settings into it,
			// so the caller's paint keeps its alpha.
			android.graphics.Paint p = this.paint;
			if( paint != null )
				p.set( paint );
			p.setAlpha( alpha );
			
			// The base drawing comes first, so the hands paint over it.
			super.draw( canvas, p );
			int cx = width/2;
			int cy = height/2;

			// Each hand has its own save/restore, so the hour rotation does not carry over into
			// the minute hand.
			canvas.save();
			// getHour12 returns 12 at noon and midnight, which gives a turn of 360° or more; that
			// is the same position as 0°.
			canvas.rotate( (h/12f)*360f, cx, cy );
			if( hourHand != null )
			{
				int hw = hourHand.getIntrinsicWidth();
				int hh = hourHand.getIntrinsicHeight();
				hourHand.setBounds( 0, 0, hw, hh );
				// The bitmap is centred on the dial centre, so the hand artwork must have its
				// pivot at the middle of the image.
				canvas.drawBitmap( hourHand.getBitmap(), cx-hw/2, cy-hh/2, p );
			}
			canvas.restore();

			canvas.save();
			canvas.rotate( (m/60f)*360f, cx, cy );
			if( minuteHand != null )
			{
				int mw = minuteHand.getIntrinsicWidth();
				int mh = minuteHand.getIntrinsicHeight();
				minuteHand.setBounds( 0, 0, mw, mh );
				canvas.drawBitmap( minuteHand.getBitmap(), cx-mw/2, cy-mh/2, p );
			}
			canvas.restore();
			canvas.restore();
		}
	}
}
