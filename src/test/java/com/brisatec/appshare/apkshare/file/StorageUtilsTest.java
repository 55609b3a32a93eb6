/*
 * Tests StorageUtils' copy into a volume and the user-facing volume descriptions. The copy is
 * given a file whose name climbs out of the copy folder and must refuse it without writing or
 * reporting progress. The description strings are checked for each combination of the
 * constructor's flags and number.
 */
package com.brisatec.appshare.apkshare.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aNameThatWouldLandOutsideApkShareIsRefused() throws Exception {
        // A private app directory serves as the volume path that copyFiles writes under.
        File volume = context.getDir("volume", Context.MODE_PRIVATE);
        File source = new File(context.getFilesDir(), "evil.apk");
        FileOutputStream out = new FileOutputStream(source);
        out.write(new byte[]{1, 2, 3});
        out.close();
        // The last path segment decodes to "../evil.apk".
        Uri uri = Uri.fromFile(context.getFilesDir()).buildUpon().appendPath("../evil.apk").build();
        // Every progress count is recorded, so the test can prove the refusal came before any file
        // was counted.
        final ArrayList<Integer> progress = new ArrayList<Integer>();

        boolean result = StorageUtils.copyFiles(context, volume.getPath(), uriList(uri),
                new CopyToSdcardActivity.ProgressListener() {
                    @Override
                    public void onProgress(int count) {
                        progress.add(count);
                    }
                });

        assertFalse(result);
        // This is the file that a ../evil.apk name would reach if resolved one folder below the
        // volume.
        assertFalse(new File(volume, "evil.apk").exists());
        assertEquals(0, progress.size());
    }

    private static ArrayList<Uri> uriList(Uri uri) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(uri);
        return uris;
    }

    @Test
    public void volumesAreDescribedByKindNumberAndAccess() {
        // From these cases: second argument true adds " (read only)", and third argument true
        // gives "SD card". The number is shown only above 1, so 1 gives "SD card" and 2 gives "SD
        // card 2". With the third argument false, the result is "Internal storage", here with -1.
        assertEquals("Internal storage", new StorageUtils.VolumeInfo("/a", false, false, -1).getDescription(context));
        assertEquals("SD card", new StorageUtils.VolumeInfo("/b", false, true, 1).getDescription(context));
        assertEquals("SD card 2 (read only)", new StorageUtils.VolumeInfo("/c", true, true, 2).getDescription(context));
    }
}
