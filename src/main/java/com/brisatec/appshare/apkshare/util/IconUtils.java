/*
 * Static helpers with no state. One renders a Drawable to a Bitmap at the system app icon size,
 * and one reports the API level check for LauncherApps. Three build and start intents that open a
 * package's store page, its launch activity or its system details screen. Each method works on its
 * own.
 */
package com.brisatec.appshare.apkshare.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Icon drawing and the intents that leave the app for the store, another app or its settings.
 */
public class IconUtils {

    private IconUtils() {
    }

    /**
     * LauncherApps exists from LOLLIPOP on; below it AppProvider lists activities through
     * PackageManager.
     */
    public static boolean supportsLauncherApps() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Draws the icon into a square bitmap of the launcher icon size.
     */
    public static Bitmap createIconBitmap(Drawable icon, Context context) {
        int size = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // This sets the drawable's own bounds, so the icon passed in keeps the square size after
        // the call.
        icon.setBounds(0, 0, size, size);
        icon.draw(canvas);
        // Detaches the bitmap from the canvas; the returned bitmap keeps the drawn pixels.
        canvas.setBitmap(null);
        return bitmap;
    }

    /**
     * Opens the package's store page in the store app, or on the store's web site where no
     * app handles market links.
     */
    public static void openPlayStore(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void openApp(Context context, String packageName) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // A package without a launcher activity has no launch intent.
        if (launchIntent != null) {
            context.startActivity(launchIntent);
        }
    }

    public static void openAppInfo(Context context, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));
        context.startActivity(intent);
    }
}
