/*
 * Checks two effects of backend data on a started app. The first test downloads, installs and then
 * deletes the offline map of guide 2001 from its download screen. The second checks that a start
 * following one that loaded the server's map versions leaves no upgrade dialog. Each test gets its
 * backend from the Backend rule and begins past the introduction. Started services are not run on
 * their own here, so runStartedService takes the intent a screen started and runs
 * DownloadManagerService with it; mapVersion and isInstalled read the results from the core
 * database and the package manager.
 */
package com.garsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TextView;

import com.garsavex.activities.GuideDownloadActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.TransientGuide;
import com.zentatec.ngx.packages.SKPackage;
import com.zentatec.ngx.packages.SKPackageManager;

import java.sql.SQLException;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * What the app takes from the stand-in backend's data once started: a guide's offline map and the
 * offered map version.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendDataTest {
    /**
     * Id of the guide under test: it is the key of its map entry and, as the string "2001", the
     * name of its installed package.
     */
    private static final int SAMPLETON = 2001;

    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final AppLaunch.Backend backend = new AppLaunch.Backend();

    @Before
    public void skipTheIntro() {
        UserSharedPreferences.get().setAppIntroductionShown(true);
    }

    /**
     * The download screen's map button downloads and installs the guide's map, then offers to
     * manage it; the manage dialog's delete removes it again.
     */
    @Test
    public void aGuidesMapDownloadedFromItsDownloadScreenIsInstalledAndItsDeleteRemovesIt() {
        // The one-element array lets the waiting lambda hand out the guide it found, since a
        // lambda can capture only effectively final locals.
        MainActivity home = AppLaunch.launchHome(context);
        TransientGuide[] guide = new TransientGuide[1];
        AppLaunch.await(() -> (guide[0] = GuideManager.getInstance().getCachedServerListedGuide(SAMPLETON, Language.en)) != null);
        GuideDownloadActivity download = Robolectric.buildActivity(GuideDownloadActivity.class,
                GuideDownloadActivity.newIntent(guide[0], home, false)).setup().get();
        // The map's size shows once the backend has listed it (the guide's own size shows from the
        // start, under the update button).
        AppLaunch.await(() -> AppLaunch.showsText(download.findViewById(R.id.GuideDownloadFragment_MapSubtitle), "~"));
        TextView mapButton = download.findViewById(R.id.GuideDownloadFragment_Button_Map);

        // The tap only records a service start; the download runs once runStartedService executes
        // it.
        mapButton.performClick();
        runStartedService(download);
        // Both the installed package and the database entry must exist before the version is
        // compared with the string resource.
        AppLaunch.await(() -> isInstalled(SAMPLETON) && mapVersion() != null);
        assertEquals(download.getString(R.string.zentatec_max_version), mapVersion());
        // The screen then offers to manage the installed map.
        AppLaunch.await(() -> mapButton.getText().toString().equals(download.getString(R.string.common_manage)));

        mapButton.performClick();
        // The short idle lets the manage dialog show; its negative button is the delete.
        AppLaunch.idle(Duration.ofMillis(100));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runStartedService(download);
        AppLaunch.await(() -> !isInstalled(SAMPLETON) && mapVersion() == null);
    }

    @Test
    public void aSecondStartShowsNoMapUpgradeDialog() {
        AppLaunch.launchHome(context);
        // The first start waits until the server config lists available map versions, so the
        // second start runs with them already known.
        AppLaunch.await(() -> !AppState.getInstance().getServerConfig().getZentatecAvailableVersions().isEmpty());

        MainActivity home = AppLaunch.launchHome(context);
        // The upgrade check runs on the AsyncTask pool and posts its dialog when done.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until no pool thread is busy and nothing is queued; the idle second after that
        // lets the posted dialog reach the fragment manager before the check.
        AppLaunch.await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        AppLaunch.idle(Duration.ofSeconds(1));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("no_callback_fragment_tag"));
    }

    /**
     * Runs the download service with the task that the screen started.
     */
    private static void runStartedService(Activity screen) {
        Intent[] task = new Intent[1];
        // getNextStartedService removes the intent it returns, so each call picks up the next
        // start; startCommand passes flags 0 and start id 1.
        AppLaunch.await(() -> (task[0] = shadowOf(screen).getNextStartedService()) != null);
        Robolectric.buildService(DownloadManagerService.class, task[0]).create().startCommand(0, 1);
    }

    /**
     * The version of the guide's map that the app keeps an entry of, or null.
     */
    private static String mapVersion() {
        try {
            LocationMapEntry entry = DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().queryForId(SAMPLETON);
            return entry == null ? null : entry.getVersion();
        } catch (SQLException e) {
            // The checked exception is rethrown unchecked so that this can be called inside the
            // waiting lambdas.
            throw new IllegalStateException(e);
        }
    }

    private static boolean isInstalled(int locationId) {
        // Compares the decimal id with each package name, so 2001 matches a package named "2001";
        // an empty package list gives false.
        return Arrays.stream(SKPackageManager.getInstance().getInstalledPackages()).map(SKPackage::getName)
                .anyMatch(String.valueOf(locationId)::equals);
    }
}
