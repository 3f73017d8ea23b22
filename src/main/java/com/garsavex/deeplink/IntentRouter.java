package com.garsavex.deeplink;

import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Interface for intent routers. Turns an Intent into one or more new(!) Intents.
 */
public interface IntentRouter {
    /**
     * Intent to be used when nothing should happen. Compare by reference.
     */
    Intent NO_ACTION = new Intent("NO_ACTION");

    /**
     * Extra keys that make the result show a dialog instead of starting an Activity.
     */
    String KEY_SHOW_DIALOG = "com.garsavex.deeplink.IntentRouter.SHOW_DIALOG";
    String KEY_DIALOG_TITLE = "com.garsavex.deeplink.IntentRouter.DIALOG_TITLE";
    String KEY_DIALOG_MESSAGE = "com.garsavex.deeplink.IntentRouter.DIALOG_MESSAGE";
    String KEY_DIALOG_POSITIVE = "com.garsavex.deeplink.IntentRouter.DIALOG_POSITIVE";
    String KEY_DIALOG_NEGATIVE = "com.garsavex.deeplink.IntentRouter.DIALOG_NEGATIVE";
    String KEY_DIALOG_NEUTRAL = "com.garsavex.deeplink.IntentRouter.DIALOG_NEUTRAL";
    String KEY_DIALOG_ONLY = "com.garsavex.deeplink.IntentRouter.DIALOG_ONLY";

    /**
     * Interprets the given Intent and returns the Intents to use for starting an Activity or a fallback.
     *
     * <p>This method should <b>not</b> use an Activity context, but cases where this isn't possible must be documented.
     *
     * <p>If the given Intent cannot be interpreted, a non-empty list with a single empty intent ({@code new Intent()})
     * should be returned.<br>
     * If the Intent must be ignored, an empty list should be returned.<br>
     * If the Intent should not have any branding surrounding it, the {@link #NO_ACTION} object should be returned.
     *
     * <p>To show an AlertDialog instead of taking any action use one of the {@code KEY_DIALOG_} variables as extras.
     * The KEY_DIALOG_MESSAGE and KEY_DIALOG_TITLE extras are mandatory!
     *
     * @param intent  The Intent to translate.
     * @param context Context to use for getting pending Intent information.
     * @return The Intents to start a new Activity for or - in case of one with an empty KEY_DIALOG_MESSAGE - as a fallback;
     * may be empty, and it must <b>not</b> be {@code null}.
     */
    List<Intent> routeIntent(Intent intent, Context context);
}
