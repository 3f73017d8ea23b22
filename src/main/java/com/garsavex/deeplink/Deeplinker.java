package com.garsavex.deeplink;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Interface for classes that handle deeplinking.
 */
public interface Deeplinker {
    /**
     * Initializes the class.
     *
     * @param context The context to (re)use for initialization.
     */
    void initialize(Context context);

    /**
     * Call to handle deeplinking for this Intent.
     *
     * @param intent   The received intent.
     * @param activity The activity that started the deeplink handling.
     * @param listener The callback to call.
     */
    void handleDeeplink(Intent intent, AppCompatActivity activity, DeeplinkListener
            listener);
}
