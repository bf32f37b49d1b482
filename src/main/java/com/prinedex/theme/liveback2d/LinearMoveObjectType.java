/*
 * Reads one object element's attributes from a scheme, then spawns objects that move in a straight
 * line until their next step would pass a randomly chosen end point. loadScheme must run first,
 * because it loads the bitmap whose size and pixels every object uses, and it creates the ticker
 * only when creationInterval is positive. Once activated, the ticker runs on a Handler every
 * interval: it creates an object, adds it to the host and posts itself again while getDuration
 * stays positive, until deactivate removes it. Objects come from a static pool that all instances
 * share and go back to it on release. dragBy sets offsets that each object adds to its cross-axis
 * motion on every update.
 */
package com.prinedex.theme.liveback2d;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;

import com.prinedex.theme.liveback2d.util.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * object moving with linear path.
 * @see LivebackItem
 */
public final class LinearMoveObjectType extends LivebackItem {
	
	/**
	 * Direction codes; parseDirection maps the scheme words up, down, left and right onto them.
	 */
	public static final int DOWN = 0;
	public static final int UP = 1;
	public static final int RIGHT = 2;
	public static final int LEFT = 3;
	
	/* package */ int direction;
	
	/* package */ boolean touchTracking = false;
	
	private static final int MAX_POOL_SIZE = 100;
	/**
	 * Static, so pooled objects are shared by every instance of this type; reset rebinds a reused
	 * object to the type that takes it.
	 */
	private static ArrayList pool = new ArrayList();
	
	// speed limits for random speed generating.
	private int minSpeed;
	private int maxSpeed;
	
	/**
	 * Degrees; reset turns the chosen angle into radians before taking sin and cos.
	 */
	private float minAngle;
	private float maxAngle;
	
	// random start point's value.
	private boolean startMinXPercent;
	private boolean startMaxXPercent;
	private boolean startMinYPercent;
	private boolean startMaxYPercent;
	/**
	 * Each value is pixels, or a percentage of the host width for X and height for Y when its
	 * matching Percent flag is set; it is resolved against the host size each time an object is
	 * reset.
	 */
	private int startMinX;
	private int startMaxX;
	private int startMinY;
	private int startMaxY;
	
	// random end point's value.
	private boolean endMinXPercent;
	private boolean endMaxXPercent;
	private boolean endMinYPercent;
	private boolean endMaxYPercent;
	private int endMinX;
	private int endMaxX;
	private int endMinY;
	private int endMaxY;
	
	/**
	 * Set only by the src attribute; object constructors and resets read its intrinsic size, so it
	 * must be loaded before any object is created.
	 */
	private BitmapDrawable bitmap;
	
	// moving offset.
	/* package */ int offsetX = 0;
	/* package */ int offsetY = 0;
	
	private Handler handler = null;
	/**
	 * Created in loadScheme only when creationInterval is positive; the Handler is made lazily, on
	 * the thread of the first activate, deactivate or tick that needs it.
	 */
	private MoveRunnable ticker = null;
	
