// Stand-in for com.buildware.widget.indeterm.IndeterminateCheckBox (sevar83 indeterminate-checkbox):
// an AppCompatCheckBox with a third, indeterminate state; setState(null) selects it, and it is shown
// unchecked and half transparent.
package com.buildware.widget.indeterm;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class IndeterminateCheckBox extends AppCompatCheckBox {

    private boolean mIndeterminate;

    public IndeterminateCheckBox(Context context) {
        super(context);
    }

    public IndeterminateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** @param state true or false for checked or unchecked, null for indeterminate */
    public void setState(Boolean state) {
        setChecked(state != null && state);
        if (state == null) {
            mIndeterminate = true;
            setAlpha(0.5f);
        }
    }

    /** @return the state, null while indeterminate */
    public Boolean getState() {
        return mIndeterminate ? null : isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        // Any checked or unchecked state, also one set by a click, leaves the indeterminate state.
        mIndeterminate = false;
        setAlpha(1f);
        super.setChecked(checked);
    }
}
