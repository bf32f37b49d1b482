package com.prinedex.theme.liveback2d.trigger;

/**
 * A {@link LivebackSurface} that can also refresh its layout.
 */
public interface LivebackRenderer extends LivebackSurface {

	/**
	 * Refreshes the layout of this renderer.
	 */
	void refreshLayout();

}
