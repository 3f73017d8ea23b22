/*
 * Resolves where each kind of image lives and fetches missing or outdated ones. Path getters
 * return a stored file when it exists and otherwise a server URL built by the matching request
 * class. Fetch methods send that request and, through fetchToFile, write the answer into the file
 * StorageHelper prepares for the same id and format, so the getters find it next time.
 * Asynchronous variants queue the same work on a shared pool of four download threads and call an
 * optional callback when a new file is written; resize and the POI photo helpers touch local files
 * only.
 */
package com.garsavex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.garsavex.activities.gallery.GalleryImage;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.network.MapThumbnailRequest;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.ApiRequest;
import com.garsavex.network.api.ExtImageRequest;
import com.garsavex.network.api.GuideCoverImageRequest;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.network.api.ImageRequest;
import com.garsavex.network.api.ImageResponse;
import com.garsavex.network.api.LocationImageRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fetches the server's images (location photos, guide covers, media and chapter media) into the
 * image storage folder, where {@link StorageHelper} names their files, and hands out the paths or
 * URLs that the screens load with Glide: the stored file when there is one, the server URL
 * otherwise. Also knows the user's own POI photos.
 */
public class PhotoManager implements PhotoManagerInterface {

    /**
     * The folder of the user's POI photos in internal storage.
     */
    private static final String USER_POI_PHOTOS_DIR = StorageHelper.USER_POI_PATH_PART_INTERNAL;
    /**
     * A user POI photo file is named "{mediaId}_{rest}", with media ID 0 for a photo that the
     * server does not know yet.
     */
    private static final char USER_POI_PHOTO_MEDIA_ID_SEPARATOR = '_';
    /**
     * Filled in by getFlagImagePath with the lower-cased country code.
     */
    private static final String FLAG_ASSET_PATH = "file:///android_asset/flags/%s.png";

    /**
     * Outcome codes of fetchToFile: fetch and fetchIfModified count anything but FETCH_FAILED as
     * success, while the asynchronous fetches call their callback only on FETCH_WRITTEN.
     */
    private static final int FETCH_FAILED = 0;
    private static final int FETCH_UNCHANGED = 1;
    private static final int FETCH_WRITTEN = 2;

