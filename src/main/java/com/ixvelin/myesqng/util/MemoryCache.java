package com.ixvelin.myesqng.util;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {

    private Map<String, Bitmap> cache=Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));//Last argument true for LRU ordering
    private long currentSize =0;
    private long maxSize =1000000; // 1MB

    /**
     * For example, a 256 MB heap limit gives a 64 MB cap (67108864 bytes), replacing the 1 MB
     * default.
     */
    public MemoryCache(){
        //use 25% of available heap size
        setMaxSize(Runtime.getRuntime().maxMemory()/4);
    }
    
    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }
    
}
