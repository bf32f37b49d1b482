/*
 * Drives a 2D live wallpaper scene from a theme package's liveback.xml. loadTheme starts a loader
 * thread, which parses the root liveback element, creates a scene of the named type and lets that
 * scene read the rest of the scheme. MessageHandler then installs the scene and replays the stored
 * holder, page count, page index and offset into it. Surface, visibility and resume changes all
 * lead into startScene and stopScene, which run or pause the scene only when every start condition
 * agrees. Page and scroll state, the overlay view and the settings manager are kept on the engine
 * so a scene that arrives later can receive them.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.prinedex.theme.liveback2d.setting.LivebackSettingManager;
import com.prinedex.theme.liveback2d.trigger.Layer;
import com.prinedex.theme.liveback2d.util.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Registers itself with Layer as a command listener in the constructor, and as a
 * VideoStartListener it hides the overlay once video playback begins.
 */
public final class LivebackEngine implements Layer.CommandListener, VideoLivebackDrawer.VideoStartListener {

    public static interface PlaybackCallback{
        void onStart();
        void onPause();
        void onStop();
    }
    
    public static interface StateListener{
        void onStateChanged();
    }

    private Context context;
    
    private SurfaceHolder surfaceHolder;
    /**
     * The scene in use; a parsed scene is assigned here only by MessageHandler on message 100, and
     * release or unloadScheme clear it.
     */
    private LivebackType scene;
    // the scene that the loader thread builds, handed to the handler's thread by message 100
    private LivebackType loadingScene;
    private String themePath;
    private StateListener stateListener;
    private boolean visible;
    /**
     * Set by the loader thread after a successful parse and cleared only by unloadScheme;
     * startScene refuses to run without it.
     */
    private boolean loaded;
    /**
     * Starts true and is toggled by resume and pause, so a new engine does not need an explicit
     * resume before its scene can start.
     */
    private boolean resumed;
    private LivebackSettingManager settingManager;
    private PlaybackCallback callback;
    
    /**
     * Page count and index are stored even when no scene exists, so pushState can replay them into
     * a scene that loads later.
     */
    private int pageCount;
    private int pageIndex;
    private boolean scrolling;
    /**
     * Ratio last sent to the scene; setScrollOffset compares against it to skip repeated values,
     * and setPageIndex may derive it once.
     */
    private float scrollOffset;
    private View overlayView;
    private boolean hasOverlay;
    /**
     * Lets only the first setPageIndex derive scrollOffset from the page index; later calls leave
     * the offset to setScrollOffset.
     */
    private boolean offsetInitialized;

	/**
	 * Created in the constructor with the no-argument Handler constructor, so message 100 is
	 * handled on the looper of the thread that built the engine.
	 */
	private MessageHandler handler;
	
   	/**
   	 * Parses the scheme off the caller's thread; loadTheme starts one for each non-null package.
   	 */
   	private class SchemeLoaderThread extends Thread {
		private ThemePackage themePackage;

