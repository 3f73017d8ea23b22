/*
 * Base pager adapter that keeps its own copy of a data list. It asks a subclass to build one view
 * per item through getView, and that view also serves as the page key.
 */
package com.garsavex.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public abstract class ViewPagerListAdapter<T> extends PagerAdapter {

    private final List<T> mData = new ArrayList<>();

    public List<T> getData() {
        // Returns a copy, so callers can only change the pager's data through setData.
        return new ArrayList<>(mData);
    }

    public void setData(List<T> data) {
        mData.clear();
        mData.addAll(data);
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return mData.get(position);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The container is cast to ViewPager, so this adapter only works when the pager passes
        // itself as the container.
        final View view = getView(position, getItem(position), (ViewPager) container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    public abstract View getView(int position, T item, ViewPager container);
}
