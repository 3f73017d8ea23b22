/*
 * Serves a ViewPager from a list of ready-made slide views, and each view is also its own page
 * key. instantiateItem attaches the slide at a position to the container and keeps that container,
 * so removeAllSlides can later detach every slide from it. The add and remove methods only edit
 * the list, so the pager sees those edits only after the caller sends a data-set change notice.
 */
package com.garsavex.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SlidePagerAdapter extends PagerAdapter {

    private List<View> mSlideViews = new ArrayList<>();
    private ViewGroup mContainer;

    @Override
    public int getCount() {
        return mSlideViews.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view.equals(object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        mContainer = container;
        final View slide = mSlideViews.get(position);
        container.addView(slide);
        return slide;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The page key is the slide view itself, so it is removed directly.
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // During a data-set change, a slide still in the list stays at its new index. A slide no
        // longer in the list gets POSITION_NONE, so the pager destroys that page.
        final int index = mSlideViews.indexOf(object);
        return (index == -1) ? POSITION_NONE : index;
    }

    /**
     * Leaves the list null, so this must be the last call made on the adapter.
     */
    public void cleanUp() {
        mSlideViews.clear();
        mSlideViews = null;
        mContainer = null;
    }

    public void addSlide(View slide) {
        mSlideViews.add(slide);
    }

    public void addSlide(int position, View slide) {
        mSlideViews.add(position, slide);
    }

    public void setSlideViews(Collection<View> slideViews) {
        mSlideViews = new ArrayList<>(slideViews);
    }

    public void removeSlide(int index){
        mSlideViews.remove(index);
    }

    public void removeSlide(View view) {
        mSlideViews.remove(view);
    }

    public View getSlide(int index){
        return mSlideViews.get(index);
    }

    public void removeAllSlides() {
        for (View view : mSlideViews) mContainer.removeView(view);
        mSlideViews.clear();
    }
}
