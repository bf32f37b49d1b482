package com.prinedex.theme.liveback2d.trigger;

import com.prinedex.theme.liveback2d.transition.Transition;

/**
 * {@link SchemeHost} is the host interface through which schemes change
 * pages and create and count objects.
 */
public interface SchemeHost extends ActionHost {

	/**
	 * Sets the transition that draws this page; null removes it.
	 * 
	 * @param trans The transition
	 * @param forward The direction the transition runs in
	 */
	void setTransition(Transition trans, boolean forward);

	/**
	 * Creates an object of the named type.
	 * 
	 * @param name The name of the object type
	 * @param x The horizontal position of the object
	 * @param y The vertical position of the object
	 */
	void createObject(String name, int x, int y);

	/**
	 * Links the named page to this one, to change to it.
	 * 
	 * @param name The name of the page
	 * @return Whether the page was found
	 */
	boolean linkPage(String name);

	/**
	 * Counts the objects of the named type.
	 * 
	 * @param name The name of the object type
	 * @return The number of objects
	 */
	int countObjects(String name);

	/**
	 * Attaches the linked page.
	 */
	void attachLinkedPage();

	/**
	 * Draws the next frame.
	 */
	void requestRedraw();

	/**
	 * Puts the linked page in this one's place.
	 */
	void replaceWithLinkedPage();

}
