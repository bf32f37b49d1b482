/*
 * Holds a theme package's metadata and parses it from text with regular expressions instead of an
 * XML parser. It can also be passed between components as a Parcelable.
 */
package com.prinedex.theme.themepackage;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThemePackageInfo implements Parcelable {
	private static final String TAG = "ThemePackageInfo";
	/**
	 * Parcel uses this creator to rebuild instances from the data that writeToParcel writes.
	 */
	public static final Parcelable.Creator CREATOR = new ThemePackageInfoCreator(); 
	
	public String packageName = "";
	public String label = "";
	public int versionCode = 0;
	public String versionName ="1.0";
	public String description = "";
	public String marketType="";
	public String parentPackageName="";
	public String packageType = "";

	public ThemePackageInfo(){};
	
	/**
	 * Fields must be read in exactly the order writeToParcel writes them. packageType is not part
	 * of the parcel, so it keeps its default "" here.
	 */
	ThemePackageInfo(Parcel p) {
		this.packageName = p.readString();
		this.label = p.readString();
		this.versionCode = p.readInt();
		this.versionName = p.readString();
		this.description = p.readString();
		this.marketType = p.readString();
		this.parentPackageName = p.readString();
	}

	private void dump() {
		Log.d(TAG, "--ThemePackageInfo dump BEGIN--");
		Log.d(TAG, "packageName : " + this.packageName);
		Log.d(TAG, "label : " + this.label);
		Log.d(TAG, "versionCode : " + this.versionCode);
		Log.d(TAG, "versionName : " + this.versionName);
		Log.d(TAG, "description : " + this.description);
		Log.d(TAG, "marketType : " + this.marketType);
		Log.d(TAG, "parentPkgName : " + this.parentPackageName);
		Log.d(TAG, "packageType : " + this.packageType);
		Log.d(TAG, "--ThemePackageInfo dump END--");
	}	
	@Override
	public int describeContents() {	
		return 0;
	}    
	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(this.packageName);
		p.writeString(this.label);
		p.writeInt(versionCode);
		p.writeString(this.versionName);
		p.writeString(this.description);
		p.writeString(this.marketType);
		p.writeString(this.parentPackageName);
	}
	/**
	 * Takes the first match of each tag; because "." does not match newlines, a value that spans
	 * lines is not found. The label uses the locale-specific tag first, then the plain one. The
	 * description falls back from locale to plain to _en. Fields with no match keep their
	 * defaults, and the method returns null when no label is found.
	 */
	public static ThemePackageInfo parse(String packageName, String data) {
		ThemePackageInfo retInfo = new ThemePackageInfo();
		retInfo.packageName = packageName;
		// Takes the first two characters of the locale string, so "fr_FR" gives "fr" and the
		// method looks for <theme-name_fr>.
		String langCode = Locale.getDefault().toString().substring(0, 2);
		Pattern patternVersName = Pattern.compile("<versionName>(.+?)</versionName>");
		Pattern patternVersCode = Pattern.compile("<versionCode>(.+?)</versionCode>");
		Pattern patternLocaleName = Pattern.compile("<theme-name_" + langCode + ">(.+?)</theme-name_" + langCode + ">");
		Pattern patternName = Pattern.compile("<theme-name>(.+?)</theme-name>");
		Pattern patternLocaleDesc = Pattern.compile("<theme-description_" + langCode + ">(.+?)</theme-description_" + langCode + ">");
		Pattern patternDesc = Pattern.compile("<theme-description>(.+?)</theme-description>");
		Pattern patternEnglishDesc = Pattern.compile("<theme-description_en>(.+?)</theme-description_en>");

		Pattern marketType = Pattern.compile("<marketType>(.+?)</marketType>");
		Pattern parentPkgName = Pattern.compile("<parentPkgName>(.+?)</parentPkgName>");
		Pattern packageType = Pattern.compile("<packageType>(.+?)</packageType>");
		
		Matcher m = patternVersName.matcher(data);
		if (m.find()) {
			retInfo.versionName = m.group(1);
		}
		m = patternVersCode.matcher(data);
		if (m.find()) {
			try {
				// A non-numeric code such as "1.2" throws, and versionCode stays 0.
				retInfo.versionCode = Integer.parseInt(m.group(1));
			} catch (NumberFormatException e) {
				// keep the default version code
			}		
		}		
		
		m = patternLocaleName.matcher(data);
		if (m.find()) {			
			retInfo.label = m.group(1);
		} else {
			m = patternName.matcher(data);
			if (m.find()) {
				retInfo.label = m.group(1);
			}
		}

		m = patternLocaleDesc.matcher(data);
		if (m.find()) {
			retInfo.description = m.group(1);
		} else {
			m = patternDesc.matcher(data);
			if (m.find()) {
				retInfo.description = m.group(1);
			} else {
				m = patternEnglishDesc.matcher(data);
				if (m.find()) {
					retInfo.description = m.group(1);
				}
			}
		}

		m = marketType.matcher(data);
		if (m.find()) {
			retInfo.marketType = m.group(1);
		}
		m = parentPkgName.matcher(data);
		if (m.find()) {
			retInfo.parentPackageName = m.group(1);
		}
		m = packageType.matcher(data);
		if (m.find()) {
			retInfo.packageType = m.group(1);
		}
		
		// A label is the only field required; without one the whole result is discarded.
		if (retInfo.label == null || retInfo.label.length() <= 0) {
			Log.w(TAG,"xml data extraction failed.");
			retInfo = null;
		}
		return retInfo;
	}
}
