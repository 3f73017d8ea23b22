/*
 * A CheckedTextView that toggles its own checked state on click and then reports the new state to
 * an optional OnCheckedChangeListener. Every constructor calls init, which makes the view
 * clickable and focusable and installs the click handler.
 */
package com.garsavex.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;

public class ClickableCheckedTextView extends CheckedTextView {

    private OnCheckedChangeListener mOnCheckedChangeListener;

    public ClickableCheckedTextView(Context context) {
        super(context);
        init();
    }

    public ClickableCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClickableCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public ClickableCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setClickable(true);
        setFocusable(true);
        // This takes the view's single OnClickListener slot, so a later setOnClickListener call
        // replaces it and clicks stop toggling. Toggling happens before notification, so the
        // listener receives the updated state.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
                if (mOnCheckedChangeListener != null) {
                    mOnCheckedChangeListener.onCheckedChanged(ClickableCheckedTextView.this, isChecked());
                }
            }
        });
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        mOnCheckedChangeListener = onCheckedChangeListener;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(ClickableCheckedTextView view, boolean isChecked);
    }
}
