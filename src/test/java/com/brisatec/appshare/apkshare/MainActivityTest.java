/*
 * Drives MainActivity end to end under Robolectric against three installed apps. It checks the
 * list rows, selection, search, sharing, backup through CopyToSdcardActivity, the long-press menu,
 * cache cleaning, the rate prompt, the about dialog and the storage permission. setUp prepares the
 * phone before any activity exists. Each test then calls startMain, which refreshes the activity
 * and list fields, and reads rows through the adapter with small helpers. The main looper is
 * paused, so after each click the test calls idle to let posted work and dialogs run before
 * asserting.
 */
package com.brisatec.appshare.apkshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.brisatec.appshare.apkshare.apps.AppEntry;
import com.brisatec.appshare.apkshare.file.CopyToSdcardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each job of MainActivity as Android runs it: the phone with three installed apps, the activity
 * started with Robolectric.buildActivity. Native graphics, since LauncherActivityInfo.getLabel
 * measures the label's glyphs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Sizes are in bytes: 3 * MB shows as 3.00 Mb and MB / 2 as 0.50 Mb.
     */
    private static final int MB = 1024 * 1024;
    /**
     * The order matters, since the permission test compares the requested array with this one.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Kept so tests can compare copied lengths with the sources, and delete a source to force a
     * failed copy.
     */
    private File notesApk;
    private File cameraApk;
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Phone.start();
        // The folder-plus-base.apk path drives the cached-copy naming case, and the long version
        // name drives the cut version text.
        notesApk = Phone.installApp("com.example.notes", "Notes", "2.4.1-beta-build7", "com.example.notes-1/base.apk", 3 * MB);
        cameraApk = Phone.installApp("com.example.camera", "Camera", "1.0", "camera.apk", MB / 2);
        // At 12 * MB, Maps is the largest file, so the backup test shows that a big file comes
        // across whole.
        Phone.installApp("com.example.maps", "Maps", "10.3", "maps.apk", 12 * MB);
        // Granted here so startMain requests nothing; the permission test revokes them itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    private ActivityController<MainActivity> startMain() {
        // setup runs the activity through create, start, resume and visible. Each call makes a new
        // activity, which the rate test counts as another launch.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = (ListView) activity.findViewById(R.id.apk_list_view);
        idle();
        return controller;
    }

    private static void idle() {
        // Runs every message that is due on the paused main looper; delayed ones wait for idleFor
        // or a clock advance.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int row(String label) {
        for (int i = 0; i < list.getCount(); i++) {
            // A fresh view per position reads the adapter's current data, so the lookup also
            // follows the search filter.
            View row = list.getAdapter().getView(i, null, list);
            if (label.equals(((TextView) row.findViewById(R.id.app_label)).getText().toString())) {
                return i;
            }
        }
        // A missing label fails the test instead of returning a position.
        throw new AssertionError("no row " + label);
    }

    private String text(int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private boolean checked(int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((CheckedTextView) row.findViewById(R.id.checkedTextView1)).isChecked();
    }

    private void tap(String label) {
        int position = row(label);
        // Uses the child at the same index, which holds only while the list is unscrolled, as it
        // is with three rows.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private Intent sharedIntent() {
        // Consumes the next started intent, so each call moves on to the following one. The intent
        // returned is the one the chooser wraps.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void listsEachLauncherAppWithLabelPackageVersionAndSize() {
        startMain();

        assertEquals(3, list.getCount());
        int notes = row("Notes");
        assertEquals("com.example.notes", text(notes, R.id.package_name));
        assertEquals("v2.4.1-beta-bui...", text(notes, R.id.version_text));
        assertEquals("3.00 Mb", text(notes, R.id.size_text));
        assertEquals("v1.0", text(row("Camera"), R.id.version_text));
        assertEquals("0.50 Mb", text(row("Camera"), R.id.size_text));
        assertFalse(checked(notes));

        // A row reused for an entry whose label is not loaded yet keeps nothing of the last app.
        View reused = list.getAdapter().getView(notes, null, list);
        // Entries are keyed by the adapter's items, so clearing a label here changes what the
        // adapter binds for that row.
        HashMap<ComponentName, AppEntry> entries = ReflectionHelpers.getField(activity, "appInfoMap");
        int camera = row("Camera");
        entries.get(list.getAdapter().getItem(camera)).label = null;
        // Binding the camera entry into the Notes row must reset the label to empty text rather
        // than keep Notes.
        list.getAdapter().getView(camera, reused, list);
        assertEquals("", ((TextView) reused.findViewById(R.id.app_label)).getText().toString());
    }

    @Test
    public void tapFlipsTheCheckAndShowsTheButtonsAndTheMenuSelectsAll() {
        startMain();
        View share = activity.findViewById(R.id.fab);
        View backup = activity.findViewById(R.id.backup_floating);
        // With nothing checked, the share button is hidden.
        assertEquals(View.INVISIBLE, share.getVisibility());

        tap("Camera");
        assertTrue(checked(row("Camera")));
        assertEquals(View.VISIBLE, share.getVisibility());
        assertEquals(View.VISIBLE, backup.getVisibility());
        tap("Camera");
        assertFalse(checked(row("Camera")));

        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        for (int i = 0; i < list.getCount(); i++) {
            assertTrue(checked(i));
        }
        shadowOf(activity).clickMenuItem(R.id.action_unselect_all);
        for (int i = 0; i < list.getCount(); i++) {
            assertFalse(checked(i));
        }
        // Unselecting everything hides both buttons again.
        assertEquals(View.INVISIBLE, share.getVisibility());
        assertEquals(View.INVISIBLE, backup.getVisibility());
    }

    private void waitForRows(int count) throws InterruptedException {
        // The filter runs on its own thread and publishes on the main looper.
        for (int i = 0; i < 500 && list.getAdapter().getCount() != count; i++) {
            // Up to 500 rounds of 10 ms, about five seconds, before the count is asserted.
            Thread.sleep(10);
            idle();
        }
        assertEquals(count, list.getAdapter().getCount());
    }

    @Test
    public void submittedQueryKeepsMatchingLabelsAndTheNextTapHidesTheKeyboard() throws Exception {
        startMain();
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(list, 0);
        tap("Maps");
        // A tap without a submitted query leaves the keyboard alone.
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // A submitted query of A keeps Camera and Maps and drops Notes. Matching ignores case,
        // since neither label has a capital A. It also skips package names, since
        // com.example.notes contains an a.
        search.setQuery("A", true);
        waitForRows(2);
        row("Camera");
        row("Maps");

        keyboard.showSoftInput(list, 0);
        tap("Camera");
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        ((Filterable) list.getAdapter()).getFilter().filter("");
        waitForRows(3);
    }

    @Test
    public void shareSendsOneContentUriPerSelectedAppThroughTheChooser() {
        startMain();
        tap("Notes");
        activity.findViewById(R.id.fab).performClick();
        // Lets the work posted by the click finish before the chooser is read.
        idle();

        Intent send = sharedIntent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.brisatec.appshare.apkshare.provider", uri.getAuthority());
        // A base.apk is shared as its cached copy, named after its folder.
        assertTrue(uri.getPath(), uri.getPath().endsWith("/apk_share/.app_cache/com.example.notes-1.apk"));
        File cached = new File(Environment.getExternalStorageDirectory(), "apk_share/.app_cache/com.example.notes-1.apk");
        assertEquals(notesApk.length(), cached.length());

        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        activity.findViewById(R.id.fab).performClick();
        idle();
        send = sharedIntent();
        // More than one selected app switches the intent to SEND_MULTIPLE with a list of URIs.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, uris.size());
    }

    @Test
    public void shareWithNothingSelectedShowsTheSnackbarAndASecondPressIsRefused() {
        startMain();
        View share = activity.findViewById(R.id.fab);
        // Forced visible, since the button stays hidden while nothing is checked.
        share.setVisibility(View.VISIBLE);
        share.performClick();
        idle();
        // With nothing selected, no activity starts and the message appears in the view tree
        // instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(findText(activity.getWindow().getDecorView(), string(R.string.min_one_app_str)));

        tap("Maps");
        // The second press comes before idle, finds the first share still running and is refused
        // with a toast, so only one chooser follows.
        share.performClick();
        share.performClick();
        idle();
        assertEquals(string(R.string.already_progress_str), ShadowToast.getTextOfLatestToast());
        assertNotNull(sharedIntent());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static boolean findText(View view, String text) {
        // Searches the view tree depth first and stops at the first TextView whose text equals
        // text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (findText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private CopyToSdcardActivity backUp() {
        // The backup button also goes through a chooser, whose wrapped intent targets
        // CopyToSdcardActivity.
        activity.findViewById(R.id.backup_floating).performClick();
        idle();
        Intent copy = sharedIntent();
        assertEquals(CopyToSdcardActivity.class.getName(), copy.getComponent().getClassName());
        // Robolectric records started intents without launching them, so the copier is built by
        // hand from that intent.
        CopyToSdcardActivity copier = Robolectric.buildActivity(CopyToSdcardActivity.class, copy).setup().get();
        idle();
        return copier;
    }

    private static String progressMessage() {
        String message = null;
        // The last ProgressDialog shown wins; null means none was shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                message = ((ShadowProgressDialog) shadowOf(dialog)).getMessage().toString();
            }
        }
        return message;
    }

    @Test
    public void backupCopiesTheSelectedFilesIntoApkShareAndSkipsThoseThere() throws Exception {
        startMain();
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        CopyToSdcardActivity copier = backUp();

        File folder = new File(Environment.getExternalStorageDirectory(), "apk_share");
        assertEquals(notesApk.length(), new File(folder, "com.example.notes-1.apk").length());
        assertEquals(cameraApk.length(), new File(folder, "camera.apk").length());
        assertEquals(12 * MB, new File(folder, "maps.apk").length());
        // The first number is the count of files copied, the second the count of files selected.
        assertEquals("Transferred 3 of 3", progressMessage());
        AlertDialog result = latestDialog();
        assertTrue(message(result).contains("apk_share"));
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(copier.isFinishing());

        // A file already there is neither copied again nor counted.
        new File(folder, "camera.apk").delete();
        new File(folder, "maps.apk").delete();
        // A 1-byte maps.apk under the same name is left as it is, so presence is judged by name,
        // not by size or content.
        FileOutputStream kept = new FileOutputStream(new File(folder, "maps.apk"));
        kept.write(1);
        kept.close();
        copier = backUp();
        assertEquals(cameraApk.length(), new File(folder, "camera.apk").length());
        assertEquals(1, new File(folder, "maps.apk").length());
        // Only camera.apk is copied: the Notes copy is still there and maps.apk is present under
        // its name.
        assertEquals("Transferred 1 of 3", progressMessage());

        // The neutral button looks for a file manager; with none installed it shows a toast and
        // still finishes.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(string(R.string.no_filemanager_str), ShadowToast.getTextOfLatestToast());
        assertTrue(copier.isFinishing());

        // A file that can't be read is told as a failure.
        new File(folder, "camera.apk").delete();
        // Deleting the source as well makes the copy fail, and no file is left behind in the
        // folder.
        cameraApk.delete();
        backUp();
        assertFalse(new File(folder, "camera.apk").exists());
        assertTrue(message(latestDialog()).startsWith("Some files could not be copied"));
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void withoutStorageTheListStartsAndABackupStillEndsInItsResult() {
        // Unmounted storage must not stop the list from loading, and the backup still shows a
        // result dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        startMain();
        assertEquals(3, list.getCount());

        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        backUp();
        assertNotNull(latestDialog());
    }

    @Test
    public void longPressOpensTheMenuWithoutFlippingTheCheckAndEachActionStartsItsIntent() {
        startMain();
        int position = row("Camera");
        View child = list.getChildAt(position);
        // The row's vertical centre, so both touch events land on Camera.
        float y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Two seconds passes the long-press timeout, so the list fires a long click rather than a
        // tap when ACTION_UP arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0));
        idle();
        assertFalse(checked(position));

        AlertDialog menu = latestDialog();
        assertTrue(menu.isShowing());
        // Four actions in order: store page, open, uninstall, app details.
        assertEquals(4, menu.getListView().getCount());
        String[] expected = {Intent.ACTION_VIEW + " market://details?id=com.example.camera",
                Intent.ACTION_MAIN + " com.example.camera.MainActivity",
                Intent.ACTION_DELETE + " package:com.example.camera",
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.example.camera"};
        String[] started = new String[4];
        for (int i = 0; i < 4; i++) {
            // The menu is reopened for each action, since a tap closes it.
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
            AlertDialog dialog = latestDialog();
            dialog.getListView().performItemClick(null, i, i);
            idle();
            assertFalse(dialog.isShowing());
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // The ACTION_MAIN intent carries a component rather than data, so its class name is
            // compared instead.
            started[i] = intent.getAction() + " " + (intent.getData() != null
                    ? intent.getData().toString() : intent.getComponent().getClassName());
        }
        assertArrayEquals(expected, started);
    }

    @Test
    public void cleanCacheEmptiesTheApkCache() {
        startMain();
        tap("Notes");
        activity.findViewById(R.id.fab).performClick();
        idle();
        File cache = new File(Environment.getExternalStorageDirectory(), "apk_share/.app_cache");
        // Sharing Notes left one cached copy to clean.
        assertEquals(1, cache.list().length);

        shadowOf(activity).clickMenuItem(R.id.action_clean_cache);
        idle();
        assertEquals(0, cache.list().length);
        // showedToast looks through every toast shown, while the latest one is the final message.
        assertTrue(ShadowToast.showedToast(string(R.string.clearing_cache_str)));
        assertEquals(string(R.string.cache_cleared_str), ShadowToast.getTextOfLatestToast());
    }

    // Instrumented, AppHelper reads the time from Robolectric's clock.
    @Test
    @Config(instrumentedPackages = "com.brisatec.appshare.apkshare.util")
    public void rateOpensTheOwnStorePageAndThePromptComesAfterThreeDaysAndFiveLaunches() {
        // First launch; the rate-it menu item opens the app's own store page at once.
        startMain();
        shadowOf(activity).clickMenuItem(R.id.action_rate_it);
        assertEquals("market://details?id=com.brisatec.appshare.apkshare",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        // Launches two to five, each torn down before the next starts.
        for (int launch = 2; launch <= 5; launch++) {
            startMain().pause().stop().destroy();
        }
        // Five launches, but not three days yet.
        assertNull(ShadowDialog.getLatestDialog());

        // Three days after the first launch, the sixth start meets both thresholds.
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        startMain();
        AlertDialog prompt = latestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.brisatec.appshare.apkshare",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        startMain();
        // Declining stops the prompt for good. ShadowDialog.reset clears the record, so any later
        // dialog would show up as latest.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowDialog.reset();
        startMain();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aboutShowsItsTextAndCancelClosesIt() {
        startMain();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        AlertDialog about = latestDialog();
        assertEquals(string(R.string.about_des),
                message(about));
        about.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(about.isShowing());
    }

    @Test
    public void storagePermissionIsRequestedAtStartAndARefusalIsTold() {
        // With storage denied, startMain requests it with request code 1, the same as
        // PermissionHelper's REQUEST_CODE.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        startMain();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // One refusal among the results is enough for the toast.
        activity.onRequestPermissionsResult(1, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(string(R.string.permission_denied_str), ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // With both granted, the new activity requests nothing.
        startMain();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
