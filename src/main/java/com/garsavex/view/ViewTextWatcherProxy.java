/*
 * Wraps one EditText. The constructor registers the proxy as the field's text listener, and each
 * TextWatcher callback is passed on, with the field added, to whichever ViewTextWatcher is set at
 * that moment.
 */
package com.garsavex.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Watches one EditText and forwards its text changes, with the field, to a ViewTextWatcher. While
 * no watcher is set, changes are ignored.
 */
public class ViewTextWatcherProxy implements TextWatcher {
    private final EditText mEditText;
    private ViewTextWatcher mViewTextWatcher;

    public ViewTextWatcherProxy(EditText editText) {
        mEditText = editText;
        // Registered here and never removed, so the proxy stays attached to the field from now on.
        editText.addTextChangedListener(this);
    }

    /**
     * Can be swapped or set to null at any time; null pauses forwarding.
     */
    public void setViewTextWatcher(ViewTextWatcher viewTextWatcher) {
        mViewTextWatcher = viewTextWatcher;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (mViewTextWatcher != null) {
            mViewTextWatcher.beforeTextChanged(mEditText, s, start, count, after);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mViewTextWatcher != null) {
            mViewTextWatcher.onTextChanged(mEditText, s, start, before, count);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mViewTextWatcher != null) {
            mViewTextWatcher.afterTextChanged(mEditText, s);
        }
    }
}
