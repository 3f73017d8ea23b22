/*
 * Glide bitmap transformation that blurs each image by handing it to a view helper with a fixed
 * radius, 4 unless another is passed in.
 */
package com.garsavex.image;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.garsavex.helpers.ViewHelper;

import java.security.MessageDigest;

public class BlurTransformation extends BitmapTransformation
{
    private final int mBlurRadius;

    public BlurTransformation()
    {
        this(4);
    }

    public BlurTransformation(int blurRadius)
    {
        mBlurRadius = blurRadius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight)
    {
        // The bitmap pool and the requested output size are not used; the result is whatever the
        // helper returns.
        return ViewHelper.getBlurredImage(toTransform, mBlurRadius);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest)
    {
        messageDigest.update(getClass().getName().getBytes());
    }
}
