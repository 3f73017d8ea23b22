/*
 * Routes an app launch to the right screens. onCreate opens the home screen at once, and passes a
 * CRM reminder or a push message with details along inside an extra. For an intent with data it
 * asks DeeplinkManager for target intents and starts them over the home screen on the main thread.
 * A routed intent that carries dialog extras comes back to this class wrapped under
 * KEY_ROUTED_INTENT, so a second instance only shows the dialog and then finishes. Use newIntent
 * to build the first instance, so that stale routing extras and copied flags are dropped.
 */
package com.garsavex.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.garsavex.deeplink.DeeplinkListener;
import com.garsavex.deeplink.DeeplinkManager;
import com.garsavex.deeplink.IntentRouter;
import com.garsavex.notification.CrmNotificationType;

import java.util.ArrayList;
import java.util.List;

/**
 * Where {@link com.garsavex.Main} hands over once start-up is done, with the intent the app was
 * started with. It opens the home screen; a deep link (an intent with data) then goes to
 * {@link DeeplinkManager}, whose screens are started over the home screen, and a clicked CRM
 * reminder or push message goes along to the home screen, which handles it. A routed screen with
 * the router's dialog extras comes back here to show the dialog first.
 */
public class DeeplinkHandlerActivity extends AbstractFragmentActivity {

    /**
     * Extra holding a routed intent; when it is present, onCreate shows the router dialog instead
     * of handling a launch.
     */
    private static final String KEY_ROUTED_INTENT = "KEY_ROUTED_INTENT";

    /**
     * @param launchIntent the intent that started the app (its action, data, categories and extras
     *                     are kept; its flags were meant for the launcher screen)
     */
    public static Intent newIntent(Intent launchIntent, Context context) {
        Intent intent = new Intent(launchIntent);
        intent.setComponent(new ComponentName(context, DeeplinkHandlerActivity.class));
        // setFlags replaces every flag copied from the launch intent rather than adding to them.
        intent.setFlags(0);
        // Without this, a copied launch that still held the extra would be taken for a
        // routed-dialog instance in onCreate.
        intent.removeExtra(KEY_ROUTED_INTENT);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launchIntent = getIntent();
        // A routed intent means startRoutedScreens started this instance, so it neither restarts
        // the home screen nor routes again; it finishes through the dialog or showRouterDialog.
        Intent routedIntent = launchIntent.getParcelableExtra(KEY_ROUTED_INTENT);
        if (routedIntent != null) {
            showRouterDialog(routedIntent);
            return;
        }
        // An existing home screen is brought forward and takes the router's page events.
        Intent homeScreenIntent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Only CRM actions and push messages with details are passed along; any other launch just
        // opens the home screen. The copy keeps the extra separate from the launch intent.
        if (CrmNotificationType.nullableValueOf(launchIntent.getAction()) != null
                || launchIntent.getBooleanExtra("PUSH_NOTIFICATION_HAS_DETAILS", false)) {
            homeScreenIntent.putExtra(MainActivity.KEY_LAUNCH_INTENT, new Intent(launchIntent));
        }
        startActivity(homeScreenIntent);

        if (launchIntent.getData() != null) {
            // The application context is kept because this activity finishes straight away and the
            // listener may fire after it is destroyed; startRoutedScreens adds NEW_TASK, which
            // starting from that context needs.
            final Context applicationContext = getApplicationContext();
            DeeplinkManager.get().handleDeeplink(launchIntent, this, new DeeplinkListener() {
                @Override
                public void onProcessed(final List<Intent> intents) {
                    // Called on a background thread, possibly after this screen is gone.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            startRoutedScreens(applicationContext, intents);
                        }
                    });
                }
            });
        }
        // finish does not wait for the deep link result, so this screen never stays in the back
        // stack.
        finish();
    }

    /**
     * Shows the dialog that the router's extras on the intent describe ({@link IntentRouter}); its
     * positive button starts the intent unless KEY_DIALOG_ONLY is set. Without a message the intent
     * is started at once.
     */
    private void showRouterDialog(final Intent intent) {
        String message = intent.getStringExtra(IntentRouter.KEY_DIALOG_MESSAGE);
        final boolean dialogOnly = intent.getBooleanExtra(IntentRouter.KEY_DIALOG_ONLY, false);
        // TextUtils.isEmpty is true for null as well, so a missing message and an empty one both
        // skip the dialog.
        if (TextUtils.isEmpty(message)) {
            if (!dialogOnly) {
                startActivity(intent);
            }
            finish();
            return;
        }
        // The activity stays open until the dialog is dismissed; any button or back dismisses it,
        // and the dismiss listener then finishes it, after the positive button has started the
        // intent.
        new AlertDialog.Builder(this)
                .setTitle(intent.getStringExtra(IntentRouter.KEY_DIALOG_TITLE))
                .setMessage(message)
                .setPositiveButton(intent.getStringExtra(IntentRouter.KEY_DIALOG_POSITIVE), (dialog, which) -> {
                    if (!dialogOnly) {
                        startActivity(intent);
                    }
                })
                .setNegativeButton(intent.getStringExtra(IntentRouter.KEY_DIALOG_NEGATIVE), null)
                .setNeutralButton(intent.getStringExtra(IntentRouter.KEY_DIALOG_NEUTRAL), null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }

    /**
     * Starts the screens a deep link was routed to, over the home screen; one with the router's
     * dialog extras is handed back to this screen, which shows the dialog. NO_ACTION (the home
     * screen shows a page it was told about) and an intent naming no screen start nothing.
     */
    static void startRoutedScreens(Context context, List<Intent> intents) {
        // A null list starts nothing.
        if (intents == null) {
            return;
        }
        List<Intent> screens = new ArrayList<>();
        for (Intent intent : intents) {
            // NO_ACTION is compared by identity, so only that shared instance is skipped; a dialog
            // intent travels as a parcelable extra of a new instance of this class.
            if (intent != IntentRouter.NO_ACTION && intent.getBooleanExtra(IntentRouter.KEY_SHOW_DIALOG, false)) {
                screens.add(new Intent(context, DeeplinkHandlerActivity.class).putExtra(KEY_ROUTED_INTENT, intent));
            } else if (intent != IntentRouter.NO_ACTION && intent.getComponent() != null) {
                screens.add(intent);
            }
        }
        // For example, a list of NO_ACTION and an intent with no component leaves this empty, and
        // nothing is started.
        if (screens.isEmpty()) {
            return;
        }
        // Only the first intent needs NEW_TASK, because the context may not be an activity;
        // startActivities stacks the rest over it in order. With screens A and B, A starts the
        // task and B shows on top.
        screens.get(0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivities(screens.toArray(new Intent[0]));
    }
}
