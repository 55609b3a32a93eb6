/*
 * Holds one launchable activity's row data: the component, source item, launch intent and APK path
 * are set in the constructor. The constructor leaves label and icon null; IconCache.fillEntry
 * fills them in afterwards. The adapter reads and toggles the public selected flag, and computes
 * the size and version text each time a row is drawn.
 */
package com.brisatec.appshare.apkshare.apps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import java.io.File;
import java.util.HashMap;

public class AppEntry {
    public CharSequence label;
    public Bitmap icon;
    public boolean selected = false;
    public ComponentName component;
    public LauncherItem source;
    public Intent launchIntent;
    public String apkPath;

    AppEntry()
    {

    }

    public AppEntry(Context context, LauncherItem source, IconCache cache, HashMap<Object, CharSequence> labels)
    {
        // The component is the key used for this entry in the adapter's entries map and in the
        // icon cache.
        component = source.getComponentName();
        readFlags(source);

        this.source = source;

        launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setComponent(source.getComponentName());
        // NEW_TASK lets the intent be started from a non-Activity context, and
        // RESET_TASK_IF_NEEDED brings an existing task back the way a launcher tap would.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // sourceDir is the installed APK path; this is the value AppAdapter.resolveApkPath later
        // maps to a cached copy.
        apkPath = source.getApplicationInfo().sourceDir;
    }
    private int readFlags(LauncherItem pkg) {
        ApplicationInfo ai = pkg.getApplicationInfo();
        int flags = ai.flags & ApplicationInfo.FLAG_SYSTEM;
        return 0;
    }

    public String getSizeLabel()
    {   File file = new File(apkPath);
        // Bytes are divided by 1,048,576, so 5,242,880 bytes gives "5.00 Mb". String.format uses
        // the default locale, so the decimal separator can be a comma.
        double sizeMb = (double)file.length()/(1024*1024);
        return String.format("%.2f Mb",sizeMb);

    }
    /**
     * Builds "v" plus versionName, cut to 15 characters plus "..." when longer:
     * "1.2.3-beta-build-456" becomes "v1.2.3-beta-bui...". A lookup failure or a null versionName
     * (concat throws) leaves the result as "v".
     */
    public String getVersionLabel(Context context)
    {
        PackageInfo packageInfo  ;
        String version = "v";
        try
        {
            packageInfo = context.getPackageManager().getPackageInfo(source.getApplicationInfo().packageName, 0);
            version = version.concat(packageInfo.versionName);
            if(version.length() > 15) version = version.subSequence(0,15).toString() + "...";
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
       return version;
    }

    public String getPackageName()
    {
        return source.getApplicationInfo().packageName;
    }

}
