/*
 * Lists the items returned by AppProvider.queryActivities, lets the user select apps, and shares
 * or backs up their APK files. onCreate builds one AppEntry per item into a map keyed by component
 * plus an ordered list of component names, then posts message 1 so MainHandler starts background
 * batches that fill in missing icons and labels and refresh the adapter. The two floating buttons
 * post messages 2 and 3, and MainHandler uses the shared processing flag so only one ShareTask
 * runs at a time. A ShareTask turns the selected entries into URIs off the UI thread and passes
 * them to shareUris, which opens a chooser or the copy activity.
 */
package com.brisatec.appshare.apkshare;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;

import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brisatec.appshare.apkshare.ads.AdManager;
import com.brisatec.appshare.apkshare.apps.AppAdapter;
import com.brisatec.appshare.apkshare.apps.AppEntry;
import com.brisatec.appshare.apkshare.apps.AppProvider;
import com.brisatec.appshare.apkshare.apps.IconCache;
import com.brisatec.appshare.apkshare.apps.LauncherItem;
import com.brisatec.appshare.apkshare.dialog.ItemActionDialog;
import com.brisatec.appshare.apkshare.file.CopyToSdcardActivity;
import com.brisatec.appshare.apkshare.util.AppHelper;
import com.brisatec.appshare.apkshare.util.IconUtils;
import com.brisatec.appshare.apkshare.util.PermissionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Hidden until something is selected. Its selected state marks a share in progress and is
     * cleared in ShareTask.onPostExecute, or in shareUris when the list is empty.
     */
    private FloatingActionButton shareFab;
    private FloatingActionButton backupFab;

    private AppAdapter appListAdapter;
    /**
     * Together with componentNames this is the state that LoadBatchTask and ShareTask read on
     * background threads. The list gives the order and the indexes, and this map gives the entry
     * for each index.
     */
    private HashMap<ComponentName, AppEntry> appInfoMap = new HashMap<>();
    /**
     * Filled in the order queryActivities returns. Batch indexes and collectSelectedUris walk this
     * list and then look each name up in appInfoMap.
     */
    private ArrayList<ComponentName> componentNames = new ArrayList<>();
    /**
     * The same instance is handed to every AppEntry, to IconCache.fillEntry and to the adapter, so
     * all of them share one label cache.
     */
    private HashMap<Object, CharSequence> labelCache;
    private IconCache iconCache;

    private FirebaseAnalytics analytics;

    /**
     * Created when the activity is constructed, so it uses that thread's looper. Message codes: 1
     * loads icons, 2 shares, 3 backs up.
     */
    MainHandler handler = new MainHandler();

    private SearchQueryListener searchListener;
    private AdManager adController;
    PermissionHelper permissionHelper;

    /**
     * Start index of the next batch. loadIconBatches advances it and nothing resets it.
     */
    private int batchOffset = 0;
    /**
     * Set in onCreate just before message 1 is posted. The last icon batch logs the time elapsed
     * since this value.
     */
    private long loadStartTime = 0;

    /**
     * Read and written only on the main thread, by MainHandler and ShareTask.onPostExecute. A
     * second button press while this is true gets a toast instead of a second task.
     */
    boolean processing = false;
    ItemClickListener itemClickListener = new ItemClickListener();
    ItemLongClickListener itemLongClickListener = new ItemLongClickListener();

    /**
     * Falls back to the splash_screen drawable when PackageManager throws, for example because the
     * package is no longer installed, or when it returns null.
     */
    private Drawable getAppIcon(String packageName) {
        Drawable drawable = null;
        try {
            drawable = getPackageManager().getApplicationIcon(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (drawable == null) {
            drawable = ContextCompat.getDrawable(this, R.drawable.splash_screen);
        }
        return drawable;
    }

    private void showAppMenu(final ComponentName component) {
        // The order of these labels must match switch cases 0 to 3 below.
        String items[] = {getString(R.string.open_playstore_str), getString(R.string.open_str), getString(R.string.uninstall_str), getString(R.string.appinfo_str)};

        ItemActionDialog itemActionDialog = new ItemActionDialog(this, new ItemActionDialog.ItemActionListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int itemIndex) {
                switch (itemIndex) {
                    case 0:
                        IconUtils.openPlayStore(MainActivity.this, component.getPackageName());
                        break;
                    case 1:
                        IconUtils.openApp(MainActivity.this, component.getPackageName());
                        break;
                    case 2:
                        // A "package:" URI sent with ACTION_DELETE asks the system to uninstall
                        // that package after the user confirms.
                        Uri packageUri = Uri.parse("package:" + component.getPackageName());
                        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                        startActivity(uninstallIntent);
                        break;
                    case 3:
                        IconUtils.openAppInfo(MainActivity.this, component.getPackageName());
                        break;
                }
            }
        }, getAppIcon(component.getPackageName()));
        itemActionDialog.setItems(items);
        itemActionDialog.show();
    }

    /**
     * The item id is the hash code of the URI list, and the item name is the type string built in
     * shareUris, such as "Multi share".
     */
    private void logShareEvent(String id, String type) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, type);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "apk");
        analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
    }

    /**
     * Acts only after a search has been submitted. Clearing the flag first means later taps do not
     * toggle the keyboard again.
     */
    private void hideSearchKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (searchListener.queryActive) {
            searchListener.clearQueryState();
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        }
    }

    private void showAboutDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        AlertDialog aboutDialog = alertDialogBuilder
                .setTitle(R.string.about_str)
                .setMessage(R.string.about_des)
                .setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create();
        aboutDialog.show();
    }

    /**
     * Each tap toggles one entry and shows both buttons, even if that tap deselected the last
     * chosen app.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            appListAdapter.toggleSelection((ComponentName) appListAdapter.getItem(i));
            setShareFabVisible(true);
            setBackupFabVisible(true);
            hideSearchKeyboard();
        }
    }

    class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            ComponentName component = (ComponentName) appListAdapter.getItem(i);
            showAppMenu(component);
            // Consumes the long press, so it is not also delivered as a tap on release.
            return true;
        }
    }

    // Loads the missing icons and labels in background tasks of 15 entries each.
    private void loadIconBatches() {
        // size is read once per call. The do-while submits at least one task. For 40 entries it
        // submits (0,15,40), (15,15,40) and (30,15,40), and batchOffset ends at 45. execute runs
        // these tasks one after another on AsyncTask's default serial executor.
        int size = appInfoMap.size();
        do {
            LoadBatchTask loadTask = new LoadBatchTask();
            loadTask.execute(batchOffset, 15, size);
            batchOffset += 15;
        } while (batchOffset < size);
    }

    class LoadBatchTask extends AsyncTask<Integer, Void, Boolean> {
        // params: start index, batch size, total count; returns whether entries remain after this batch
        @Override
        protected Boolean doInBackground(Integer... params) {
            int start = params[0];
            int end = start + params[1];
            int size = params[2];
            // Clamps the last batch. For start 30, batch size 15 and total 40, end drops from 45
            // to 40, so the task returns false.
            if (end > size) {
                end = size;
            }
            System.out.println("[" + start + " " + end + " " + size);
            for (int i = start; i < end; i++) {
                ComponentName componentName = componentNames.get(i);
                AppEntry appEntry = appInfoMap.get(componentName);
                // Skips entries whose icon was already set when the AppEntry was built, so only
                // the missing ones reach IconCache.
                if (appEntry != null && appEntry.icon == null) {
                    iconCache.fillEntry(appEntry, appEntry.source, labelCache);
                }
            }
            System.out.println("End");
            return end < size;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread after every batch, so the list fills in progressively as icons
            // arrive.
            appListAdapter.setEntries(appInfoMap);
            // Only the batch that reaches the end returns false, so the total load time is logged
            // once.
            if (!result) {
                System.out.println("TIME**** :" + (System.currentTimeMillis() - loadStartTime) + " ms");
            }
        }
    }

    /**
     * An empty list shows a snackbar, clears the share button's selected state and returns without
     * logging an event or sending an intent.
     */
    public void shareUris(ArrayList<Uri> uris, boolean fromBackup) {
        if (uris.isEmpty()) {
            Snackbar snackbar = Snackbar.make(shareFab, R.string.min_one_app_str, Snackbar.LENGTH_LONG);
            snackbar.setAction("Action", null).show();
            shareFab.setSelected(false);
            return;
        }
        // One URI from backup gives "Single backup", three from share give "Multi share".
        String type = (uris.size() == 1 ? "Single" : "Multi") + (fromBackup ? " backup" : " share");
        logShareEvent(String.valueOf(uris.hashCode()), type);
        for (int i = 0; i < uris.size(); i++) {
            Log.d("ApkShare", "Intent Uris " + i + " " + uris.get(i).toString());
        }

        Intent shareIntent = new Intent();
        // Lets the receiving app read the content URIs produced by FileProvider.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (fromBackup) {
            // Makes the intent explicit for CopyToSdcardActivity. It is still wrapped in a chooser
            // below.
            shareIntent.setClass(MainActivity.this, CopyToSdcardActivity.class);
        }
        // Several files go as a list under ACTION_SEND_MULTIPLE, and a single file goes as one Uri
        // under ACTION_SEND.
        if (uris.size() > 1) {
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        shareIntent.setType("*/*");

        // If no activity can take the chooser, the exception is caught and a toast is shown
        // instead.
        try {
            startActivity(Intent.createChooser(shareIntent, "Share it using"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(MainActivity.this, R.string.no_share_app_str, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied after super.onCreate but before setContentView, so the layout inflates with this
        // theme.
        setTheme(R.style.Theme_AppCompat_Light_NoActionBar_FullScreen);
        setContentView(R.layout.apk_list_layout);

        // On Android P and above, FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen
        // decorations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        labelCache = new HashMap<>();
        iconCache = new IconCache(getApplicationContext());
        // These timestamps are used only for the two log lines below.
        long oldTime = SystemClock.uptimeMillis();

        AppProvider appProvider = AppProvider.getInstance(getApplicationContext());
        List<LauncherItem> items = appProvider.queryActivities(null);

        // Returning here leaves the adapter, buttons, permission request, analytics and ads
        // uninitialised. onDestroy's null check on appListAdapter depends on this.
        if (items == null || items.isEmpty()) {
            return;
        }

        long newTime = SystemClock.uptimeMillis();
        System.out.println("Loading1 took : " + (newTime - oldTime) + "ms");
        oldTime = newTime;
        // Each AppEntry is built with the shared caches and then added to the list and the map,
        // keyed by its own component.
        for (int i = 0; i < items.size(); i++) {
            LauncherItem item = items.get(i);
            AppEntry appEntry = new AppEntry(this, item, iconCache, labelCache);
            componentNames.add(appEntry.component);
            appInfoMap.put(appEntry.component, appEntry);
        }
        newTime = SystemClock.uptimeMillis();
        System.out.println("Loading took : " + (newTime - oldTime) + "ms");
        loadStartTime = System.currentTimeMillis();
        // The message is only queued here. The handler runs on the main thread and cannot process
        // it until onCreate returns, by which time appListAdapter exists.
        handler.sendEmptyMessage(1);
        appListAdapter = new AppAdapter(this, appInfoMap, componentNames, iconCache, labelCache);
        searchListener = new SearchQueryListener(appListAdapter);
        ListView listView = findViewById(R.id.apk_list_view);
        listView.setAdapter(appListAdapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        backupFab = findViewById(R.id.backup_floating);
        // Both buttons start hidden until an item tap or "select all" reveals them.
        backupFab.setVisibility(View.INVISIBLE);
        backupFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the button as busy. Message 3 starts a backup, while the share button
                // posts message 2.
                backupFab.setSelected(true);
                handler.sendEmptyMessage(3);
            }
        });

        shareFab = findViewById(R.id.fab);
        shareFab.setVisibility(View.INVISIBLE);
        shareFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareFab.setSelected(true);
                handler.sendEmptyMessage(2);
            }
        });

        permissionHelper = new PermissionHelper(this);
        // Requests the helper's permission list with request code 1 only if these two permissions
        // are not already held. The result is forwarded to permissionHelper in
        // onRequestPermissionsResult.
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!permissionHelper.hasPermissions(permissions)) {
            ActivityCompat.requestPermissions(this, permissionHelper.getPermissions(), 1);
        }

        analytics = FirebaseAnalytics.getInstance(this);

        // Configures AppHelper's rating prompt and its callbacks. onStart records each launch and
        // lets AppHelper decide whether to show the prompt.
        AppHelper.RateConfig config = new AppHelper.RateConfig(3, 5);
        AppHelper.setConfig(config);
        AppHelper.setListener(new RateCallbacks());

        AdView adView = findViewById(R.id.adView);
        adController = new AdManager(MainActivity.this, adView);
        adController.loadAd();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Rate opens this app's store page, and decline turns the prompt off through AppHelper. Cancel
     * does nothing.
     */
    class RateCallbacks implements AppHelper.AppHelperListener {

        @Override
        public void onCancelClicked() {

        }

        @Override
        public void onRateClicked() {
            IconUtils.openPlayStore(MainActivity.this, getPackageName());
        }

        @Override
        public void onDeclineClicked() {
            AppHelper.disableRateDialog(MainActivity.this);
        }
    }

    void setBackupFabVisible(boolean visible) {
        backupFab.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    void setShareFabVisible(boolean visible) {
        shareFab.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppHelper.trackLaunch(this);
        AppHelper.showRateDialogIfNeeded(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The search field in the menu reports its query events to searchListener.
        SearchView searchText = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchText.setOnQueryTextListener(searchListener);
        return true;
    }

    /**
     * Filters only when a query is submitted. onQueryTextChange returns false, so typing alone
     * leaves the list unchanged. queryActive tells hideSearchKeyboard that the keyboard may still
     * be showing.
     */
    class SearchQueryListener implements SearchView.OnQueryTextListener {
        boolean queryActive = false;
        private AppAdapter adapter;

        public SearchQueryListener(AppAdapter adapter) {
            this.adapter = adapter;
        }

        public void clearQueryState() {
            queryActive = false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            queryActive = true;
            adapter.getFilter().filter(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Selecting all shows both buttons, and clearing all hides them, so button visibility
            // follows the bulk action.
            case R.id.action_select_all:
                appListAdapter.selectAll(true);
                setShareFabVisible(true);
                setBackupFabVisible(true);
                return true;
            case R.id.action_unselect_all:
                appListAdapter.selectAll(false);
                setShareFabVisible(false);
                setBackupFabVisible(false);
                return true;
            case R.id.action_clean_cache:
                appListAdapter.clearCache(true);
                return true;
            case R.id.action_rate_it:
                IconUtils.openPlayStore(MainActivity.this, getPackageName());
                return true;
            case R.id.action_about:
                showAboutDialog();
                // The about case breaks out of the switch and still returns true below, like the
                // other cases.
                break;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // adController is created only when onCreate gets past its early return, just like the
        // adapter, so this check avoids touching it otherwise.
        if (appListAdapter != null) {
            adController.destroyAd();
        }
        super.onDestroy();
    }

    class MainHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    loadIconBatches();
                    break;
                case 2:
                    // The check and the set both happen on the main thread, so two quick presses
                    // cannot both start a task.
                    if (!processing) {
                        processing = true;
                        ShareTask shareTask = new ShareTask(false);
                        shareTask.execute();
                    } else {
                        Toast.makeText(MainActivity.this, R.string.already_progress_str, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 3:
                    if (!processing) {
                        processing = true;
                        ShareTask shareTask = new ShareTask(true);
                        shareTask.execute();
                    } else {
                        Toast.makeText(MainActivity.this, R.string.already_progress_str, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    /**
     * onPreExecute shows a progress dialog the user cannot dismiss. doInBackground collects the
     * URIs and publishes a running count. onPostExecute shares them, closes the dialog, clears
     * processing and resets the pressed button's selected state.
     */
    class ShareTask extends AsyncTask<Void, Integer, ArrayList<Uri>> {
        ProgressDialog progressDialog = null;
        boolean isBackup = false;

        public ShareTask(boolean isBackup) {
            this.isBackup = isBackup;
        }

        @Override
        protected ArrayList<Uri> doInBackground(Void... voids) {
            return collectSelectedUris();
        }

        @Override
        protected void onPostExecute(ArrayList<Uri> uris) {
            super.onPostExecute(uris);
            shareUris(uris, isBackup);
            // Cancelling the dialog is wrapped in a try so that an exception here is only logged,
            // and processing and the button state are still reset afterwards.
            try {
                progressDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            processing = false;
            (isBackup ? backupFab : shareFab).setSelected(false);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Replaces the indeterminate message with the formatted processed_str showing the
            // number of selected apps handled so far.
            progressDialog.setMessage(String.format(getString(R.string.processed_str), values[0]));
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.pre_process_str));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Runs on the background thread. Each selected entry raises the count and publishes it, so
         * choosing 3 of 10 apps publishes 1, 2, 3 and returns three URIs. Below Android N a file
         * URI is used. From N on, file URIs cannot be passed to other apps, so FileProvider builds
         * a content URI with the authority "<package>.provider". Each entry has its own try, so
         * one that throws is skipped while the rest are still collected.
         */
        public ArrayList<Uri> collectSelectedUris() {
            int counter = 0;
            ArrayList<Uri> uriList = new ArrayList<Uri>();
            for (int i = 0; i < componentNames.size(); i++) {
                try {
                    AppEntry appInfo = appInfoMap.get(componentNames.get(i));
                    if (appInfo.selected) {
                        counter++;
                        publishProgress(counter);
                        File file = new File(appListAdapter.resolveApkPath(appInfo.apkPath));
                        Uri apkURI;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            apkURI = Uri.fromFile(file);
                        } else {
                            apkURI = FileProvider.getUriForFile(MainActivity.this, MainActivity.this.getApplicationContext().getPackageName() + ".provider", file);
                        }
                        uriList.add(apkURI);
                        Log.d("ApkShare", "Selected appInfo.path :" + appInfo.apkPath);
                        Log.d("ApkShare", "Selected apkURI.getPath() :" + apkURI.getPath());
                        Log.d("ApkShare", "Selected fileUri.getAbsolutePath() :" + file.getAbsolutePath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return uriList;
        }
    }
}