	/**
	 * Constructor
	 * @param host {@link LivebackManager2} instance.
	 */
	public LinearMoveObjectType(LivebackManager2 host) {
		super(host);
	}
	/**
	 * Loads this object type's attributes from the scheme.
	 * @see LivebackItem#loadScheme(XmlPullParser, ThemePackage)
	 */
	@Override
	public final boolean loadScheme(XmlPullParser xpp, ThemePackage pkg) {
		// Only object start tags are pushed, so the end tag of any nested element fails to match
		// and loading stops with an invalid scheme error.
		ArrayList tagStack = new ArrayList();	// internal tag stack manager.
		
		try {
			do {
				// The parser is expected to sit on the object start tag; the loop walks events
				// until that element's end tag.
				int event = xpp.getEventType();
				String name = xpp.getName();
				
				if (event == XmlPullParser.START_TAG) {
					if (name.equals("object")) {
						int count = xpp.getAttributeCount();
						
						for (int i = 0; i < count; ++i) {
							String attrName = xpp.getAttributeName(i);
							String attrVal = xpp.getAttributeValue(i);
							
							if (attrName.equals("src")) {
								// A missing resource ends loading with the result of
								// logErrorAtLine.
								bitmap = (BitmapDrawable)pkg.loadDrawable(attrVal, true);
								if (bitmap == null)
									return LivebackLog.logErrorAtLine("resource not found " + 
											attrVal, xpp.getLineNumber());

								bitmap.setBounds(0, 0, bitmap.getIntrinsicWidth(), 
										bitmap.getIntrinsicHeight());
							}
							else if (attrName.equals("creationInterval")) {
								// Used as the postDelayed delay, so this is the number of
								// milliseconds between two spawned objects.
								duration = Integer.parseInt(attrVal);
							}
							else if (attrName.equals("direction")) {
								// The value must appear in LivebackLog.DIRECTIONS before
								// parseDirection is called.
								boolean found = false;
								for (int j = 0; j < LivebackLog.DIRECTIONS.length; ++j) {
									if (attrVal.equals(LivebackLog.DIRECTIONS[j])) {
										found = true;
										break;
									}
								}
								if (!found) {
									return LivebackLog.logErrorAtLine("unknown attribute value", 
											xpp.getLineNumber());
								}
								direction = LinearMoveObjectType.parseDirection(attrVal);
							}
							else if (attrName.equals("minAngle")) {
								minAngle = Float.parseFloat(attrVal);
							}
							else if (attrName.equals("maxAngle")) {
								maxAngle = Float.parseFloat(attrVal);
							}
							else if (attrName.equals("startMinX")) {
								// The digits before the first percent sign are parsed, so 25%
								// gives 25 with the flag set and 40 gives 40 pixels; text that is
								// not a number throws NumberFormatException, which the catch
								// blocks below do not handle.
								if (attrVal.contains("%")) {
									startMinXPercent = true;
									startMinX = Integer
										.parseInt(attrVal.substring(0,
												attrVal.indexOf("%")));
								} else {
									startMinXPercent = false;
									startMinX = Integer.parseInt(attrVal);
								}
							}
							else if (attrName.equals("startMaxX")) {
								if (attrVal.contains("%")) {
									startMaxXPercent = true;
									startMaxX = Integer
											.parseInt(attrVal.substring(0,
													attrVal.indexOf("%")));
								} else {
									startMaxXPercent = false;
									startMaxX = Integer.parseInt(attrVal);
								}
							}
							else if (attrName.equals("startMinY")) {
								if (attrVal.contains("%")) {
									startMinYPercent = true;
									startMinY = Integer
											.parseInt(attrVal.substring(0,
													attrVal.indexOf("%")));
								} else {
									startMinYPercent = false;
									startMinY = Integer.parseInt(attrVal);
								}
							}
							else if (attrName.equals("startMaxY")) {
								if (attrVal.contains("%")) {
									startMaxYPercent = true;
									startMaxY = Integer
											.parseInt(attrVal.substring(0,
													attrVal.indexOf("%")));
								} else {
									startMaxYPercent = false;
									startMaxY = Integer.parseInt(attrVal);
								}
							}
							else if (attrName.equals("endMinX")) {
								if (attrVal.contains("%")) {
									endMinXPercent = true;
									endMinX = Integer
											.parseInt(attrVal.substring(0,
													attrVal.indexOf("%")));
								} else {
									endMinXPercent = false;
									endMinX = Integer.parseInt(attrVal);
								}
							}
							else if (attrName.equals("endMaxX")) {
								if (attrVal.contains("%")) {
									endMaxXPercent = true;
									endMaxX = Integer
											.parseInt(attrVal.substring(0,
													attrVal.indexOf("%")));
								} else {
									endMaxXPercent = false;
									endMaxX = Integer.parseInt(attrVal);
								}
							}
							else if (attrName.equals("endMinY")) {
								if (attrVal.contains("%")) {
									endMinYPercent = true;
									endMinY = Integer
											.parseInt(attrVal.substring(0,
													attrVal.indexOf("%")));
								} else {
									endMinYPercent = false;
									endMinY = Integer.parseInt(attrVal);
								}
							}
							else if (attrName.equals("endMaxY")) {
								if (attrVal.contains("%")) {
									endMaxYPercent = true;
									endMaxY = Integer
											.parseInt(attrVal.substring(0,
													attrVal.indexOf("%")));
								} else {
									endMaxYPercent = false;
									endMaxY = Integer.parseInt(attrVal);
								}
							}
							else if (attrName.equals("minSpeed"))
								minSpeed = Integer.parseInt(attrVal);
							else if (attrName.equals("maxSpeed"))
								maxSpeed = Integer.parseInt(attrVal);
							else if (attrName.equals("touchTracking")) {
								// Any value other than true, in any letter case, gives false.
								touchTracking = Boolean.parseBoolean(attrVal);
							}
							else
								return LivebackLog.logErrorAtLine("unknown attribute", 
										xpp.getLineNumber());
						}
										
						Log.i("LivebackScheme", "[LinearMoveObjectType.loadScheme]" + 
								"<" + name + ">");
						tagStack.add(name);	// push to tag stack.
					}
				}
				else if (event == XmlPullParser.END_TAG)
				{
					// The closing tag must match the most recently pushed start tag.
					String tagHead = (String)tagStack.get(tagStack.size() - 1);
					
					Log.i("LivebackScheme", "[LinearMoveObjectType.loadScheme]" + 
							"</" + xpp.getName() + ">");				
					if (!tagHead.equals(xpp.getName())) {
						Log.i("LivebackScheme", "[LinearMoveObjectType.loadScheme]" + 
								"loadScheme : not match tag!");
						return LivebackLog.logErrorAtLine("invalid scheme", xpp.getLineNumber());
					}
					tagStack.remove(tagStack.size() - 1);	// pop from tag stack.
					
					// Breaking here leaves the parser positioned on the object end tag.
					if (tagHead.equals("object"))
						break;
				}
		
				xpp.next();
			} while (true);
		} catch (XmlPullParserException e) {
			// Parser and read failures end loading with the result of logError.
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		} catch (IOException e) {
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		}
		
		// Without a positive interval no ticker exists, so activate never spawns objects.
		if (duration > 0) {
			ticker = new MoveRunnable(this);
		}
		
		tagStack.clear();	// clear stack.
		
    	return true;
	}
	/**
	 * Create object from this object type.
	 * Each object has randomized position, speed attributes.
	 */
	@Override
	public final LivebackComponent createObject() {
		// obtainObject has already reset the object once; this call draws fresh speed, angle,
		// start and end values.
		LableMoveObject o = obtainObject(this);
		o.reset(this);
		return o;
	}
	/**
	 * Create object from this object type.
	 * Each object has position, speed attributes.
	 * @param x the horizontal start position of the object.
	 * @param y the vertical start position of the object.
	 */
	@Override
	public final LivebackComponent createObjectAt(int x, int y) {
		// resetAt leaves width, height and lastSpeed as the reset inside obtainObject set them.
		LableMoveObject o = obtainObject(this);
		o.resetAt(this, x, y);
		return o;
	}
	/**
	 * object moving with linear path.
	 * @see LivebackComponent
	 */
	private final static class LableMoveObject extends LivebackComponent {

