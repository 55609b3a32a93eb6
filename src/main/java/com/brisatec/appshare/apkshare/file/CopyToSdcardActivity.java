/*
 * Copies files shared to this activity into the share folder on a storage volume the user picks.
 * onCreate collects the stream Uris of a send or send-multiple intent into uris, then
 * chooseSdCardAndCopy either asks for a volume or picks one by itself. In both cases a CopyTask
 * gets a CopyJob with the volume path and the list, and runs StorageUtils.copyFiles off the UI
 * thread. While the task runs it shows a progress dialog that cannot be dismissed and that counts
 * copied files. When it ends it shows a result dialog, and each of that dialog's buttons finishes
 * the activity.
 */
package com.brisatec.appshare.apkshare.file;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.brisatec.appshare.apkshare.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// Copies files to the SD card from given Uri's
// Currently expects the files to be apk's
public class CopyToSdcardActivity extends AppCompatActivity {

    /**
     * The loaders replace this list object instead of filling it, so a CopyJob keeps whichever
     * list was current when it was built.
     */
    ArrayList<Uri> uris = new ArrayList<>();
    /**
     * Checked before a CopyTask is started, and reset to false in onPostExecute.
     */
    boolean copying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.sdcard_layout);
        Intent intent = getIntent();
        // With no intent the layout stays on screen and no copy starts.
        if(intent == null)
            return;

        // With any other action uris stays empty, and the copy still runs; copyFiles then copies
        // nothing and reports success.
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            loadSingleUri(intent);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            loadMultipleUris(intent);
        }
        chooseSdCardAndCopy();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void chooseSdCardAndCopy(){

        final List<StorageUtils.VolumeInfo> volumes = StorageUtils.getStorageVolumes();
        Log.d("ApkShare",volumes.toString());

        // items has the same order as volumes, so the picker's row index maps straight onto
        // volumes.get(which).
        String[] items = new String[volumes.size()];
        for(int i=0;i<items.length;i++)
            items[i] = volumes.get(i).getDescription(this);

        // With one volume the copy starts at once on it; only with several does the user pick one.
        // With none, it goes to the external storage directory, as AppCache does.
        if(volumes.size() > 1){

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.select_sd_card_str);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String targetDirPath = volumes.get(which).path;
                    if(!copying)
                        new CopyTask().execute(new CopyJob(targetDirPath, uris));
                }
            });

            builder.show();
        }
        else {
            if(!copying)
                new CopyTask().execute(new CopyJob(volumes.isEmpty() ?
                        Environment.getExternalStorageDirectory().getPath() : volumes.get(0).path, uris));
        }
    }

    /**
     * If the extra is missing the list is left empty; otherwise the intent's own list object
     * becomes uris.
     */
    void loadMultipleUris(Intent intent){
        uris.clear();
        ArrayList<Uri> data = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if(data != null)
            uris = data;
    }

    /**
     * A missing extra leaves the current list as it is; otherwise uris becomes a new list with one
     * element.
     */
    void loadSingleUri(Intent intent){
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if(uri != null) {
            uris.clear();
            uris = new ArrayList<>();
            uris.add(uri);
        }
    }

    // A simple task that spawns in the background, waits on the given uris and
    // copies all into a folder
    public class CopyTask extends AsyncTask<CopyToSdcardActivity.CopyJob,Integer,Boolean> {

        ProgressDialog progressDialog;
        /**
         * Set from the Uri count in doInBackground and used as the denominator of the progress
         * text. Skipped files do not advance the count, so it can stop short of total.
         */
        public int total = 0;
        // called after doInBackground is done, hence on UI thread is OK.
        private void showResultDialog(boolean copied){

            AlertDialog.Builder builder = new AlertDialog.Builder(CopyToSdcardActivity.this);
            builder.setTitle(R.string.info_str);
            // Turns "/apk_share/" into " apk_share " for display. copied_files_str and
            // copy_failed_str need one %s slot for the resulting link.
            String folderName = StorageUtils.shareFolderName.replace('/',' ');
            String message = "<b>" + folderName + "</b>";
            String  htmlStr="<a href=file:////apk_share/" +">"+message+"</a>";
            // copied selects which of the two format strings receives the link.
            builder.setMessage ( Html.fromHtml(String.format(getString(copied ? R.string.copied_files_str
                    : R.string.copy_failed_str),htmlStr)));
            builder.setNeutralButton(R.string.show_folder_str, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Uri uri;
                    // From Android N (API 24) a file Uri cannot be handed to another app, so the
                    // folder goes through the FileProvider at "<package>.provider"; older versions
                    // use a plain file Uri.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        String authority = getApplicationContext().getPackageName() + ".provider";
                        uri = FileProvider.getUriForFile(CopyToSdcardActivity.this, authority, targetDir);
                    } else 	{
                        uri = Uri.fromFile(targetDir);
                    }

                    intent.setDataAndType(uri, "resource/folder");
                    // When no activity can handle the intent a toast is shown instead; in either
                    // case the activity finishes afterwards.
                    if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                        try{
                            startActivity(intent);
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                    else {
                        Toast.makeText(CopyToSdcardActivity.this,R.string.no_filemanager_str,
                                Toast.LENGTH_SHORT).show();
                    }
                    CopyToSdcardActivity.this.finish();
                }
            });

            builder.setPositiveButton(R.string.ok_str, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CopyToSdcardActivity.this.finish();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        /**
         * Set in doInBackground before the result dialog exists, and read by its show-folder
         * button; e.g. the path "/mnt/sdcard" gives "/mnt/sdcard/apk_share/".
         */
        private File targetDir;
        @Override
        protected Boolean doInBackground(CopyToSdcardActivity.CopyJob... params) {
            // shareFolderName starts with a separator, so the volume path must not end with one.
            targetDir = new File(params[0].path + StorageUtils.shareFolderName );
            total = params[0].uris.size();
            // Swaps the indeterminate "transferring" message for a "0 of total" counter before the
            // first copy.
            publishProgress(0);
            return StorageUtils.copyFiles(CopyToSdcardActivity.this,params[0].path, params[0].uris,
                    new ProgressListener() {
                @Override
                public void onProgress(int count) {
                    publishProgress(count);
                }
            });
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            showResultDialog(aBoolean);
            // The cancel is wrapped in a try, so a failure there still lets copying be reset
            // below.
            try {
                progressDialog.cancel();
            }
            catch (Exception exp){exp.printStackTrace();}
            copying = false;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the number of files copied so far, e.g. 2 and 5 after two of five
            // files.
            progressDialog.setMessage(String.format(getString(R.string.transferred_str),values[0],total));
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(CopyToSdcardActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.transferring_files_str));
            // Not cancelable, so the dialog closes only in onPostExecute.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    // struct to hold uris and path
    //so that we can pass it to a background thread
    class CopyJob{
        /**
         * Stores the list reference itself, not a copy of it.
         */
        CopyJob(String path, ArrayList<Uri> uris){
            this.path = path;
            this.uris = uris;
        }
        String path;
        ArrayList<Uri> uris;
    }

    /**
     * copyFiles calls this on the background thread; CopyTask forwards it to publishProgress, so
     * the dialog is updated on the UI thread.
     */
    public interface ProgressListener{
        void onProgress(int count);
    }
}
