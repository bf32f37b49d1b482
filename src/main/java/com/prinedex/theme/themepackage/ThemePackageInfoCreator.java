/*
 * Rebuilds ThemePackageInfo objects through their Parcel constructor and allocates typed arrays,
 * serving Android's Parcelable mechanism.
 */
package com.prinedex.theme.themepackage;

import android.os.Parcel;
import android.os.Parcelable;

final class ThemePackageInfoCreator implements Parcelable.Creator {

    @Override
    public final ThemePackageInfo createFromParcel(Parcel source) {
        return new ThemePackageInfo(source);
    }

    @Override
    public final ThemePackageInfo[] newArray(int size) {
        return new ThemePackageInfo[size];
    }
}
