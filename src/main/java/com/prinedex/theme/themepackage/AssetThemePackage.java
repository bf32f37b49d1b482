/*
 * Loads theme resources from the app's assets, laid out as themes/<packageName>/ or, when a theme
 * name is given, themes/<themeName>/<packageName>/. open() accepts a package only if loadInfo
 * parses its liveback_info.xml, and only then stores themeName and packageName. loadDrawable,
 * getThemeFile and openAsset build their paths from those two fields, so they depend on a
 * successful open(); loadDrawable returns null while none is open. loadInfos lists a directory and
 * keeps every entry whose info file parses. Decoded drawables are cached by file name until
 * close() or the next successful open().
 */
package com.prinedex.theme.themepackage;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

public final class AssetThemePackage extends ThemePackage {
	private static final String TAG = "ThemeService";
	
	/**
	 * Root asset directory; every path this class builds starts with it.
	 */
	private static final String THEMES_DIR = "themes";

	/**
	 * Each package directory must hold this file; a package counts as present only when loadInfo
	 * gets a non-null result from parsing it.
	 */
	private static final String INFO_FILE_NAME = "liveback_info.xml";

	private static final boolean DEBUG = true;

	private static final boolean VERBOSE = false;

	private AssetManager assets;

	private Context context;

	/**
	 * Null or empty means no package is open; isOpen and loadDrawable test exactly this. It starts
	 * empty and close() sets it to null.
	 */
	private String packageName = "";

	/**
	 * Optional directory level between themes and the package; null or empty selects
	 * themes/<packageName>.
	 */
	private String themeName;

	/**
	 * Keyed by file name only, so entries are valid only for the package open when they were
	 * stored; close() and opening another package clear it.
	 */
	private HashMap drawableCache = new HashMap();
	
	/**
	 * After this, isOpen is false and loadDrawable returns null until open succeeds again.
	 */
	@Override
	public final void close() {
		if (drawableCache != null) {
			drawableCache.clear();
		}

		themeName = null;
		packageName = null;
	}

	@Override
	public final String getThemeName() {
		return themeName;
	}
	
	@Override
	public final String getPackageName() {
		return packageName;
	}

	public AssetThemePackage(Context context) {
		this.context = context;
		this.assets = context.getAssets();
	}

	@Override
	public final Drawable loadDrawable(final String fileName, boolean useCache) {
		Drawable drawable = null;
		
		// With no open package, nothing is looked up or cached.
		if (packageName == null || packageName.length() == 0) {
			return null;
		}

		// A cache hit is returned even when useCache is false, and a cached null (from a failed
		// decode) is returned as null without retrying.
		if (drawableCache.containsKey(fileName)) {
			return (Drawable) drawableCache.get(fileName);
		}

		InputStream is = null;

		final String filePath;
		// Example: themeName "dark", packageName "clock", fileName "bg.png" gives
		// themes/dark/clock/bg.png; with no theme name it gives themes/clock/bg.png.
		if (themeName == null || themeName.length() == 0) {
			filePath = THEMES_DIR + File.separator + packageName + File.separator + fileName;
		} else {
			filePath = THEMES_DIR + File.separator + themeName + File.separator + packageName + File.separator + fileName;
		}

		try {
			is = assets.open(filePath);

			drawable = decodeDrawable(is, fileName);

			// Only cached loads are stored; other callers get a fresh decode each time.
			if (useCache) {
				drawableCache.put(fileName, drawable);
			}

			return drawable;
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(is);
		}

		return null;
	}

	/**
	 * Only names ending exactly in ".png" or ".jpg" are decoded (case-sensitive, so ".PNG" is
	 * not); any other name returns null, which loadDrawable still caches when useCache is true.
	 */
	private Drawable decodeDrawable(final InputStream is, final String fileName) {
		Drawable drawable = null;
		
		if (fileName.endsWith(".png") || fileName.endsWith(".jpg")) {
			final BitmapFactory.Options o = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel instead of 4, halving image memory at the cost of
			// alpha.
			o.inPreferredConfig = Bitmap.Config.RGB_565;

			try {
				drawable = Drawable.createFromResourceStream(null, null, is, fileName, o);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		// Scales the bitmap to the screen density so the image is not drawn at its raw pixel
		// size.
		if (drawable != null && drawable instanceof BitmapDrawable) {
			((BitmapDrawable) drawable).setTargetDensity(context.getResources()
					.getDisplayMetrics());
		}

		return drawable;
	}

	@Override
	public final String getThemeFile(String fileName) {
		final String filePath;
		if (themeName == null || themeName.length() == 0) {
			filePath = THEMES_DIR + File.separator + packageName + File.separator + fileName;
		} else {
			filePath = THEMES_DIR + File.separator + themeName + File.separator + packageName + File.separator + fileName;
		}

		InputStream is = null;
		try {
			is = assets.open(filePath);
			if (is == null) {
				return "";
			}

			final StringWriter sw = new StringWriter();
			final char[] buffer = new char[1024];

			final Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			int n;

			while ((n = reader.read(buffer)) != -1) {
				sw.write(buffer, 0, n);
			}

			return sw.toString();
		} catch (final IOException e) {
			Log.d(TAG, e.getMessage());
		} finally {
			closeQuietly(is);
		}

		return "";
	}

	@Override
	public final boolean isOpen() {
		return packageName != null && packageName.length() > 0;
	}

	@Override
	public final boolean open(final String themeName, final String packageName, final ThemeManager manager) {
		if (DEBUG) {
			Log.d(TAG, "openTheme(" + themeName + ", " + packageName);
			Log.d(TAG, "this : " + this);
		}

		// A null manager or empty packageName also resets any theme that was open before.
		if (manager == null || packageName == null || packageName.length() == 0) {
			if (DEBUG) {
				Log.d(TAG, "tm : " + manager + " themeName : " + themeName + (themeName == null ? 0 : themeName.length()));
			}

			close();

			return false;
		}

		final ThemePackageInfo tpi = loadInfo(themeName, packageName);
		if (tpi == null) {
			if (DEBUG) {
				Log.d(TAG, "tpi : " + tpi);
			}

			return false;
		}

		this.themeName = themeName;
		this.packageName = packageName;
		// Cache keys are bare file names, so without this the new package's "bg.png" would return
		// the old package's drawable.
		drawableCache.clear();

		return true;
	}

	private static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ioe) {
			// ignore
		}
	}

