// Stand-in for com.appyvet.materialrangebar.RangeBar (Material Range Bar 1.4.x): a View with two pins
// on a row of ticks from tickStart to tickEnd, tickInterval apart. It keeps the pins' tick indices,
// moves the nearer pin when dragged and calls its OnRangeBarChangeListener when a drag changes an
// index (as the callers expect, setting values in code does not call it).
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);
    }

    public interface PinTextFormatter {
        String getText(String value);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private float mTickStart = 0;
    private float mTickEnd = 5;
    private float mTickInterval = 1;
    private int mLeftIndex = 0;
    private int mRightIndex = 5;
    private int mSelectorColor = Color.DKGRAY;
    private int mConnectingLineColor = Color.DKGRAY;
    private int mPinColor = Color.DKGRAY;
    private boolean mDrawTicks = true;
    private PinTextFormatter mPinTextFormatter;
    private IRangeBarFormatter mFormatter;
    private OnRangeBarChangeListener mListener;
    private boolean mDraggingLeft;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(12 * mDensity);
    }

    public int getSelectorColor() {
        return mSelectorColor;
    }

    public void setSelectorColor(int color) {
        mSelectorColor = color;
        invalidate();
    }

    public int getConnectingLineColor() {
        return mConnectingLineColor;
    }

    public void setConnectingLineColor(int color) {
        mConnectingLineColor = color;
        invalidate();
    }

    public void setPinColor(int color) {
        mPinColor = color;
        invalidate();
    }

    public boolean isDrawTicks() {
        return mDrawTicks;
    }

    public void setDrawTicks(boolean drawTicks) {
        mDrawTicks = drawTicks;
        invalidate();
    }

    public float getTickStart() {
        return mTickStart;
    }

    public void setTickStart(float tickStart) {
        mTickStart = tickStart;
        onTicksChanged();
    }

    public float getTickEnd() {
        return mTickEnd;
    }

    public void setTickEnd(float tickEnd) {
        mTickEnd = tickEnd;
        onTicksChanged();
    }

    public float getTickInterval() {
        return mTickInterval;
    }

    public void setTickInterval(float tickInterval) {
        mTickInterval = tickInterval;
        onTicksChanged();
    }

    public int getLeftIndex() {
        return mLeftIndex;
    }

    public int getRightIndex() {
        return mRightIndex;
    }

    public void setPinTextFormatter(PinTextFormatter formatter) {
        mPinTextFormatter = formatter;
        invalidate();
    }

    public void setFormatter(IRangeBarFormatter formatter) {
        mFormatter = formatter;
        invalidate();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    /** Moves the pins to the ticks nearest to the two values. */
    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        setIndices(indexOf(leftPinValue), indexOf(rightPinValue), false);
    }

    private int getTickCount() {
        // Settings that leave no ticks fall back to a single tick here, while the library throws
        // IllegalArgumentException from the tick setters when they would give fewer than two
        // ticks.
        if (mTickInterval <= 0 || mTickEnd <= mTickStart) {
            return 1;
        }
        return (int) ((mTickEnd - mTickStart) / mTickInterval) + 1;
    }

    private int indexOf(float value) {
        // Values outside the ticks are clamped to the first or last tick, while the library's
        // setRangePinsByValue throws IllegalArgumentException for a value that is out of range.
        return clamp(Math.round((value - mTickStart) / mTickInterval));
    }

    private int clamp(int index) {
        return Math.max(0, Math.min(getTickCount() - 1, index));
    }

    private String valueAt(int index) {
        float value = mTickStart + index * mTickInterval;
        return value == (long) value ? String.valueOf((long) value) : String.valueOf(value);
    }

    private void onTicksChanged() {
        setIndices(mLeftIndex, mRightIndex, false);
    }

    private void setIndices(int left, int right, boolean fromUser) {
        left = clamp(left);
        right = clamp(right);
        if (left > right) {
            int swap = left;
            left = right;
            right = swap;
        }
        boolean changed = left != mLeftIndex || right != mRightIndex;
        mLeftIndex = left;
        mRightIndex = right;
        invalidate();
        if (changed && fromUser && mListener != null) {
            mListener.onRangeChangeListener(this, left, right, valueAt(left), valueAt(right));
        }
    }

    private float xOf(int index) {
        int count = getTickCount();
        float left = getPaddingLeft() + 12 * mDensity;
        float width = getWidth() - getPaddingRight() - 12 * mDensity - left;
        return count <= 1 ? left : left + width * index / (count - 1);
    }

    private int indexAtX(float x) {
        int nearest = 0;
        for (int i = 1; i < getTickCount(); i++) {
            if (Math.abs(xOf(i) - x) < Math.abs(xOf(nearest) - x)) {
                nearest = i;
            }
        }
        return nearest;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int index = indexAtX(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDraggingLeft = Math.abs(xOf(mLeftIndex) - event.getX()) <= Math.abs(xOf(mRightIndex) - event.getX());
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through: the pressed pin jumps to the touched tick
            case MotionEvent.ACTION_MOVE:
                if (mDraggingLeft) {
                    setIndices(Math.min(index, mRightIndex), mRightIndex, true);
                } else {
                    setIndices(mLeftIndex, Math.max(index, mLeftIndex), true);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (getPaddingTop() + getPaddingBottom() + 48 * mDensity);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) * 0.66f;
        mPaint.setStrokeWidth(2 * mDensity);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawLine(xOf(0), cy, xOf(getTickCount() - 1), cy, mPaint);
        if (mDrawTicks) {
            for (int i = 0; i < getTickCount(); i++) {
                canvas.drawCircle(xOf(i), cy, 2 * mDensity, mPaint);
                if (mFormatter != null) {
                    canvas.drawText(mFormatter.format(valueAt(i)), xOf(i), cy + 16 * mDensity, mPaint);
                }
            }
        }
        mPaint.setColor(mConnectingLineColor);
        canvas.drawLine(xOf(mLeftIndex), cy, xOf(mRightIndex), cy, mPaint);
        for (int index : new int[]{mLeftIndex, mRightIndex}) {
            mPaint.setColor(mSelectorColor);
            canvas.drawCircle(xOf(index), cy, 8 * mDensity, mPaint);
            String text = mPinTextFormatter != null ? mPinTextFormatter.getText(valueAt(index)) : valueAt(index);
            mPaint.setColor(mPinColor);
            canvas.drawText(text, xOf(index), cy - 14 * mDensity, mPaint);
        }
    }
}
