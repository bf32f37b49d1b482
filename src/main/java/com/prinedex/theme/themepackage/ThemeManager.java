/*
 * Finds the themes bundled under the assets folder "themes", decodes their preview images, and
 * passes opening, closing and metadata loading on to one AssetThemePackage. That package is
 * created in the constructor and lives as long as the manager. Only one theme is open at a time,
 * because openTheme and closeTheme act on that single package.
 */
package com.prinedex.theme.themepackage;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * An entry point of theme package system. This loads a theme package and
 * manages those data (resources, assets, properties, etc).
 */
public class ThemeManager {

	private static final String THEMES_FOLDER = "themes";
	private final Context context;
	private ThemePackage themePackage;
    private AssetManager assets;

	public ThemeManager(Context context) {
		this.context = context;
		themePackage = new AssetThemePackage(context);
        assets = context.getAssets();
	}

	/**
	 * Counts the subfolders of themes that have at least one entry. A plain file lists as empty
	 * and is not counted. On IOException the count reached so far is returned.
	 */
	public int getThemeCount() {
		int count = 0;
		try {
			String[] themeNames = assets.list(THEMES_FOLDER);
			for (int i = 0; i < themeNames.length; i++) {
				String[] temp = assets.list(THEMES_FOLDER + File.separator + themeNames[i]);
				if (temp.length > 0) {
					++count;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return count;
	}
	/**
	 * Lists the themes with the same test that getThemeCount uses, so the array is sized by a
	 * first pass and filled by a second. It returns null rather than an empty array when there are
	 * no themes.
	 */
	public String[] getThemes() {
        int index= 0;
    	int count = getThemeCount();
	    String[] result = count == 0 ? null : new String[count];
	    if (result != null) {
		    try {
		    	String[] themeNames = assets.list(THEMES_FOLDER);
		    	for (int i = 0; i < themeNames.length; i++) {
		    		String[] temp = assets.list(THEMES_FOLDER + File.separator + themeNames[i]);
		    		if (temp.length > 0) {
		    			result[index++] = themeNames[i];
		    		}
		    	}
		    } catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    return result;
	}
	public ThemePackage getThemePackage() {
		return themePackage;
	}
	public boolean isOpen() {
		return themePackage.isOpen();
	}
	public boolean openTheme(String themeName, String packageName) {
		return themePackage.open(themeName, packageName, this);
	}
	public void closeTheme() {
		themePackage.close();
	}
	/**
	 * Opens themes/<themeName>/preview.jpg and returns null if the file is missing or cannot be
	 * decoded.
	 */
	public Drawable getPreview(String themeName) {
		String path = THEMES_FOLDER + File.separator + themeName + File.separator + "preview.jpg";		
		Drawable ret = null;	
		InputStream is = null;
		try {
			is = assets.open(path);
			ret = decodePreview(is);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(is);
		}
		return ret;		
	}
	private Drawable decodePreview(InputStream stream) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888 and drops alpha, which suits
		// an opaque JPEG preview.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		Drawable ret = null;
		try {
			ret = Drawable.createFromResourceStream(null, null, stream, null, options);
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		if(ret!=null && ret instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable)ret;
			// Scales the bitmap for the screen density, because it was decoded without a Resources
			// object.
			bd.setTargetDensity(context.getResources().getDisplayMetrics());
		}
		return ret;
	}
    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
        }
    }
    public ThemePackageInfo loadThemePackageInfo(String themeName, String packageName) {
    	return themePackage.loadInfo(themeName, packageName);
    }
    /**
     * Loads every info entry for the theme, whereas the overload above loads the entry for one
     * named package.
     */
    public ArrayList loadThemePackageInfo(String themeName) {
    	return themePackage.loadInfos(themeName);
    }
   
}
