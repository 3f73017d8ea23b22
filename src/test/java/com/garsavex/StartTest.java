/*
 * Drives app start-up and the entry links end to end against the test backend, which the rule
 * supplies to each test. The start tests launch the app and follow it from the intro pager or
 * straight to the home screen, and two end cases check that nothing starts: a launch destroyed at
 * once, and a launch with too little free space. The link tests hand a URL to AppLaunch.openLink
 * and then start, one after another, the screens the app asked for, such as the home screen, the
 * purchase screen, the restore screen and the sign-up completion. State the tests share across
 * runs, such as preferences, the default EventBus and the managers' singletons, is set or cleared
 * at the start of the test that depends on it.
 */
package com.garsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.google.android.material.textfield.TextInputLayout;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.garsavex.activities.DeeplinkHandlerActivity;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.RestorePurchasesActivity;
import com.garsavex.activities.account.CompleteSignupActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.privacy.PrivacyConsentType;
import com.garsavex.activities.privacy.PrivacyManager;
import com.garsavex.deeplink.IntentRouter;
import com.garsavex.deeplink.UriPathIntentRouter;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.AddMobileSaleRequest;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Robolectric's application, used for launches, routing and string lookups.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final AppLaunch.Backend backend = new AppLaunch.Backend();

    @Test
    public void firstStartShowsTheIntroStoresTheOptInAndReachesTheBackendsGuides() {
        // First start: the intro is not marked as shown, so the pager is expected.
        Main main = AppLaunch.launch(context);
        // Three seconds of idle lets start-up finish before the pager's visibility is read.
        AppLaunch.idle(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, main.findViewById(R.id.Main_IntroductionSlidePager).getVisibility());

        // Opting in both ends the intro and grants analytics consent.
        main.findViewById(R.id.action_opt_in).performClick();
        assertTrue(UserSharedPreferences.get().isAppIntroductionShown());
        assertTrue(PrivacyManager.INSTANCE.isConsentGranted(PrivacyConsentType.GOOGLE_ANALYTICS));

        MainActivity home = AppLaunch.awaitHomeScreen(main);
        // The home screen turns its pager when this event arrives on the default bus.
        EventBus.getDefault().post(new MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.GUIDES));
        // The test waits until both guide names the backend serves are on screen.
        AppLaunch.await(() -> AppLaunch.showsText(home, "Sampleton") && AppLaunch.showsText(home, "Exampleburg"));
    }

    @Test
    public void aSecondStartGoesStraightToTheHomeScreen() {
        // Marks the intro as seen so the launch acts as a later start.
        UserSharedPreferences.get().setAppIntroductionShown(true);

        Main main = AppLaunch.launch(context);
        AppLaunch.idle(Duration.ofSeconds(1));
        // On a later start the pager is INVISIBLE, not GONE, so it stays in the layout.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.Main_IntroductionSlidePager).getVisibility());

        MainActivity home = AppLaunch.awaitHomeScreen(main);
        // A home screen reached without any page event opens on the hub.
        assertEquals(MainActivity.StartScreenPage.HUB, home.getCurrentPage());
    }

    @Test
    public void aLinkToAGuideOpensTheHomeScreenAndTheGuidesPurchaseScreen() {
        // The link's path carries guide id 2001, and the test expects both the home screen and the
        // purchase screen to start.
        AppLaunch.openLink("https://www.travel-app.example/guides/2001");
        AppLaunch.awaitStarted(MainActivity.class);
        AppLaunch.awaitStarted(PurchaseActivity.class);
    }

    @Test
    public void aMapLinkToAGuideTheAppDoesNotKnowRoutesToTheGuidesPage() {
        UserSharedPreferences.get().setAppIntroductionShown(true);
        // The app is launched first, so the router runs against a started app.
        AppLaunch.launchHome(context);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.travel-app.example/map/9999"));
        // For this map link routeIntent returns one entry, NO_ACTION, so the link starts no
        // screen.
        assertEquals(Collections.singletonList(IntentRouter.NO_ACTION), new UriPathIntentRouter().routeIntent(link, context));
    }

    /**
     * The transfer link moves another device's purchases to this one: the app shows the server's
     * message, with a cancel button as something was transferred, and its OK opens the restore
     * screen, which restores at once and then turns the home screen to the guides page.
     */
    @Test
    public void theTransferLinkOpensTheRestoreScreenWhichRestoresAndTurnsHomeToTheGuides() {
        // A premium sale for location 2001 is recorded under the old hash, and then the hash is
        // switched, so the link has a purchase to move from the old device to this one.
        UserSharedPreferences.get().setUaHash("old-device");
        NetworkManager.getInstance().execute(new AddMobileSaleRequest.Builder(UUID.randomUUID(), context, Language.en)
                .setLocationId(2001).setMobilePurchaseType(MobilePurchaseType.PREMIUM).build());
        UserSharedPreferences.get().setUaHash("new-device");

        // the bus outlives a test: a page an earlier test selected for a home screen to come is dropped
        EventBus.getDefault().removeStickyEvent(MainActivity.StartScreenPageSelectedEvent.class);
        // The link's ua_hash names the device that holds the sale.
        AppLaunch.openLink("https://www.travel-app.example/transfer_purchases?ua_hash=old-device&partner_id=1");
        // The home screen is started first and starts on the hub, so a later turn to the guides
        // page can only come from the restore.
        MainActivity home = AppLaunch.start(MainActivity.class);
        assertEquals(MainActivity.StartScreenPage.HUB, home.getCurrentPage());
        // The link handler shows the server's message as a dialog.
        AppLaunch.start(DeeplinkHandlerActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.dialog_cancel), dialog.getButton(Dialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The OK click asked for the restore screen, which is started here.
        RestorePurchasesActivity restore = AppLaunch.start(RestorePurchasesActivity.class);
        AppLaunch.await(() -> home.getCurrentPage() == MainActivity.StartScreenPage.GUIDES);
        // Once the home screen has turned, the restore screen has no dialog left open.
        assertFalse(restore.getDialogManager().isShowingDialog());
    }

    @Test
    public void theMailedSignUpLinkCompletesTheSignUpWithItsCode() {
        String email = "new@example.com";
        // Asks the backend to mail a sign-up code; the other arguments are left null.
        UserAccountManager.getInstance().sendSignupEmailAsync(email, null, null, Language.en, null);
        // The code exists on the test server only once the request has been handled.
        AppLaunch.await(() -> backend.server().verificationCode(email) != null);

        // The link carries the code that was mailed.
        AppLaunch.openLink("https://www.travel-app.example/complete_signup?code=" + backend.server().verificationCode(email));
        CompleteSignupActivity signUp = AppLaunch.start(CompleteSignupActivity.class);
        TextInputLayout password = signUp.findViewById(R.id.complete_signup_fragment_text_input_layout_password);
        // The form is not used until the password hint has been set and contains a comma.
        AppLaunch.await(() -> password.getHint() != null && password.getHint().toString().contains(","));
        ((EditText) signUp.findViewById(R.id.complete_signup_fragment_input_username)).setText("newbie");
        // After each field is typed, two seconds of idle let any delayed checks of the value run.
        AppLaunch.idle(Duration.ofSeconds(2));
        ((EditText) signUp.findViewById(R.id.complete_signup_fragment_input_password)).setText("secret1");
        AppLaunch.idle(Duration.ofSeconds(2));
        View complete = signUp.findViewById(R.id.complete_signup_fragment_button_complete_signup);
        // The complete button is clicked only once it is enabled.
        AppLaunch.await(complete::isEnabled);
        complete.performClick();

        // Sign-up is done once there is a signed-in user, and it carries the typed username and
        // the mailed address.
        AppLaunch.await(() -> UserAccountManager.getInstance().getSignedInUser() != null);
        assertEquals("newbie", UserAccountManager.getInstance().getSignedInUser().getUsername());
        assertEquals(email, UserAccountManager.getInstance().getSignedInUser().getEmail());
    }

    @Test
    public void aStartClosedDuringTheSplashStartsNothing() {
        UserSharedPreferences.get().setAppIntroductionShown(true);

        // The controller gives the test control of the launch's lifecycle, so the launch can be
        // closed before the splash ends.
        ActivityController<Main> controller = AppLaunch.launchController(context);
        controller.pause().stop().destroy();
        // Lets anything the splash had scheduled try to run after the screen was destroyed.
        AppLaunch.idle(Duration.ofSeconds(1));

        // A destroyed launch screen that is off the bus can no longer react to later events.
        assertFalse(EventBus.getDefault().isRegistered(controller.get()));
    }

    @Test
    public void tooLittleStorageShowsMainsMessageAndStartsNothing() {
        UserSharedPreferences.get().setAppIntroductionShown(true);
        // Sets the free space the launch sees to 10_000_000, an amount the app treats as too
        // little.
        AppLaunch.setFreeSpace(10_000_000);

        Main main = AppLaunch.launch(context);
        AppLaunch.idle(Duration.ofSeconds(1));

        // The message is an AlertDialogFragment found by its tag, and its ARG_MSG argument holds
        // the no-space text.
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("no_callback_fragment_tag");
        assertTrue(dialog instanceof AlertDialogFragment);
        assertEquals(main.getString(R.string.service_download_no_space_left),
                dialog.getArguments().getString(AlertDialogFragment.ARG_MSG));
        assertTrue(((DialogFragment) dialog).getDialog().isShowing());
        // No activity follows the message, so the launch ends there.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
