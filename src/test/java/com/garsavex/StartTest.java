package com.garsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.garsavex.activities.DeeplinkHandlerActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.privacy.PrivacyConsentType;
import com.garsavex.activities.privacy.PrivacyManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.stubs.backend.BackendServer;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = AppLaunch.startBackend();
        AppLaunch.setFreeSpace(1L << 30);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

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
        UserSharedPreferences.get().setAppIntroductionShown(true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.travel-app.example/guides/2001"))
                .setClass(context, Main.class);

        Main main = Robolectric.buildActivity(Main.class, link).setup().get();
        AppLaunch.idle(Duration.ofSeconds(1));
        Robolectric.buildActivity(DeeplinkHandlerActivity.class, AppLaunch.awaitStartedActivity(main)).setup();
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
