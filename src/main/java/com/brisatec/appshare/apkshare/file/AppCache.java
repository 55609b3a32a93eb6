package com.brisatec.appshare.apkshare.file;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.List;

public class AppCache {

    private static String cacheDir;

    private Context context;
    File cacheFolder;
    public AppCache(Context context){
        this.context = context;
        List<StorageUtils.VolumeInfo> volumes = StorageUtils.getStorageVolumes();
        // Uses the second volume when there is one. cacheDir is static, so each new AppCache
        // resets it for all instances, e.g. "/storage/sdcard1/apk_share/.app_cache/".
        String path = volumes.isEmpty() ? "" : volumes.get(0).path;
        if (volumes.size() > 1)
            path = volumes.get(1).path;

        if(path.length() == 0)
            path = Environment.getExternalStorageDirectory().getAbsolutePath();

        cacheDir = path + StorageUtils.shareFolderName + ".app_cache/";

        createCacheDir();
    }

    // Copies the uri into the cache as <appId>.apk; returns the cached path or
    // an empty string when the copy fails
    public String cacheUri(Uri uri, String appId){
        // Recreated on each call in case the folder was removed after construction.
        createCacheDir();
        String name = appId +".apk" ;
        Log.d("ApkShare","Caching "+uri.toString()+" as "+cacheDir+name);
        if(StorageUtils.copyFile(context,uri,cacheDir,name))
            return cacheDir + name;

        return "";
    }

    public String getCachedPath(String appId){
        String name = appId +".apk" ;
        return cacheDir + name;
    }
    // Deletes the cached files; returns false if the cache folder doesn't exist
    public boolean clearCache(){

        // Only direct entries are deleted and their results are not checked. True just means the
        // folder existed.
        if(!cacheFolder.exists())
            return false;

        if(cacheFolder.isDirectory()){
            File[] files = cacheFolder.listFiles();
            for(File file : files)
                file.delete();
        }
        return true;
    }

    void createCacheDir(){
        cacheFolder = new File(cacheDir);
        if(!cacheFolder.exists())
            cacheFolder.mkdirs();
    }

    public boolean isCached(Uri appUri, String appId){
        createCacheDir();
        String name = appId +".apk" ;
        String cachedFile = cacheDir + name;
        // The file being present is enough, since copyFile deletes a copy it could not finish.
        boolean cacheExists = new File(cachedFile).exists();
        Log.d("ApkShare","cache exists :"+cacheExists + " File :" + cachedFile);
        return cacheExists;

    }
}
