/*
 * Adapts a LauncherActivityInfo from the LauncherApps service to the LauncherItem interface by
 * forwarding each call. Icons come from getBadgedIcon, which adds the profile badge for apps in a
 * managed profile.
 */
package com.brisatec.appshare.apkshare.apps;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class LauncherActivityItem extends LauncherItem {
    private LauncherActivityInfo launcherInfo;
    LauncherActivityItem(LauncherActivityInfo activityInfo) {
        launcherInfo = activityInfo;
    }

    public ApplicationInfo getApplicationInfo()
    {
        return launcherInfo.getApplicationInfo();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public Drawable getIcon(int density) {
        // The density is passed straight through; IconCache supplies the launcher's large-icon
        // density here.
        return  launcherInfo.getBadgedIcon(density);
    }

    public ComponentName getComponentName()
    {
        return  launcherInfo.getComponentName();
    }

    @Override
    public long getFirstInstallTime() {
        return launcherInfo.getFirstInstallTime();
    }

    @Override
    public CharSequence getLabel() {
        return launcherInfo.getLabel();
    }
}
