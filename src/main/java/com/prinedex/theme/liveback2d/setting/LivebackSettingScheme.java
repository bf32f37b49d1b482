/*
 * Names the elements and attributes of the setting XML that parseScheme and the section and
 * setting parsers match against. It also gives the allowed values of the type attribute together
 * with their integer codes.
 */
package com.prinedex.theme.liveback2d.setting;

public class LivebackSettingScheme{
	public static final String ELEMENT_LIVEBACKSETTING = "livebackSetting";
	public static final String ELEMENT_LIVEBACKSETTING_SECTION = "section";
	public static final String ELEMENT_LIVEBACKSETTING_SETTING = "setting";
	public static final String ELEMENT_LIVEBACKSETTING_ITEM = "item";
	public static final String ELEMENT_LIVEBACKSETTING_ACTION = "action";
	
	/**
	 * "title" serves as the attribute name for sections, settings and items alike.
	 */
	public static final String PROPERTY_LIVEBACKSETTING_SECTION_TITLE = "title";
	
	public static final String PROPERTY_LIVEBACKSETTING_SETTING_DESC = "desc";
	public static final String PROPERTY_LIVEBACKSETTING_SETTING_TITLE = "title";
	public static final String PROPERTY_LIVEBACKSETTING_SETTING_ID = "id";
	public static final String PROPERTY_LIVEBACKSETTING_SETTING_TYPE = "type";
	public static final String PROPERTY_LIVEBACKSETTING_SETTING_TYPE_VALUE_CHECK = "check";
	public static final String PROPERTY_LIVEBACKSETTING_SETTING_TYPE_VALUE_DIALOGRADIO = "dialogRadio";
	public static final String PROPERTY_LIVEBACKSETTING_SETTING_TYPE_VALUE_DIALOGGALLERY = "dialogGallery";
	/**
	 * The array order matches the integer codes below: check is index 0, dialogRadio is 1 and
	 * dialogGallery is 2. A lookup by position therefore yields the type code.
	 */
	public static final String[] PROPERTY_LIVEBACKSETTING_SETTING_TYPE_VALUE = {
		PROPERTY_LIVEBACKSETTING_SETTING_TYPE_VALUE_CHECK, 
		PROPERTY_LIVEBACKSETTING_SETTING_TYPE_VALUE_DIALOGRADIO, 
		PROPERTY_LIVEBACKSETTING_SETTING_TYPE_VALUE_DIALOGGALLERY
	};
	public static final String PROPERTY_LIVEBACKSETTING_ITEM_TITLE = "title";
	public static final String PROPERTY_LIVEBACKSETTING_ITEM_SRC = "src";
	public static final String PROPERTY_LIVEBACKSETTING_ITEM_DEFAULT = "default";
	
	public static final String PROPERTY_LIVEBACKSETTING_ACTION_TARGET = "target";
	public static final String PROPERTY_LIVEBACKSETTING_ACTION_PARAM = "param";
	public static final String PROPERTY_LIVEBACKSETTING_ACTION_COMMAND = "command";
	
	/**
	 * Codes 0 to 2 must stay equal to the positions of the names in the array above.
	 */
	public static final int LIVEBACKSETTING_SETTING_TYPE_CHECK = 0;
	public static final int LIVEBACKSETTING_SETTING_TYPE_DIALOGRADIO = 1;
	public static final int LIVEBACKSETTING_SETTING_TYPE_DIALOGGALLERY = 2;
}
