/*
 * Holds the parts of an image loader: an in-memory cache, a cache folder, a weak map from each
 * ImageView to its URL, a Handler and a five-thread pool.
 */
package com.ixvelin.myesqng.util;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

import com.ixvelin.myesqng.R;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    
    MemoryCache memoryCache=new MemoryCache();
    CacheDirectory fileCache;
    private Map<ImageView, String> imageUrls=Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    Handler handler=new Handler();
    ExecutorService executorService;
    final int placeholderResId = R.drawable.usericon;
    
    /**
     * This constructor leaves fileCache and executorService null.
     */
    public ImageLoader(){}
    public ImageLoader(Context context){
        fileCache=new CacheDirectory(context);
        executorService=Executors.newFixedThreadPool(5);
    }
    
}
