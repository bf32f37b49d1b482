package com.prinedex.theme.liveback2d.trigger;

/**
 * A {@link LivebackSurface} that can also be removed from its host.
 */
public interface LivebackRenderer extends LivebackSurface {

	/**
	 * Removes this renderer from its host.
	 */
	void remove();

}
