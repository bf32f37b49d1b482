/*
 * Draws one frame of an animated change from a page's old content to its new content, using one of
 * seven named effects built by create. A caller sets progress from 0 to 1 through setProgress,
 * then calls draw with the Page, a direction flag and an optional Paint whose alpha is carried
 * over. Every effect except dissolve and none records the page's scaled size on its first draw and
 * reuses it for later frames. At exactly 1, every effect but none draws only the new content.
 * Rotate, swing and zoom first paint a black rectangle, so areas the motion uncovers show black.
 */
package com.prinedex.theme.liveback2d.transition;

import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public abstract class Transition {
	
	/**
	 * Each constructor sets it: 1000 for every effect except none, which sets 100.
	 */
	protected long duration;
	
	protected boolean sizeCaptured = false;

	protected int width; 
	
	protected int height;
	
	/**
	 * The value draw uses, after easing by interpolator when one is set.
	 */
	protected float progress; 
	
	/**
	 * When null, progress keeps exactly the value passed to setProgress.
	 */
	Interpolator interpolator;

	// The drawing area is taken from the page only once, on the first draw.
	protected final void captureSize(final Page page) {
		if (sizeCaptured == false) {
			// The page's size times its scale; a width of 4 at scale 1.5 gives 6.
			width = (int) (page.getWidth() * page.getScaleX());
			height = (int) (page.getHeight() * page.getScaleY());
			sizeCaptured = true;
		}
	}

	/**
	 * Stores the eased progress for the next draw; with an AccelerateInterpolator, for example,
	 * 0.5 becomes 0.25.
	 */
	public final void setProgress(float queryProgress) {
		if (interpolator == null) {
			progress = queryProgress;
		}else {
			progress = interpolator.getInterpolation(queryProgress);
		}
	}

	private void setDuration(long duration) {
		this.duration = duration;
	}
	
	private long getDuration(){
		return duration;
	}
	
	public abstract void draw(final Canvas canvas, final Page page,
			final boolean forward, final Paint paint);

	/**
	 * Flips the page about its vertical centre line like a card: from 0 to 90 degrees the old
	 * content turns away, and from 90 to 180 the new content turns back into place, mirrored so it
	 * reads correctly.
	 */
	private static final class Rotate extends Transition {

		private Matrix matrix = new Matrix();

		private Camera camera = new Camera();

		private Paint backPaint = new Paint();

		public Rotate() {
			duration = 1000L;
			backPaint.setColor(Color.BLACK);
		}

		@Override
		public final void draw(final Canvas canvas, final Page page,
				final boolean forward, final Paint paint) {
			if (canvas == null) {
				return;
			}
			super.captureSize(page);

			if (progress == 1) {
				page.drawNew(canvas, paint);
				return;
			}

			final int x = page.getX();
			final int y = page.getY();

			final int w = width;
			final int h = height;

			final int alpha = (paint != null) ? paint.getAlpha() : 255;
			
			backPaint.setAlpha(alpha);
			canvas.drawRect(x, y, x + w, y + h, backPaint);

			matrix.reset();

			camera.save();
			{
				canvas.save();

				// Camera's y axis points up, opposite to the canvas, hence the negated y.
				camera.translate(x, -y, 0);

				final float angle;
				{
					if (forward) {
						// Forward turns to negative angles; at progress 0.25 the angle is -45.
						angle = -180.0f * progress;
					}else {
						angle = 180.0f * progress;
					}
				}

				camera.rotateY(angle);
				{
					camera.getMatrix(matrix);
					// Past 90 degrees the back side faces the viewer, so mirror it.
					if (Math.abs(angle) > 90.0f) {
						matrix.preScale(-1.0f, 1.0f);
					}

					// The pre-translation shifts content left by half the width before the turn
					// and the post-translation shifts it back, so for w = 480 the turn happens
					// about x = 240.
					matrix.preTranslate(-(w >> 1), 0);
					matrix.postTranslate(w >> 1, 0);
				}

				canvas.setMatrix(matrix);
				{
					// The side shown switches at exactly 90 degrees, which is progress 0.5.
					if (Math.abs(angle) <= 90.0f) {
						page.drawOld(canvas, paint);
					}else {
						page.drawNew(canvas, paint);
					}
				}
				canvas.restore();
			}
			camera.restore();
		}
	}

	/**
	 * Pushes the old content out one side while the new content follows it in from the other, both
	 * moving by the same distance.
	 */
	private static final class Slide extends Transition {

		public Slide() {
			duration = 1000L;
		}

		@Override
		public final void draw(final Canvas canvas, final Page page,
				final boolean forward, final Paint paint) {
			if (canvas == null) {
				return;
			}
			super.captureSize(page);

			if (progress == 1) {
				page.drawNew(canvas, paint);
				return;
			}

			final int w = width;
			final int h = height;

			canvas.save();
			{
				canvas.clipRect(new Rect(0, 0, w, h));

				// For w = 480 at progress 0.25 the distance is 120: forward moves the old content
				// to -120 and the new to 360, backward to 120 and -360.
				final float distance = w * progress;
				{
					{
						canvas.save();

						canvas.translate(forward ? (-distance) : (distance), 0);
						{
							canvas.clipRect(0, 0, w, h);
							{
								page.drawOld(canvas, paint);
							}
						}
						canvas.restore();
					}

					{
						canvas.save();

						canvas.translate(forward ? (w - distance)
								: ((0 - w) + distance), 0);
						{
							canvas.clipRect(0, 0, w, h);
							{
								page.drawNew(canvas, paint);
							}
						}
						canvas.restore();
					}
				}
			}
			canvas.restore();
		}
	}

	/**
	 * Turns the old content away about one side edge like a door while the new content turns in
	 * about the opposite edge, each through up to 90 degrees.
	 */
	private static final class Swing extends Transition {

		private Matrix matrix = new Matrix();

		private Camera camera = new Camera();

		private Paint backPaint = new Paint();

		public Swing() {
			duration = 1000L;
			backPaint.setColor(Color.BLACK);
		}

		@Override
		public final void draw(final Canvas canvas, final Page page,
				final boolean forward, final Paint paint) {
			if (canvas == null) {
				return;
			}
			super.captureSize(page);

			if (progress == 1) {
				page.drawNew(canvas, paint);
				return;
			}

			final int x = page.getX();
			final int y = page.getY();

			final int w = width;
			final int h = height;

			final int alpha = (paint != null) ? paint.getAlpha() : 255;
			backPaint.setAlpha(alpha);
			canvas.drawRect(x, y, x + w, y + h, backPaint);
			
			canvas.save();
			{
				canvas.clipRect(new Rect(0, 0, w, h));

				{
					{
						camera.save();

						canvas.save();
						{
							final float angle;
							{
								if (forward) {
									angle = 90.0f * progress;
								}else {
									angle = -90.0f * progress;
								}
							}

							camera.translate(x, -y, 0);
							camera.rotateY(angle);
							{
								matrix.reset();

								camera.getMatrix(matrix);
								// Backward pivots the old content about its right edge by moving
								// it w to the left before the turn and back after; forward leaves
								// the pivot at the left edge.
								if (forward == false) {
									matrix.preTranslate(-w, 0.0f);

									matrix.postTranslate(w, 0.0f);
								}
							}
							canvas.setMatrix(matrix);
							{
								page.drawOld(canvas, paint);
							}
						}
						canvas.restore();

						camera.restore();
					}

					{
						camera.save();

						canvas.save();
						{
							final float angle;
							{
								if (forward) {
									// The new content starts edge-on at 90 degrees, -90 forward,
									// and ends flat at 0; at progress 0.5 forward it sits at -45.
									angle = ((90.0f * progress) + -90.0f);
								}else {
									angle = (-90.0f * progress) + 90.0f;
								}
							}

							camera.translate(x, -y, 0);
							{
								camera.rotateY(angle);
								{
									matrix.reset();

									camera.getMatrix(matrix);
									if (forward) {
										matrix.preTranslate(-w, 0.0f);

										matrix.postTranslate(w, 0.0f);
									}
								}
								canvas.setMatrix(matrix);
								{
									page.drawNew(canvas, paint);
								}
							}
						}
						canvas.restore();

						camera.restore();
					}
				}
			}
			canvas.restore();
		}
	}

	/**
	 * Keeps the old content in place and cuts it back from one side while the new content slides
	 * in over the freed strip.
	 */
	private static final class Wipe extends Transition {

		public Wipe() {
			duration = 1000L;
		}

		@Override
		public final void draw(final Canvas canvas, final Page page,
				final boolean forward, final Paint paint) {
			if (canvas == null) {
				return;
			}
			super.captureSize(page);

			if (progress == 1) {
				page.drawNew(canvas, paint);
				return;
			}

			final int w = width;
			final int h = height;

			canvas.save();
			{
				canvas.clipRect(0, 0, w, h);

				final float distance;
				{
					distance = w * progress;
				}

				{
					canvas.save();

					// Forward keeps the old content from 0 to w - distance, backward from distance
					// to w; with w = 400 at progress 0.5 each leaves a 200-wide strip.
					canvas.clipRect(forward ? 0 : distance, 0, forward ? w
							- distance : w, h);
					{
						page.drawOld(canvas, paint);
					}
					canvas.restore();
				}

				canvas.save();
				{
					canvas.translate(forward ? w - distance : -w + distance, 0);

					canvas.clipRect(0, 0, w, h);
					{
						page.drawNew(canvas, paint);
					}
				}
				canvas.restore();
			}
			canvas.restore();
		}

	}

	/**
	 * Cross-fades without moving anything: the old content fades out while the new fades in, both
	 * scaled by the caller's alpha.
	 */
	private static final class Dissolve extends Transition {

		public Dissolve() {
			duration = 1000L;
		}

		/**
		 * Static, so every Dissolve instance shares this one Paint and its alpha.
		 */
		private static Paint fadePaint = new Paint();

		@Override
		public final void draw(final Canvas canvas, final Page page,
				final boolean forward, final Paint paint) {
			if (canvas == null) {
				return;
			}

			final int alpha = (paint != null) ? paint.getAlpha() : 255;
			if (progress == 1) {
				page.drawNew(canvas, paint);
				return;
			}

			// With alpha 255 at progress 0.3, the old content is drawn at 178 and the new at 76.
			fadePaint.setAlpha((int) ((1.0f - progress) * alpha));
			{
				page.drawOld(canvas, fadePaint);
			}

			fadePaint.setAlpha((int) (progress * alpha));
			{
				page.drawNew(canvas, fadePaint);
			}
		}

	}

	/**
	 * Shrinks the old content toward one side edge, centred vertically and fading out, while the
	 * new content grows from the opposite edge and fades in.
	 */
	private static final class Zoom extends Transition {

		public Zoom() {
			duration = 1000L;
		}

		private Paint contentPaint = new Paint();

		private Paint backPaint = new Paint();

		{
			backPaint.setColor(Color.BLACK);
		}

		@Override
		public final void draw(final Canvas canvas, final Page page,
				final boolean forward, final Paint paint) {
			if (canvas == null) {
				return;
			}
			super.captureSize(page);

			if (progress == 1) {
				page.drawNew(canvas, paint);
				return;
			}

			final int x = page.getX();
			final int y = page.getY();

			final int w = width;
			final int h = height;

			final int alpha = (paint != null) ? paint.getAlpha() : 255;

			backPaint.setAlpha(alpha);
			canvas.drawRect(x, y, x + w, y + h, backPaint);

			canvas.save();
			{
				final float distanceX;
				final float distanceY;
				{
					distanceX = w * progress;
					distanceY = h * progress;
				}

				final int shrinkWidth;
				final int shrinkHeight;
				{
					// For w = 400 and h = 200 at progress 0.25, the old content is shrunk to 300
					// by 150, moved down 25 to centre it, and scaled by 0.75.
					shrinkWidth = (int) (w - distanceX);
					shrinkHeight = (int) (h - distanceY);
				}

				canvas.translate(forward ? 0 : (w - shrinkWidth), (h - (shrinkHeight))
						>> 1);

				canvas.clipRect(0, 0, shrinkWidth, shrinkHeight);

				final float scaleX;
				final float scaleY;
				{
					scaleX = (float) shrinkWidth / w;
					scaleY = (float) shrinkHeight / h;
				}

				canvas.scale(scaleX, scaleY);
				{
					final int alpha1;
					{
						alpha1 = (int) (alpha - (alpha * progress));
					}
					contentPaint.setAlpha(alpha1);
					{
						page.drawOld(canvas, contentPaint);
					}
				}
			}
			canvas.restore();

			canvas.save();
			{
				final float distanceX;
				final float distanceY;
				{
					distanceX = w * progress;
					distanceY = h * progress;
				}

				// In the same case the new content is placed at x = 300 going forward, clipped to
				// 100 by 50 and scaled by 1 - 300/400 = 0.25, so the two pieces share the full
				// width.
				canvas.translate(forward ? (w - (int) distanceX) : 0, (h - ((int) distanceY))
						>> 1);

				canvas.clipRect(0, 0, (int) distanceX, (int) distanceY);

				final float scaleX;
				final float scaleY;
				{
					scaleX = (1.0f - (float) (int) (w - distanceX) / w);
					scaleY = (1.0f - (float) (int) (h - distanceY) / h);
				}

				canvas.scale(scaleX, scaleY);
				{
					contentPaint.setAlpha((int) (progress * alpha));

					page.drawNew(canvas, contentPaint);
				}
			}
			canvas.restore();
		}

	}

	/**
	 * Switches straight from old to new content halfway through, with nothing drawn in between;
	 * progress 0.5 still shows the old.
	 */
	private static final class NoTransition extends Transition {

		public NoTransition() {
			duration = 100L;
		}

		@Override
		public final void draw(final Canvas canvas, final Page page,
				final boolean forward, final Paint paint) {
			if (canvas == null) {
				return;
			}
			if (progress <= 0.5f) {
				page.drawOld(canvas, paint);
			}else {
				page.drawNew(canvas, paint);
			}
		}

	}

	/**
	 * Maps an effect name to a new instance, matching case exactly; any other name gives null.
	 */
	public static Transition create(final String type) {
		
		Transition transition = null;
		if (type.equals("slide"))
		{
			transition = new Slide();
		}else if (type.equals("rotate"))
		{
			transition = new Rotate();
		}else if (type.equals("dissolve"))
		{
			transition = new Dissolve();
		}else if (type.equals("wipe"))
		{
			transition = new Wipe();
		}else if (type.equals("swing"))
		{
			transition = new Swing();
		}else if (type.equals("zoom"))
		{
			transition = new Zoom();
		}else if (type.equals("none"))
		{
			transition = new NoTransition();
		}
		
		return transition;
	}

	/**
	 * Accepts exactly the seven names create understands.
	 */
	public static boolean isValidType(final String transition) {
		
		if (
				transition.equals("slide") ||
				transition.equals("rotate") ||
				transition.equals("dissolve") ||
				transition.equals("wipe") ||
				transition.equals("swing") ||
				transition.equals("zoom") ||
				transition.equals("none")
		){
			return true;
		}
		 
		return false;
	}

	/**
	 * A null name gives a linear interpolator, as does "normal"; any other unrecognised name gives
	 * null.
	 */
	private static Interpolator createInterpolator(final String interpolator)
	{
		Interpolator ret = null;
		if (interpolator == null)
		{
			ret = new LinearInterpolator();
		} else if (interpolator != null)
		{
			if (interpolator.equals("accelerate"))
			{
				ret = new AccelerateInterpolator();
			} else if (interpolator.equals("accelerateDecelerate"))
			{
				ret = new AccelerateDecelerateInterpolator();
			} else if (interpolator.equals("decelerate"))
			{
				ret = new DecelerateInterpolator();
			} else if (interpolator.equals("normal"))
			{
				ret = new LinearInterpolator();
			}
		}

		return ret;
	}
}
