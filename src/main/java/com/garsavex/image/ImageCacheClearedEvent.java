/*
 * Result flags that the cache clearing task posts on the EventBus; the constructor takes the disk
 * flag first and the memory flag second, opposite to the field order.
 */
package com.garsavex.image;

public class ImageCacheClearedEvent
{
    private boolean mMemoryCacheCleared;
    private boolean mDiskCacheCleared;

    public ImageCacheClearedEvent(boolean diskCacheCleared, boolean memoryCacheCleared)
    {
        mDiskCacheCleared = diskCacheCleared;
        mMemoryCacheCleared = memoryCacheCleared;
    }

    public boolean isMemoryCacheCleared()
    {
        return mMemoryCacheCleared;
    }

    public boolean isDiskCacheCleared()
    {
        return mDiskCacheCleared;
    }
}