       	public SchemeLoaderThread(ThemePackage pkg) {
       		themePackage = pkg;
   		}
		@Override
       	public final void run() {
    		// Runs off the main thread; on success loaded is set here and message 100 hands the
    		// scene and pushState to the handler's thread, so scene state is applied there, not on
    		// this loader thread.
    		final String xmlData = themePackage.getThemeFile("liveback.xml");
    		// A package without liveback.xml leaves the engine unloaded and sends no message.
    		if(xmlData != null){
        		ByteArrayInputStream inputStream = null;
    			try {
					inputStream = new ByteArrayInputStream(xmlData.getBytes("UTF-8"));
	           		if (parseScheme(inputStream, themePackage)) {
	               		// loaded is set before the message is sent, so startScene inside pushState
	               		// already sees it as true.
	               		loaded = true;
	           			Message msg = Message.obtain();
	           			msg.what = 100;
	           			msg.obj = loadingScene;
	           			handler.sendMessage(msg);
	           		}
	           		else
	           		{
	           			// On a failed parse a partly built scene is disposed here, and release
	           			// also drops any current scene and unregisters the command listener.
	           			if (loadingScene != null) {
	           				loadingScene.dispose();
	           			}
	           			release();
	           		}
    			} catch (UnsupportedEncodingException e) {
    				e.printStackTrace();
    			} finally {
    		        try {
    		        	inputStream.close();
    		        }
    		        catch(IOException ioe){
    		        	// ignore
    		        }
    			}
    		}
       	}
    }
       
    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ioe) {
            // ignore
        }
    }
    
    /**
     * Maps the root type attribute, matched case-sensitively, to a drawer: "page", "object",
     * "video" or "complex". Any other value gives null, which parseScheme treats as failure.
     */
    private LivebackType createSceneByType(String str){
    	LivebackType scene = null;
    	
    	if (str.equals("page"))
    		scene = new PageLivebackDrawer(context);
    	else if (str.equals("object"))
    		scene = new ObjectLivebackDrawer(context);
    	else if (str.equals("video"))
    		scene = new VideoLivebackDrawer(context);
    	else if (str.equals("complex"))
    		scene = new CommonLivebackDrawer(context);
    	
    	return scene;
    }

    /**
     * Because resumed starts true, a freshly built engine needs only a surface, visibility and a
     * loaded scene before startScene runs the scene.
     */
    private LivebackEngine(final Context context){
    	this.context = context;
    	surfaceHolder = null;
    	scene = null;
    	themePath = null;
    	stateListener = null;
    	visible = false;
    	loaded = false;
    	resumed = true;
    	
    	pageCount = 0;
    	pageIndex = 0;
    	scrolling = false;
    	scrollOffset = 0;
    	overlayView = null;
    	hasOverlay = false;
    	offsetInitialized = false;
    	handler = new MessageHandler();
    	scrollPending = false;
        
        Layer.addCommandListener(this);
    }

    private void loadTheme(final ThemePackage pkg){
        // A null package only releases the current scene.
        themePath = (pkg != null) ? pkg.getPackageName() : null;

        // 이전 scene이 남아 있으면 먼저 해제한다
        if (scene != null) {
        	release();
        }
        
        if (pkg != null) {
        	SchemeLoaderThread thread = new SchemeLoaderThread(pkg);
        	// The new scene becomes current only when its message is handled, not when this thread
        	// starts.
        	thread.start();
        }
    }

    private void setVisible(final boolean visible){
        this.visible = visible;
        
        if(visible)
        	startScene();
        else
            stopScene();
        
    }
	
    /**
     * The holder reaches the current scene before startScene runs, so a resumed scene draws on the
     * new surface; a null holder pauses it instead.
     */
    private void setSurface(final SurfaceHolder surface){
    	surfaceHolder = surface;
    	if(scene != null){
    		scene.setHolder(surface);
    	}

    	if(surfaceHolder != null)
    		startScene();
    	else
    		stopScene();
    	
    }

    private void setSettingManager(final LivebackSettingManager settingManager){
        this.settingManager = settingManager;
    }

    private void resume(){
        resumed = true;
        startScene();
    }

    private void pause(){
        resumed = false;
        stopScene();
    }

    private void stopScene() {
        // Runs when any start condition fails while the scene is running; it hides the overlay
        // and pauses the scene, the mirror image of startScene.
        if ((surfaceHolder == null || scene == null || !loaded || !resumed || !visible) && scene != null && scene.isRunning()) {
        	hideOverlay();
            scene.pause();
        }
    }
    
    private void startScene(){
        // All five conditions must hold: a surface, a loaded scene, a resumed and visible engine,
        // and a scene not already running. Any missing one makes this a no-op, so callers may
        // invoke it freely after each state change.
        if (surfaceHolder != null && scene != null && loaded && resumed && visible && !scene.isRunning()) {
        	if (hasOverlay && (overlayView != null)) {
            	overlayView.setVisibility(View.VISIBLE);
            }

            if (settingManager != null && settingManager.isChanged()) {
                scene.applySettings(settingManager);
            }

            // Settings are applied before scene.resume(), so a changed setting takes effect on the
            // frame the scene starts with.
            scene.resume();
        }
    }
    
    /**
     * Unlike unloadScheme, this also removes the engine from Layer's command listeners and leaves
     * loaded as it is.
     */
    private void release(){
        if (scene != null){
        	scene.dispose();
        	scene = null;
        }
	
        Layer.removeCommandListener(this);
    }
    
    /**
     * Replays the remembered holder, workspace count, current workspace and offset into a freshly
     * installed scene, then starts it if all conditions hold. prepare is called after the count
     * and index are set and before the offset is applied.
     */
    private void pushState(){
        if (scene != null) {
        	if (surfaceHolder != null) {
        		scene.setHolder(surfaceHolder);
        	}
            
        	scene.setWorkspaceCount(pageCount);
        	scene.setCurrentWorkspace(pageIndex);
        	scene.prepare();
        	scene.setOffset(scrollOffset);
        	startScene();
        }
    }
    
    private void onTouch(MotionEvent event) {
		if (scene != null) {
			scene.onTouchEvent(event);
		}
    }
    
    private void setScrolling(boolean state){
    	if(scrolling != state){
    		scrolling = state;
    	}
    }
    
    /**
     * Returns true only when the root element is liveback with exactly one attribute, type, naming
     * a known scene whose loadScheme succeeds. Every other path returns false or the result of
     * LivebackLog.logErrorAtLine.
     */
    private boolean parseScheme(final InputStream stream, final ThemePackage pkg) {
    	Log.i("LivebackScheme", "[LivebackEngine.loadScheme]"); //$NON-NLS-1$
    	// The scene is built apart from the one in use, so other threads never see it half-loaded.
    	loadingScene = null;
    	
    	try {
			final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			final XmlPullParser xmlParser = factory.newPullParser();
            
			xmlParser.setInput(stream, null);
	    	
            // 첫 시작 태그 또는 문서 끝까지 이동
			int event;
            do {
                event = xmlParser.next();
                if (event == XmlPullParser.START_TAG || event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            } while (true);

            // A document with no start tag stops the loop at END_DOCUMENT and is rejected here.
            if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                return false;
            }
            final String tag = xmlParser.getName();
            if (!tag.equals("liveback")) {
                return false;
            }
            // The root must carry exactly one attribute, its "type".
            if (xmlParser.getAttributeCount() != 1) {
                return LivebackLog.logErrorAtLine("incorrect attribute count",
                        xmlParser.getLineNumber());
            }

            final String attrName = xmlParser.getAttributeName(0);
            if (attrName.equals("type")) {
            	
                final String value = xmlParser.getAttributeValue(0);
                
                loadingScene = createSceneByType(value);
                if (loadingScene == null) {
                    return false;
                }                        
                // The scene continues reading from the root start tag, where the parser still
                // stands.
                if (!loadingScene.loadScheme(xmlParser, pkg)) {
                    return false;
                }
            } else {
                return LivebackLog.logErrorAtLine("unknown attribute " + attrName,
                        xmlParser.getLineNumber());
            }
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
        return true;
    }

	private void setOverlayView(final View view){
    	this.overlayView = view;
    }
    
    private void showOverlay(){
    	if (hasOverlay && (overlayView != null)) {
    		overlayView.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Only a visible overlay is switched to GONE, so repeated calls after the first do nothing.
     */
    private void hideOverlay(){
    	if (hasOverlay && (overlayView != null) && overlayView.getVisibility() == View.VISIBLE) {
    		overlayView.setVisibility(View.GONE);
    	}
    }
    
    // 비디오 재생이 시작되면 오버레이를 숨긴다
    @Override
    public final void onVideoStarted(){
    	hideOverlay();
    }
    
    /**
     * Clears loaded as well, so startScene stays a no-op until another load succeeds.
     */
    private void unloadScheme(){
    	if (scene != null){
    		scene.dispose();
    		scene = null;
        }
        loaded = false;
    }
	
	private void setStateListener(StateListener listener){
		stateListener = listener;
	}
	
    private void setCallback(PlaybackCallback callback){
    	this.callback = callback;
    }
    
    /**
     * The previous scene is not disposed when message 100 replaces it; loadTheme releases it
     * before starting the loader.
     */
    private final class MessageHandler extends Handler {
		MessageHandler() {
		}

		public final void handleMessage(Message msg) {
			if (msg.what == 100) {
				scene = (LivebackType) msg.obj;
				pushState();
			}
			super.handleMessage(msg);
		}
	}

    /**
     * With a scene present, marks scrollPending so the next setScrollOffset pushes the offset even
     * if the ratio has not changed.
     */
    private void setPageCount(int count) {
        pageCount = count;
        if (scene != null) {
        	scene.setWorkspaceCount(count);
        	scrollPending = true;
        }
    }
    
	/**
	 * An equal ratio is skipped unless a page count change is pending. Without a scene the ratio
	 * is not stored at all.
	 */
	private void setScrollOffset(float ratio){
		if(scene != null){
			if(ratio != scrollOffset || scrollPending){
				scrollOffset = ratio;
				scene.setOffset(scrollOffset);
				
				if(scrollPending)
					scrollPending = false;
			}
		}
	}
	
    private void setPageIndex(int index){
        pageIndex = index;
        if (!offsetInitialized) {
        	// Example: pageCount 5 and index 2 give 2 / 4 = 0.5. A count of 1 is fixed at 0
        	// because index / 0 would not give a ratio.
        	scrollOffset = (pageCount == 1) ? 0 : ((float) index / (float) (pageCount - 1));
        	offsetInitialized = true;
        }
        
        if (scene != null) {
        	scene.setCurrentWorkspace(index);
        }
    }
    
    /**
     * Returns false with no scene and for the object and video types; a page scene needs only
     * scrolling on.
     */
    private boolean canSwipe() {
        if (scene != null) {
        	if (scene.getName().equals("page")) {
        		if (scrolling) {
        			return true;
        		}
        	}
        	else if (scene.getName().equals("complex")) {
        		// A complex scene allows swiping only when it loops over several pages and scrolling is on.
        		if (((CommonLivebackDrawer) scene).isLooping() && scrolling) {
        			return true;
        		}
        	}
        }
        
        return false;
    }
    
    @Override
    public final void onCommandReceive(final String tag, final Object[] parameters){
    }
    
    /**
     * Set by setPageCount and consumed by the next setScrollOffset that reaches a scene.
     */
    private boolean scrollPending;
}
