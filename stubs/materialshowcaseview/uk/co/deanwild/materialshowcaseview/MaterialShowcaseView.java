// Stand-in for uk.co.deanwild.materialshowcaseview.MaterialShowcaseView (MaterialShowcaseView): a
// FrameLayout laid over the activity's window, drawing the mask colour with a hole around the
// target, the content text and a dismiss button; it tells its IShowcaseListener when it is shown and
// dismissed.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {

    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mMaskPath = new Path();
    private final LinearLayout mContentBox;
    private final TextView mContentTextView;
    private final Button mDismissButton;
    private Target mTarget;
    private IShowcaseListener mListener;
    private boolean mDismissOnTouch;
    private boolean mUseAutoRadius = true;
    private int mRadius;

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true); // the overlay takes the touches meant for the views under it
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        mContentBox = new LinearLayout(context);
        mContentBox.setOrientation(LinearLayout.VERTICAL);
        mContentBox.setPadding(padding, padding, padding, padding);
        mContentTextView = new TextView(context);
        mDismissButton = new Button(context);
        mDismissButton.setBackground(null);
        mDismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        mContentBox.addView(mContentTextView);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.END;
        mContentBox.addView(mDismissButton, buttonParams);
        addView(mContentBox, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setTarget(Target target) {
        mTarget = target;
        requestLayout();
        invalidate();
    }

    /** Adds the overlay over the activity's content and tells the listener. */
    public void show(Activity activity) {
        // The stub adds the overlay at once on every call, while the library's show can skip a
        // single-use showcase that was already seen and fades in after its delay.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (mListener != null) {
            mListener.onShowcaseDisplayed(this);
        }
    }

    /** Removes the overlay and tells the listener. */
    public void hide() {
        removeFromWindow();
        if (mListener != null) {
            mListener.onShowcaseDismissed(this);
        }
    }

    public void removeFromWindow() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    private Point getTargetPoint() {
        Point point = mTarget.getPoint();
        int[] location = new int[2];
        getLocationInWindow(location);
        return new Point(point.x - location[0], point.y - location[1]);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The text goes into the half of the overlay that the target is not in.
        if (mTarget != null) {
            int height = bottom - top;
            boolean targetInTopHalf = getTargetPoint().y < height / 2;
            int boxTop = targetInTopHalf ? height - mContentBox.getMeasuredHeight() : 0;
            mContentBox.layout(0, boxTop, right - left, boxTop + mContentBox.getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mMaskPath.reset();
        mMaskPath.setFillType(Path.FillType.EVEN_ODD);
        mMaskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (mTarget != null) {
            Point point = getTargetPoint();
            int radius = mUseAutoRadius ? mTarget.getRadius() : mRadius;
            if (radius > 0) {
                mMaskPath.addCircle(point.x, point.y, radius, Path.Direction.CW);
            }
        }
        canvas.drawPath(mMaskPath, mMaskPaint);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDismissOnTouch && event.getActionMasked() == MotionEvent.ACTION_UP) {
            hide();
        }
        return super.onTouchEvent(event);
    }

    public static class Builder {
        private final MaterialShowcaseView mView;

        public Builder(Activity activity) {
            mView = new MaterialShowcaseView(activity);
        }

        public Builder setContentText(String text) {
            mView.mContentTextView.setText(text);
            return this;
        }

        public Builder setDismissText(String text) {
            mView.mDismissButton.setText(text);
            mView.mDismissButton.setVisibility(text == null ? GONE : VISIBLE);
            return this;
        }

        public Builder setMaskColour(int colour) {
            mView.mMaskPaint.setColor(colour);
            return this;
        }

        public Builder setContentTextColor(int color) {
            mView.mContentTextView.setTextColor(color);
            return this;
        }

        public Builder setDismissTextColor(int color) {
            mView.mDismissButton.setTextColor(color);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            mView.mDismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            mView.mListener = listener;
            return this;
        }

        public Builder setUseAutoRadius(boolean useAutoRadius) {
            mView.mUseAutoRadius = useAutoRadius;
            return this;
        }

        public Builder setRadius(int radius) {
            mView.mRadius = radius;
            return this;
        }

        public MaterialShowcaseView build() {
            return mView;
        }
    }
}
