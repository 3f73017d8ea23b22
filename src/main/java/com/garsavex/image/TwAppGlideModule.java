/*
 * Configures the app's Glide instance. applyOptions picks a readable, writable cache directory,
 * falling back to the internal cache directory, and installs an LRU memory cache of an eighth of
 * the heap, RGB_565 decoding without hardware bitmaps, and a disk cache of up to 300 MiB in a
 * dot-named subdirectory. registerComponents swaps the loader for GlideUrl models to an OkHttp
 * client that stamps each request with the app's User-Agent.
 */
package com.garsavex.image;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.garsavex.helpers.StorageManager;
import com.garsavex.network.NetworkManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TwAppGlideModule extends AppGlideModule
{
    private final static String CACHE_DIR_NAME      = ".imgcache";
    /**
     * 1024 * 1024 * 300 = 314,572,800 bytes, which fits in an int.
     */
    private static final int GLIDE_DISK_CACHE_SIZE   = 1024 * 1024 * 300;

    /**
     * Evaluated once at class load; with a 256 MiB heap limit this is 268,435,456 / 8 = 33,554,432
     * bytes, or 32 MiB.
     */
    private static final int GLIDE_MEMORY_CACHE_SIZE = (int)Runtime.getRuntime().maxMemory() / 8;

    @Override
    public boolean isManifestParsingEnabled()
    {
        // Glide then does not look for modules declared in the manifest.
        return false;
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry)
    {
        super.registerComponents(context, glide, registry);

        // Override default image loading to inject user agent
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor()
                {
                    @Override
                    public Response intercept(Chain chain) throws IOException
                    {
                        Request originalRequest = chain.request();

                        // header replaces any User-Agent already on the request, and the value is
                        // read from the network manager on each request rather than captured once.
                        Request requestWithUserAgent = originalRequest.newBuilder()
                                .header("User-Agent", NetworkManager.getInstance().getUserAgentString())
                                .build();

                        return chain.proceed(requestWithUserAgent);
                    }
                })
                .build();

        // Tell Glide to use the new client.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
    }

    @Override
    public void applyOptions(@NonNull final Context context, @NonNull final GlideBuilder builder)
    {
        // The builder is set up here, synchronously, so these options apply before Glide is built.
        StorageManager storageManager = StorageManager.getInstance();

        File cacheDir = storageManager.getCacheDir(PhotoManager.getImageStoragePath());
        // Any one of these four failures sends the image cache to the internal cache directory
        // instead of the image storage path.
        if (cacheDir == null || !cacheDir.exists() || !cacheDir.canRead() || !cacheDir.canWrite())
        {
            //Fallback to last resort
            cacheDir = storageManager.getInternalCacheDir();
        }

        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha; disallowing hardware
        // bitmaps keeps pixels in ordinary memory where software code can read them.
        builder.setMemoryCache(new LruResourceCache(GLIDE_MEMORY_CACHE_SIZE))
                .setDefaultRequestOptions(new RequestOptions()
                        .format(DecodeFormat.PREFER_RGB_565)
                        .disallowHardwareConfig())
                .setDiskCache(new TwImageDiskCacheFactory(new File(cacheDir, CACHE_DIR_NAME)));
    }

    private static class TwImageDiskCacheFactory implements DiskCache.Factory
    {
        File mDiskCacheDir;

        TwImageDiskCacheFactory(File diskCacheDir)
        {
            mDiskCacheDir = diskCacheDir;
        }

        @Override
        public DiskCache build()
        {
            if (mDiskCacheDir == null)
                return null;

            // Glide calls this lazily, the first time it needs the disk cache, and gets a cache
            // capped at the 300 MiB limit.
            return DiskLruCacheWrapper.create(mDiskCacheDir, GLIDE_DISK_CACHE_SIZE);
        }
    }
}
