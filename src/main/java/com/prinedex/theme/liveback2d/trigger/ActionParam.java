package com.prinedex.theme.liveback2d.trigger;

/**
 * Holds one evaluated parameter; only the fields that match the expression's type are set, and the
 * others keep their defaults.
 */
public final class ActionParam {

	private boolean booleanValue;
	private String stringValue;
	private long longValue;
	private float floatValue;
	
	public final void setBoolean(boolean booleanValue) {
		this.booleanValue = booleanValue;
	}
	
	public final void setString(String stringValue) {
		this.stringValue = stringValue;
	}
	
	public final void setLong(long longValue) {
		this.longValue = longValue;
	}
	
	public final void setFloat(float floatValue) {
		this.floatValue = floatValue;
	}
	
	public final boolean getBoolean() {
		return this.booleanValue;
	}
	
	public final String getString() {
		return this.stringValue;
	}
	
	public final long getLong() {
		return this.longValue;
	}
	
	public final float getFloat() {
		return this.floatValue;
	}
}
