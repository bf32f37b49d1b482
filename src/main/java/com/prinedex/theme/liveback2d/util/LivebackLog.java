/*
 * Collects the string names of scheme elements, attributes and attribute values that the parsers
 * compare against, along with arrays grouping the values one attribute may take. The error helpers
 * print the current stack, write a message under LivebackTags.SCHEME_TAG and always return false,
 * so a parse method can report and fail in one statement, as in return logErrorAtLine(...).
 * Because the String and int fields are compile-time constants, javac copies their values into the
 * classes that use them, so a changed value only takes effect once those classes are rebuilt. Some
 * names, such as LEFT, RIGHT and TOP, are shared by several of the groups.
 */
package com.prinedex.theme.liveback2d.util;

import android.util.Log;

/**
 * Scheme element and attribute names plus the logging helpers used while parsing.
 */
public final class LivebackLog {
	public static final String LIVEBACK = "liveback";
	
	/**
	 * Single-bit byte values; 8 is not among them, and 64 is the highest that fits a positive
	 * byte.
	 */
	public static final byte FLAG_1 = 1;
	public static final byte FLAG_2 = 2;
	public static final byte FLAG_4 = 4;
	public static final byte FLAG_16 = 16;
	public static final byte FLAG_32 = 32;
	public static final byte FLAG_64 = 64;
	
	/**
	 * Lists the six flag values in ascending order, so an index into this array selects one bit.
	 */
	public static final byte[] FLAG_BITS = {
		FLAG_1, FLAG_2, FLAG_4, FLAG_16, FLAG_32, FLAG_64
	};
	
	/**
	 * Only prints the stack trace; nothing is written to the log, unlike the other helpers.
	 */
	public static boolean logFailure() {
		Thread.dumpStack();
		return false;
	}
	
	/**
	 * Writes the message alone, for failures that carry no parser position.
	 */
	public static boolean logError(String error) {
		Thread.dumpStack();
		Log.e(LivebackTags.SCHEME_TAG, error);
		return false;
	}
	
	public static boolean logErrorAtLine(String error, int line) {
		Thread.dumpStack();
		Log.e(LivebackTags.SCHEME_TAG, error + " : line " + line);
		return false;
	}
	
	/**
	 * Same pattern as logErrorAtLine, but joins a free-text detail, giving "error : detail".
	 */
	private static boolean logErrorDetail(String error, String detail) {
		Thread.dumpStack();
		Log.e(LivebackTags.SCHEME_TAG, error + " : " + detail);
		return false;
	}
	
	public static final String TYPE = "type";
	
	public static final String PAGE = "page";
	public static final String COMPLEX = "complex";
	public static final String OBJECT = "object";
	public static final String VIDEO = "video";
	
	public static final String WALLPAPER = "wallpaper";
	
	/**
	 * The object kinds a scheme may declare, in the order page, complex, object, video.
	 */
	public static final String[] OBJECT_TYPES = {
		PAGE, COMPLEX, OBJECT, VIDEO
	};
	
	public static final int VALUE_1 = 1;
	
	public static final String SRC = "src";
	
	public static final String SIMPLE_OBJECT = "simpleObject";
	
	public static final String NAME = "name";
	public static final String ON_CREATION = "onCreation";
	public static final String LEFT = "left";
	public static final String TOP = "top";
	public static final String STATE = "state";
	public static final String ALPHA = "alpha";
	
	/**
	 * Shared empty-string constant.
	 */
	public static final String EMPTY = "";
	
	public static final String END_MAX_Y = "endMaxY";
	public static final String MIN_SPEED = "minSpeed";
	public static final String MAX_SPEED = "maxSpeed";
	public static final String TOUCH_TRACKING = "touchTracking";
	
	public static final String LINEAR = "linear";
	
	public static final String UP = "up";
	public static final String DOWN = "down";
	public static final String RIGHT = "right";
	
	/**
	 * Direction values in the order up, down, left, right; left reuses the attribute name LEFT.
	 */
	public static final String[] DIRECTIONS = {
		UP, DOWN, LEFT, RIGHT
	};
	
	public static final String TRIGGER = "trigger";
	public static final String INTERVAL = "interval";
	
	public static final String TIME = "time";
	public static final String FLICK = "flick";
	
	/**
	 * Values accepted for the trigger attribute, time and flick.
	 */
	public static String[] TRIGGER_TYPES = {
		TIME, FLICK
	};
	
	public static final String TRANSITION = "transition";
	public static final int VALUE_2 = 2;
	
	public static final String SLIDE = "slide";
	public static final String DISSOLVE = "dissolve";
	public static final String ROTATE = "rotate";
	public static final String WIPE = "wipe";
	public static final String SWING = "swing";
	public static final String ZOOM = "zoom";
	public static final String NONE = "none";
	
