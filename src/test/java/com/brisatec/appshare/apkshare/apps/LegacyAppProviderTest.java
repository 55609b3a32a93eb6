package com.brisatec.appshare.apkshare.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ComponentName;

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

        List<LauncherItem> items = new LegacyAppProvider(RuntimeEnvironment.getApplication()).queryActivities(null);

        // This app's own MainActivity is a launcher activity too.
        assertEquals(2, items.size());
        LauncherItem item = null;
        for (LauncherItem launcherItem : items) {
            if (launcherItem.getComponentName().equals(new ComponentName("com.example.camera", "com.example.camera.MainActivity"))) {
                item = launcherItem;
            }
        }
        assertNotNull(item);
        assertEquals("Camera", item.getLabel().toString());
        assertNotNull(item.getIcon(160));
        assertEquals(1024, new java.io.File(item.getApplicationInfo().sourceDir).length());
    }
}
