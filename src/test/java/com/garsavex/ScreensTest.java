/*
 * Drives the developer-options screen and the privacy-settings screen through their own lists and
 * dialogs, and checks the state each change leaves in the managers behind them. The developer test
 * flips logging and then sets a request server through the text field of a dialog. The privacy
 * test grants a consent, finds that consent's row by its title, and revokes it through the
 * confirmation dialog. After each dialog button the main looper is idled, so that work the button
 * posted has run before the asserts. find walks a view tree to reach the dialog's text field.
 */
package com.garsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.garsavex.activities.developer.DeveloperOption;
import com.garsavex.activities.developer.DeveloperOptionsActivity;
import com.garsavex.activities.privacy.PrivacyConsentType;
import com.garsavex.activities.privacy.PrivacyManager;
import com.garsavex.activities.privacy.PrivacySettingsActivity;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.TwLog;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The privacy and developer screens the home screen's drawer opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Both options are reached by their row in the list, and that row is found from the enum's
     * order.
     */
    @Test
    public void developerOptionsToggleLoggingAndOverrideTheServer() throws Exception {
        // setup() creates, starts and resumes the screen, so its list has been filled before any
        // clicks.
        DeveloperOptionsActivity activity = Robolectric.buildActivity(DeveloperOptionsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.developer_options_list);
        // The state before the click is recorded, so the toggle check holds whichever way logging
        // starts.
        boolean logging = TwLog.isLoggingEnabled();
        // The list is assumed to show one row per DeveloperOption in declaration order: if LOGGING
        // were the third value, row 2 would be clicked. The position is passed as the id too.
        int row = Arrays.asList(DeveloperOption.values()).indexOf(DeveloperOption.LOGGING);
        list.performItemClick(null, row, row);
        assertEquals(!logging, TwLog.isLoggingEnabled());

        // The same lookup finds the server option's row; clicking it opens a dialog with a text
        // field.
        row = Arrays.asList(DeveloperOption.values()).indexOf(DeveloperOption.API_REQUEST_SERVER);
        list.performItemClick(null, row, row);
        // The latest dialog is the one this click just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's first EditText, found depth-first from its decor view, gets the new server
        // address.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("http://localhost:8123");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The URL's string form must equal the typed text exactly, with no trailing slash added.
        assertEquals("http://localhost:8123", ApiManager.getInstance().getApiRequestServerUrl().toString());
    }

    @Test
    public void privacySettingsRevokeAConsent() {
        // The consent is granted first, so that the screen has one to revoke.
        PrivacyManager.INSTANCE.changeDevicePrivacyConsent(PrivacyConsentType.ADJUST, true, false);
        PrivacySettingsActivity activity = Robolectric.buildActivity(PrivacySettingsActivity.class,
                PrivacySettingsActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        // The RecyclerView is measured and laid out by hand so that it binds its rows. Without
        // this, findViewHolderForAdapterPosition returns null for every position.
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.measure(0, 0);
        // A 1000 by 4000 area is tall enough for all rows to be bound at once.
        list.layout(0, 0, 1000, 4000);
        String title = activity.getString(R.string.privacy_consent_adjust_title);
        // A linear search for the first row whose title is the consent's title. The loop relies on
        // that row being among the bound ones.
        int position = 0;
        while (!((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title))
                .getText().toString().equals(title)) {
            position++;
        }
        // Clicking the row opens a confirmation dialog, and its positive button revokes the
        // consent.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button posted before checking the consent.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PrivacyManager.INSTANCE.isConsentGranted(PrivacyConsentType.ADJUST));
    }

    /**
     * Depth-first, pre-order search: returns the view itself if it has the type, otherwise the
     * first match among its children in child order, or null when nothing in the tree matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
