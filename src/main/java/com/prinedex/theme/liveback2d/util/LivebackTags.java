/*
 * Pairs a boolean switch with a log tag for each subsystem: general, component, scheme, object,
 * action, function, updater and setting. SCHEME_TAG is the tag LivebackLog writes every parse
 * error under, and LIVEBACK_DEBUG and SCHEME_DEBUG are the only switches set on. Being
 * compile-time constants, the switches let code they guard be dropped at compile time when false.
 */
package com.prinedex.theme.liveback2d.util;

public final class LivebackTags {
	// Flags
	public static final boolean LIVEBACK_DEBUG = true;
	
	// Tags
	public static final String LIVEBACK_TAG = "Liveback";
	
	// Flags
	public static final boolean COMPONENT_FLAG = false;
	
	// Tags
	public static final String COMPONENT_TAG = "LivebackComponent";
	
	// Flags
	public static final boolean SCHEME_DEBUG = true;
	
	// Tags
	public static final String SCHEME_TAG = "LivebackScheme";
	
	// Flags
	public static final boolean OBJECT_DEBUG = false;
	
	// Tags
	public static final String OBJECT_TAG = "LivebackObject";
	
	// Flags
	public static final boolean COMPONENT_DEBUG = false;
	
	// Flags
	public static final boolean ACTION_DEBUG = false;
	
	// Tags
	public static final String ACTION_TAG = "LivebackAction";
	
	// Flags
	public static final boolean FUNCTION_DEBUG = false;
	
	// Tags
	public static final String FUNCTION_TAG = "LivebackFunction";
	
	// Flags
	public static final boolean UPDATER_DEBUG = false;
	
	// Tags
	public static final String UPDATER_TAG = "LivebackUpdater";
	
	// Flags
	public static final boolean SETTING_DEBUG = false;
	
	// Tags
	public static final String SETTING_TAG = "LivebackSetting";
}
