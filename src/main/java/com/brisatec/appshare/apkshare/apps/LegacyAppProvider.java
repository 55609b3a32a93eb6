/*
 * Lists launcher activities through PackageManager intent resolution, wrapping each ResolveInfo as
 * a ResolvedActivity. It also registers a broadcast receiver for package install, removal and
 * change, and for external-storage apps becoming available or unavailable. The receiver turns
 * those broadcasts into PackageListener calls. Dispatch goes to a copy of the listener list taken
 * under this object's lock, so listeners can change while callbacks run.
 */
package com.brisatec.appshare.apkshare.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class LegacyAppProvider extends AppProvider {

    private PackageManager packageManager;
    private Context context;
    /**
     * Callbacks are dispatched from the receiver on the thread delivering broadcasts; access goes
     * through the synchronized snapshot method.
     */
    private List<AppProvider.PackageListener> listeners = new ArrayList<AppProvider.PackageListener>();
    LegacyAppProvider(Context context)
    {
        packageManager = context.getPackageManager();
        this.context = context;
        PackageChangeReceiver receiver = new PackageChangeReceiver();
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a "package:" data URI, and a filter without this scheme would
        // not match them.
        packageFilter.addDataScheme("package");
        context.registerReceiver(receiver, packageFilter);
        // The external-storage broadcasts carry no data URI, so they need their own filter without
        // a data scheme. A filter with a scheme would not match intents that have no data.
        IntentFilter externalFilter = new IntentFilter(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        externalFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        context.registerReceiver(receiver, externalFilter);
    }

    /**
     * Returns a copy, so a listener that registers or unregisters during dispatch cannot cause a
     * ConcurrentModificationException in the loops below.
     */
    private final synchronized List<AppProvider.PackageListener> getListenersSnapshot() {
        return new ArrayList<AppProvider.PackageListener>(listeners);
    }
    @Override
    public List<LauncherItem> queryActivities(String packageName) {
        Intent allActivitiesIntent = new Intent(Intent.ACTION_MAIN, null);
        allActivitiesIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Restricts the MAIN/LAUNCHER query to one package; a null package name removes the
        // restriction and lists launcher activities of all packages.
        allActivitiesIntent.setPackage(packageName);

        final List<ResolveInfo> apps = packageManager.queryIntentActivities(allActivitiesIntent, 0);
        List<LauncherItem> launcherResolveActivities =new ArrayList<LauncherItem>(apps.size());
        for(ResolveInfo resolveInfo : apps)
        {
            launcherResolveActivities.add(new ResolvedActivity(context, resolveInfo));
        }

        return launcherResolveActivities;
    }


    private class PackageChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_PACKAGE_CHANGED.equals(action) ||
                    Intent.ACTION_PACKAGE_REMOVED.equals(action) ||
                    Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                // The package name is the scheme-specific part of the data URI, for example
                // "com.example.app" from "package:com.example.app".
                String packageName = intent.getData().getSchemeSpecificPart();
                final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                if (packageName == null || packageName.length() == 0) {
                    // they sent us a bad intent
                    return;
                }

                if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                    for (AppProvider.PackageListener listener : getListenersSnapshot()) {
                        listener.onPackageChanged(packageName);
                    }

                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    // An update sends REMOVED and then ADDED, both with EXTRA_REPLACING set, so
                    // the removal is skipped here and the ADDED branch reports it as a change
                    // instead.
                    if (!replacing) {
                        for (AppProvider.PackageListener listener : getListenersSnapshot()) {
                            listener.onPackageRemoved(packageName);
                        }
                    }
                } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    if (!replacing) {
                        for (AppProvider.PackageListener listener : getListenersSnapshot()) {
                            listener.onPackageAdded(packageName);
                        }
                    } else {
                        for (AppProvider.PackageListener listener : getListenersSnapshot()) {
                            listener.onPackageChanged(packageName);
                        }
                    }
                }
            } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
               // Missing EXTRA_REPLACING defaults to true before KitKat and false from KitKat on.
               boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING,
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT);
                // The changed-package array may be absent from the intent, in which case listeners
                // receive null.
                String[] packages = intent.getStringArrayExtra(
                        Intent.EXTRA_CHANGED_PACKAGE_LIST);
                for (AppProvider.PackageListener listener : getListenersSnapshot()) {
                    listener.onPackagesAvailable(packages, replacing);
                }
            } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING,
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT);
                String[] packages = intent.getStringArrayExtra(
                        Intent.EXTRA_CHANGED_PACKAGE_LIST);
                for (AppProvider.PackageListener listener : getListenersSnapshot()) {
                    listener.onPackagesUnavailable(packages, replacing);
                }
            }
        }


    }
}
