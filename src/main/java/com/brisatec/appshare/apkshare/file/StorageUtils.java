/*
 * Finds writable storage volumes and copies content Uris into files on them. getStorageVolumes
 * lists the primary external storage first if it is mounted. It then adds mount points parsed from
 * /proc/mounts and numbers the removable ones in order, and VolumeInfo turns that number into a
 * label. copyFile streams one Uri into a named file and deletes the file if anything fails.
 * copyFiles calls it for each Uri, names each target after the Uri's last path segment inside the
 * share folder, and skips files that already exist and names that would resolve outside that
 * folder.
 */
package com.brisatec.appshare.apkshare.file;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.brisatec.appshare.apkshare.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

// Provides convenience methods for copying files to the SD card and getting
// Sdcard volume info
public class StorageUtils {

    /**
     * Starts and ends with a separator, so a volume path without a trailing slash goes in front
     * and a file name follows, e.g. "/mnt/sdcard" + this + "x.apk".
     */
    static final String shareFolderName = "/apk_share/";

    /**
     * The list is empty when primary storage is not mounted and /proc/mounts adds nothing;
     * AppCache and the activity then fall back to the external storage directory.
     */
    public static List<VolumeInfo> getStorageVolumes(){

        // Prepare to work with /proc/mounts
        BufferedReader reader = null;
        List<VolumeInfo> volumes = new ArrayList<VolumeInfo>();

        try {
            // Adding external storage # 1
            String extStorage = Environment.getExternalStorageDirectory().getPath();
            boolean extRemovable = Environment.isExternalStorageRemovable();

            String extState = Environment.getExternalStorageState();
            final boolean extAvailable = extState.equals(Environment.MEDIA_MOUNTED)
                    || extState.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
            final boolean extReadOnly = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED_READ_ONLY);

            // externalNumber stays -1 for a non-removable primary. volumeCount is the next card
            // number, so with a removable primary the first mount read from /proc/mounts is
            // numbered 2, otherwise 1.
            int externalNumber = -1;
            int volumeCount = 1;

            // Stops a mount point that appears on several lines, or that equals the primary, from
            // being added twice.
            HashSet<String> unique = new HashSet<String>();
            if (extAvailable) {
                unique.add(extStorage);

                // A removable primary storage takes the first SD card number
                if(extRemovable)
                    externalNumber = volumeCount++;
                volumes.add(0, new VolumeInfo(extStorage, extReadOnly, extRemovable, externalNumber));
            }

            reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            Log.d("StorageUtils","/proc/mounts");
            while ((line = reader.readLine()) != null) {
                Log.d("StorageUtils",line);

                if (line.contains("vfat") || line.contains("/mnt") ||
                        line.contains("esdfs")) {
                    // Fields are device, mount point, filesystem type and options in that order;
                    // unused receives the device and then the type.
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    String unused = tokens.nextToken();
                    String mountPoint = tokens.nextToken();
                    if (unique.contains(mountPoint)) {
                        continue;
                    }
                    unused = tokens.nextToken();
                    List<String> flags = Arrays.asList(tokens.nextToken().split(","));
                    // True for options such as "ro,nosuid" and false for "rw,...".
                    boolean readonly = flags.contains("ro");
                    // Keeps vold block devices or /storage paths, and leaves out secure, asec and
                    // obb mounts, device-mapper devices, emulated storage and tmpfs.
                    if ((line.contains("/dev/block/vold") || line.contains("/storage"))
                            && !line.contains("/mnt/secure")
                            && !line.contains("/mnt/asec")
                            && !line.contains("/mnt/obb")
                            && !line.contains("/dev/mapper") && !line.contains("/storage/emulated")
                            && !line.contains("tmpfs")) {

                        // Filter if can't write;
                        if (!new File(mountPoint).canWrite())
                            continue;
                        // A mount point is recorded only after passing every filter, so a later
                        // line can still add one that an earlier line rejected.
                        unique.add(mountPoint);
                        // Every volume found here is marked removable and numbered in reading
                        // order.
                        volumes.add(new VolumeInfo(mountPoint, readonly, true, volumeCount++));
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // A read failure ends the scan, and the volumes gathered so far are still returned.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ignored) {
            }
        }

        return volumes;
    }

    // Helper class to store VolumeInfo
    public static class VolumeInfo {

        VolumeInfo(String path, boolean readOnly, boolean removable, int number) {
            this.path = path;
            this.readOnly = readOnly;
            this.removable = removable;
            this.number = number;
        }

        // Does a best attempt in describing the volume
        public String getDescription(Context context){

            StringBuilder bldr = new StringBuilder();

            // Non-removable gives the internal label; a removable volume numbered above 1 gets its
            // number appended, e.g. "... 2".
            if(!removable)
               bldr.append(context.getString(R.string.sd_internal_str));
            else if(number > 1)
                bldr.append(context.getString(R.string.sd_micro_str) + " " + number);
            else // only 1 SDCard
                bldr.append( context.getString(R.string.sd_micro_str) );

            if(readOnly)
                bldr.append( " " + context.getString(R.string.read_only_str));

            return bldr.toString();
        }
        public final String path;
        public final boolean removable;
        public final boolean readOnly;
        public final int number;
    }

    /**
     * destination must end with a separator because name is appended to it directly. The result is
     * true only if opening, copying and both closes succeed.
     */
    public  static boolean copyFile(Context context,
                                    Uri source,
                                    String destination,
                                    String name){
        boolean result = true;
        InputStream is = null;
        OutputStream os = null;
        try {

            File apkFile = new File(destination);
            // The result of mkdirs is not checked; a failure surfaces when the output stream is
            // opened.
            if( !apkFile.exists()) // Folder doesn't exist, create one
                apkFile.mkdirs();

            Log.d("ApkShare" ,"copyFile :" + source.toString() + " -> " + destination+name);
            is = context.getContentResolver().openInputStream(source);
            os = new FileOutputStream(destination+name);
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream; len can be shorter than the buffer on the last
            // chunk.
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            os.flush();
        }
        catch(FileNotFoundException exp){
             Log.e("tag",exp.getMessage());
             result = false;
         }
         catch(Exception exp){
            Log.e("tag",exp.getMessage());
            result = false;
        }
        finally {
            // Each stream is closed on its own, so a failing close of one still closes the other.
            try {
                if (is != null) is.close();
            } catch (IOException exp) {
                result = false;
            }
            try {
                if (os != null) os.close();
            } catch (IOException exp) {
                result = false;
            }
        }
        // Any exception while opening or copying yields false, and the unfinished file is deleted.
        if (!result)
            new File(destination+name).delete();
        return result;
    }


    // copies all the given Uri's into the share folder. Invokes a progress update
    // after each file gets copied over
    public static boolean copyFiles(Context context,
                                   String destination,
                                   ArrayList<Uri> uris,
                                   CopyToSdcardActivity.ProgressListener listener){

        // Turns false if any copy fails or any name is skipped as outside; with an empty list it
        // stays true.
        boolean results = true;
        // Check if the folder already exists
        // create one
        File shareFolder = new File(destination + shareFolderName);
        if(!shareFolder.exists())
            shareFolder.mkdir();

        int copied = 0;
        for(int i=0;i < uris.size();i++){
            // For example a Uri ending in "/app.apk" gives the name "app.apk".
            String name = uris.get(i).getLastPathSegment();

            String destinationFile = destination + shareFolderName + name;
            File temp = new File(destinationFile);

            // A name such as "../x" resolves outside the folder and is skipped; an empty name
            // resolves to the folder itself and fails the length check.
            if(!isInsideFolder(shareFolder, temp)) {
                Log.d("ApkShare","Skipping file outside share folder " + destinationFile);
                results = false;
                continue;
            }

            // A file that already exists neither changes the result nor advances the progress
            // count.
            if(!temp.exists()) { //copy only if file doesn't exists
                results &= copyFile(context, uris.get(i), destination + shareFolderName, name);
                // Passes how many files have been copied, e.g. 1 after the first file.
                listener.onProgress(++copied);
            }
            else
                Log.d("ApkShare","Exists already in SD" + destinationFile);

        }
        System.out.println("Copy result :" + results);
        return results;
    }

    // Returns true if the given file resolves to an entry directly or indirectly
    // below the given folder
    private static boolean isInsideFolder(File folder, File file) {
        try {
            // Canonical paths resolve ".", ".." and symbolic links, e.g. "/s/apk_share/../x"
            // becomes "/s/x" and fails the prefix "/s/apk_share/". The trailing separator keeps
            // "/s/apk_share2/x" from matching as well.
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = folderPath.endsWith(File.separator) ? folderPath
                    : folderPath + File.separator;
            return filePath.startsWith(prefix) && filePath.length() > prefix.length();
        } catch (IOException e) {
            // If a path cannot be resolved, the file is treated as outside the folder and skipped.
            return false;
        }
    }
}
