/*
 * Picks a cache folder, a named directory on mounted external storage or else the app's internal
 * cache, and creates it if it is missing.
 */
package com.ixvelin.myesqng.util;

import android.content.Context;

import java.io.File;

public class CacheDirectory {
    private File cacheDir;
    public CacheDirectory(Context context){
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
            cacheDir = new File(android.os.Environment.getExternalStorageDirectory(),"JsonParseTutorialCache");
        else
            cacheDir = context.getCacheDir();
        if(!cacheDir.exists())
            cacheDir.mkdirs();
    }
}
