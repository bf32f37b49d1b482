/*
 * Loads a theme's setting scheme into an ordered list of sections, and stores and reads each
 * setting's value in SharedPreferences. The scheme comes either from the asset file
 * themes/<themeName>/setting.xml or from a compiled XML resource. In both cases parseScheme checks
 * the element nesting and hands each section element to LivebackSection.parse. save, saveString
 * and restore build a preference key from the positions of the section and the setting, so a
 * scheme must be loaded before values can be stored or read. setPreferences and execute tell the
 * optional ChangeListener what happened.
 */
package com.prinedex.theme.liveback2d.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.prinedex.theme.liveback2d.util.LivebackLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LivebackSettingManager {

	private static final String THEMES_FOLDER = "themes";
	/**
	 * Keys come from positions, not ids: the setting at index 2 of section 1 is stored as
	 * "item_1_2". Reordering sections or settings in the XML therefore makes a setting read
	 * another setting's stored value.
	 */
	private static final String ITEM_KEY_FORMAT = "item_%d_%d";
 	private Context context;
    /**
     * Holds LivebackSection objects in document order, and each one's index is part of its
     * preference key. Sections are only ever appended, so calling loadSetting twice adds a second
     * copy instead of replacing the first.
     */
    private ArrayList sections = new ArrayList();
    private SharedPreferences preferences = null;
    /**
     * Records the setting most recently passed to save, or to saveString when preferences was
     * non-null.
     */
    private LivebackSetting lastSetting = null;
    private ChangeListener changeListener = null;
    /**
     * Only setPreferences sets this, and no code in this class resets it.
     */
    private boolean changed = false;
    
    public LivebackSettingManager(Context context, SharedPreferences prefs) {
    	this.context = context;
    	preferences = prefs;
    }
    public void setPreferences(SharedPreferences prefs) {
    	preferences = prefs;
    	changed = true;
    	if (changeListener != null) {
    		changeListener.onSettingChanged();
    	}
    }
    public void clear() {
    	context = null;
    	if (preferences !=null) {
    		preferences.registerOnSharedPreferenceChangeListener(null);    		
    	}
    	preferences = null;
    	// Each section is cleared before the list is emptied; afterwards context and preferences
    	// are null as well.
    	for (Iterator iter = sections.iterator(); iter.hasNext();) {
    		((LivebackSection)iter.next()).clear();
    	}
    	sections.clear();
    }
    public int getSectionCount() {
    	return sections.size();
    }
    public LivebackSection getSection(int index) {
    	return (LivebackSection) sections.get(index);
    }
    public int getSectionIndex(LivebackSection section) {
    	return sections.indexOf(section);
    }
    public interface ChangeListener {
    	public void onSettingChanged();
    	public void onSettingExecuted();
    }
    public void setChangeListener(ChangeListener listener) {
    	changeListener = listener;
    }
    /**
     * The setting argument is not used; the call only fires onSettingExecuted.
     */
    public void execute(LivebackSetting livebackSetting) {
    	if (changeListener != null) {
    		changeListener.onSettingExecuted();
    	}
    }
	/**
	 * Returns false for a null or empty name, for an asset that could not be read, or for a failed
	 * parse. Parse exceptions are caught and turned into false.
	 */
	public boolean loadSetting (String themeName) {
		if (themeName == null || themeName.length() == 0) {
			return false;
		}
		String settingString = readSettingXml(themeName);
		if (settingString == null) return false;
		boolean bSucceed = false;
		
		try {
			// The text is encoded back to UTF-8 bytes; passing a null encoding lets the pull
			// parser detect the encoding itself.
			ByteArrayInputStream isSetting = new ByteArrayInputStream(settingString.getBytes("UTF-8"));
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(isSetting, null);	
			
			bSucceed = parseScheme(parser);
		} catch (Exception e) {
			e.printStackTrace();			
			bSucceed = false;
		}
		return bSucceed;
	}

	public boolean loadSetting(int documentID) {
		Resources resources = context.getResources();
		// Resources.getXml throws NotFoundException for an unknown id, and this method does not
		// catch it.
		XmlResourceParser parser = resources.getXml(documentID);
		boolean bSucceed = parseScheme(parser);
		return bSucceed;		
	}
	/**
	 * Returns without writing when the setting's section is not in this manager or the setting is
	 * not in its section. commit writes synchronously, and lastSetting is updated even when
	 * preferences is null.
	 */
	public void save(LivebackSetting setting, int value) {
		LivebackSection section = setting.getSection();
		int sectionIndex = getSectionIndex(section);
		int settingIndex = section.getSettingIndex(setting);
		if (sectionIndex < 0 || settingIndex < 0) {
			return;
		}
		String key = String.format(ITEM_KEY_FORMAT, sectionIndex, settingIndex);		
		lastSetting = setting;
		if (preferences != null){
			Editor editor = preferences.edit();
			editor.putInt(key, value);
			editor.commit();
		}
	}
	/**
	 * Uses the same key scheme as save, but stores a String, and sets lastSetting only when
	 * preferences exist.
	 */
	public void saveString(LivebackSetting setting, String value) {
		LivebackSection section = setting.getSection();
		int sectionIndex = getSectionIndex(section);
		int settingIndex = section.getSettingIndex(setting);
		if (sectionIndex < 0 || settingIndex < 0) {
			return;
		}
		String key = String.format(ITEM_KEY_FORMAT, sectionIndex, settingIndex);		
		if (preferences != null){
			lastSetting = setting;
			Editor editor = preferences.edit();
			editor.putString(key, value);
			editor.commit();
		}
	}
	/**
	 * Yields -1 when the setting is not found, when preferences is null, or when the key was never
	 * saved, so a real stored value of -1 cannot be told apart from "unset".
	 */
	public int restore(LivebackSetting setting) {
		LivebackSection section = setting.getSection();
		int sectionIndex = getSectionIndex(section);
		int settingIndex = section.getSettingIndex(setting);
		int value;
		if (sectionIndex < 0 || settingIndex < 0) {
			value = -1;
		} else {
			String key = String.format(ITEM_KEY_FORMAT, sectionIndex, settingIndex);
			value = preferences != null ? preferences.getInt(key, -1) : -1;
		}
		return value;
	}
	public boolean isChanged() {
		return changed;
	}
	/**
	 * Reads the whole asset into a String in chunks of 1024 chars. It returns null when the asset
	 * cannot be opened or read, because the IOException is caught.
	 */
	private String readSettingXml(String themeName) {
		AssetManager assetManager = context.getAssets();
		
		String settingFilename = THEMES_FOLDER + File.separator + themeName
				+ File.separator + "setting.xml";
		String data = null;
		InputStream is = null;
		try {
			is = assetManager.open(settingFilename);
			if (is == null)
				return null;
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];
			Reader reader = new BufferedReader(
					new InputStreamReader(is, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
			data = writer.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(is);
		}
		return data;
	}
	/**
	 * Close failures are ignored so that they cannot hide the result already read.
	 */
	private static void closeQuietly(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException ignored) {
		}
	}
	/**
	 * Skips forward to the first start tag; a document with none fails. A stack of element names
	 * enforces that livebackSetting is the root and that each section is its direct child. Any
	 * other start tag fails at once. Text events are ignored. The method succeeds when the end tag
	 * of livebackSetting closes the stack. Sections added before a later failure stay in the list.
	 */
	private boolean parseScheme(XmlPullParser parser) {
		try {
			while (parser.next() != XmlPullParser.START_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				// Nothing to do
			}
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				return false;
			}
			
			ArrayList stackElementName = new ArrayList();
			String currentElementName;
			int eventType;
			while (true) {
				eventType = parser.getEventType();
				currentElementName = parser.getName();
				if (eventType == XmlPullParser.START_TAG) {
					if (currentElementName.equals(LivebackSettingScheme.ELEMENT_LIVEBACKSETTING)) {
						if (stackElementName.size() != 0) {
							// The error is logged through LivebackLog, and its return value
							// becomes the parse result.
							return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
						}
						stackElementName.add(currentElementName);
					} else if (currentElementName.equals(LivebackSettingScheme.ELEMENT_LIVEBACKSETTING_SECTION)) {
						// A section that comes before any livebackSetting makes get(-1) throw; the
						// catch below turns that into a failure.
						if (!((String)stackElementName.get(stackElementName.size() -1 )).equals(LivebackSettingScheme.ELEMENT_LIVEBACKSETTING)) {
							return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
						}
						// LivebackSection.parse moves the parser forward itself. Section names are
						// never pushed onto the stack, so where it leaves the parser decides what
						// the next() call below sees.
						LivebackSection section = new LivebackSection(this);
						if (section.parse(parser) == false) {
							return false;
						}
						sections.add(section);
					} else {
						return false;
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String top = (String)stackElementName.get(stackElementName.size() -1);
					// An end tag must match the innermost open element pushed here, otherwise the
					// scheme is rejected.
					if (!top.equals(parser.getName())) {
						return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());					
					}
					stackElementName.remove(stackElementName.size()-1);
					if (top.equals(LivebackSettingScheme.ELEMENT_LIVEBACKSETTING)) {
						return true;
					}
				}
				parser.next();
			} 
		} catch (Exception e) {
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		}
	}
}
