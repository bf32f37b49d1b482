/*
 * Hosts a liveback scheme on a SurfaceView inside a container view and drives that scheme's
 * lifecycle. onThemeChanged starts a loader thread. It reads liveback.xml from the theme, builds
 * the scheme type named by the root element's type attribute, and posts the result to the handler
 * as message 100. The handler makes it the current scheme, and applyScheme pushes the stored
 * workspace state and adds a surface if enabled. The scheme runs only while screenOn, which the
 * surface callbacks set, and resumed, which onPause and onResume set, are both true. Layer
 * commands are passed on to the command listener, and video schemes show the progress view until
 * onVideoStarted.
 */
package com.prinedex.theme.liveback2d;

import com.prinedex.theme.liveback2d.trigger.Layer;

public class LivebackManager implements android.view.SurfaceHolder.Callback, Layer.CommandListener, VideoLivebackDrawer.VideoStartListener
{
	// members
	private android.content.Context context = null;
	private android.view.ViewGroup container = null;
	private android.view.SurfaceView surfaceView = null;
	private android.view.SurfaceHolder holder = null;
	private com.prinedex.theme.liveback2d.setting.LivebackSettingManager settingManager = null;
	
	/**
	 * Set by surfaceChanged and cleared by surfaceDestroyed; it serves as the visibility signal
	 * for tryResume and tryPause.
	 */
	private boolean screenOn = false;
	private int workspaceCount = 0;
	private int currentWorkspace = 0;
	private boolean enabled = false;
	private boolean rolling = false;
	/**
	 * Raised when the workspace count changes, so the next onChangeOffsets pushes the offset even
	 * if its value is unchanged.
	 */
	private boolean offsetsPending = false;
	/**
	 * Starts true, so a scheme can run once its surface appears without a prior onResume.
	 */
	private boolean resumed = true;
	private float offset = 0;
	private android.view.View progressView = null;
	/**
	 * Set in applyScheme; it gates showing and hiding the progress view.
	 */
	private boolean videoScheme = false;
	/**
	 * Only the first setCurrentWorkspace call seeds the offset.
	 */
	private boolean offsetInitialized = false;
	// -1 means no surface format has been requested
	private int pixelFormat = -1;
	
	private String themePath = null;
	private LivebackType scheme = null;
	// the scheme that the loader thread builds, handed to the UI thread by message 100
	private LivebackType loadingScheme = null;
	
	/**
	 * Callback for receiving state changed events.  
	 */
	private LivebackStateCallback stateCallback = null;
	
	/**
	 * A Handler built with no arguments binds to the Looper of the constructing thread, so message
	 * 100 is handled there; construct this manager on the UI thread.
	 */
	private MessageHandler handler = new MessageHandler();
	
	private LivebackCommandListener commandListener;
	
	public LivebackManager( android.content.Context context, android.view.ViewGroup container )
	{
		this.context = context;
		this.container = container;
		// Registers for Layer commands at construction; unloadScheme and onTerminate unregister,
		// and loading a new theme registers again.
		com.prinedex.theme.liveback2d.trigger.Layer.addCommandListener( this );
	}
	
	/**
	 * Sets the setting manager to load a liveback scheme.
	 * @param settingManager
	 */
	public void setSettingManager( com.prinedex.theme.liveback2d.setting.LivebackSettingManager settingManager )
	{
		this.settingManager = settingManager;
	}
	
	/**
	 * Sets the liveback to render on transparent rendering surface.
	 * If the themes uses some pixels with translucent alpha value, it must be called before the theme loaded.
	 */
	public void setTranslucent()
	{
		// The format is applied only when addSurface builds a non-video surface, so it has no
		// effect on a surface that already exists.
		pixelFormat = android.graphics.PixelFormat.TRANSLUCENT;
	}
	