	/**
	 * Transition effects; "none" is one of the listed values.
	 */
	public static final String[] TRANSITIONS = {
		SLIDE, DISSOLVE, ROTATE, WIPE, SWING, ZOOM, NONE
	};
	
	public static final String ANGLE = "angle";
	public static final String SCALE = "scale";
	
	public static final String INSTANCE = "instance";
	
	public static final int VALUE_12 = 12;
	
	public static final String CREATION_INTERVAL = "creationInterval";
	public static final String DIRECTION = "direction";
	public static final String MIN_ANGLE = "minAngle";
	public static final String MAX_ANGLE = "maxAngle";
	public static final String START_MIN_X = "startMinX";
	public static final String START_MAX_X = "startMaxX";
	public static final String START_MIN_Y = "startMinY";
	public static final String START_MAX_Y = "startMaxY";
	public static final String END_MIN_X = "endMinX";
	public static final String END_MAX_X = "endMaxX";
	public static final String END_MIN_Y = "endMinY";
	
	public static final String BORDER_COLOR = "borderColor";
	
	public static final String ANALOG_CLOCK = "analogClock";
	public static final String HOUR_ARROW = "hourArrow";
	public static final String MIN_ARROW = "minArrow";
	
	public static final String DIGITAL_CLOCK = "digitalClock";
	public static final String AM_PM = "amPm";
	public static final String HOUR = "hour";
	public static final String SEPARATOR = "separator";
	public static final String MINUTE = "minute";
	
	public static final String TEXT_CLOCK = "textClock";
	public static final String USE_24HOUR_FORMAT = "use24hourFormat";
	public static final String HOUR_TEXT = "hourText";
	public static final String MINUTE_TEXT = "minuteText";
	public static final String AM_PM_TEXT = "amPmText";
	
	public static final String DATE = "date";
	public static final String MONTH = "month";
	public static final String DAY = "day";
	public static final String YEAR = "year";
	public static final String WEEK = "week";
	public static final String NUM = "num";
	
	public static final String TEXT_DATE = "textDate";
	public static final String DATE_TEXT = "dateText";
	
	public static final String BACKGROUND = "background";
	
	public static final String X = "x";
	public static final String Y = "y";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	
	public static final String DEBUG = "debug";
	
	/**
	 * Element names for touch down, up and move triggers; with TOUCH_TRIGGER, STATE_TRIGGER,
	 * TIME_TRIGGER, FOCUS_TRIGGER and SYSTEM_TRIGGER they form the eight names
	 * Trigger.isTriggerType accepts.
	 */
	public static final String TOUCH_DOWN_TRIGGER = "touchDownTrigger";
	public static final String TOUCH_UP_TRIGGER = "touchUpTrigger";
	public static final String TOUCH_MOVE_TRIGGER = "touchMoveTrigger";
	
	public static final String STATE_TRIGGER = "stateTrigger";
	
	public static final String TIME_TRIGGER = "timeTrigger";
	public static final String TERM = "term";
	
	public static final String FOCUS_TRIGGER = "focusTrigger";
	public static final String FOCUS = "focus";
	
	public static final String SET = "set";
	public static final String UNSET = "unset";
	
	/**
	 * The two accepted state changes, set and unset.
	 */
	public static final String[] STATE_CHANGES = {
		SET, UNSET
	};
	
	public static final String SYSTEM_TRIGGER = "systemTrigger";
	
	public static final String POWER_CONNECTED = "powerConnected";
	public static final String POWER_DISCONNECTED = "powerDisconnected";
	public static final String BADGE = "badge";
	public static final String BATTERY = "battery";
	
	/**
	 * System events a systemTrigger may name.
	 */
	public static final String[] SYSTEM_TRIGGER_TYPES = {
		POWER_CONNECTED, POWER_DISCONNECTED, BADGE, BATTERY
	};
	
	/**
	 * The only child element Trigger.parse accepts; each one becomes a DoItem whose target names
	 * the layer to act on.
	 */
	public static final String DO = "do";
	public static final String TARGET = "target";
	
	public static final String WEEK_TEXT = "weekText";
	public static final String TEXT_BATTERY = "textBattery";
	public static final String BATTERY_TEXT = "batteryText";
	
	public static final String IMAGE = "image";
	
	public static final String TEXT = "text";
	public static final String TEXT_FONT = "textFont";
	public static final String TEXT_SIZE = "textSize";
	public static final String TEXT_STYLE = "textStyle";
	public static final String TEXT_COLOR = "textColor";
	public static final String TEXT_ALIGN = "textAlign";
	public static final String SHADOW = "shadow";
	public static final String RADIUS = "radius";
	public static final String DX = "dx";
	public static final String DY = "dy";
	public static final String COLOR = "color";
	
