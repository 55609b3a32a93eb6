/*
 * Lists an app's launcher activities through the LauncherApps system service for the user profile
 * captured at construction. Each LauncherActivityInfo is wrapped as a LauncherActivityItem, so
 * callers only deal with LauncherItem.
 */
package com.brisatec.appshare.apkshare.apps;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LauncherAppProvider extends AppProvider {

    private LauncherApps launcherApps;
    private UserProfile userProfile;

    LauncherAppProvider(Context context)
    {
        launcherApps = (LauncherApps)context.
                getSystemService(Context.LAUNCHER_APPS_SERVICE);
        // The profile is read once, so every later query targets the user this process ran as when
        // the provider was created.
        userProfile  =UserProfile.getCurrentUser();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public List<LauncherItem> queryActivities(String packageName) {
        List<LauncherActivityInfo> list = launcherApps.getActivityList(packageName, userProfile.getUserHandle());

        // An empty result returns an immutable shared empty list, so callers must not add to the
        // returned list.
        if(list.size() == 0)
        {
            return Collections.emptyList();
        }
        ArrayList<LauncherItem> items = new ArrayList<>(list.size());
        for(LauncherActivityInfo activityInfo : list)
        {
            items.add(new LauncherActivityItem(activityInfo));
        }
        return items;
    }
}
