/*
 * Base class for clock components; it keeps one Calendar that updateTime sets from the system
 * clock and that all getters read, so callers call updateTime first or they read the last
 * refreshed time.
 */
package com.prinedex.theme.liveback2d;

public abstract class ClockElement extends com.prinedex.theme.liveback2d.Component
{
	private java.util.Calendar calendar = java.util.Calendar.getInstance();
	
	public ClockElement( android.content.Context context, com.prinedex.theme.liveback2d.ComponentContainer container, com.prinedex.theme.liveback2d.Component parent )
	{
		super( context, container, parent );
	}
	
	protected final void updateTime()
	{
		calendar.setTimeInMillis( System.currentTimeMillis() );
	}
	
	protected final java.util.Calendar getCalendar()
	{
		return calendar;
	}

	protected final int getHour12()
	{
		int hour = calendar.get( java.util.Calendar.HOUR );
		// Calendar.HOUR runs from 0 to 11; 0 is reported as 12, so results run from 1 to 12.
		return (hour==0) ? 12 : hour;
	}

	protected final int getHour24()
	{
		return calendar.get( java.util.Calendar.HOUR_OF_DAY );
	}

	protected final int getMinute()
	{
		return calendar.get( java.util.Calendar.MINUTE );
	}

	protected final int getSecond()
	{
		return calendar.get( java.util.Calendar.SECOND );
	}

	protected final int getAmPm()
	{
		return calendar.get( java.util.Calendar.AM_PM );
	}
}
