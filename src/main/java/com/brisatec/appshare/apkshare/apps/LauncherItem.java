/*
 * Common interface over the two ways of listing launcher activities. IconCache and AppEntry read
 * labels, icons, component names and application info only through it.
 */
package com.brisatec.appshare.apkshare.apps;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

abstract public class LauncherItem {
    LauncherItem() {}

    public abstract ApplicationInfo getApplicationInfo();

    public abstract Drawable getIcon(int density);

    public abstract ComponentName getComponentName();

    public abstract long getFirstInstallTime();

    public abstract CharSequence getLabel();
}
