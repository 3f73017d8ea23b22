package com.garsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.AddMobileSaleRequest;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final AppLaunch.Backend backend = new AppLaunch.Backend();

    @Test
    public void firstStartShowsTheIntroStoresTheOptInAndReachesTheBackendsGuides() {
        Main main = AppLaunch.launch(context);
        AppLaunch.idle(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, main.findViewById(R.id.Main_IntroductionSlidePager).getVisibility());

        main.findViewById(R.id.action_opt_in).performClick();
        assertTrue(UserSharedPreferences.get().isAppIntroductionShown());
        assertTrue(PrivacyManager.INSTANCE.isConsentGranted(PrivacyConsentType.GOOGLE_ANALYTICS));

        MainActivity home = AppLaunch.awaitHomeScreen(main);
        EventBus.getDefault().post(new MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.GUIDES));
        AppLaunch.await(() -> AppLaunch.showsText(home, "Sampleton") && AppLaunch.showsText(home, "Exampleburg"));
    }

    @Test
    public void aSecondStartGoesStraightToTheHomeScreen() {
        UserSharedPreferences.get().setAppIntroductionShown(true);

        Main main = AppLaunch.launch(context);
        AppLaunch.idle(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.Main_IntroductionSlidePager).getVisibility());

        MainActivity home = AppLaunch.awaitHomeScreen(main);
        assertEquals(MainActivity.StartScreenPage.HUB, home.getCurrentPage());
    }

    @Test
    public void aLinkToAGuideOpensTheHomeScreenAndTheGuidesPurchaseScreen() {
        Main main = AppLaunch.openLink("https://www.travel-app.example/guides/2001");
        List<String> started = new ArrayList<>();
        AppLaunch.await(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null) {
                started.add(next.getComponent().getClassName());
            }
            return started.contains(MainActivity.class.getName()) && started.contains(PurchaseActivity.class.getName());
        });
    }

    @Test
    public void theTransferLinkShowsItsMessageAndOpensTheRestoreScreen() {
        UserSharedPreferences.get().setUaHash("old-device");
        NetworkManager.getInstance().execute(new AddMobileSaleRequest.Builder(UUID.randomUUID(), context, Language.en)
                .setLocationId(2001).setMobilePurchaseType(MobilePurchaseType.PREMIUM).build());
        UserSharedPreferences.get().setUaHash("new-device");

        Main main = AppLaunch.openLink("https://www.travel-app.example/transfer_purchases?ua_hash=old-device&partner_id=1");
        Robolectric.buildActivity(DeeplinkHandlerActivity.class, awaitStarted(main, DeeplinkHandlerActivity.class)).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("1 purchase(s) transferred to this device.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Intent restore = awaitStarted(main, RestorePurchasesActivity.class);
        assertFalse(Robolectric.buildActivity(RestorePurchasesActivity.class, restore).setup().get().isFinishing());
    }

    @Test
    public void theMailedSignUpLinkCompletesTheSignUpWithItsCode() {
        String email = "new@example.com";
        UserAccountManager.getInstance().sendSignupEmailAsync(email, null, null, Language.en, null);
        AppLaunch.await(() -> backend.server().verificationCode(email) != null);

        Main main = AppLaunch.openLink("https://www.travel-app.example/complete_signup?code=" + backend.server().verificationCode(email));
        CompleteSignupActivity signUp = Robolectric.buildActivity(CompleteSignupActivity.class, awaitStarted(main, CompleteSignupActivity.class)).setup().get();
        TextInputLayout password = signUp.findViewById(R.id.complete_signup_fragment_text_input_layout_password);
        AppLaunch.await(() -> password.getHint() != null && password.getHint().toString().contains(","));
        ((EditText) signUp.findViewById(R.id.complete_signup_fragment_input_username)).setText("newbie");
        AppLaunch.idle(Duration.ofSeconds(2));
        ((EditText) signUp.findViewById(R.id.complete_signup_fragment_input_password)).setText("secret1");
        AppLaunch.idle(Duration.ofSeconds(2));
        View complete = signUp.findViewById(R.id.complete_signup_fragment_button_complete_signup);
        AppLaunch.await(complete::isEnabled);
        complete.performClick();

        AppLaunch.await(() -> UserAccountManager.getInstance().getSignedInUser() != null);
        assertEquals("newbie", UserAccountManager.getInstance().getSignedInUser().getUsername());
        assertEquals(email, UserAccountManager.getInstance().getSignedInUser().getEmail());
    }

    /**
     * The next started screen of the type; screens of other types started before it are passed.
     */
    private static Intent awaitStarted(Activity activity, Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        AppLaunch.await(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void tooLittleStorageShowsMainsMessageAndStartsNothing() {
        UserSharedPreferences.get().setAppIntroductionShown(true);
        AppLaunch.setFreeSpace(10_000_000);

        Main main = AppLaunch.launch(context);
        AppLaunch.idle(Duration.ofSeconds(1));

        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("no_callback_fragment_tag");
        assertTrue(dialog instanceof AlertDialogFragment);
        assertEquals(main.getString(R.string.service_download_no_space_left),
                dialog.getArguments().getString(AlertDialogFragment.ARG_MSG));
        assertTrue(((DialogFragment) dialog).getDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
