package com.garsavex.image;

import android.content.Context;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.ListItemType;
import com.garsavex.models.ServerSideChapter;

import java.util.List;

/**
 * Pre-fetches images for gallery items in <code>guide</code>.
 */
public class GalleryImagePrefetcher
{
    private final Context mContext;

    public GalleryImagePrefetcher(Context context)
    {
        mContext = context;
    }

    public void fetch(Guide guide)
    {
        prefetchGalleryImages(guide);
    }

    /**
     * Pre-fetch images for all the chapters of type {@link ListItemType#GalleryItem}
     *
     * @param guide Guide to pre-fetch images of its chapters.
     */
    private void prefetchGalleryImages(Guide guide)
    {
        // Any failure, including database errors, is logged and swallowed, so prefetching never
        // throws to the caller.
        try
        {
            // Prefetch any chapter images
            List<ServerSideChapter> chapters = DBHelperFactory
                    .getHelper(guide.getGuideId(), DatabaseType.GUIDES).getServerSideChapterDao()
                    .getChaptersByItemType(guide, ListItemType.GalleryItem);

            PhotoManagerInterface photoManager = PhotoManager.getInstance();

            for (ServerSideChapter chapter : chapters)
            {
                // Gallery chapter location ids are media ids offset by 1600000000
                int mediaId = chapter.getLocationId() - 1600000000;
                // A null format is passed, leaving size choice to the photo manager.
                photoManager.fetchMediaAsync(mContext, mediaId, null);
            }
        }
        catch (Exception ex)
        {
            TwLog.e(getClass(), "Image prefetch failed", ex);
        }
    }
}
