package com.brisatec.appshare.apkshare.apps;

import android.content.Context;

import com.brisatec.appshare.apkshare.util.IconUtils;

import java.util.List;

/**
 * Source of launchable activities. getInstance picks the LauncherApps provider when IconUtils
 * reports support, and otherwise the PackageManager one.
 */
public abstract class AppProvider {

    private static Object lock = new Object();
    private static AppProvider instance;

    public static AppProvider getInstance(Context context) {

        // Locked so concurrent callers share one provider. It keeps the application context of the
        // first caller for the life of the process.
        synchronized (lock) {
            if (instance == null) {
                if (IconUtils.supportsLauncherApps()) {
                    instance = new LauncherAppProvider(context.getApplicationContext());
                } else {
                    instance = new LegacyAppProvider(context.getApplicationContext());
                }

            }
            return instance;
        }
    }

    protected AppProvider() {

    }


    /**
     * A callback to be notified of changes in app installation status.
     */
    public interface PackageListener {

        /**
         * Called when a package is added.
         * @param packageName of the added package
         */
        void onPackageAdded(String packageName);

        /**
         * Called when a package is removed.
         * @param packageName of the removed package
         */
        void onPackageRemoved(String packageName);

        /**
         * Called when a package is changed.
         * @param packageName of the changed package
         */
        void onPackageChanged(String packageName);

        /**
         * Called when packages have become available.
         *
         * @param packages an array of package strings whose resources
         * have become available for use
         * @param replacing whether the packages are being replaced
         */
        void onPackagesAvailable(String[] packages, boolean replacing);

        /**
         * Called when packages have become unavailable.
         *
         * @param packages an array of package strings containing the apps
         * that have become unavailable
         * @param replacing whether the packages are being replaced
         */
        void onPackagesUnavailable(String[] packages, boolean replacing);
    }

    /**
     * Returns the launcher activities of packageName. Either implementation may return an empty
     * list.
     */
    public abstract List<LauncherItem> queryActivities(String  packageName);


}
