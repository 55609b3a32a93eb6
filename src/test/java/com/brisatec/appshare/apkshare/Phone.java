/*
 * Sets up the device state the tests rely on. start mounts external storage and makes AsyncTask
 * work run at once. installApp writes an APK file of a chosen size and registers its package,
 * launcher activity and icon with the shadow PackageManager, and its launcher entry with
 * LauncherApps. Each app is found both by PackageManager queries for MAIN/LAUNCHER and by
 * LauncherApps, so either listing path sees it.
 */
package com.brisatec.appshare.apkshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.Executor;

/**
 * The phone's part, for the start and the tests: mounted external storage and installed launcher
 * apps whose APK files are real files.
 */
public class Phone {

    /** Mounts external storage and runs each AsyncTask's background work as it is started. */
    public static void start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                // The work runs on the thread that calls execute, before execute returns, so there
                // is no worker thread to wait for.
                command.run();
            }
        });
    }

    /**
     * Installs a launcher app whose APK is a file of the given size at data/app/apkPath.
     *
     * @return the APK file
     */
    public static File installApp(String packageName, String label, String version, String apkPath, int size)
            throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Sits under the app's data directory, the parent of getFilesDir. A nested path such as
        // com.example.notes-1/base.apk gets its folder from mkdirs.
        File apk = new File(app.getFilesDir().getParentFile(), "data/app/" + apkPath);
        apk.getParentFile().mkdirs();
        RandomAccessFile file = new RandomAccessFile(apk, "rw");
        // setLength gives the file exactly size bytes, all zero, without writing them one at a
        // time.
        file.setLength(size);
        file.close();

        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = packageName;
        // Both source paths point at the written file, so code reading either one finds bytes of
        // the chosen length.
        applicationInfo.sourceDir = apk.getPath();
        applicationInfo.publicSourceDir = apk.getPath();
        // nonLocalizedLabel supplies a label without needing string resources.
        applicationInfo.nonLocalizedLabel = label;
        ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.packageName = packageName;
        // The activity name, packageName plus .MainActivity, is the component that a launch intent
        // for the package resolves to.
        activityInfo.name = packageName + ".MainActivity";
        activityInfo.nonLocalizedLabel = label;
        activityInfo.applicationInfo = applicationInfo;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.versionName = version;
        packageInfo.applicationInfo = applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activityInfo);
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.GRAY));

        ComponentName component = new ComponentName(packageName, activityInfo.name);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter lets PackageManager find the activity as the package's launcher
        // entry, which getLaunchIntentForPackage needs.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);

        LauncherActivityInfoInternal internal = new LauncherActivityInfoInternal(activityInfo,
                new IncrementalStatesInfo(false, 1f, 0), Process.myUserHandle());
        // Built by reflection through the (Context, LauncherActivityInfoInternal) constructor,
        // which apps cannot call directly.
        LauncherActivityInfo launcherInfo = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(android.content.Context.class, app),
                ClassParameter.from(LauncherActivityInfoInternal.class, internal));
        // Registered for the current user, so LauncherApps activity lists for that user include
        // it.
        shadowOf(app.getSystemService(LauncherApps.class)).addActivity(Process.myUserHandle(), launcherInfo);
        return apk;
    }
}
