/*
 * Reads a timeTrigger element holding a daily clock range and tests whether a given time falls
 * inside it. parse takes the start from the time attribute and the end from term, each as hours
 * and minutes. After the element closes, parse turns both into hhmm numbers and adds 24 hours to
 * the end when the range crosses midnight. isInTimeRange compares the current hhmm against these,
 * and newInstance copies both the raw and derived values, so a clone needs no re-parse.
 */
package com.prinedex.theme.liveback2d.trigger;

import android.text.format.Time;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.prinedex.theme.liveback2d.util.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

public final class TimeTriggerItem extends Trigger {

	//   Start and end time in comparable hhmm format
	private int startTime, endTime;

	//   Parsed hours and minutes
	int startHour, startMinute;
	/**
	 * Set from term. After parse, endHour is raised by 24 when the range wraps, so 6 becomes 30.
	 */
	int endHour, endMinute;
	
	//   true if the term ends past midnight (e.g. 22:00 ~ 06:00)
	private boolean wrapsMidnight = false;
	
	public TimeTriggerItem(Layer parentLayer) {
		super(parentLayer);
	}
	
	private boolean isStartTime(Time time) {
		return time.hour == startHour && time.minute == startMinute;
	}
	
	public final boolean isInTimeRange(Time time) {
		// Example: 22:00 to 06:00 gives startTime 2200 and endTime 3000. At 23:15, now is 2315,
		// which is inside. At 05:10, now is 510, below the start, so it becomes 2910, still below
		// 3000 and inside. At 07:00 it becomes 3100 and is outside.
		int now = time.hour * 100 + time.minute;
		// The end is exclusive, so for 09:00 to 17:00 the time 17:00 itself is outside. Equal
		// start and end give an empty range; this includes both being left at 0:00 when time and
		// term are absent.
		if(now >= this.startTime && now < this.endTime) {
			return true;
		} else if(now < this.startTime && this.wrapsMidnight) {
			now += 2400;
			if(now < this.endTime) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean parse(XmlPullParser xmlpull, ThemePackage themePkg) {
		ArrayList<String> checkList = new ArrayList<String>();
		try {
			while(true) {
				int type = xmlpull.getEventType();
				String tag = xmlpull.getName();
				if(type == XmlPullParser.START_TAG) {
					if(tag.equals("timeTrigger")) {
						int count = xmlpull.getAttributeCount();
						for(int i = 0 ; i < count ; ++i) {
							String attrName = xmlpull.getAttributeName(i);
							String attrValue = xmlpull.getAttributeValue(i);
							if(attrName.equals("name")) {
								//  name 속성값은 Trigger 에 하나 뿐이며 "empty" value 는 해당하지 않다.
								if(attrValue.length() > 0) {
									name = attrValue;
								}
							} else if(attrName.equals("enable")){
								enabled = Boolean.parseBoolean(attrValue);
							} else if(attrName.equals("time")) {
								// The value is split at the first colon. "9:30" gives hour 9 and
								// minute 30, while "9:" fails because the empty minute string
								// throws NumberFormatException.
								int separator = attrValue.indexOf(":");
								if(separator < 0 || separator == attrValue.length()) 
									return LivebackLog.logErrorAtLine("invalid attribute value " + attrValue, xmlpull.getLineNumber());
								
								try {
									this.startHour = Integer.parseInt(attrValue.substring(0, separator));
									this.startMinute = Integer.parseInt(attrValue.substring(separator + 1));
								} catch (NumberFormatException e) {
									return LivebackLog.logErrorAtLine("invalid attribute value " + attrValue, xmlpull.getLineNumber());
								}
								// Accepted ranges are 0 to 24 hours and 0 to 60 minutes, both ends
								// included.
								if(startHour < 0 || startHour > 24)
									return LivebackLog.logErrorAtLine("invalid attribute value " + attrValue, xmlpull.getLineNumber());
								if(startMinute < 0 || startMinute > 60)
									return LivebackLog.logErrorAtLine("invalid attribute value " + attrValue, xmlpull.getLineNumber());
								
							} else if(attrName.equals("term")) {
								// term is the clock time at which the range ends, parsed the same
								// way as time, not a length.
								int separator = attrValue.indexOf(":");
								if(separator < 0 || separator == attrValue.length()) 
									return LivebackLog.logErrorAtLine("invalid attribute value " + attrValue, xmlpull.getLineNumber());
								
								try {
									this.endHour = Integer.parseInt(attrValue.substring(0, separator));
									this.endMinute = Integer.parseInt(attrValue.substring(separator + 1));
								} catch (NumberFormatException e) {
									return LivebackLog.logErrorAtLine("invalid attribute value " + attrValue, xmlpull.getLineNumber());
								}
								if(endHour < 0 || endHour > 24)
									return LivebackLog.logErrorAtLine("invalid attribute value " + attrValue, xmlpull.getLineNumber());
								if(endMinute < 0 || endMinute > 60)
									return LivebackLog.logErrorAtLine("invalid attribute value " + attrValue, xmlpull.getLineNumber());
								
							} else {
								return LivebackLog.logErrorAtLine("unknown attribute " + attrName, xmlpull.getLineNumber());
							}
						}

						Log.i("LivebackScheme", "[TimeTriggerItem.loadScheme]<"+tag+">");
						checkList.add(tag);
						
					} else if(tag.equals("do")) {
						if(!checkList.get(checkList.size()-1).equals("timeTrigger"))
							return LivebackLog.logErrorAtLine("invalid scheme", xmlpull.getLineNumber());
						if(!super.parse(xmlpull, themePkg))
							return false;
					} else {
						return LivebackLog.logErrorAtLine("unknown element " + tag, xmlpull.getLineNumber());
					}
				} else if(type == XmlPullParser.END_TAG) {
					String check = checkList.get(checkList.size()-1);
					Log.i("LivebackScheme", "[TimeTriggerItem.loadScheme]</"+ xmlpull.getName()+">");
					if(!check.equals(xmlpull.getName())) {
						Log.i("LivebackScheme", "[TimeTriggerItem.loadScheme]loadScheme : not match tag!");
						return LivebackLog.logErrorAtLine("invalid scheme", xmlpull.getLineNumber());
					}
					checkList.remove(checkList.size()-1);
					if(check.equals("timeTrigger")) break;
				}
				xmlpull.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		} catch (IOException e) {
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		}
		
		// The range wraps when the end hour is earlier, or the hour is the same with an earlier
		// minute. 22:00 to 06:00 wraps; 06:00 to 06:30 does not.
		if(this.endHour < this.startHour) {
			this.wrapsMidnight = true;
		} else if(this.endHour == this.startHour) {
			if(this.endMinute < this.startMinute) {
				this.wrapsMidnight = true;
			}
		}
		if(this.wrapsMidnight) {
			// Pushing the end past 2400 keeps endTime above startTime, which isInTimeRange relies
			// on when it adds 2400 to early-morning times.
			this.endHour += 24;
		}
		this.startTime = this.startHour*100 + this.startMinute; 
		this.endTime = this.endHour*100 + this.endMinute;
		
		return true;
	}

	@Override
	public final Trigger newInstance(Layer parentLayer) {
		TimeTriggerItem item = new TimeTriggerItem(parentLayer);

		//  Start and end time
		item.startTime = this.startTime; 
		item.endTime = this.endTime;
		item.wrapsMidnight = this.wrapsMidnight;
		
		item.startHour = this.startHour;
		item.startMinute = this.startMinute;
		item.endHour = this.endHour; 
		item.endMinute = this.endMinute;
		
		copyTo(item);
		return item;
	}

}
