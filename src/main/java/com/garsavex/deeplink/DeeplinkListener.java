package com.garsavex.deeplink;

import android.content.Intent;

import java.util.List;

/**
 * Empty and null results mean different things: null lets the next handler try.
 */
public interface DeeplinkListener {
    /**
     * Callback when the deeplink has been handled.
     *
     * @param intents The received intents; may be empty or a list with intents. If {@code null} the intent was not handled.
     */
    void onProcessed(List<Intent> intents);
}
