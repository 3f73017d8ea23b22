package com.garsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.RestorePurchasesActivity;
import com.garsavex.activities.TermsAndConditionsActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.account.SignInActivity;
import com.garsavex.activities.developer.DeveloperOption;
import com.garsavex.activities.developer.DeveloperOptionsActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.fragments.navigation.NavigationItem;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.helpers.OnDeveloperOptionsStateChangedTask;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.image.ImageCacheClearedEvent;
import com.garsavex.settings.SettingsActivity;
import com.garsavex.stubs.backend.BackendServer;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens, from the home screen, the screens of the navigation drawer, the account screen's sign-in
 * form and the purchase screen of a guide and of a package, as the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {
    private BackendServer backend;
    private MainActivity home;

    @Before
    public void startAtTheHomeScreen() throws Exception {
        backend = AppLaunch.startBackend();
        AppLaunch.setFreeSpace(1L << 30);
        UserSharedPreferences.get().setAppIntroductionShown(true);
        Main main = AppLaunch.launch(RuntimeEnvironment.getApplication());
        AppLaunch.idle(Duration.ofSeconds(1));
        home = AppLaunch.awaitHomeScreen(main);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void eachDrawerRowOpensItsScreenOrItsPage() throws Exception {
        ListView rows = home.findViewById(android.R.id.list);
        Set<Class<?>> reached = new HashSet<>();
        for (int position = 0; position < rows.getCount(); position++) {
            NavigationItem item = (NavigationItem) rows.getItemAtPosition(position);
            tap(rows, position);
            Intent intent = shadowOf(home).getNextStartedActivity();
            if (item == NavigationItem.ABOUT_US) {
                assertNull(intent);
            } else if (intent.getComponent() == null) {
                assertEquals(item.name(), Intent.ACTION_VIEW, intent.getAction());
            } else {
                Activity screen = start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                assertFalse(item.name(), screen.isFinishing());
                reached.add(screen.getClass());
            }
        }
        assertTrue(reached.containsAll(List.of(AccountActivity.class, RestorePurchasesActivity.class,
                SettingsActivity.class, TermsAndConditionsActivity.class)));
    }

    private volatile ImageCacheClearedEvent imageCachesCleared;

    public void onEvent(ImageCacheClearedEvent event) {
        imageCachesCleared = event;
    }

    @Test
    public void developerOptionsOnceEnabledAppearInTheDrawerAndClearTheImageCaches() {
        UserSharedPreferences.get().setDeveloperOptionsEnabled(true);
        new OnDeveloperOptionsStateChangedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        ListView rows = home.findViewById(android.R.id.list);
        AppLaunch.await(() -> rows.getItemAtPosition(rows.getCount() - 1) == NavigationItem.DEVELOPER_OPTIONS);
        tap(rows, rows.getCount() - 1);
        DeveloperOptionsActivity options = start(DeveloperOptionsActivity.class, shadowOf(home).getNextStartedActivity());

        EventBus.getDefault().register(this);
        ListView optionRows = options.findViewById(R.id.developer_options_list);
        int clearImageCaches = DeveloperOption.CLEAR_IMAGE_CACHES.ordinal();
        optionRows.performItemClick(null, clearImageCaches, clearImageCaches);
        AppLaunch.await(() -> imageCachesCleared != null);
        EventBus.getDefault().unregister(this);
        assertTrue(imageCachesCleared.isMemoryCacheCleared() && imageCachesCleared.isDiskCacheCleared());
    }

    @Test
    public void theAccountScreensSignInFormSignsTheUserIn() {
        ListView rows = home.findViewById(android.R.id.list);
        assertEquals(NavigationItem.LOGIN, rows.getItemAtPosition(0));
        tap(rows, 0);
        AccountActivity account = start(AccountActivity.class, shadowOf(home).getNextStartedActivity());
        account.findViewById(R.id.signed_out_account_fragment_button_sign_in).performClick();
        SignInActivity signIn = start(SignInActivity.class, shadowOf(account).getNextStartedActivity());

        View signInButton = signIn.findViewById(R.id.sign_in_fragment_button_sign_in);
        assertFalse(signInButton.isEnabled());
        ((EditText) signIn.findViewById(R.id.sign_in_fragment_input_email)).setText("demo@example.com");
        ((EditText) signIn.findViewById(R.id.sign_in_fragment_input_password)).setText("demo1234");
        signInButton.performClick();

        AppLaunch.await(signIn::isFinishing);
        User user = UserAccountManager.getInstance().getSignedInUser();
        assertEquals("demo@example.com", user.getEmail());
    }

    @Test
    public void buyingAGuideReportsThatBillingFailed() {
        tryToBuy(MainActivity.StartScreenPage.GUIDES, R.id.GuideGridItem_PrimaryTapDetector, "Sampleton", R.id.single_guide_card);
    }

    /**
     * Taps the card titled so on the page, and on the purchase screen it opens, the card that buys
     * it; billing answers unpaid.
     */
    private void tryToBuy(MainActivity.StartScreenPage page, int tapDetector, String title, int buyCard) {
        EventBus.getDefault().post(new MainActivity.StartScreenPageSelectedEvent(page));
        View[] card = new View[1];
        AppLaunch.await(() -> (card[0] = find(home.getWindow().getDecorView(), tapDetector, title)) != null);
        card[0].performClick();
        PurchaseActivity purchase = start(PurchaseActivity.class, shadowOf(home).getNextStartedActivity());
        assertTrue(AppLaunch.showsText(purchase, title));

        purchase.findViewById(buyCard).performClick();
        Fragment[] dialog = new Fragment[1];
        AppLaunch.await(() -> (dialog[0] = purchase.getSupportFragmentManager().findFragmentByTag("no_callback_fragment_tag")) != null);
        assertEquals(purchase.getString(R.string.billing_failed), dialog[0].getArguments().getString(AlertDialogFragment.ARG_MSG));
    }

    /**
     * Taps the drawer row at the position, or the account header that heads the rows.
     */
    private void tap(ListView rows, int position) {
        if (position < rows.getHeaderViewsCount()) {
            home.findViewById(R.id.NavigationDrawerAccountHeader).performClick();
        } else {
            rows.performItemClick(null, position, position);
        }
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The view of the given id in the nearest enclosing view of the text that has one.
     */
    private static View find(View view, int id, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.findViewById(id) != null) {
                    return v.findViewById(id);
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
