/*
 * Extends ViewPager with a public lock flag that both touch hooks read on every event.
 */
package com.garsavex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose pages the user cannot swipe while it is locked; code can still change the
 * page.
 */
public class LockableViewPager extends ViewPager {

    /**
     * Read at each touch event, so setting it takes effect from the next event on.
     */
    public boolean isLocked;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While locked, false means the pager never takes the gesture from its pages, so child
        // views still get their touches.
        return !isLocked && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !isLocked && super.onTouchEvent(event);
    }
}
