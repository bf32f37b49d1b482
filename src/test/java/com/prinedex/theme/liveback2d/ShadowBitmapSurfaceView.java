package com.prinedex.theme.liveback2d;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The host's part that a device does for a SurfaceView: its holder draws into a Bitmap of the
 * view's size (480x800 before layout), and the helpers below create the surfaces and let the
 * loader threads and the main looper run.
 */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {

    /**
     * One holder per view, so every frame draws into the same bitmap.
     */
    private final BitmapHolder bitmapHolder = new BitmapHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return bitmapHolder;
    }

    public final class BitmapHolder extends FakeSurfaceHolder {
        private Bitmap bitmap;

        public Bitmap getBitmap() {
            if (bitmap == null) {
                // Sized on first use only; a later layout does not resize the bitmap.
                int w = realView.getWidth() > 0 ? realView.getWidth() : 480;
                int h = realView.getHeight() > 0 ? realView.getHeight() : 800;
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            return bitmap;
        }

        @Override
        public Canvas lockCanvas() {
            // A new Canvas each time, but always on the same bitmap, so the last frame stays
            // readable.
            return new Canvas(getBitmap());
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, getBitmap().getWidth(), getBitmap().getHeight());
        }
    }

    /** The holder of the SurfaceView that a LivebackManager put in the container. */
    public static BitmapHolder holderOf(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof SurfaceView) {
                return ((ShadowBitmapSurfaceView) Shadow.extract(child)).bitmapHolder;
            }
        }
        return null;
    }

    /** Waits for the theme of each container to be loaded, then creates their surfaces. */
    public static void showSurfaces(ViewGroup... containers) throws Exception {
        for (final ViewGroup container : containers) {
            runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return holderOf(container) != null;
                }
            });
            BitmapHolder holder = holderOf(container);
            // Created, then changed with the bitmap's size, which is the order in which a device
            // reports a new surface.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, holder.getBitmap().getWidth(),
                        holder.getBitmap().getHeight());
            }
        }
        // One round with the clock unmoved runs what the surface callbacks posted.
        advance(0);
    }

    /**
     * Lets the given time pass on the main looper in 5 ms steps, running the tasks due in each step
     * (at most 50: an animation reposts itself with no delay, as a device's busy looper does).
     */
    public static void advance(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long step = 0;
        do {
            // The first round moves the clock by 0, so tasks due now run first. advance(10) makes
            // rounds at +0, +5 and +5, a total of 10 ms.
            ShadowSystemClock.advanceBy(Duration.ofMillis(step));
            // The cap stops a task that keeps reposting itself from making the round endless.
            for (int i = 0; i < 50 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
            step = 5;
            millis -= step;
        } while (millis >= 0);
    }

    /** Runs the main looper until the condition holds (loader threads post to it), 5 s at most. */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        // Real time, because the looper's clock only moves when advance is called. The sleep lets
        // the loader thread work.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            advance(10);
        }
    }
}