		// degrees to radians.
		private static final double DEG_TO_RAD = 0.017453292519943295;

		/**
		 * The same object as type, typed so the private ranges and bitmap of this class can be
		 * read.
		 */
		protected LinearMoveObjectType owner;
		
		private LableMoveObject(LinearMoveObjectType type) {
			this.type = type;
			owner = type;
			width = owner.bitmap.getIntrinsicWidth();
			height = owner.bitmap.getIntrinsicHeight();
		}
		
		/**
		 * Unscaled motion per frame, taken from the random speed and angle; stepX and stepY are
		 * derived from them.
		 */
		private int dx;
		private int dy;
		
		private Point target = new Point();
		
		
		public void reset(LinearMoveObjectType t) {
			type = t;
			owner = t;
			width = owner.bitmap.getIntrinsicWidth();
			height = owner.bitmap.getIntrinsicHeight();

			// Recording the speed used here lets update rebuild the steps only after owner.speed
			// changes.
			lastSpeed = owner.speed;

			// The result lies between minSpeed and maxSpeed, truncated: with min 2, max 6 and
			// random 0.5 it gives 2 + 2 = 4.
			int speed = owner.minSpeed
					+ (int) (Math.random() * (owner.maxSpeed - owner.minSpeed));
			// Only whole degrees are added to minAngle: with min 10, max 30 and random 0.37 the
			// angle is 10 + (int)7.4 = 17.
			float tempAngle = owner.minAngle + (int) (Math.random() * (owner.maxAngle - owner.minAngle));
			double radAngle = tempAngle * DEG_TO_RAD;
			// For UP and DOWN the angle is measured from the vertical, so cos gives the main-axis
			// motion dy and sin the sideways drift dx; LEFT and RIGHT swap the two. At angle 0 and
			// speed 4, DOWN gives dx 0 and dy 4.
			switch (owner.direction) {
			case UP:
			case DOWN:
				dx = (int) (Math.sin(radAngle) * speed);
				dy = (int) (Math.cos(radAngle) * speed);
				// owner.speed works as a slowdown fraction: dx 10 with speed 0.3 gives 10 - 3 = 7,
				// speed 0 keeps the full 10 and speed 1 gives 0.
				stepX = dx - (int)(dx * type.speed);
				stepY = dy - (int)(dy * type.speed);
				break;
			case LEFT:
			case RIGHT:
				dx = (int) (Math.cos(radAngle) * speed);
				dy = (int) (Math.sin(radAngle) * speed);
				stepX = dx - (int)(dx * type.speed);
				stepY = dy - (int)(dy * type.speed);
				break;
			}

			// Percentages are taken of the host size at reset time, for example 25 percent of
			// width 1080 gives 270.
			int start_screenWidth = owner.host.getWidth();
			int start_screenHeight = owner.host.getHeight();

			int start_minX = 0;
			int start_maxX = 0;
			int start_minY = 0;
			int start_maxY = 0;

			if (owner.startMinXPercent) {
				start_minX = (int) ((owner.startMinX / 100F) * start_screenWidth);
			} else {
				start_minX = owner.startMinX;
			}

			if (owner.startMaxXPercent) {
				start_maxX = (int) ((owner.startMaxX / 100F) * start_screenWidth);
			} else {
				start_maxX = owner.startMaxX;
			}

			if (owner.startMinYPercent) {
				start_minY = (int) ((owner.startMinY / 100F) * start_screenHeight);
			} else {
				start_minY = owner.startMinY;
			}

			if (owner.startMaxYPercent) {
				start_maxY = (int) ((owner.startMaxY / 100F) * start_screenHeight);
			} else {
				start_maxY = owner.startMaxY;
			}

			// Picks a point in the start range, such as 100 + (int)(random * 200) for the range
			// 100 to 300.
			origin.x = start_minX + (int) (Math.random() * (start_maxX - start_minX));
			origin.y = (int) (Math.random() * (start_maxY - start_minY)) + start_minY;

			int end_screenWidth = start_screenWidth;
			int end_screenHeight = start_screenHeight;

			int end_minX = 0;
			int end_maxX = 0;
			int end_minY = 0;
			int end_maxY = 0;

			if (owner.endMinXPercent) {
				end_minX = (int) ((owner.endMinX / 100F) * end_screenWidth);
			} else {
				end_minX = owner.endMinX;
			}

			if (owner.endMaxXPercent) {
				end_maxX = (int) ((end_screenWidth) * (owner.endMaxX / 100F));
			} else {
				end_maxX = owner.endMaxX;
			}

			if (owner.endMinYPercent) {
				end_minY = (int) ((owner.endMinY / 100F) * end_screenHeight);
			} else {
				end_minY = owner.endMinY;
			}

			if (owner.endMaxYPercent) {
				end_maxY = (int) ((end_screenHeight) * (owner.endMaxY / 100F));
			} else {
				end_maxY = owner.endMaxY;
			}

			// The end point uses the same truncated random pick within the end range.
			target.x = (int) ((end_maxX - end_minX) * Math.random()) + end_minX;
			target.y = (int) ((end_maxY - end_minY) * Math.random()) + end_minY;
		}
		/**
		 * Places the object at a given point, such as a touch, but still draws a random speed,
		 * angle and end point.
		 */
		public void resetAt(LinearMoveObjectType t, int x, int y) {
			type = t;
			owner = t;
			
			int speed = owner.minSpeed
					+ (int) (Math.random() * (owner.maxSpeed - owner.minSpeed));			
			float tempAngle = owner.minAngle + (int) (Math.random() * (owner.maxAngle - owner.minAngle));
			double radAngle = tempAngle * DEG_TO_RAD;
			
			switch (owner.direction) {
			case UP:
			case DOWN:
				dx = (int) (Math.sin(radAngle) * speed);
				dy = (int) (Math.cos(radAngle) * speed);
				stepX = dx - (int)(dx * type.speed);
				stepY = dy - (int)(dy * type.speed);
				break;
			case LEFT:
			case RIGHT:
				dx = (int) (Math.cos(radAngle) * speed);
				dy = (int) (Math.sin(radAngle) * speed);
				stepX = dx - (int)(dx * type.speed);
				stepY = dy - (int)(dy * type.speed);
				break;
			}

			origin.x = x;
			origin.y = y;

			// As in reset(), percentage end values are taken of the host's width and height.
			int tempEndMinX = owner.endMinXPercent ? (int) ((owner.endMinX / 100F) * owner.host.getWidth()) : owner.endMinX;
			int tempEndMaxX = owner.endMaxXPercent ? (int) ((owner.endMaxX / 100F) * owner.host.getWidth()) : owner.endMaxX;
			int tempEndMinY = owner.endMinYPercent ? (int) ((owner.endMinY / 100F) * owner.host.getHeight()) : owner.endMinY;
			int tempEndMaxY = owner.endMaxYPercent ? (int) ((owner.endMaxY / 100F) * owner.host.getHeight()) : owner.endMaxY;
			target.x = tempEndMinX + (int) (Math.random() * (tempEndMaxX - tempEndMinX));
			target.y = tempEndMinY + (int) (Math.random() * (tempEndMaxY - tempEndMinY));
		}

