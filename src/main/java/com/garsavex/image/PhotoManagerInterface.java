package com.garsavex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.network.api.ImageFormat;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Fetching, resizing, caching and binding of location, chapter and named media images in
 * predefined formats.
 */
public interface PhotoManagerInterface
{
    /**
     * Gets an {@link ImageFormat} for card thumbnails.
     *
     * @return {@link ImageFormat} for use on mobile devices
     */
    ImageFormat getStandardCardImageFormat();

    /**
     * Format used for cover images, as requested by fetchCoverAsyncIfModified.
     */
    ImageFormat getCoverFormat();

    /**
     * Gets an {@link ImageFormat} for small card thumbnails.
     *
     * @return {@link ImageFormat} for use on mobile devices
     */
    ImageFormat getSmallCardImageFormat();

    /**
     * Gets an {@link ImageFormat} for gallery images.
     *
     * @return {@link ImageFormat} for use on mobile devices
     */
    ImageFormat getGalleryImageFormat();

    /**
     * Fetcher a web image, resize it and cache to disk.
     * Fetch will only occur if the media is out of date or not in the cache.
     *
     * @param context       Context used to resolve storage location.
     * @param locationId    Location ID
     * @param mediaFormat   Media format for size
     * @return True if file is cached correctly.
     */
    boolean fetch(Context context, int locationId, ImageFormat mediaFormat) throws IOException;

    /**
     * Fetch a web image, resize it and cache to disk if modified.
     * Fetch will only occur if the media is out of date or not in the cache.
     *
     * @param context    Context used to resolve storage location.
     * @param locationId Location ID
     * @param mediaFormat Media format for size
     * @return True if file is cached correctly.
     */
    boolean fetchIfModified(Context context, int locationId, ImageFormat mediaFormat) throws IOException;

    /**
     * Fetch a web image, resize it and cache to disk if modified and call callback.
     * Fetch will only occur if the media is out of date or not in the cache.
     * @param context    Context used to resolve storage location.
     * @param locationId Location ID
     * @param mediaFormat Media format for size
     * @param callback Callback to call if media is modified
     * @return True if file is cached correctly.
     */
    boolean fetchAsyncIfModified(Context context, int locationId, ImageFormat mediaFormat, Callable callback);

    /**
     * Fetch a cover, resize it and cache to disk if modified and call callback.
     * @param context    Context used to resolve storage location.
     * @param locationId Location ID
     * @param mediaFormat Media format for size
     * @param callback Callback to call if media is modified
     * @return True if file is cached correctly.
     */
    boolean fetchCoverAsyncIfModified(Context context, int locationId, ImageFormat mediaFormat, Callable callback);

    /**
     * Asynchronously fetcher a web image, resize it and cache to disk.
     * Fetch will only occur if the media is out of date or not in the cache.
     *
     * @param locationId    Location ID
     * @param mediaFormat   Media format for size
     * @return True if file is cached correctly.
     */
    boolean fetchAsync(Context context, int locationId, ImageFormat mediaFormat, Callable callback);

    /**
     * Adds a task to the download image queue for the given list of locations. Each
     * location will have an image downloaded (if needed) and resized to the specified format.
     *
     * @param context    {@link android.content.Context} to use for Web services, etc.
     * @param locations  List of {@link Location}s
     * @param imageFormat {@link ImageFormat} to use for each location.
     * @return {@link ListDownload} instance used to stop this task if needed.
     */
    ListDownload startListDownload(Context context, List<? extends Location> locations, ImageFormat imageFormat);

    /**
     * Removes any queued tasks from the download image queue.
     *
     * @param context    {@link Context} to use for Web services and execution of tasks.
     */
    void clearDownloadQueue(Context context);

    /**
     * Stop the downloading task represented by the specified {@link ListDownload}.
     *
     * @param listDownload {@link ListDownload} instance returned from
     *                     {@link #startListDownload(Context, List, ImageFormat)}.
     */
    void stopListDownload(ListDownload listDownload);

    /**
     * Starts a background fetch of a chapter image for one guide in the given language; no result
     * is returned, so completion is not observable here.
     */
    void fetchChapterMediaAsync(Context context, Language language, int guideId, int locationId,
                                int mediaId, ImageFormat chapterMediaFormat);

    /**
     * Resizes input into output using the given format and compression. Grayscale conversion,
     * flipping and the chroma threshold control extra processing; failures surface as IOException.
     */
    void resize(File input, File output, ImageFormat mediaFormat, Bitmap.CompressFormat format,
                boolean convertGrayscale, boolean tryFlipping, int chromaDiffflip) throws IOException;

    /**
     * Blocking fetch by media id; returns the cached file and throws on I/O failure, so it must
     * not run on the main thread.
     */
    File fetchMedia(Context context, int mediaId, final ImageFormat mediaFormat) throws IOException;

    /**
     * Non-blocking variant of fetchMedia; callers get no file back and must read the cache later.
     */
    void fetchMediaAsync(Context context, int mediaId, final ImageFormat mediaFormat);

    /**
     * Loads the image for a location into the view asynchronously, showing errorResId when loading
     * fails.
     */
    void decorateAsync(Context context, ImageView imageView, int locationId, final ImageFormat mediaFormat, final int errorResId);

    /**
     * Same as above but keyed by media name; may throw any exception while preparing the request.
     */
    void decorateAsync(Context context, ImageView imageView, String mediaName, ImageFormat mediaFormat,
                           int errorResId) throws Exception;

    /**
     * Binds a chapter image for a guide and language into the view, with errorResId as fallback.
     */
    void decorateChapter(Context context, ImageView imageView, Language language, int guideId,
                                int chapterId, ImageFormat mediaFormat, int errorResId);

    /**
     * Fetch by media name; NoSuchAlgorithmException indicates a digest is involved in naming the
     * cached file.
     */
    File fetchMedia(Context context, String mediaName, final ImageFormat mediaFormat) throws IOException, NoSuchAlgorithmException;

    /**
     * Represents a background task to download and optionally resize images associated with a
     * list of {@link Location} instances. Instances of this class are intended to be returned
     * from {@link #startListDownload(Context, List, ImageFormat)}.
     */
    abstract class ListDownload
    {
        /**
         * Called through stopListDownload; subclasses cancel remaining work.
         */
        protected abstract void stop();
    }
}
