/*
 * Backs the app list: it holds every launcher component plus the subset now visible, and draws
 * each row from a shared map of AppEntry objects. AppFilter narrows the visible subset by a
 * case-insensitive label match and hands the result back through setVisibleComponents, which
 * refreshes the list. Selection is stored on the AppEntry objects rather than on list positions,
 * so it survives filtering. resolveApkPath swaps an installed base.apk path for a copy held by
 * AppCache, and clearCache empties that cache on a background task while ignoring overlapping
 * requests.
 */
package com.brisatec.appshare.apkshare.apps;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brisatec.appshare.apkshare.MainActivity;
import com.brisatec.appshare.apkshare.R;
import com.brisatec.appshare.apkshare.file.AppCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppAdapter extends BaseAdapter implements Filterable {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Full, unfiltered component list, taken by reference from the constructor's caller; filtering
     * reads it but never modifies it.
     */
    private ArrayList<ComponentName> allComponents = new ArrayList<ComponentName>();
    /**
     * Components currently shown; getCount, getItem and getView all index into this list, so it
     * must stay in step with what the list view believes it holds.
     */
    private ArrayList<ComponentName> visibleComponents = new ArrayList<ComponentName>();
    private AppCache cacheManager ;
    AppFilter filter = new AppFilter();
    /**
     * Per-component row data shared with the caller; selection flags are written straight into
     * these entries.
     */
    HashMap<ComponentName, AppEntry> entries;
    boolean clearingCache = false;
    public AppAdapter(MainActivity activity,
                      HashMap<ComponentName, AppEntry> entries,
                      ArrayList<ComponentName> components,
                      IconCache iconCache,
                      HashMap<Object, CharSequence> labels) {
        super();
        this.context = activity.getApplicationContext();
        this.entries = entries;
        this.allComponents = components;
        // A clone, so the clear() in setVisibleComponents can never empty allComponents, which
        // starts out as the same contents.
        this.visibleComponents = (ArrayList<ComponentName>) components.clone();
        inflater  = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cacheManager = new AppCache(activity);
    }

    static class ViewHolder {
        ImageView icon;
        TextView label;
        TextView packageName;
        TextView versionText;
        TextView sizeText;
        CheckedTextView checkBox;

    }

    /**
     * Takes the second-to-last path segment. For "/data/app/com.example-1/base.apk" the split
     * gives five parts and this returns "com.example-1". With two or fewer parts it falls back to
     * the last segment.
     */
    private static String getParentFolderName(Uri uri)
    {
        String lastPath = uri.getLastPathSegment();
        String path     = uri.getPath();
        String []paths = path.split("/");
        int pathLength = paths.length;
        if(pathLength > 2) return paths[pathLength - 2];
        else return lastPath;
    }
    /**
     * Returns the input path unchanged unless its last segment is exactly base.apk. In that case
     * it returns the cached copy's path, creating the copy first if needed. The copy may be
     * written synchronously here, so the cost depends on the APK size.
     */
    public String resolveApkPath(String path)  {
        Uri uri = Uri.fromFile(new File(path));
        String lastPath = uri.getLastPathSegment();

        //not apk file
       if(lastPath.indexOf(".apk") == -1 )
       {
           return path;
       }

      // only base.apk files are copied to the cache
      if( !lastPath.equals("base.apk")) return path;

         // The parent folder name is the cache key, so two apps that both ship a file named
         // base.apk still get separate cache entries.
         String folderUnique = getParentFolderName(uri);
        boolean isCached = cacheManager.isCached(uri,folderUnique);

        if(isCached)
        {
            return cacheManager.getCachedPath(folderUnique);
        }
        else
        {
            String newPath = cacheManager.cacheUri(uri,folderUnique);
            Log.d("ApkShare", "New Path :" + newPath);
            // An empty result means the copy failed; callers then get the original installed path
            // instead of an empty string.
            if(newPath.isEmpty()) return path;
            else return newPath;
        }
    }
    /**
     * Flips the flag on the shared entry and redraws the rows. A component missing from entries
     * has no AppEntry to flip.
     */
    public void toggleSelection(ComponentName component)
    {
        AppEntry entry = entries.get(component);
        entry.selected = !entry.selected;
        notifyDataSetChanged();
    }
    /**
     * Replaces the visible list with the filter result. The old list is cleared first, and that
     * list is the previous clone or filter output, never allComponents.
     */
    public void setVisibleComponents(ArrayList<ComponentName> components)
    {
        visibleComponents.clear();
        visibleComponents = components;
        System.out.println("************");
        notifyDataSetChanged();
    }

    public void setEntries(HashMap<ComponentName, AppEntry> entries)
    {
        this.entries = entries;
        notifyDataSetChanged();
    }

    /**
     * Clears the APK cache off the main thread. clearingCache stays true until onPostExecute, so
     * clearCache ignores further calls while a clear runs.
     */
    class CacheClearTask extends AsyncTask<Void,Integer,Void>
    {

        boolean showToast = false;
        public CacheClearTask(boolean showToast)
        {
            this.showToast = showToast;
        }
        protected Void doInBackground(Void... params ) {

            cacheManager.clearCache();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            clearingCache = false;
            if(showToast)Toast.makeText(context,R.string.cache_cleared_str,Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(showToast)Toast.makeText(context,R.string.clearing_cache_str,Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Only the first call starts a task; later calls do nothing until onPostExecute resets the
     * flag. This assumes calls come from the UI thread, where onPostExecute also runs.
     */
    public void clearCache(boolean showToast)
    {
        if(!clearingCache) {
            clearingCache = true;
            new CacheClearTask(showToast).execute();
        }
    }

    /**
     * Walks every entry in the map, including entries hidden by the current filter, so a
     * select-all also selects rows that are out of view.
     */
    public void selectAll(boolean select)
    {
        Iterator<Map.Entry<ComponentName, AppEntry>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ComponentName, AppEntry> pair = it.next();
            AppEntry entry = pair.getValue();
            entry.selected = select;
        }
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return visibleComponents.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return visibleComponents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the filter changes the visible
        // list.
        return position;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
       View itemView = convertView;
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as a tag, so findViewById runs only when a
        // row is first inflated.
        if(itemView ==null)
        {
            itemView = inflater.inflate(R.layout.list_item,parent,false);
            holder = new ViewHolder();
            holder.icon = itemView.findViewById(R.id.app_icon);
            holder.label =itemView.findViewById(R.id.app_label);
            holder.packageName = itemView.findViewById(R.id.package_name);
            holder.versionText = itemView.findViewById(R.id.version_text);
            holder.sizeText = itemView.findViewById(R.id.size_text);
            holder.checkBox = itemView.findViewById(R.id.checkedTextView1);
            itemView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)itemView.getTag();
        }
        // The position maps to a component through visibleComponents, and the component maps to
        // its data through entries.
        AppEntry entry = entries.get(visibleComponents.get(pos));

        String packageName = entry.getPackageName();
        holder.packageName.setText(packageName);
        holder.versionText.setText(entry.getVersionLabel(context));
        holder.sizeText.setText(entry.getSizeLabel());
        Bitmap icon = entry.icon;
        // Both branches always set the icon, so a recycled row never keeps the previous app's
        // icon; the label below follows the same rule.
        if(icon != null) {
            holder.icon.setImageBitmap(icon);
        }
        else
            holder.icon.setImageDrawable(null);
        CharSequence label = entry.label;
        if(label != null)
        {
           holder.label.setText(label);
        }
        else
            holder.label.setText("");


        holder.checkBox.setChecked(entry.selected);
        return itemView;
    }

    /**
     * performFiltering runs on the Filter's worker thread and publishResults on the UI thread, so
     * the visible list is only swapped on the UI thread.
     */
    class AppFilter extends Filter{

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();
            // An empty query restores the full list, again as a clone so a later clear() cannot
            // reach allComponents.
            if (charSequence.length() == 0)
            {
                results.values = allComponents.clone();
                results.count = allComponents.size();
                return results;
            }
            ArrayList<ComponentName> filteredList = new ArrayList<ComponentName>();

            // The query and each label are lowercased, so the match is a case-insensitive
            // substring test: "cam" matches both "Camera" and "My Camera".
            String filterText = charSequence.toString().toLowerCase();

            for(int i=0;i<allComponents.size();i++)
            {
                AppEntry entry = entries.get(allComponents.get(i));
                CharSequence label = entry.label;
                    // Entries whose label is still null are left out of every non-empty filter
                    // result.
                    if(label != null &&
                            label.toString().toLowerCase().indexOf(filterText) != -1)
                    {
                        filteredList.add(entry.component);
                    }

            }
            results.values = filteredList;
            results.count = filteredList.size();
            System.out.println("************"+filteredList.size());
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            setVisibleComponents((ArrayList<ComponentName>) filterResults.values);
        }
    }
}
