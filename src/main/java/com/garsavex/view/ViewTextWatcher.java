/*
 * Mirrors the three TextWatcher callbacks, each with the EditText as an extra first argument;
 * ViewTextWatcherProxy is what calls them.
 */
package com.garsavex.view;

import android.text.Editable;
import android.widget.EditText;

/**
 * A TextWatcher that is also told which field changed, so one listener can serve several fields.
 */
public interface ViewTextWatcher {
    void beforeTextChanged(EditText editText, CharSequence s, int start, int count, int after);

    void onTextChanged(EditText editText, CharSequence s, int start, int before, int count);

    void afterTextChanged(EditText editText, Editable s);
}
