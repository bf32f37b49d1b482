/*
 * Declares what a theme source must provide: opening a named theme for a package, and reading its
 * assets, files, drawables and package info. ThemeManager uses it through an AssetThemePackage.
 */
package com.prinedex.theme.themepackage;

import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;

import java.io.Closeable;
import java.util.ArrayList;

public abstract class ThemePackage implements Closeable {

    protected ThemePackage() {}

    /**
     * The ThemeManager passed to open is the manager that owns the package.
     */
    public abstract boolean open(String themeName, String packageName, ThemeManager manager);
	public abstract boolean isOpen();
	@Override
	public abstract void close();
	public abstract AssetFileDescriptor openAsset(String filePath);
	public abstract String getThemeFile(String fileName);
	public abstract Drawable loadDrawable(String fileName, boolean useCache);
    public abstract String getPackageName();
    public abstract String getThemeName();
    public abstract ThemePackageInfo loadInfo(String themeName, String packageName);
    public abstract ArrayList loadInfos(String themeName);
}