		// per-frame steps, scaled by the owner's speed.
		private int stepX, stepY;
		private float lastSpeed;
		
		@Override
		public void update() {
			// Rebuilds the steps with the same formula as reset whenever the owner speed has
			// changed since they were computed.
			if (this.lastSpeed != owner.speed) {
				stepX = dx - (int)(dx * owner.speed); 
				stepY = dy - (int)(dy * owner.speed);
				this.lastSpeed = owner.speed;
			}
			// Each direction tests whether the next main-axis step would pass the target, and if
			// so removes the object rather than moving it. For DOWN with origin.y 95, stepY 7 and
			// target.y 100, 102 exceeds 100, so the object is removed. Otherwise the main axis
			// moves by the step, and the cross axis moves by its step plus the drag offset; UP and
			// LEFT subtract their step.
			switch (owner.direction) {
			case DOWN:
				if (origin.y + stepY > target.y) {
					type.host.removeObject(this, true);
				} else {
					origin.y += stepY;
					origin.x += (stepX) + owner.offsetX;
				}
				break;
			case UP:
				if (origin.y - stepY < target.y) {
					type.host.removeObject(this, true);
				} else {
					origin.y -= stepY;
					origin.x += (stepX) + owner.offsetX;
				}
				break;
			case RIGHT:
				if (origin.x + stepX > target.x) {
					type.host.removeObject(this, true);
				} else {
					origin.x += stepX;
					origin.y += (stepY) + owner.offsetY;
				}
				break;
			case LEFT:
				if (origin.x - stepX < target.x) {
					type.host.removeObject(this, true);
				} else {
					origin.x -= stepX;
					origin.y += (stepY) + owner.offsetY;
				}
				break;
			}
		}
		@Override
		public final void stop() {
			// do nothing.
		}
		@Override
		public void draw(Canvas c, Paint p) {
			owner.drawBitmap(c, p, origin.x, origin.y);
		}
		/**
		 * The object keeps its old state in the pool until a later reset overwrites it.
		 */
		@Override
		public final void release() {
			// return this object to the pool.
			releaseObject(this);
		}
		@Override
		public final void bind() {
			// do nothing.
		}

