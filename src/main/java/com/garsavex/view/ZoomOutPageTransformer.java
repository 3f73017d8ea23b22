/*
 * Scales, shifts and fades each ViewPager page according to its offset from the centre.
 */
package com.garsavex.view;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Shrinks and fades the pages next to the centre page while they slide in or out.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || position >= 1) {
            // Off screen.
            page.setAlpha(0f);
            // Scale and translation are left as last set.
            return;
        }
        // Example: position 0.1 gives scale 0.9, a shift of 5% of the width and alpha 0.5 + (0.05
        // / 0.15) × 0.5 ≈ 0.67. From offset 0.15 on, scale stays at 0.85 and alpha at 0.5.
        final float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
        // Shrinking moves the page's edge inwards; shift it back so the pages stay side by side.
        final float horizontalMargin = page.getWidth() * (1 - scale) / 2;
        page.setTranslationX(position < 0 ? horizontalMargin : -horizontalMargin);
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
}