    /**
     * The queue of background image downloads; {@link #clearDownloadQueue} empties it.
     */
    private final ThreadPoolExecutor mDownloadExecutor = new ThreadPoolExecutor(4, 4, 30L,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private PhotoManager() {
        // Core and maximum size are both 4 and the queue is unbounded, so execute never rejects a
        // task and at most four downloads run at once; with this flag every thread ends after 30
        // idle seconds.
        mDownloadExecutor.allowCoreThreadTimeOut(true);
    }

    public static PhotoManager getInstance() {
        // The holder class is initialised on first use, so the single instance is created once, on
        // the first getInstance call, under the JVM's class-init lock.
        return LazyHolder.INSTANCE;
    }

    //---------------------------------------------------------------------------------------------
    // Storage and paths
    //---------------------------------------------------------------------------------------------

    /**
     * @return the root folder of the stored images: the folder chosen in the storage settings, or
     * internal storage if none is chosen or it can't be used.
     */
    public static File getImageStoragePath() {
        String path = UserSharedPreferences.get().getImageStoragePath();
        if (!TextUtils.isEmpty(path)) {
            File dir = new File(path);
            // A chosen folder that no longer exists or lost read or write access, e.g. on removed
            // external storage, falls back without changing the stored setting.
            if (dir.exists() && dir.canRead() && dir.canWrite()) return dir;
        }
        return StorageManager.getInstance().getInternalFilesDir();
    }

    public static void setImageStoragePath(File imageStoragePath) {
        // Stores the absolute path unchecked; getImageStoragePath checks it on every read.
        UserSharedPreferences.get().setImageStoragePath(imageStoragePath.getAbsolutePath());
    }

    /**
     * @return the stored photo of the location in the format, or else its URL on the server.
     */
    public static String getLocationImagePath(Context context, int locationId, ImageFormat format) {
        // preparePhotoPath gives the same file that fetch writes for this id and format, so a
        // location fetched earlier is shown from disk.
        File file = StorageHelper.preparePhotoPath(context, locationId, format);
        if (file.exists()) return file.getAbsolutePath();
        return new LocationImageRequest(context, locationId, format).buildUrl();
    }

    /**
     * @return the stored cover of the guide, or else its URL on the server.
     */
    public static String getGuideCoverImagePath(Context context, int guideId) {
        // The file is looked up in the cover format only, so a cover fetched in another format is
        // not found here.
        ImageFormat format = getInstance().getCoverFormat();
        File file = StorageHelper.preparePhotoPath(context, guideId, format);
        if (file.exists()) return file.getAbsolutePath();
        return new GuideCoverImageRequest(context, guideId, format).buildUrl();
    }

    public static String getPackageCardImageUrl(Context context, long coverMediaId) {
        // Always a server URL; no stored copy is checked.
        return new ImageRequest(context, coverMediaId, getInstance().getStandardCardImageFormat()).buildUrl();
    }

    public static String getPackageCoverImageUrl(Context context, long coverMediaId) {
        return new ImageRequest(context, coverMediaId, getInstance().getCoverFormat()).buildUrl();
    }

    /**
     * @return the server URL that delivers the image at {@code url} in the format, or {@code url}
     * itself if it is empty.
     */
    public static String getFormattedExternalImageUrl(Context context, String url, ImageFormat format) {
        // Null or empty URLs come back unchanged, so callers need no separate check.
        if (TextUtils.isEmpty(url)) return url;
        return new ExtImageRequest(context, url, format).buildUrl();
    }

    /**
     * @return the URL of the server's map picture around the point, in double size on dense
     * screens.
     */
    public static String getMapThumbnailPath(Context context, double latitude, double longitude) {
        // Densities of 2.0 and above, e.g. 2.0 or 3.0, request the double-size picture; 1.5 does
        // not.
        boolean doubleSize = context.getResources().getDisplayMetrics().density >= 2f;
        return new MapThumbnailRequest(context, latitude, longitude, doubleSize).buildUrl();
    }

    /**
     * @return the app asset of the country's flag, by its ISO code.
     */
    public static String getFlagImagePath(Context context, String countryCode) {
        // Example: "DE" fills in de, giving the asset flags/de.png; a null code leaves the name
        // before .png empty.
        return String.format(Locale.US, FLAG_ASSET_PATH,
                countryCode == null ? "" : countryCode.toLowerCase(Locale.US));
    }

    /**
     * A stored file is read as is; a URL's download is kept in Glide's disk cache.
     */
    public static DiskCacheStrategy getDiskCacheStrategy(String path) {
        // Absolute file paths, which start with the separator, skip Glide's disk cache; anything
        // else, including null and asset paths such as getFlagImagePath's, uses AUTOMATIC.
        return path != null && path.startsWith(File.separator) ? DiskCacheStrategy.NONE
                : DiskCacheStrategy.AUTOMATIC;
    }

    /**
     * @param includePublicGallery whether the copies in the public pictures folder count too.
     * @return all files of the user's POI photos.
     */
    public static List<File> getAllUserPoiPhotos(boolean includePublicGallery) {
        List<File> photos = new ArrayList<>();
        // Internal photos come first; addFiles searches subfolders recursively, and the public
        // folder is skipped when StorageManager returns no pictures folder.
        addFiles(new File(StorageManager.getInstance().getInternalFilesDir(), USER_POI_PHOTOS_DIR), photos);
        if (includePublicGallery) {
            File pictures = StorageManager.getInstance().getPublicPicturesDir();
            if (pictures != null) {
                addFiles(new File(pictures, StorageHelper.USER_PHOTOS_PUBLIC_GALLERY), photos);
            }
        }
        return photos;
    }

    /**
     * @return the server's media ID of the user POI photo, from its file name; 0 if it has none.
     */
    public static long getUserPoiPhotoMediaId(File photo) {
        String name = photo.getName();
        // Examples: 123_a.jpg gives 123; a name starting with the separator or without one gives
        // 0, as does a prefix that is not a number, e.g. x_a.jpg.
        int end = name.indexOf(USER_POI_PHOTO_MEDIA_ID_SEPARATOR);
        if (end <= 0) return 0L;
        try {
            return Long.parseLong(name.substring(0, end));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * @return the gallery entry that shows the user POI photo.
     */
    public static GalleryImage userPoiPhotoToGalleryImage(File photo) {
        return new GalleryImage(photo.getAbsolutePath());
    }

    private static void addFiles(File dir, List<File> out) {
        File[] files = dir.listFiles();
        // listFiles returns null for a folder that does not exist or cannot be read; such a folder
        // adds nothing.
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) addFiles(file, out);
            else out.add(file);
        }
    }

    //---------------------------------------------------------------------------------------------
    // Formats
    //---------------------------------------------------------------------------------------------

    @Override
    public ImageFormat getStandardCardImageFormat() {
        // Fixed formats for cards, covers and gallery images; the cover format is also the one
        // getGuideCoverImagePath looks up.
        return ImageFormat.F600x400;
    }

    @Override
    public ImageFormat getCoverFormat() {
        return ImageFormat.F891x1584;
    }

    @Override
    public ImageFormat getSmallCardImageFormat() {
        return ImageFormat.F300x200;
    }

    @Override
    public ImageFormat getGalleryImageFormat() {
        return ImageFormat.F640;
    }

    //---------------------------------------------------------------------------------------------
    // Fetching
    //---------------------------------------------------------------------------------------------

    @Override
    public boolean fetch(Context context, int locationId, ImageFormat mediaFormat) throws IOException {
        File file = StorageHelper.preparePhotoPath(context, locationId, mediaFormat);
        // A stored file counts as success without asking the server, so this never refreshes an
        // outdated image; fetchIfModified does that.
        if (file.exists()) return true;
        return fetchToFile(new LocationImageRequest(context, locationId, mediaFormat), file) != FETCH_FAILED;
    }

    @Override
    public boolean fetchIfModified(Context context, int locationId, ImageFormat mediaFormat) throws IOException {
        // True when a new image was written and also when the server confirmed the stored one.
        return fetchLocationIfModified(context, locationId, mediaFormat) != FETCH_FAILED;
    }

    @Override
    public boolean fetchAsyncIfModified(final Context context, final int locationId,
                                        final ImageFormat mediaFormat, final Callable callback) {
        // The download runs on the pool, and the callback fires only when a new file was written.
        mDownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (fetchLocationIfModified(context, locationId, mediaFormat) == FETCH_WRITTEN) {
                        call(callback);
                    }
                } catch (IOException e) {
                    TwLog.w(PhotoManager.class, "Could not fetch image of location " + locationId, e);
                }
            }
        });
        // Tells the caller whether a stored image exists to show now; the download queued above
        // may replace it later.
        return StorageHelper.preparePhotoPath(context, locationId, mediaFormat).exists();
    }

    @Override
    public boolean fetchCoverAsyncIfModified(final Context context, final int locationId,
                                             final ImageFormat mediaFormat, final Callable callback) {
        final File file = StorageHelper.preparePhotoPath(context, locationId, mediaFormat);
        // Checked before the task is queued, so the return value describes the state at the call;
        // locationId serves as the guide id of the cover request.
        final boolean cached = file.exists();
        mDownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // With a stored file, its modification time goes into the request so the
                    // server can answer not modified and nothing is rewritten.
                    GuideCoverImageRequest request = cached
                            ? new GuideCoverImageRequest(context, locationId, mediaFormat, file.lastModified())
                            : new GuideCoverImageRequest(context, locationId, mediaFormat);
                    if (fetchToFile(request, file) == FETCH_WRITTEN) call(callback);
                } catch (IOException e) {
                    TwLog.w(PhotoManager.class, "Could not fetch cover of guide " + locationId, e);
                }
            }
        });
        return cached;
    }

    @Override
    public boolean fetchAsync(final Context context, final int locationId, final ImageFormat mediaFormat,
                              final Callable callback) {
        boolean cached = StorageHelper.preparePhotoPath(context, locationId, mediaFormat).exists();
        mDownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // fetch also returns true for a file that was already there, so the callback
                    // can fire without a download.
                    if (fetch(context, locationId, mediaFormat)) call(callback);
                } catch (IOException e) {
                    TwLog.w(PhotoManager.class, "Could not fetch image of location " + locationId, e);
                }
            }
        });
        return cached;
    }

    @Override
    public ListDownload startListDownload(final Context context, final List<? extends Location> locations,
                                          final ImageFormat imageFormat) {
        final StoppableListDownload listDownload = new StoppableListDownload();
        // The whole list is one task on one pool thread, fetched in order; fetch skips locations
        // whose file already exists.
        mDownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (Location location : locations) {
                    // Checked before each location: a stop ends the loop after the current fetch,
                    // and a stop before the task starts fetches nothing.
                    if (listDownload.mStopped) return;
                    try {
                        fetch(context, location.getLocationId(), imageFormat);
                    } catch (IOException e) {
                        TwLog.w(PhotoManager.class, "Could not fetch image of location " + location.getLocationId(), e);
                    }
                }
            }
        });
        return listDownload;
    }

    @Override
    public void clearDownloadQueue(Context context) {
        // Drops only downloads still waiting in the queue; running ones, including a list download
        // already started, go on until done.
        mDownloadExecutor.getQueue().clear();
    }

    @Override
    public void stopListDownload(ListDownload listDownload) {
        // For a list from startListDownload this sets the flag its task checks before each
        // location.
        listDownload.stop();
    }

    @Override
    public void fetchChapterMediaAsync(final Context context, final Language language, int guideId,
                                       final int locationId, final int mediaId,
                                       final ImageFormat chapterMediaFormat) {
        mDownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The path is prepared on the pool thread; an existing file means nothing is
                // fetched and nothing is reported.
                File file = StorageHelper.prepareChapterMediaPath(context, language, locationId, mediaId, chapterMediaFormat);
                if (file.exists()) return;
                try {
                    // Only an IOException is logged; any other failure leaves no file, so the next
                    // call tries again.
                    fetchToFile(new ImageRequest(context, (long) mediaId, chapterMediaFormat), file);
                } catch (IOException e) {
                    TwLog.w(PhotoManager.class, "Could not fetch media " + mediaId + " of chapter " + locationId, e);
                }
            }
        });
    }

    @Override
    public File fetchMedia(Context context, int mediaId, ImageFormat mediaFormat) throws IOException {
        File file = StorageHelper.prepareMediaPath(context, mediaId, mediaFormat);
        // A missing file that the server fails to deliver becomes an IOException; a stored file is
        // returned without contacting the server.
        if (!file.exists() && fetchToFile(new ImageRequest(context, (long) mediaId, mediaFormat), file) == FETCH_FAILED) {
            throw new IOException("Could not fetch media " + mediaId);
        }
        return file;
    }

    @Override
    public void fetchMediaAsync(final Context context, final int mediaId, final ImageFormat mediaFormat) {
        // Fire and forget: there is no callback, and failures are only logged.
        mDownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    fetchMedia(context, mediaId, mediaFormat);
                } catch (IOException e) {
                    TwLog.w(PhotoManager.class, "Could not fetch media " + mediaId, e);
                }
            }
        });
    }

    /**
     * Fetches the image at the URL {@code mediaName} in the format.
     */
    @Override
    public File fetchMedia(Context context, String mediaName, ImageFormat mediaFormat)
            throws IOException, NoSuchAlgorithmException {
        File file = StorageHelper.preparePhotoPath(context, mediaName, mediaFormat);
        // Same as the id variant, but both the file and the request are derived from the URL in
        // mediaName.
        if (!file.exists() && fetchToFile(new ExtImageRequest(context, mediaName, mediaFormat), file) == FETCH_FAILED) {
            throw new IOException("Could not fetch image " + mediaName);
        }
        return file;
    }

    //---------------------------------------------------------------------------------------------
    // Views
    //---------------------------------------------------------------------------------------------

    @Override
    public void decorateAsync(Context context, ImageView imageView, int locationId, ImageFormat mediaFormat,
                              int errorResId) {
        // Shows the stored photo or the server URL; a URL is loaded by Glide and kept in its own
        // cache, not written to image storage.
        load(context, imageView, getLocationImagePath(context, locationId, mediaFormat), errorResId);
    }

    @Override
    public void decorateAsync(Context context, ImageView imageView, String mediaName, ImageFormat mediaFormat,
                              int errorResId) throws Exception {
        File file = StorageHelper.preparePhotoPath(context, mediaName, mediaFormat);
        // A stored copy of the external image wins; otherwise the server's formatted version of
        // that URL is loaded.
        load(context, imageView, file.exists() ? file.getAbsolutePath()
                : getFormattedExternalImageUrl(context, mediaName, mediaFormat), errorResId);
    }

    /**
     * Shows the chapter's image, stored or from the server.
     */
    @Override
    public void decorateChapter(Context context, ImageView imageView, Language language, int guideId, int chapterId,
                                ImageFormat mediaFormat, int errorResId) {
        // The chapter id is looked up as a location id, so the chapter shows the image fetch
        // stores for that id.
        load(context, imageView, getLocationImagePath(context, chapterId, mediaFormat), errorResId);
    }

    private static void load(Context context, ImageView imageView, String path, int errorResId) {
        // Glide ties the request to the context's lifecycle; errorResId is shown when loading
        // fails.
        Glide.with(context)
                .load(path)
                .apply(new RequestOptions().error(errorResId).diskCacheStrategy(getDiskCacheStrategy(path)))
                .into(imageView);
    }

    /**
     * Scales the image in {@code input} to fit the format's size and writes it to {@code output}.
     *
     * @param convertGrayscale whether the result is turned into grey tones.
     * @param tryFlipping      whether a picture whose orientation (portrait or landscape) differs
     *                         from the format's is fitted into the format turned by 90 degrees.
     * @param chromaDiffflip   not used.
     */
    @Override
    public void resize(File input, File output, ImageFormat mediaFormat, Bitmap.CompressFormat format,
                       boolean convertGrayscale, boolean tryFlipping, int chromaDiffflip) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Bounds-only decoding reads width and height without allocating pixels; a file that is
        // not an image leaves them at -1.
        BitmapFactory.decodeFile(input.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Not an image: " + input);
        }
        int maxWidth = mediaFormat.getExpectedWidth();
        int maxHeight = mediaFormat.getExpectedHeight();
        // Example: a portrait photo and a landscape limit of 600 by 400 swap to 400 by 600, so a
        // 1000 by 2000 photo ends at 300 by 600 instead of 200 by 400.
        if (tryFlipping && (bounds.outWidth > bounds.outHeight) != (maxWidth > maxHeight)) {
            int swap = maxWidth;
            maxWidth = maxHeight;
            maxHeight = swap;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while the halved image still covers both limits. Example: 4000
        // by 3000 into 600 by 400 stops at 4, decoding about 1000 by 750; a limit of zero or less
        // skips this and the scaling below.
        while (maxWidth > 0 && maxHeight > 0 && bounds.outWidth / (options.inSampleSize * 2) >= maxWidth
                && bounds.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap source = BitmapFactory.decodeFile(input.getAbsolutePath(), options);
        if (source == null) throw new IOException("Could not decode " + input);
        // Scale only shrinks: continuing the example, min(1, 600/1000, 400/750) = 0.533 gives 533
        // by 400, while a smaller image keeps its size.
        float scale = maxWidth > 0 && maxHeight > 0
                ? Math.min(1f, Math.min((float) maxWidth / source.getWidth(), (float) maxHeight / source.getHeight()))
                : 1f;
        // At least one pixel per side, since createScaledBitmap rejects a width or height of 0.
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap result = Bitmap.createScaledBitmap(source, width, height, true);
        if (convertGrayscale) {
            Bitmap grey = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 maps each pixel to its luminance, and drawing through the filter into a
            // new ARGB_8888 bitmap gives the grey copy.
            matrix.setSaturation(0f);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            new Canvas(grey).drawBitmap(result, 0f, 0f, paint);
            result = grey;
        }
        StorageHelper.createParentDir(output);
        OutputStream out = new FileOutputStream(output);
        try {
            // Quality 85 only affects lossy formats such as JPEG; PNG ignores it.
            if (!result.compress(format, 85, out)) throw new IOException("Could not write " + output);
        } finally {
            // The stream is closed even when compress fails, so no file handle stays open.
            out.close();
        }
    }

    //---------------------------------------------------------------------------------------------
    // Helpers
    //---------------------------------------------------------------------------------------------

    private int fetchLocationIfModified(Context context, int locationId, ImageFormat mediaFormat) throws IOException {
        File file = StorageHelper.preparePhotoPath(context, locationId, mediaFormat);
        // A stored file's modification time makes the request conditional, so an unchanged image
        // is not downloaded again.
        LocationImageRequest request = file.exists()
                ? new LocationImageRequest(context, locationId, mediaFormat, file.lastModified())
                : new LocationImageRequest(context, locationId, mediaFormat);
        return fetchToFile(request, file);
    }

    /**
     * Sends the image request and writes a delivered image into {@code file} (through a temporary
     * file, so that a broken download leaves the old one).
     *
     * @return {@link #FETCH_WRITTEN} for a new image, {@link #FETCH_UNCHANGED} if the server
     * answered "not modified" for the stored file, else {@link #FETCH_FAILED}.
     */
    private static int fetchToFile(ApiRequest<ImageResponse> request, File file) throws IOException {
        ImageResponse response = NetworkManager.getInstance().execute(request);
        // A null response, or one carrying an exception, is reported as FETCH_FAILED rather than
        // thrown.
        if (response == null || response.getException() != null) return FETCH_FAILED;
        int code = response.getHttpStatusCode();
        if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
            // Not modified only helps if the file is still there; if it was removed meanwhile the
            // fetch counts as failed.
            return file.exists() ? FETCH_UNCHANGED : FETCH_FAILED;
        }
        InputStream stream = response.getStream();
        // Any status other than 200, e.g. 404, or a missing body fails without touching the stored
        // file.
        if (code != HttpURLConnection.HTTP_OK || stream == null) return FETCH_FAILED;
        // The temporary file sits beside the target, named by appending the TEMPORARY format's URL
        // part.
        File tmp = new File(file.getPath() + ImageFormat.TEMPORARY.getUrlPart());
        StorageHelper.writeStream(stream, tmp);
        // && binds tighter than ||, so this fails when an existing file cannot be deleted or the
        // rename fails, and then removes the temporary file.
        if (file.exists() && !file.delete() || !tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Could not store image " + file);
        }
        return FETCH_WRITTEN;
    }

    private static void call(Callable callback) {
        // A null callback is allowed; a callback exception is logged so it does not escape into
        // the download task.
        if (callback == null) return;
        try {
            callback.call();
        } catch (Exception e) {
            TwLog.w(PhotoManager.class, "Image callback failed", e);
        }
    }

    private static final class StoppableListDownload extends ListDownload {
        /**
         * Volatile because stop runs on the caller's thread while the download loop reads it on a
         * pool thread.
         */
        private volatile boolean mStopped;

        @Override
        protected void stop() {
            mStopped = true;
        }
    }

    private static final class LazyHolder {
        private static final PhotoManager INSTANCE = new PhotoManager();
    }
}
