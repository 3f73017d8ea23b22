/*
 * Runs guide tasks through DownloadManagerService the way the app's screens start them. The test
 * class registers itself on the default EventBus, sends an intent to the created service, and
 * blocks on a queue until the task's finish event arrives. Each test starts a backend on a free
 * port, points ApiManager at it, and acquires listed guide 2001 through GuideManager before
 * downloading or deleting it. guideDatabase locates the database file so tests can check whether
 * it exists. tearDown destroys the service, unregisters, clears sticky events and stops the
 * backend.
 */
package com.garsavex.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.garsavex.api.ApiManager;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.database.DatabaseContext;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.TransientGuide;
import com.garsavex.stubs.backend.BackendServer;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import de.greenrobot.event.EventBus;

/**
 * Guide downloads and deletions through the download service, started with the intents that the
 * app's screens send, against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerServiceTest {

    /**
     * Id of a guide the backend lists, read from the cached server list.
     */
    private static final int SAMPLETON = 2001;

    /**
     * A blocking queue lets the test thread wait on poll for an event posted from whichever thread
     * the service finishes on.
     */
    private final LinkedBlockingQueue<GuideTaskEvent.TaskFinishEvent> mFinished = new LinkedBlockingQueue<>();
    private BackendServer mBackend;
    private Context mContext;
    private ServiceController<DownloadManagerService> mService;

    /**
     * EventBus of this library version finds handlers by the onEvent name, so this receives every
     * TaskFinishEvent posted while the test is registered.
     */
    public void onEvent(GuideTaskEvent.TaskFinishEvent event) {
        mFinished.add(event);
    }

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Port 0 lets the backend take a free port; its URL is then handed to ApiManager so the
        // app's requests reach it.
        mBackend = BackendServer.start(0);
        ApiManager.getInstance().setApiRequestServerUrl(new URL(mBackend.url()));
        EventBus.getDefault().register(this);
        mService = Robolectric.buildService(DownloadManagerService.class).create();
    }

    @After
    public void tearDown() {
        mService.destroy();
        EventBus.getDefault().unregister(this);
        // Sticky events are cleared so a later test cannot receive one left behind by this test.
        EventBus.getDefault().removeAllStickyEvents();
        mBackend.stop();
    }

    /**
     * Sends the intent to the service and waits for the task's finish event.
     */
    private IGuideTask run(Intent intent) throws InterruptedException {
        // Starts the command with flags 0 and start id 1.
        mService.withIntent(intent).startCommand(0, 1);
        // Waits at most 60 seconds. poll returns null on timeout, and that null is turned into an
        // assertion failure instead of a null task.
        GuideTaskEvent.TaskFinishEvent event = mFinished.poll(60, TimeUnit.SECONDS);
        if (event == null) throw new AssertionError("The task did not finish");
        return event.getTask();
    }

    /**
     * Acquires the listed guide as a free preview and downloads it, as the purchase screen does.
     */
    private IGuideTask download(Guide guide) throws InterruptedException {
        Intent intent = DownloadManagerService.prepareTaskStartIntent(mContext, guide,
                IGuideTask.TaskType.GUIDE_DOWNLOAD_INSTALL);
        // Without this extra, the task would not be told to run in Mode.download.
        intent.putExtra("download_mode", Mode.download);
        return run(intent);
    }

    private TransientGuide acquireListedGuide() {
        GuideManager guideManager = GuideManager.getInstance();
        // The refresh must come first: it fills the cache that getCachedServerListedGuide reads,
        // which otherwise has no entry for the guide.
        guideManager.refreshServerListedGuides(0L, Language.en);
        TransientGuide guide = guideManager.getCachedServerListedGuide(SAMPLETON, Language.en);
        guideManager.acquireGuide(guide, null, false, null, null, 0, 0);
        return guide;
    }

    /**
     * The file of the guide's database, found as its helper finds it (without opening it).
     */
    private File guideDatabase(int guideId) {
        // The file name pattern receives "_" plus the id, for example "_2001" for guide 2001, as
        // its single format argument.
        return new DatabaseContext(mContext, DatabaseType.GUIDES)
                .getDatabasePath(String.format(DatabaseType.GUIDES.getFileNamePattern(), "_" + guideId));
    }

    @Test
    public void aDownloadWritesTheGuideDatabaseAndMarksItDownloaded() throws Exception {
        TransientGuide guide = acquireListedGuide();

        IGuideTask task = download(guide);

        assertEquals(IGuideTask.TaskType.GUIDE_DOWNLOAD_INSTALL, task.getTaskType());
        assertTrue(task.isSuccess());
        assertTrue(guideDatabase(SAMPLETON).isFile());
        // The guide list must now report the English guide as downloaded.
        assertTrue(GuideManager.getInstance().getCurrentGuideList().isDownloaded(SAMPLETON, Language.en));
        List<String> chapters = new ArrayList<>();
        for (ServerSideChapter chapter : guide.getServerSideChapters()) chapters.add(chapter.getTitle());
        // The title list is the failure message, so a failed run shows which chapter titles were
        // actually read.
        assertTrue(chapters.toString(), chapters.contains("Introduction"));
    }

    @Test
    public void deletingAGuideRemovesItsFiles() throws Exception {
        TransientGuide guide = acquireListedGuide();
        assertTrue(download(guide).isSuccess());

        IGuideTask task = run(DownloadManagerService.prepareTaskStartIntent(mContext, guide,
                IGuideTask.TaskType.GUIDE_DELETE));

        assertTrue(task.isSuccess());
        // Deletion is checked both on the database file, found as before, and on the guide list.
        assertFalse(guideDatabase(SAMPLETON).exists());
        assertFalse(GuideManager.getInstance().getCurrentGuideList().isDownloaded(SAMPLETON, Language.en));
    }

    @Test
    public void aDownloadTheServerRefusesPostsAFailedTask() throws Exception {
        // Built by hand rather than taken from the server list, with an id the tests never
        // acquire.
        TransientGuide unknown = new TransientGuide();
        unknown.setLocationId(2999);
        unknown.setLanguage(Language.en);
        unknown.setName("Nowhere");
        // a guide the app offers carries its in-app product id, which the download request sends
        unknown.setInAppProductId("com.garsavex.guide.nowhere");

        IGuideTask task = download(unknown);

        assertEquals(2999, task.getGuideId());
        assertFalse(task.isSuccess());
        // A refused download must leave no database file for that id.
        assertFalse(guideDatabase(2999).exists());
    }
}