		@Override
		public final void resume() {
			// do nothing.
		}
	}
	
	/**
	 * Draws the bitmap with its top-left corner at the object's origin.
	 */
	private void drawBitmap(Canvas c, Paint p, int x , int y) {
		c.drawBitmap(bitmap.getBitmap(), x, y, p);
	}
	
	@Override
	public final void dragBy(int dx, int dy) {
		// With touch tracking the drag passed in becomes per-frame drift added to every object's
		// cross-axis motion.
		if (touchTracking) {
			// Replaces rather than adds to the offset, which then drifts objects on each update
			// until resetOffset clears it.
			offsetX = dx;
			offsetY = dy;
		}
	}
	@Override
	public final void resetOffset() {
		if (touchTracking) {
			offsetX = 0;
			offsetY = 0;
		}
	}
	
	/**
	 * Returns -1 for any other word; loadScheme calls it only after checking the value against
	 * LivebackLog.DIRECTIONS.
	 */
	private static int parseDirection(String value) {
		if (value.equals("up")) {
			return UP;
		}
		else if (value.equals("down")) {
			return DOWN;
		}
		else if (value.equals("left")) {
			return LEFT;
		}
		else if (value.equals("right")) {
			return RIGHT;
		}
		
		return -1;
	}
	
	/**
	 * Returns an object to the pool unless the pool is full.
	 */
	private static void releaseObject(LableMoveObject obj) {
		if (pool.size() < MAX_POOL_SIZE) {
			pool.add(obj);
		}
	}
	/**
	 * Takes an object from the pool, or creates one if the pool is empty.
	 */
	private static LableMoveObject obtainObject(LinearMoveObjectType t) {
		LableMoveObject newObj;
		
		if (pool.isEmpty()) {
			newObj = new LableMoveObject(t);
			newObj.reset(t);
		} else {
			// Takes the newest pooled object and resets it before removing it from the list; that
			// reset rebinds it to t and redraws all its random values.
			int lastPos = pool.size() -1; 
			newObj = (LableMoveObject)pool.get(lastPos);
			newObj.reset(t);
			pool.remove(newObj);
		}
		return newObj;
	}
	/**
	 * Empties the object pool.
	 */
	public static void clearPool() {
		if (!pool.isEmpty()) {
			pool.clear();
		}
	}
	/**
	 * Spawning keeps going while paused, since only deactivate removes the ticker from the
	 * handler.
	 */
	@Override
	public final void pause() {
		
	}		
	@Override
	public final void release() {

		super.release();
	}

