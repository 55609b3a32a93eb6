/*
 * Builds and reuses per-component labels and icon bitmaps, rendering icons at the launcher's
 * large-icon density. fillEntry is the entry point: it takes the lock on the map, finds or creates
 * the CachedIcon for the entry's component, and copies its label and bitmap into the AppEntry.
 * Labels can also be shared through a caller-supplied map keyed by ComponentName, so a label is
 * loaded from the LauncherItem at most once per map. The constructor also forces the AppProvider
 * singleton into existence with this context.
 */
package com.brisatec.appshare.apkshare.apps;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.brisatec.appshare.apkshare.util.IconUtils;

import java.util.HashMap;

public class IconCache {
    /**
     * Keyed by ComponentKey, whose equals and hashCode defer to the wrapped ComponentName. It is
     * guarded by synchronizing on this map in fillEntry.
     */
    private final HashMap<ComponentKey, CachedIcon> cache
            = new HashMap<ComponentKey,CachedIcon>(50);
    private final Context context;
    /**
     * Density passed to every icon load, so icons are fetched at the launcher's large-icon size
     * rather than the screen default.
     */
    private int launcherIconDensity;

    public IconCache(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        this.context = context;

        AppProvider.getInstance(this.context);
        launcherIconDensity = am.getLauncherLargeIconDensity();
        drawableToBitmap();
    }

    /**
     * The entry is stored before it is filled. An entry first created with a null appInfo
     * therefore keeps a null label and icon, because later calls find it and skip the fill.
     */
    private CachedIcon getOrCreateEntry(ComponentName key, LauncherItem appInfo,
                                        HashMap<Object, CharSequence> labelCache, boolean usePackageIcon) {

        ComponentKey compKey = new ComponentKey(key);
        CachedIcon entry = cache.get(compKey);

        if(entry == null ) {
            entry = new CachedIcon();
            cache.put(compKey, entry);
            if(appInfo != null) {
                key = appInfo.getComponentName();
                // The label map is consulted first and filled on a miss, so several cache
                // instances sharing one map load each label only once.
                if (labelCache != null && labelCache.containsKey(key)) {
                    entry.label = labelCache.get(key).toString();
                } else {
                    entry.label = appInfo.getLabel().toString();
                    if (labelCache != null) {
                        labelCache.put(key, entry.label);
                    }
                }

                // The item's drawable is fetched at launcherIconDensity and turned into a Bitmap
                // by IconUtils, so entries hold bitmaps rather than drawables.
                entry.icon = IconUtils.createIconBitmap(appInfo.getIcon(launcherIconDensity), context);
            }
        }

        return entry;
    }

    private static class ComponentKey {
        public ComponentName component;

        ComponentKey(ComponentName componentName)
        {
            component = componentName;
        }
        @Override
        public boolean equals(Object o) {
            ComponentKey componentKey = (ComponentKey)o;
            return componentKey.component.equals(component);
        }

        @Override
        public int hashCode() {
            return component.hashCode();
        }
    }

    private static class CachedIcon {
        public CharSequence label;
        public Bitmap icon;
    }

    private Bitmap drawableToBitmap()
    {
        Drawable drawable = getDefaultIcon();
        // Each side is clamped to at least 1 because Bitmap.createBitmap rejects a zero size, and
        // drawables with no intrinsic size report -1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(),1), Math.max(drawable.getIntrinsicHeight(),1),Bitmap.Config.ARGB_8888);

        // Now create a new canvas object and set its bitmap to bitmap
        Canvas canvas = new Canvas(bitmap);
        // Configure bounds for drawable and make it draw the shape
        // on canvas' bitmap

        drawable.setBounds(0,0,bitmap.getWidth(),bitmap.getHeight());
        drawable.draw(canvas);

        // Set a null to bitmap of canvas if you do not want
        // to carry out post drawing operations
        canvas.setBitmap(null);
        return bitmap;

    }

    public Drawable getDefaultIcon()
    {
        return loadDrawable(Resources.getSystem(), android.R.mipmap.sym_def_app_icon);
    }

    /**
     * A missing resource is caught rather than thrown, and a null result is replaced by the system
     * default app icon.
     */
    public Drawable loadDrawable(Resources resources, int resId)
    {
        Drawable d = null;
        try {
            d = resources.getDrawableForDensity(resId, launcherIconDensity);
        }
        catch (Resources.NotFoundException e) {}

        if(d == null) d = getDefaultIcon();
        return d;
    }
    public void fillEntry(AppEntry appEntry, LauncherItem launcherItem,
                          HashMap<Object, CharSequence> labelsMap)
    {
        // Holding the lock across lookup and fill keeps concurrent callers from corrupting the
        // HashMap or creating the same entry twice.
        synchronized (cache)
        {
            CachedIcon cachedIcon = getOrCreateEntry(appEntry.component, launcherItem,labelsMap, false);
            appEntry.label = cachedIcon.label;
            appEntry.icon = cachedIcon.icon;


        }
    }

}
