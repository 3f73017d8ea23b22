package com.garsavex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;

public class AspectRatioRelativeLayout extends RelativeLayout {
    private float mWidthAspect;
    private float mHeightAspect;

    public AspectRatioRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAspectRatio(attrs);
    }

    public AspectRatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAspectRatio(attrs);
    }

    public AspectRatioRelativeLayout(Context context, float widthAspect, float heightAspect) {
        this(context);
        applyAspectRatio(widthAspect, heightAspect);
    }

    private AspectRatioRelativeLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // If we didn't configure the aspect ratio correctly, fall back to RelativeLayout behavior
        if (mWidthAspect <= 0 || mHeightAspect <= 0) {
            TwLog.w(getClass().getSimpleName(), "Aspect ratio not configured, or configured incorrectly. Width aspect is " + mWidthAspect + " and height aspect is " + mHeightAspect + ".\nIgnoring aspect ratio and falling back to standard RelativeLayout behavior.");
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int originalWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        int finalWidth, finalHeight;
        float relevantDimension; // The relevant width or height depending on where the space is being constrained
        // A size of 0 usually comes from an UNSPECIFIED spec, so when either side is 0 the other
        // side is used on its own.
        if (originalWidth > 0 && originalHeight > 0) {
            // If they both have results then we try and take up as much space as we can while maintaining the right aspect ratio
            relevantDimension = originalWidth * mHeightAspect <= originalHeight * mWidthAspect ? originalWidth : originalHeight;
        } else {
            // If only one has a value, then we will try to take up as much space as we can
            relevantDimension = Math.max(originalWidth, originalHeight);
        }

        // Width constrains when there is no height, or when the height derived from the width fits.
        if (originalHeight <= 0 || (originalWidth > 0 && originalWidth * mHeightAspect <= originalHeight * mWidthAspect)) {
            // Width constrains
            finalWidth = (int) relevantDimension;
            // For example, a width of 300 with a 16:9 aspect gives a height of 168, truncated from
            // 168.75.
            finalHeight = (int) (relevantDimension * mHeightAspect / mWidthAspect);
        } else {
            // Height constrains
            finalHeight = (int) relevantDimension;
            finalWidth = (int) (relevantDimension * mWidthAspect / mHeightAspect);
        }

        // Both specs are forced to EXACTLY, so the children are laid out within the computed
        // aspect-ratio box.
        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(finalWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(finalHeight, View.MeasureSpec.EXACTLY)
        );
    }

    protected void applyAspectRatio(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.AspectRatioRelativeLayout, 0, 0);
        mWidthAspect = a.getFloat(R.styleable.AspectRatioRelativeLayout_widthAspect, 0);
        mHeightAspect = a.getFloat(R.styleable.AspectRatioRelativeLayout_heightAspect, 0);
        // The TypedArray must be recycled after the values are read.
        a.recycle();
    }

    /**
     * This does not request a new layout, so a change made after measuring takes effect on the
     * next measure pass.
     */
    public void applyAspectRatio(float widthAspect, float heightAspect) {
        mWidthAspect = widthAspect;
        mHeightAspect = heightAspect;
    }
}
