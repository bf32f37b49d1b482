package com.prinedex.theme.liveback2d.trigger;

import com.prinedex.theme.liveback2d.transition.Transition;

/**
 * {@link SchemeHost} is the host interface through which schemes apply
 * transitions and effects and look up their keys.
 */
public interface SchemeHost extends ActionHost {

	/**
	 * Applies a new transition.
	 * 
	 * @param trans The new transition to be applied
	 * @param forced The flag forcing the transition to be applied
	 */
	void applyLayer(Transition trans, boolean forced);

	/**
	 * Applies an effect state.
	 * 
	 * @param key The key for the effect
	 * @param param1 The first parameter of the effect
	 * @param param2 The second parameter of the effect
	 */
	void applyEffect(String key, int param1, int param2);

	/**
	 * Checks whether the given key is known to this host.
	 * 
	 * @param key The key to be checked for a match
	 * @return Whether the key exists
	 */
	boolean hasKey(String key);

	/**
	 * Looks up the index that belongs to the given key.
	 * 
	 * @param key The key to look up
	 * @return The index for the key
	 */
	int findIndex(String key);

	/**
	 * Resets the host.
	 */
	void reset();

	/**
	 * Prepares the host.
	 */
	void prepare();

	/**
	 * Refreshes the host.
	 */
	void refresh();

}
