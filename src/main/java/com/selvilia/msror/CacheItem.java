/*
 * A plain serializable record that AudioCacheMap stores and AudioCacheSaver writes. All strings
 * start empty rather than null, and a new item is READY with zero progress.
 */
package com.selvilia.msror;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the key it is downloaded from, the path of its file, the
 * file's name, and how far its download has got.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String key = "";
    public String path = "";
    public String name = "";
    public Status status = Status.READY;
    public int progress;
    public boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