	public static final String ENABLE = "enable";
	
	public static final String TOUCH_TRIGGER = "touchTrigger";
	
	public static final String INTERPOLATOR = "interpolator";
	
	public static final String CREATE = "create";
	
	public static final String REMOVE = "remove";
	
	public static final String CHANGE_STATE = "changeState";
	public static final String TO_STATE = "toState";
	
	public static final String PAUSE = "pause";
	
	public static final String RESUME = "resume";
	
	public static final String CANCEL = "cancel";
	
	public static final String VIBRATE = "vibrate";
	public static final String DURATION = "duration";
	
	public static final String MOVE = "move";
	
	public static final String DELTA_MOVE = "deltaMove";
	public static final String DELTA_X = "deltaX";
	public static final String DELTA_Y = "deltaY";
	
	public static final String TO_ANGLE = "toAngle";
	
	public static final String IF = "if";
	
	public static final String ACTION = "action";
	public static final String COMMAND = "command";
	public static final String PARAM = "param";
	
	public static final String INIT = "init";
	
	public static final String PRE = "pre";
	
	public static final String ACTION_SEQUENCE = "actionSequence";
	
	public static final String ACCELERATE = "accelerate";
	public static final String ACCELERATE_DECELERATE = "accelerateDecelerate";
	public static final String DECELERATE = "decelerate";
	public static final String NORMAL = "normal";
	public static final String OVERSHOOT = "overshoot";
	
	/**
	 * Easing interpolator names; INTERPOLATOR_LINEAR_ONLY holds just linear, a separate set from
	 * this one.
	 */
	public static final String[] INTERPOLATORS = {
		ACCELERATE, ACCELERATE_DECELERATE, DECELERATE, NORMAL, OVERSHOOT
	};
	
	public static final String[] INTERPOLATOR_LINEAR_ONLY = {
		LINEAR
	};
	
	/**
	 * Only left and right, reusing the same strings as DIRECTIONS and TEXT_ALIGNS.
	 */
	public static final String[] SIDES = {
		LEFT, RIGHT
	};
	
	public static final String CHANGE_PAGE = "changePage";
	public static final String TO_PAGE = "toPage";
	public static final String EFFECT = "effect";
	
	/**
	 * Message prefixes for the error helpers; callers append the offending element, attribute or
	 * value after a space, as Trigger.parse does with UNKNOWN_ELEMENT.
	 */
	public static final String UNKNOWN_ELEMENT = "unknown element";
	public static final String INCORRECT_ATTRIBUTE_COUNT = "incorrect attribute count";
	public static final String UNKNOWN_ATTRIBUTE = "unknown attribute";
	public static final String UNKNOWN_ATTRIBUTE_VALUE = "unknown attribute value";
	public static final String INVALID_ATTRIBUTE_VALUE = "invalid attribute value";
	public static final String FUNCTION_OR_CONDITION_SYNTAX_ERROR = "function or condition syntax error";
	public static final String RESOURCE_NOT_FOUND = "resource not found";
	public static final String UNKNOWN_ERROR = "unknown error";
	
	public static final String TO_SCALE = "toScale";
	
	public static final String CHANGE_IMAGE = "changeImage";
	public static final String TO_IMAGE = "toImage";
	
	public static final String CHANGE_ALPHA = "changeAlpha";
	public static final String TO_ALPHA = "toAlpha";
	
	public static final String WAIT = "wait";
	
	public static final String ENABLE_TRIGGER = "enableTrigger";
	
	public static final String CHANGE_TEXT = "changeText";
	public static final String TO_TEXT = "toText";
	
	public static final String SEND_COMMAND = "sendCommand";
	
	/**
	 * Logged by Trigger.parse when the current parser event is not a start tag.
	 */
	public static final String INVALID_SCHEME = "invalid scheme";
	
	public static final String ITALIC = "italic";
	public static final String BOLD = "bold";
	
	/**
	 * Font styles, listed as bold then italic.
	 */
	public static final String[] FONT_STYLES = {
		BOLD, ITALIC
	};
	
	public static final String BOTTOM = "bottom";
	public static final String VCENTER = "vcenter";
	public static final String HCENTER = "hcenter";
	
	/**
	 * Text alignment values, mixing the horizontal left, right and hcenter with the vertical top,
	 * bottom and vcenter in one set.
	 */
	public static final String[] TEXT_ALIGNS = {
		LEFT, RIGHT, HCENTER, TOP, BOTTOM, VCENTER
	};
}
