package net.elrivo.keyguard.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.prinedex.theme.liveback2d.LivebackManager;

/**
 * Container of the lock screen's liveback: the touch events it receives go to its
 * LivebackManager, which hands them to the theme.
 */
public class LivebackFrameLayout extends FrameLayout {

    private LivebackManager livebackManager;

    public LivebackFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLivebackManager(LivebackManager manager) {
        livebackManager = manager;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The manager is set after inflation. Until then, touches are still taken but go nowhere.
        if (livebackManager != null) {
            livebackManager.onTouchEvent(event);
        }
        // Returns true even with no manager. Taking the down event this way is what keeps the move
        // and up events of the gesture coming to this view.
        return true;
    }
}
