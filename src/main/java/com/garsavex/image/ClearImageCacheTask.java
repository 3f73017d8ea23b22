/*
 * Clears Glide's caches on request and announces the outcome on the default EventBus. The memory
 * cache is cleared in onPreExecute on the main thread, and the disk and fragment caches in
 * doInBackground, off it, as Glide requires for each.
 */
package com.garsavex.image;

import android.content.Context;
import android.os.AsyncTask;

import com.bumptech.glide.Glide;
import com.garsavex.activities.fragments.LocationChapterFragment;
import com.garsavex.activities.fragments.WebViewFragment;

import de.greenrobot.event.EventBus;

public class ClearImageCacheTask extends AsyncTask<Void, Void, Void>
{
    private Glide    mGlide;
    private Context  mContext;
    private boolean  mClearMemoryCache;
    private boolean  mClearDiskCache;

    public ClearImageCacheTask(Context context, boolean clearMemoryCache, boolean clearDiskCache)
    {
        // The application context keeps the task from holding a shorter-lived caller context.
        mContext = context.getApplicationContext();
        mGlide = Glide.get(mContext);
        mClearMemoryCache = clearMemoryCache;
        mClearDiskCache = clearDiskCache;
    }

    @Override
    protected void onPreExecute()
    {
        if (mClearMemoryCache)
            mGlide.clearMemory();
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        if (mClearDiskCache)
        {
            mGlide.clearDiskCache();

            WebViewFragment.clearCache();
            LocationChapterFragment.clearCache();
        }

        // Posted from the background thread whatever the flags, so subscribers hear back even when
        // nothing was cleared.
        EventBus.getDefault().post(new ImageCacheClearedEvent(mClearDiskCache, mClearMemoryCache));

        mGlide = null;

        return null;
    }
}
