/*
 * Receives commands that LivebackManager passes on, each with its parameter array.
 */
package com.prinedex.theme.liveback2d;

public interface LivebackCommandListener
{
	public void onCommand( String command, Object[] parameters );
}
