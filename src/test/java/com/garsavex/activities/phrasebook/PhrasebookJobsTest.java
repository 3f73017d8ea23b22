/*
 * Drives the phrasebook flow end to end through real activities under Robolectric. The home screen
 * is launched, the intro's search fragment is given a query, and the matching row is tapped. The
 * phrasebook screen that opens and then its phrase search are driven in turn. AppLaunch supplies
 * the backend rule, the launch and start helpers and the polling await. A media-info provider
 * records every data source the media player is asked to play, so the audio step can be checked
 * against the downloaded file.
 */
package com.garsavex.activities.phrasebook;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.garsavex.AppLaunch;
import com.garsavex.R;
import com.garsavex.activities.MainActivity;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.UserSharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * From the app's start, the phrasebook search finds a phrasebook that is not downloaded; a tap
 * downloads it and opens it with its sections, a phrase plays its audio and the phrasebook's
 * search button finds the phrase and leaves the others out.
 */
@RunWith(RobolectricTestRunner.class)
public class PhrasebookJobsTest {
    /**
     * JUnit applies this rule around each test, so the backend it provides is available for the
     * whole flow.
     */
    @Rule
    public final AppLaunch.Backend backend = new AppLaunch.Backend();

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so work the screens left running does not
        // carry into the next test.
        AppLaunch.endScreensWork();
    }

    @Test
    public void aPhrasebookFoundInTheSearchDownloadsOpensPlaysAPhraseAndFindsIt() {
        // Set before launchHome so the launch already reads the flag as set.
        UserSharedPreferences.get().setAppIntroductionShown(true);
        MainActivity home = AppLaunch.launchHome(RuntimeEnvironment.getApplication());
        List<DataSource> played = new ArrayList<>();
        // Every source the shadow player is asked for is recorded. MediaInfo(1000, 0) gives a
        // duration of 1000 ms and a preparation delay of 0, so playback can proceed without
        // waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // As the phrasebook package's tile in the guide grid opens it.
        PhrasebookIntroActivity.show(home);
        PhrasebookIntroActivity intro = AppLaunch.start(PhrasebookIntroActivity.class);
        ((SearchPhrasebooksFragment) intro.getSupportFragmentManager()
                .findFragmentById(R.id.SingleFragmentActivity_FragmentContainer)).onQueryTextChange("Zollstadt");
        // A one-element array lets the lambda hand out the found title view, since a lambda can
        // only capture effectively final locals. The wait ends once the Zollstadt row is shown and
        // no Sampleton text remains, meaning the search has filtered the list. It also ends when
        // AppLaunch.later() returns true.
        View[] title = new View[1];
        AppLaunch.await(() -> (title[0] = AppLaunch.find(intro.getWindow().getDecorView(), R.id.title,
                "Zollstadt, Germany - Phrasebook")) != null && !AppLaunch.showsText(intro, "Sampleton") || AppLaunch.later());
        ((View) title[0].getParent()).performClick();

        Activity phrasebook = AppLaunch.start(PhrasebookActivity.class);
        View pager = phrasebook.findViewById(R.id.pager);
        // The pager must show both the Basics section and the phrase before the phrase can be
        // tapped.
        AppLaunch.await(() -> AppLaunch.showsText(phrasebook, "Basics") && AppLaunch.showsText(pager, "Good morning"));
        AppLaunch.find(pager, R.id.primary_tap_detector, "Good morning").performClick();
        File audio = new File(StorageManager.getInstance().getPhrasebookFilesDir(), "2003_morning.wav");
        // Passes only if the recorded source equals the one built from the file's absolute path,
        // that is, if the audio was played from the phrasebook files directory. The next assertion
        // confirms the file is on disk.
        AppLaunch.await(() -> played.contains(DataSource.toDataSource(audio.getAbsolutePath())));
        assertTrue(audio.isFile());

        shadowOf(phrasebook).clickMenuItem(R.id.action_search);
        PhraseSearchActivity search = AppLaunch.start(PhraseSearchActivity.class);
        search.onQueryTextChange("morning");
        AppLaunch.await(() -> AppLaunch.showsText(search, "Guten Morgen"));
        // Confirms the search leaves out phrases that do not match "morning".
        assertFalse(AppLaunch.showsText(search, "Auf Wiedersehen"));
    }
}
