package com.prinedex.theme.liveback2d;

/**
 * LivebackStateCallback represents callback for receiving events that changes over LivebackManager.
 */
public interface LivebackStateCallback
{
	/**
	 * Called when the livebackManager is resumed
	 * 
	 * @param livebackManager the changed manager
	 */
	public void onResumed( LivebackManager livebackManager );

	/**
	 * Called when the livebackManager is paused
	 * 
	 * @param livebackManager the changed manager
	 */
	public void onPaused( LivebackManager livebackManager );

	/**
	 * Called when the screen of livebackManager is off
	 * 
	 * @param livebackManager the changed manager
	 */
	public void onScreenOff( LivebackManager livebackManager );

	
	/**
	 * Called when the screen of livebackManager is on
	 * 
	 * @param livebackManager the changed manager
	 */
	public void onScreenOn( LivebackManager livebackManager );
	
	/**
	 * Called when new theme is loaded.
	 * 
	 * @param livebackManager the changed manager
	 */
	public void onThemeLoaded( LivebackManager livebackManager );
	
}