	@Override
	public final ArrayList loadInfos(final String themeName) {
		final String filePath;
		if (themeName == null || themeName.length() == 0) {
			filePath = THEMES_DIR;
		} else {
			filePath = THEMES_DIR + File.separator + themeName;
		}
		
		if (DEBUG) {
			Log.d(TAG, "[AssetThemePackage]loadThemePackageInfo filePath=" + filePath);
		}

		ArrayList themes = null;

		String[] themeList;
		try {
			themeList = assets.list(filePath);
		} catch (final IOException e) {
			e.printStackTrace();

			if (DEBUG) {
				Log.d(TAG, "[AssetThemePackage]loadThemePackageInfo themeList=null");
			}

			return null;
		}

		if (DEBUG) {
			Log.d(TAG, "[AssetThemePackage]loadThemePackageInfo themeList=" + themeList);
			Log.d(TAG, "[AssetThemePackage]loadThemePackageInfo themeList size=" + themeList.length);
		}

		if (themeList == null) {
			return null;
		}

		for (int ii = 0; ii < themeList.length; ii++) {
			if (DEBUG) {
				Log.d(TAG, "[AssetThemePackage]loadThemePackageInfo themeList(" + ii + ") = " + themeList);
			}

			// Each listed entry is tried as a package name under the same theme; entries without a
			// parseable info file are skipped.
			final ThemePackageInfo tpi = loadInfo(themeName, themeList[ii]);
			if (tpi != null) {
				// The list is created lazily, which is why no match yields null.
				if (themes == null) {
					themes = new ArrayList();
				}

				themes.add(tpi);
			}
		}

		return themes;
	}

	@Override
	public final ThemePackageInfo loadInfo(final String themeName, final String packageName) {
		if (packageName == null || packageName.length() == 0) {
			return null;
		}

		final String filePath;
		if (themeName == null || themeName.length() == 0) {
			filePath = THEMES_DIR + File.separator + packageName;
		} else {
			filePath = THEMES_DIR + File.separator + themeName + File.separator + packageName;
		}

		return parseThemeInfoFile(packageName, filePath);
	}

	/**
	 * Reads the entire info file into memory as UTF-8 through a 262144-char buffer and passes the
	 * text to ThemePackageInfo.parse; any exception, including a missing file, yields null.
	 */
	private ThemePackageInfo parseThemeInfoFile(final String packageName, final String filePath) {
		InputStream is = null;

		BufferedInputStream iss = null;
		InputStreamReader isr = null;

		final String liveBackInfoFilePath = filePath + File.separator + INFO_FILE_NAME;
		try {
			is = assets.open(liveBackInfoFilePath);

			if (DEBUG) {
				Log.d(TAG, "[AssetThemePackage]loadThemePackageInfo is=" + is);
			}

			iss = new BufferedInputStream(is);
			isr = new InputStreamReader(iss, "utf-8");

			final StringBuilder sb = new StringBuilder();
			final char[] buff = new char[1024 * 256];

			while (true) {
				final int num = isr.read(buff);
				if (num == -1) {
					break;
				}
				sb.append(buff, 0, num);
			}

			return ThemePackageInfo.parse(packageName, sb.toString());
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(is);
			closeQuietly(iss);
			closeQuietly(isr);
		}

		return null;
	}

	@Override
	public final AssetFileDescriptor openAsset(final String fileName) {
		Log.d(TAG, "openResourceFileDescriptor(" + fileName + ") called");

		final String filePath;
		if (themeName == null || themeName.length() == 0) {
			filePath = THEMES_DIR + File.separator + packageName + File.separator + fileName;
		} else {
			filePath = THEMES_DIR + File.separator + themeName + File.separator
					+ packageName + File.separator + fileName;
		}

		AssetFileDescriptor afd = null;

		try {
			afd = assets.openFd(filePath);
			Log.d(TAG, "openResourceFileDescripter return " + afd.getParcelFileDescriptor());
		} catch (final IOException e) {
			e.printStackTrace();
		}

		// The caller owns the returned descriptor and must close it.
		return afd;
	}

}