	private void unloadScheme()
	{
		// Disposes the scheme, stops receiving Layer commands and detaches the surface; a later
		// theme load registers again.
		if( scheme != null )
		{
			scheme.dispose();
			scheme = null;
		}
		com.prinedex.theme.liveback2d.trigger.Layer.removeCommandListener( this );
		removeSurface();
	}

	private void applyScheme()
	{
		// Pushes the workspace state that was stored while no scheme existed; the offset is set
		// after prepare.
		scheme.setWorkspaceCount( workspaceCount );
		scheme.setCurrentWorkspace( currentWorkspace );
		scheme.prepare();
		scheme.setOffset( offset );
		// videoScheme must be set before addSurface, because addSurface calls showProgress, which
		// checks it.
		if( scheme.getName().equals( "video" ) )
		{
			videoScheme = true;
		}
		else
		{
			videoScheme = false;
		}
		if( this.enabled )
		{
			addSurface();
		}
	}
	
	private void removeSurface()
	{
		if( surfaceView != null )
		{
			// Hides the progress view before the surface goes away.
			hideProgress();
			container.removeView( surfaceView );
			surfaceView = null;
			holder = null;
		}
	}
	
	private void addSurface()
	{
		if( scheme != null )
		{
			surfaceView = new android.view.SurfaceView( context );
			android.widget.FrameLayout.LayoutParams lp = null;
			// Video surfaces sit behind the window, are placed at the drawer's x and y once its
			// percent sizes are resolved against the container size, and use push buffers. Other
			// schemes draw on top with the optional pixel format.
			if( scheme.getName().equals( "video" ) )
			{
				surfaceView.setZOrderMediaOverlay( false );
				com.prinedex.theme.liveback2d.VideoLivebackDrawer videoDrawer = (com.prinedex.theme.liveback2d.VideoLivebackDrawer) scheme;
				videoDrawer.resolvePercentSizes( container.getWidth(), container.getHeight() );
				lp = new android.widget.FrameLayout.LayoutParams( android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT );
				lp.gravity = android.view.Gravity.LEFT | android.view.Gravity.TOP;
				lp.leftMargin = videoDrawer.getX();
				lp.topMargin = videoDrawer.getY();
				holder = surfaceView.getHolder();
				holder.setType( android.view.SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
				videoDrawer.setStartListener( this );
			}
			else
			{
				surfaceView.setZOrderMediaOverlay( true );
				surfaceView.setZOrderOnTop( true );
				lp = new android.widget.FrameLayout.LayoutParams( android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT );
				lp.gravity = android.view.Gravity.LEFT | android.view.Gravity.TOP;
				holder = surfaceView.getHolder();
				holder.addCallback( this );
				if( pixelFormat != -1 )
				{
					holder.setFormat( pixelFormat );
				}
			}
			// Registering here delivers surfaceChanged and surfaceDestroyed, which drive screenOn.
			holder.addCallback( this );
			scheme.setHolder( holder );
			container.addView( surfaceView, lp );
			// For video schemes the progress view stays visible until onVideoStarted or a pause
			// hides it.
			showProgress();
		}
	}

	@Override
	public void surfaceChanged( android.view.SurfaceHolder holder, int arg1, int arg2, int arg3 )
	{
		// surfaceCreated does nothing, so running waits for the first surfaceChanged, when the
		// surface has a size.
		screenOn = true;
		if( stateCallback != null )
		{
			stateCallback.onScreenOn( this );
		}
		tryResume();
	}

	@Override
	public void surfaceCreated( android.view.SurfaceHolder holder )
	{
	}
	
	@Override
	public void surfaceDestroyed( android.view.SurfaceHolder holder )
	{
		screenOn = false;
		if( stateCallback != null )
		{
			stateCallback.onScreenOff( this );
		}
		tryPause();
	}

	/**
	 * Applies theme package changed.
	 * 
	 * @param theme the new theme package
	 */
	public void onThemeChanged( com.prinedex.theme.themepackage.ThemePackage theme )
	{
		// A null theme only unloads the current scheme.
		themePath = ( theme != null ) ? theme.getPackageName() : null;
		if( scheme != null )
		{
			unloadScheme();
		}
		if( theme != null )
		{
			// Registers again because unloadScheme removed the listener; the parsing happens off
			// this thread.
			com.prinedex.theme.liveback2d.trigger.Layer.addCommandListener( this );
			new ThemeLoaderThread( theme ).start();
		}
	}
	
	/**
	 * Sets the view that is shown while intializing progress.
	 * 
	 * @param progressView the view that is shown while intializing progress.
	 */
	public void setProgressView( android.view.View progressView )
	{
		this.progressView = progressView;
	}
	
	private static void closeQuietly( java.io.Closeable closeable )
	{
		try
		{
			closeable.close();
		}
		catch( java.io.IOException e )
		{
			// ignore
		}
	}

	private final class ThemeLoaderThread extends java.lang.Thread 
	{
		private com.prinedex.theme.themepackage.ThemePackage theme = null;

		public ThemeLoaderThread( com.prinedex.theme.themepackage.ThemePackage theme )
		{			
			this.theme = theme;
		}
		
		public final void run() 
		{
	  		// Runs on its own thread; a theme without liveback.xml leaves no scheme loaded.
	  		String livebackXml = theme.getThemeFile( "liveback.xml" );
			if( livebackXml != null )
			{
		  		java.io.ByteArrayInputStream streamLiveback = null;
		  		try
		  		{
			  		// The string is encoded as UTF-8, and setInput with a null encoding lets the
			  		// parser detect it.
			  		streamLiveback = new java.io.ByteArrayInputStream( livebackXml.getBytes( "UTF-8" ) );
			  		
					if( loadScheme( streamLiveback, theme )==true )
					{
						// Message 100 carries the new scheme to the handler's thread.
						android.os.Message msg = android.os.Message.obtain();
						msg.what = 100;
						msg.obj = loadingScheme;
						handler.sendMessage( msg );
					}
					else
					{
						if( loadingScheme != null )
						{
							// A failed load disposes the partly built scheme.
							loadingScheme.dispose();
						}
						unloadScheme();
					}
		  		}
		  		catch (java.io.UnsupportedEncodingException e)
		  		{
		  			e.printStackTrace();
		  		}
		  		finally
		  		{
		  			closeQuietly( streamLiveback );
		  		}
			}
		}
	}
	
	private boolean loadScheme( java.io.InputStream inputStream, com.prinedex.theme.themepackage.ThemePackage theme )
	{
		android.util.Log.i( "LivebackScheme", "[LivebackManager.loadScheme]" );
		// The scheme is built apart from the one in use, so the UI thread never sees it half-loaded.
		loadingScheme = null;
		try
		{
			org.xmlpull.v1.XmlPullParserFactory xmlPullParserFactory = org.xmlpull.v1.XmlPullParserFactory.newInstance();
			org.xmlpull.v1.XmlPullParser xpp = xmlPullParserFactory.newPullParser();			
			xpp.setInput( inputStream, null );
			
  			int eventType;
  			while( ((eventType=xpp.next())!=org.xmlpull.v1.XmlPullParser.START_TAG) && (eventType!=org.xmlpull.v1.XmlPullParser.END_DOCUMENT) );
  			 
			if( xpp.getEventType()!=org.xmlpull.v1.XmlPullParser.START_TAG ) return false;
			if( !xpp.getName().equals( "liveback" )  ) return false;
			// The root element must carry exactly one attribute, its "type".
			if( xpp.getAttributeCount()!=1 ) return com.prinedex.theme.liveback2d.util.LivebackLog.logErrorAtLine( "incorrect attribute count", xpp.getLineNumber() );
			if( xpp.getAttributeName( 0 ).equals( "type" ) )
			{
				String typeName = xpp.getAttributeValue( 0 );
				loadingScheme = createScheme( typeName );
				if( loadingScheme==null ) return false;
				// The scheme's own loadScheme consumes the rest of the document from the parser.
				if( loadingScheme.loadScheme( xpp, theme )==false ) return false;
			}
			else
			{
				return com.prinedex.theme.liveback2d.util.LivebackLog.logErrorAtLine( "unknown attribute " + xpp.getAttributeName( 0 ), xpp.getLineNumber() );
			}
		}
		catch ( org.xmlpull.v1.XmlPullParserException e )
		{
			e.printStackTrace();
			return false;
		}
		catch( java.io.IOException e )
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	private com.prinedex.theme.liveback2d.LivebackType createScheme( String typeName )
	{
		// Recognised types are page, object, video and complex; any other name returns null and
		// the load fails.
		LivebackType scheme = null;
		if( typeName.equals( "page" ) )
		{
			scheme = new PageLivebackDrawer( context );
		}
		else if( typeName.equals( "object" ) )
		{
			scheme = new ObjectLivebackDrawer( context );
		}
		else if( typeName.equals( "video" ) )
		{
			scheme = new com.prinedex.theme.liveback2d.VideoLivebackDrawer( context );
		}
		else if( typeName.equals( "complex" ) )
		{
			scheme = new CommonLivebackDrawer( context );
		}
		return scheme;
	}
	
	/**
	 * Pauses LivebackManager.
	 */
	public void onPause()
	{
		resumed = false;
		tryPause();
	}

	/**
	 * Resumes LivebackManager.
	 */
	public void onResume()
	{
		resumed = true;
		tryResume();
	}

	private void tryResume()
	{
		// Resumes only when a scheme exists, the surface is up, the host is resumed and the scheme
		// is not already running. Settings are applied only when the setting manager reports a
		// change.
		if( scheme != null && screenOn && resumed && !scheme.isRunning() )
		{
			showProgress();
			if( settingManager != null && settingManager.isChanged() )
			{
				scheme.applySettings( settingManager );
			}
			scheme.resume();
			if( stateCallback != null )
			{
				stateCallback.onResumed( this );
			}
		}
	}
	
	private void tryPause()
	{
		// Pauses as soon as either the surface or the host state is lost while the scheme is
		// running.
		if( ( !screenOn || !resumed ) && scheme != null && scheme.isRunning() )
		{
			hideProgress();
			scheme.pause();
			if( stateCallback != null )
			{
				stateCallback.onPaused( this );
			}
		}
	}
	
	/**
	 * Terminates LivebackManager.
	 */
	public void onTerminate()
	{
		if( scheme != null )
		{
			scheme.dispose();
			scheme = null;
		}
		com.prinedex.theme.liveback2d.trigger.Layer.removeCommandListener( this );
	}

	/**
	 * Applies x offset between the home scroll positions.
	 * 
	 * @param xOffset the currnet Home-scroll ratio of the X axis
	 */
	public void onChangeOffsets( float xOffset )
	{
		if( scheme != null ) 
		{
			// Skips setOffset when the value is unchanged, unless a count change is pending. For
			// example, after the count goes from 5 to 3, onChangeOffsets(0.5) still pushes 0.5.
			if( xOffset != this.offset || offsetsPending )
			{
				this.offset = xOffset;
				scheme.setOffset( xOffset );
				if( offsetsPending ) 
				{
					offsetsPending = false;
				}
			}
		}
	}

	/**
	 * Applies the number of the workspaces.
	 * 
	 * @param workspaceCount the number of the workspaces
	 */
	public void onChangeWorkspaceCount( int workspaceCount )
	{
		// Stored even without a scheme, so applyScheme can push it later.
		this.workspaceCount = workspaceCount;
		if( scheme != null )
		{
			scheme.setWorkspaceCount( workspaceCount );
			offsetsPending = true;
		}
	}
	
	/**
	 * Applies the user's touch event
	 * 
	 * @param event a touch event from Home 
	 */
	public void onTouchEvent( android.view.MotionEvent event )
	{
		if( enabled == true && scheme != null )
		{
			scheme.onTouchEvent( event );
		}
	}
	
	/**
	 * Enables rolling.
	 * 
	 * @param rolling true for enabling rolling
	 */
	public void enableRolling( boolean rolling )
	{
		// Only stored here; isLivebackRolling reads it.
		if( this.rolling != rolling )
		{
			this.rolling = rolling;
		}
	}

	/**
	 * Enables livebackManager.
	 * 
	 * @param enabled true for enabling livebackManager
	 */
	public void enable( boolean enabled )
	{
		if( this.enabled != enabled )
		{
			// With no scheme only the flag changes; applyScheme adds the surface later if the flag
			// is true.
			if( scheme != null && enabled )
			{
				addSurface();
			}
			else if( scheme != null && !enabled )
			{
				removeSurface();
			}
			
			this.enabled = enabled;
		}
	}

	/**
	 * Sets LivebackStateCallback.
	 * 
	 * @param callback LivebackStateCallback to handle the state changes.
	 */
	public void setLivebackStateCallback( LivebackStateCallback callback )
	{
		stateCallback = callback;
	}
	
	private void showProgress()
	{
		if( videoScheme && progressView != null )
		{
			progressView.setVisibility( android.view.View.VISIBLE );
		}
	}
	
	private void hideProgress()
	{
		if( videoScheme && progressView != null
				&& progressView.getVisibility() == android.view.View.VISIBLE )
		{
			progressView.setVisibility( android.view.View.GONE );
		}
	}

	@Override
	public void onVideoStarted()
	{
		hideProgress();
	}

	private final class MessageHandler extends android.os.Handler 
	{
		public final void handleMessage( android.os.Message msg )
		{
			if( msg.what == 100 )
			{
				// Runs on the handler's thread; the state callback hears about the load before
				// applyScheme runs.
				scheme = (LivebackType) msg.obj;
				if( stateCallback != null )
				{
					stateCallback.onThemeLoaded( LivebackManager.this );
				}
				applyScheme();
			}
			super.handleMessage( msg );
		}
	}

	/**
	 * Sets the current workspace of Home
	 * 
	 * @param workspace the current workspace
	 */
	public void setCurrentWorkspace( int workspace )
	{
		currentWorkspace = workspace;
		if( !offsetInitialized )
		{
			// Seeds the offset as the workspace's fraction of the range. With 5 workspaces,
			// workspace 2 gives 2/4 = 0.5; a single workspace gives 0.
			offset = ( workspaceCount == 1 ) ? ( offset = 0 ) : ( offset = (float) workspace / (float)( workspaceCount - 1 ) );
			offsetInitialized = true;
		}
		if( scheme != null )
		{
			scheme.setCurrentWorkspace( workspace );
		}
	}

	/**
	 * Checks if rolling is supported or not.
	 * 
	 * @return {@code true} if rolling is supported
	 */
	public boolean isLivebackRolling()
	{
		if( scheme != null )
		{
			// Rolling is reported only for page schemes, or for looping complex schemes, while
			// rolling is enabled.
			if ( scheme.getName().equals( "page" ) )
			{
				if (rolling) return true;
			} 
			else if ( scheme.getName().equals( "complex" ) )
	    	{
				com.prinedex.theme.liveback2d.CommonLivebackDrawer commonScheme = (com.prinedex.theme.liveback2d.CommonLivebackDrawer) scheme;
				if( commonScheme.isLooping() ) 
				{
					if( rolling )
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Sets the listener to receiving commands.
	 * @param commandListener
	 */
	public void setCommandListener( LivebackCommandListener commandListener )
	{
		this.commandListener = commandListener;
	}
	
	@Override
	public void onCommandReceive( String commandName, Object[] parameters )
	{
		// Commands are dropped while no listener is set.
		if( commandListener != null )
		{
			commandListener.onCommand( commandName, parameters );
		}
	}

}
