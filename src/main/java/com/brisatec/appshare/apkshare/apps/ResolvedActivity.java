/*
 * Adapts a ResolveInfo from PackageManager intent resolution to LauncherItem. The ComponentName is
 * built once from the activity's package and class name. The icon, first-install time and label
 * are each looked up through PackageManager on every call. Every lookup that fails falls back to a
 * default: the system app icon or a time of 0.
 */
package com.brisatec.appshare.apkshare.apps;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class ResolvedActivity extends LauncherItem {
    private ActivityInfo  activityInfo;
    private ComponentName componentName;
    private PackageManager packageManager;
    ResolvedActivity(Context context,
                            ResolveInfo resolveInfo) {
        activityInfo = resolveInfo.activityInfo;
        // The activity's package and class name together identify the entry in the adapter and
        // icon cache.
        componentName = new ComponentName(activityInfo.packageName,activityInfo.name);

        packageManager = context.getPackageManager();
    }

    public ApplicationInfo getApplicationInfo()
    {
        return activityInfo.applicationInfo;
    }

    @Override
    public Drawable getIcon(int density) {
        return  loadIconForDensity(density);
    }

    public ComponentName getComponentName()
    {
        return  componentName;
    }

    public Drawable loadIconForDensity(int density)
    { Drawable icon = null;
        // getIconResource returns the activity's own icon, or the application's icon when the
        // activity sets none; 0 means neither is set.
        int iconId = activityInfo.getIconResource();
        if(iconId != 0) {
            Resources resources = null;
            try {
                // The app's own Resources are needed because the icon id belongs to that package,
                // not to this app.
                resources = packageManager.getResourcesForApplication(activityInfo.packageName);
            } catch (PackageManager.NameNotFoundException e) {
            }

            if (resources != null) {
                try {
                    icon = resources.getDrawableForDensity(activityInfo.getIconResource(), density);

                } catch (Resources.NotFoundException e) {

                }
            }
        }
   // Any failed step, from an unset id, an unknown package or a missing resource, ends in the
   // system default app icon at the same density.
   if( icon == null) icon = Resources.getSystem().getDrawableForDensity(android.R.mipmap.sym_def_app_icon, density);
        return icon;
    }

    @Override
    public long getFirstInstallTime() {
        // Returns 0 when the package is no longer installed, so callers sorting by install time
        // place such entries first.
        long firstInstall = 0;
        try
        {
            PackageInfo info =packageManager.getPackageInfo(activityInfo.packageName,0);
            if(info != null) firstInstall = info.firstInstallTime;

        }
        catch (PackageManager.NameNotFoundException e)
        {
            firstInstall = 0;
        }
        return firstInstall;
    }

    public CharSequence getLabel()
    {
        // loadLabel falls back to the application label, then the class name, when the activity
        // declares no label.
        return activityInfo.loadLabel(packageManager);
    }
}
