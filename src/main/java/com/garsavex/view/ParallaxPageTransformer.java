/*
 * Transforms each page of a ViewPager by shifting registered views inside it. The pager calls
 * transformPage with the page's offset from the centre. For every registered entry, the view is
 * looked up in that page and translated against the page's own movement.
 */
package com.garsavex.view;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves chosen views of a page at their own speed while the page slides, for a parallax effect.
 */
public class ParallaxPageTransformer implements ViewPager.PageTransformer {

    /**
     * Entries are applied in the order they were added; if the same id is added twice, the later
     * entry's translation wins.
     */
    private final List<ParallaxTransformInformation> mViewsToParallax = new ArrayList<>();

    /**
     * Returns this so that calls can be chained.
     */
    public ParallaxPageTransformer addViewToParallax(ParallaxTransformInformation information) {
        mViewsToParallax.add(information);
        return this;
    }

    @Override
    public void transformPage(View page, float position) {
        final int pageWidth = page.getWidth();
        for (ParallaxTransformInformation information : mViewsToParallax) {
            final View view = page.findViewById(information.mViewId);
            // Pages that lack this id are skipped.
            if (view == null) {
                continue;
            }
            // Only pages partly on screen are shifted; the others are reset, and the centre page
            // (position 0) gets no shift.
            if (position > -1 && position < 1) {
                // A page coming in (position > 0) uses the enter factor, one going out the exit
                // factor; the view moves against the page by the page offset divided by it.
                final float factor = position > 0 ? information.mParallaxEnterEffect : information.mParallaxExitEffect;
                // Example: width 1000, position 0.5 and enter effect 2 give -0.5 × (1000 / 2) =
                // -250 px, so the view lags half the page's shift.
                view.setTranslationX(-position * (pageWidth / factor));
            } else {
                view.setTranslationX(0);
            }
        }
    }

    /**
     * A view of the page, by id, and how strongly it moves: the page offset is divided by the
     * effect, so 2 moves the view back by half the offset and large values barely move it.
     */
    public static class ParallaxTransformInformation {
        final int mViewId;
        final float mParallaxEnterEffect;
        final float mParallaxExitEffect;

        public ParallaxTransformInformation(int viewId, float parallaxEnterEffect, float parallaxExitEffect) {
            mViewId = viewId;
            mParallaxEnterEffect = parallaxEnterEffect;
            mParallaxExitEffect = parallaxExitEffect;
        }
    }
}
