/*
 * Typed request manager for Glide: every way of starting a load ends in the overridden as(Class),
 * which builds a GlideRequest, so the other overrides only narrow the declared type of what the
 * superclass already built. Options stored on the manager are kept as GlideOptions, wrapping plain
 * RequestOptions when needed, so later copies and extensions of them keep the subclass type.
 */
package com.garsavex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * {@link RequestManager} that returns {@link GlideRequest} builders and applies
 * {@link GlideOptions} as request options.
 */
public class GlideRequests extends RequestManager
{
    /**
     * Takes the same collaborators as the superclass and adds no state of its own.
     */
    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                  @NonNull RequestManagerTreeNode treeNode, @NonNull Context context)
    {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Wraps plain {@link RequestOptions} in {@link GlideOptions} before storing them.
     */
    @Override
    protected void setRequestOptions(@NonNull RequestOptions requestOptions)
    {
        // Options already of the subclass type are stored as they are; others are copied into a
        // new GlideOptions through apply, so nothing set on them is lost.
        if (requestOptions instanceof GlideOptions)
            super.setRequestOptions(requestOptions);
        else
            super.setRequestOptions(new GlideOptions().apply(requestOptions));
    }

    /**
     * @see RequestManager#setDefaultRequestOptions(RequestOptions)
     */
    @NonNull
    @Override
    public GlideRequests setDefaultRequestOptions(@NonNull RequestOptions toAdd)
    {
        // The superclass returns the manager itself, which is this instance, so the cast cannot
        // fail.
        return (GlideRequests) super.setDefaultRequestOptions(toAdd);
    }

    /**
     * @see RequestManager#applyDefaultRequestOptions(RequestOptions)
     */
    @NonNull
    @Override
    public GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions requestOptions)
    {
        // Also returns this same manager, so the narrowing cast cannot fail.
        return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
    }

    /**
     * Creates a {@link GlideRequest} for the given resource type.
     * @param clazz  The specific resource type to load.
     * @see RequestManager#as(Class)
     */
    @CheckResult
    @NonNull
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> clazz)
    {
        // Passing this manager means loads started from the returned builder are tracked by it.
        return new GlideRequest<>(this.glide, this, clazz, this.context);
    }

    /**
     * {@inheritDoc}
     * @see RequestManager#asBitmap()
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Bitmap> asBitmap()
    {
        // The superclass builds this through as(Bitmap.class), which lands in the override above,
        // so the object is already a GlideRequest.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    /**
     * {@inheritDoc}
     * @see RequestManager#asGif()
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<GifDrawable> asGif()
    {
        // Same route as asBitmap, with GIF decoding options applied to the builder.
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    /**
     * {@inheritDoc}
     * @see RequestManager#asDrawable()
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> asDrawable()
    {
        // asDrawable is also the starting point for each load overload below.
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    /**
     * {@inheritDoc}
     * @see RequestManager#load(Bitmap)
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Bitmap bitmap)
    {
        // Each load overload is asDrawable followed by load on that builder, so the result is a
        // Drawable request of the subclass type.
        return (GlideRequest<Drawable>) super.load(bitmap);
    }

    /**
     * {@inheritDoc}
     * @see RequestManager#load(Drawable)
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Drawable drawable)
    {
        return (GlideRequest<Drawable>) super.load(drawable);
    }

    /**
     * {@inheritDoc}
     * @see RequestManager#load(String)
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable String string)
    {
        return (GlideRequest<Drawable>) super.load(string);
    }

    /**
     * {@inheritDoc}
     * @see RequestManager#load(Uri)
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Uri uri)
    {
        return (GlideRequest<Drawable>) super.load(uri);
    }

    /**
     * {@inheritDoc}
     * @see RequestManager#load(File)
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable File file)
    {
        return (GlideRequest<Drawable>) super.load(file);
    }

    /**
     * {@inheritDoc}
     * @see RequestManager#load(Integer)
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@DrawableRes @RawRes @Nullable Integer resourceId)
    {
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    /**
     * {@inheritDoc}
     * @see RequestManager#load(URL)
     */
    @CheckResult
    @Override
    @Deprecated
    public GlideRequest<Drawable> load(@Nullable URL url)
    {
        // Follows the same asDrawable route as the other load overloads.
        return (GlideRequest<Drawable>) super.load(url);
    }

    /**
     * {@inheritDoc}
     * @see RequestManager#load(byte[])
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable byte[] model)
    {
        return (GlideRequest<Drawable>) super.load(model);
    }

    /**
     * {@inheritDoc}
     * @see RequestManager#load(Object)
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Object model)
    {
        return (GlideRequest<Drawable>) super.load(model);
    }

    /**
     * {@inheritDoc}
     * @see RequestManager#downloadOnly()
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<File> downloadOnly()
    {
        // downloadOnly starts from as(File.class) too, so the result is already a GlideRequest of
        // File.
        return (GlideRequest<File>) super.downloadOnly();
    }

    /**
     * {@inheritDoc}
     * @see RequestManager#download(Object)
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<File> download(@Nullable Object model)
    {
        // download is downloadOnly followed by load of the model, so the cast narrows that same
        // object.
        return (GlideRequest<File>) super.download(model);
    }

    /**
     * {@inheritDoc}
     * @see RequestManager#asFile()
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<File> asFile()
    {
        // Like downloadOnly, asFile builds through as(File.class), so the result is already the
        // subclass type.
        return (GlideRequest<File>) super.asFile();
    }
}
