package com.garsavex;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import com.garsavex.activities.GuideDownloadActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.AddMobileSaleRequest;
import com.zentatec.ngx.packages.SKPackage;
import com.zentatec.ngx.packages.SKPackageManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the app takes from the stand-in backend's data once started: a guide's offline map, the offered map
 * version, and the purchases recorded for this device.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendDataTest {
    private static final int SAMPLETON = 2001;

    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final AppLaunch.Backend backend = new AppLaunch.Backend();

    @Before
    public void skipTheIntro() {
        UserSharedPreferences.get().setAppIntroductionShown(true);
    }

    @Test
    public void aGuidesMapDownloadedFromItsDownloadScreenIsInstalled() {
        MainActivity home = AppLaunch.launchHome(context);
        TransientGuide[] guide = new TransientGuide[1];
        AppLaunch.await(() -> (guide[0] = GuideManager.getInstance().getCachedServerListedGuide(SAMPLETON, Language.en)) != null);
        GuideDownloadActivity download = Robolectric.buildActivity(GuideDownloadActivity.class,
                GuideDownloadActivity.newIntent(guide[0], home, false)).setup().get();
        // The map's size shows once the backend has listed it (the guide's own size shows from the
        // start, under the update button).
        AppLaunch.await(() -> AppLaunch.showsText(download.findViewById(R.id.GuideDownloadFragment_MapSubtitle), "~"));

        download.findViewById(R.id.GuideDownloadFragment_Button_Map).performClick();
        Robolectric.buildService(DownloadManagerService.class, shadowOf(download).getNextStartedService()).create().startCommand(0, 1);
        AppLaunch.await(() -> Arrays.stream(SKPackageManager.getInstance().getInstalledPackages()).map(SKPackage::getName)
                .anyMatch(String.valueOf(SAMPLETON)::equals));
        // The screen then offers to manage the installed map.
        AppLaunch.await(() -> ((TextView) download.findViewById(R.id.GuideDownloadFragment_Button_Map)).getText()
                .toString().equals(download.getString(R.string.common_manage)));
    }

    @Test
    public void aSecondStartShowsNoMapUpgradeDialog() {
        AppLaunch.launchHome(context);
        AppLaunch.await(() -> !AppState.getInstance().getServerConfig().getZentatecAvailableVersions().isEmpty());

        MainActivity home = AppLaunch.launchHome(context);
        // The upgrade check runs on the AsyncTask pool and posts its dialog when done.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        AppLaunch.await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        AppLaunch.idle(Duration.ofSeconds(1));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("no_callback_fragment_tag"));
    }

    @Test
    public void aPackageSaleOfThisDeviceShowsAsBoughtAfterTheNextStartsSync() {
        int phrasebooks = context.getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id);
        assertTrue(NetworkManager.getInstance().execute(new AddMobileSaleRequest.Builder(context, Language.en)
                .setCouponId(phrasebooks).setMobilePurchaseType(MobilePurchaseType.PHRASEBOOK_PACKAGE).build()).isApiStatusOK());

        AppLaunch.launchHome(context);
        AppLaunch.await(() -> GuideManager.getInstance().getCurrentPackageList().isPurchased(phrasebooks, 0L));
    }
}
