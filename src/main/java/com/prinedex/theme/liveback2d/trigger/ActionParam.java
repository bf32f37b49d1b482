package com.prinedex.theme.liveback2d.trigger;

/**
 * Holds one evaluated parameter; only the fields that match the expression's type are set, and the
 * others keep their defaults.
 */
public final class ActionParam {

	private boolean enabled;
	private String name;
	private long time;
	private float value;
	
	public final void setEnabled(boolean b) {
		this.enabled = b;
	}
	
	public final void setName(String name) {
		this.name = name;
	}
	
	public final void setTime(long time) {
		this.time = time;
	}
	
	public final void setValue(float value) {
		this.value = value;
	}
	
	public final boolean isEnabled() {
		return this.enabled;
	}
	
	public final String getName() {
		return this.name;
	}
	
	public final long getTime() {
		return this.time;
	}
	
	public final float getValue() {
		return this.value;
	}
}
