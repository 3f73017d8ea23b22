package com.garsavex.activities.phrasebook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.LruCache;
import android.view.View;

import com.garsavex.AppLaunch;
import com.garsavex.guide.GuideManager;
import com.garsavex.R;
import com.garsavex.activities.MainActivity;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.UserSharedPreferences;

import java.lang.reflect.Field;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * From the app's start, the phrasebook of a downloaded guide opens with its sections, plays a
 * phrase's audio and its search button finds the phrase.
 */
@RunWith(RobolectricTestRunner.class)
public class PhrasebookJobsTest {
    private static final int SAMPLETON = 2001;

    @Rule
    public final AppLaunch.Backend backend = new AppLaunch.Backend();

    @After
    public void tearDown() {
        // The screens' delayed work ends here, on this test's databases, not in the next test.
        AppLaunch.idle(Duration.ofSeconds(2));
        DBHelperFactory.removeHelpers();
    }

    @Test
    public void thePhrasebookOpensWithItsSectionsPlaysAPhraseAndFindsIt() throws Exception {
        // The guide manager outlives a test: guide infos an earlier test cached name that test's
        // stopped backend as the phrasebook's address.
        Field infos = GuideManager.class.getDeclaredField("mGuideInfoCache");
        infos.setAccessible(true);
        ((LruCache<?, ?>) infos.get(GuideManager.getInstance())).evictAll();
        UserSharedPreferences.get().setAppIntroductionShown(true);
        MainActivity home = AppLaunch.launchHome(RuntimeEnvironment.getApplication());
        AppLaunch.downloadGuide(SAMPLETON);
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // As the phrasebook package's tile in the guide grid opens it.
        PhrasebookIntroActivity.show(home);
        Activity intro = AppLaunch.start(PhrasebookIntroActivity.class, AppLaunch.awaitStartedActivity(home));
        AppLaunch.await(() -> AppLaunch.find(intro.getWindow().getDecorView(), R.id.title, "Sampleton") != null);
        ((View) AppLaunch.find(intro.getWindow().getDecorView(), R.id.title, "Sampleton").getParent()).performClick();

        Activity phrasebook = AppLaunch.start(PhrasebookActivity.class, AppLaunch.awaitStartedActivity(intro));
        View pager = phrasebook.findViewById(R.id.pager);
        AppLaunch.await(() -> AppLaunch.showsText(phrasebook, "Basics") && AppLaunch.showsText(pager, "Thank you"));
        AppLaunch.find(pager, R.id.primary_tap_detector, "Thank you").performClick();
        File audio = new File(StorageManager.getInstance().getPhrasebookFilesDir(), "2001_thanks.wav");
        AppLaunch.await(() -> played.contains(DataSource.toDataSource(audio.getAbsolutePath())));
        assertTrue(audio.isFile());

        shadowOf(phrasebook).clickMenuItem(R.id.action_search);
        PhraseSearchActivity search = AppLaunch.start(PhraseSearchActivity.class, AppLaunch.awaitStartedActivity(phrasebook));
        search.onQueryTextChange("thank");
        AppLaunch.await(() -> AppLaunch.showsText(search, "Danke"));
    }
}
