/*
 * Checks LegacyAppProvider against packages installed through Phone. It must list each launcher
 * activity with its label, an icon and the application's source file. It must also register for
 * package and external-storage broadcasts as soon as it is constructed.
 */
package com.brisatec.appshare.apkshare.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.brisatec.appshare.apkshare.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Without LauncherApps the list comes from PackageManager's MAIN/LAUNCHER activities.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyAppProviderTest {

    @Test
    public void listsTheLauncherActivitiesWithLabelAndIcon() throws Exception {
        Phone.installApp("com.example.camera", "Camera", "1.0", "camera.apk", 1024);

        // queryActivities is called with null here, and the result must still include the
        // installed app.
        List<LauncherItem> items = new LegacyAppProvider(RuntimeEnvironment.getApplication()).queryActivities(null);

        // This app's own MainActivity is a launcher activity too.
        assertEquals(2, items.size());
        // The match is by component, and the test expects installApp to give each app a launcher
        // activity named package + ".MainActivity".
        LauncherItem item = null;
        for (LauncherItem launcherItem : items) {
            if (launcherItem.getComponentName().equals(new ComponentName("com.example.camera", "com.example.camera.MainActivity"))) {
                item = launcherItem;
            }
        }
        assertNotNull(item);
        assertEquals("Camera", item.getLabel().toString());
        // Only checks that some icon comes back, not what it looks like.
        assertNotNull(item.getIcon(160));
        // 1024 is the size passed to installApp, so sourceDir must point at the file that Phone
        // wrote.
        assertEquals(1024, new java.io.File(item.getApplicationInfo().sourceDir).length());
    }

    @Test
    public void listensToPackageAndExternalAppBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing else is called, so the receivers must be registered in the constructor.
        new LegacyAppProvider(app);

        // Package broadcasts carry a package: data URI, so the registered filter has to match that
        // scheme. The external-apps intent has no data.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.camera"))));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)));
    }
}