	/**
	 * An inner class, so it shares the outer handler and host; it is always built with the same
	 * outer object as its owner.
	 */
	private final class MoveRunnable implements Runnable {
		private LinearMoveObjectType owner = null;
		
		
		public MoveRunnable(LinearMoveObjectType o) {
			owner = o;
		}
		
		@Override
		public final void run() {
			LableMoveObject obj = (LableMoveObject)owner.createObject();
			
			// Without a host the new object is created but never shown.
			if (host != null)
				host.addObject(obj, true);
			
			// Spawning stops after this object once the interval is no longer positive.
			long d = owner.getDuration();
			
			if (d > 0) {
				if (handler == null) {
					handler = new Handler();
				}
				handler.postDelayed(this, d);
			}
		}
	}
	
	@Override
	public final void deactivate() {
		// The active check keeps repeated calls from acting twice; in activate it keeps a second
		// ticker chain from being posted, which would double the spawn rate.
		if (active == true) {
			if (ticker != null) {
				if (handler == null) {
					handler = new Handler();
				}
				// Removing the pending post ends the repost chain, because only run posts the next
				// tick.
				handler.removeCallbacks(ticker);
			}
			
			super.deactivate();
		}
	}
	@Override
	public final void activate() {
		if (active == false) {
			if (ticker != null) {
				if (handler == null) {
					handler = new Handler();
				}
				// The first object appears one full interval after activation, not at once.
				handler.postDelayed(ticker, duration);
			}
			
			super.activate();
		}
	}
}
