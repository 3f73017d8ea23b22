/*
 * Robolectric tests that start at the home screen and drive four areas by simulated taps: the
 * navigation drawer's ListView, the developer options list, the settings storage list and a
 * guide's purchase screen. Each tap makes the current activity record an Intent on its shadow; the
 * test takes that Intent and starts the named screen with AppLaunch.start, so screens open one
 * after another as on a device. Results that arrive asynchronously are polled with
 * AppLaunch.await. The two tap helpers turn a drawer position or a NavigationItem into a tap on
 * either the account header or a list row.
 */
package com.garsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.activities.MainActivity;
import com.garsavex.activities.RestorePurchasesActivity;
import com.garsavex.activities.TermsAndConditionsActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.developer.DeveloperOption;
import com.garsavex.activities.developer.DeveloperOptionsActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.fragments.navigation.NavigationItem;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.database.DatabaseContext;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.OnDeveloperOptionsStateChangedTask;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.image.ImageCacheClearedEvent;
import com.garsavex.settings.SettingsActivity;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Opens, from the home screen, the screens of the navigation drawer, the developer options and the
 * settings' storage picker, and the purchase screen of a guide, as the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {
    /**
     * JUnit applies this rule around every test, so each test runs against its own
     * AppLaunch.Backend.
     */
    @Rule
    public final AppLaunch.Backend backend = new AppLaunch.Backend();
    /**
     * Launched fresh before each test; the tap helpers find the drawer in it, and tests read the
     * intents it starts through its shadow.
     */
    private MainActivity home;

    @Before
    public void startAtTheHomeScreen() throws Exception {
        // Set before launchHome, so the launch already sees the introduction as shown.
        UserSharedPreferences.get().setAppIntroductionShown(true);
        home = AppLaunch.launchHome(RuntimeEnvironment.getApplication());
    }

    @Test
    public void eachDrawerRowOpensItsScreenOrItsPage() throws Exception {
        ListView rows = home.findViewById(android.R.id.list);
        Set<Class<?>> reached = new HashSet<>();
        // Every row is tapped once, in order; getNextStartedActivity removes the intent it
        // returns, so each row reads only the intent its own tap started.
        for (int position = 0; position < rows.getCount(); position++) {
            NavigationItem item = (NavigationItem) rows.getItemAtPosition(position);
            tap(rows, position);
            Intent intent = shadowOf(home).getNextStartedActivity();
            // An intent with no component is implicit, a page opened by URL, and only its
            // ACTION_VIEW action is checked; any other intent names a screen, which is started and
            // must stay open. item.name() labels a failure with the row that caused it.
            if (intent.getComponent() == null) {
                assertEquals(item.name(), Intent.ACTION_VIEW, intent.getAction());
            } else {
                // Class.forName turns the component's class name back into an Activity class, so
                // the screen is built with the very intent the drawer sent, extras included.
                Activity screen = AppLaunch.start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                assertFalse(item.name(), screen.isFinishing());
                reached.add(screen.getClass());
            }
        }
        // containsAll only requires these four screens among those reached, so rows leading
        // elsewhere do not fail the test.
        assertTrue(reached.containsAll(List.of(AccountActivity.class, RestorePurchasesActivity.class,
                SettingsActivity.class, TermsAndConditionsActivity.class)));
    }

    /**
     * Written by onEvent on the thread EventBus posts from and read by the await condition on the
     * test thread, hence volatile; null means no event has come yet.
     */
    private volatile ImageCacheClearedEvent imageCachesCleared;

    /**
     * EventBus calls this by its onEvent name while the test is registered; only the latest event
     * is kept.
     */
    public void onEvent(ImageCacheClearedEvent event) {
        imageCachesCleared = event;
    }

    @Test
    public void developerOptionsOnceEnabledAppearInTheDrawerAndClearTheImageCachesAndStorePurchases() {
        // The preference is set first, then the state-change task runs on the thread pool. The
        // drawer updates asynchronously, so the test waits until its last row is DEVELOPER_OPTIONS
        // before tapping that row.
        UserSharedPreferences.get().setDeveloperOptionsEnabled(true);
        new OnDeveloperOptionsStateChangedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        ListView rows = home.findViewById(android.R.id.list);
        AppLaunch.await(() -> rows.getItemAtPosition(rows.getCount() - 1) == NavigationItem.DEVELOPER_OPTIONS);
        tap(rows, rows.getCount() - 1);
        DeveloperOptionsActivity options = AppLaunch.start(DeveloperOptionsActivity.class, shadowOf(home).getNextStartedActivity());

        // Registered only around the cache clearing, so this object receives
        // ImageCacheClearedEvent for that step alone and is unregistered before the purchases
        // step.
        EventBus.getDefault().register(this);
        ListView optionRows = options.findViewById(R.id.developer_options_list);
        // performItemClick takes a position, and options are addressed by enum ordinal; this
        // relies on the list showing DeveloperOption values in declaration order, with no header
        // rows.
        int clearImageCaches = DeveloperOption.CLEAR_IMAGE_CACHES.ordinal();
        optionRows.performItemClick(null, clearImageCaches, clearImageCaches);
        AppLaunch.await(() -> imageCachesCleared != null);
        EventBus.getDefault().unregister(this);
        // A single event must report both the memory cache and the disk cache as cleared.
        assertTrue(imageCachesCleared.isMemoryCacheCleared() && imageCachesCleared.isDiskCacheCleared());

        // the store holds no purchase of this device that verifies, so there is none to consume
        int resetStorePurchases = DeveloperOption.RESET_STORE_IAPS.ordinal();
        optionRows.performItemClick(null, resetStorePurchases, resetStorePurchases);
        // The toast lists the consumed purchases, and the empty brackets match the empty list the
        // comment above expects.
        AppLaunch.await(() -> "Consumed: []".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The settings screen, opened from its drawer row, lists the internal storage (in use) and the
     * external one; choosing the external one moves the downloads there and keeps it for the next.
     */
    @Test
    public void theSettingsStoragePickerMovesTheDownloadsToTheChosenStorage() {
        // Opens settings through its drawer row, then builds SettingsActivity from the intent the
        // home screen started.
        tap(NavigationItem.SETTINGS);
        SettingsActivity settings = AppLaunch.start(SettingsActivity.class, shadowOf(home).getNextStartedActivity());
        RecyclerView storages = settings.findViewById(R.id.recycler_view);
        // Row 0 is the storage in use, so its action is hidden. Row 1's subtitle holds the
        // external storage's path, which is read before the move so it can be compared afterwards.
        assertEquals(View.GONE, storages.getChildAt(0).findViewById(R.id.action).getVisibility());
        String external = ((TextView) storages.getChildAt(1).findViewById(R.id.subtitle)).getText().toString();
        // Registers StatFs figures for that path with total, free and available blocks all equal
        // to 1 << 18 = 262144, so StatFs queries on it report the storage as entirely free.
        ShadowStatFs.registerStats(external, 1 << 18, 1 << 18, 1 << 18);
        storages.getChildAt(1).findViewById(R.id.action).performClick();

        // When row 0's action becomes visible, the internal storage is no longer in use, so the
        // move has finished.
        AppLaunch.await(() -> storages.getChildAt(0).findViewById(R.id.action).getVisibility() == View.VISIBLE || AppLaunch.later());
        // After the move no dialog stays open, the preference holds the external path, and the
        // guide 2001 database resolves inside that path.
        assertFalse(settings.getDialogManager().isShowingDialog());
        assertEquals(external, UserSharedPreferences.get().getUserPreferredStoragePath());
        assertEquals(external, new DatabaseContext(settings, DatabaseType.GUIDES).getDatabasePath("guidedata_2001.sqlite").getParent());
    }

    /**
     * Taps a guide's card on the home screen; its purchase screen shows the store's price, and the
     * card that buys it reports that billing failed (the store answers unpaid).
     */
    @Test
    public void buyingAGuideShowsItsPriceAndReportsThatBillingFailed() {
        // Taps the card with this tap detector and text on the GUIDES page and receives the
        // PurchaseActivity it opens.
        PurchaseActivity purchase = AppLaunch.tapCard(home, MainActivity.StartScreenPage.GUIDES, R.id.GuideGridItem_PrimaryTapDetector,
                "Sampleton", PurchaseActivity.class);
        assertTrue(AppLaunch.showsText(purchase, "Sampleton"));
        // The guide's name shows at once, while the price comes from the store later, so only the
        // price is awaited.
        AppLaunch.await(() -> AppLaunch.showsText(purchase, "4.99"));

        purchase.findViewById(R.id.single_guide_card).performClick();
        // A one-element array lets the lambda store the fragment it finds, because lambdas may
        // only capture effectively final locals.
        Fragment[] dialog = new Fragment[1];
        AppLaunch.await(() -> (dialog[0] = purchase.getSupportFragmentManager().findFragmentByTag("no_callback_fragment_tag")) != null);
        // Compares the dialog's message argument, not its rendered text, with the billing_failed
        // string.
        assertEquals(purchase.getString(R.string.billing_failed), dialog[0].getArguments().getString(AlertDialogFragment.ARG_MSG));
    }

    /**
     * Taps the drawer row of the item.
     */
    private void tap(NavigationItem item) {
        ListView rows = home.findViewById(android.R.id.list);
        int row = 0;
        // Scans from row 0 until it reaches the item's row; the item must be in the drawer.
        while (rows.getItemAtPosition(row) != item) {
            row++;
        }
        tap(rows, row);
    }

    /**
     * Taps the drawer row at the position, or the account header that heads the rows.
     */
    private void tap(ListView rows, int position) {
        // ListView positions start with the header views, so any position below the header count
        // is the account header, which is clicked directly. Other positions go through
        // performItemClick, with the position also passed as the id.
        if (position < rows.getHeaderViewsCount()) {
            home.findViewById(R.id.NavigationDrawerAccountHeader).performClick();
        } else {
            rows.performItemClick(null, position, position);
        }
    }
}
