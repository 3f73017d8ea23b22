package com.garsavex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.AppLaunch;
import com.garsavex.R;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.api.ApiManager;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.Mode;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Language;
import com.garsavex.models.TransientGuide;
import com.garsavex.stubs.backend.BackendServer;

import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import de.greenrobot.event.EventBus;

/**
 * A downloaded guide opens on its start screen; a chapter of places opens as a place grid and the
 * introduction as a chapter screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideScreensTest {

    private static final int SAMPLETON = 2001;

    private final LinkedBlockingQueue<GuideTaskEvent.TaskFinishEvent> mFinished = new LinkedBlockingQueue<>();
    private BackendServer mBackend;

    public void onEvent(GuideTaskEvent.TaskFinishEvent event) {
        mFinished.add(event);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        if (mBackend != null) mBackend.stop();
        DBHelperFactory.removeHelpers();
    }

    /**
     * Acquires the listed guide as a free preview and downloads it through the download service.
     */
    private TransientGuide downloadGuide(Context context) throws Exception {
        mBackend = BackendServer.start(0);
        ApiManager.getInstance().setApiRequestServerUrl(new URL(mBackend.url()));
        EventBus.getDefault().register(this);
        GuideManager guideManager = GuideManager.getInstance();
        guideManager.refreshServerListedGuides(0L, Language.en);
        TransientGuide guide = guideManager.getCachedServerListedGuide(SAMPLETON, Language.en);
        guideManager.acquireGuide(guide, null, false, null, null, 0, 0);
        ServiceController<DownloadManagerService> service = Robolectric.buildService(DownloadManagerService.class).create();
        Intent intent = DownloadManagerService.prepareTaskStartIntent(context, guide, IGuideTask.TaskType.GUIDE_DOWNLOAD_INSTALL);
        intent.putExtra("download_mode", Mode.download);
        service.withIntent(intent).startCommand(0, 1);
        GuideTaskEvent.TaskFinishEvent event = mFinished.poll(60, TimeUnit.SECONDS);
        service.destroy();
        assertTrue(event != null && event.getTask().isSuccess());
        return guide;
    }

    @Test
    public void aDownloadedGuideOpensItsChapters() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TransientGuide guide = downloadGuide(context);

        Activity start = Robolectric.buildActivity(GuideStartActivity.class, GuideStartActivity.newIntent(guide, context)).setup().get();
        assertEquals("Sampleton", start.getTitle().toString());
        // The grid lists the introduction, the two chapters of places and the trip planner.
        AppLaunch.await(() -> itemCount(start) == 4);

        Activity places = open(start, 1, PoiGridActivity.class);
        assertEquals("Attractions", places.getTitle().toString());
        AppLaunch.await(() -> itemCount(places) == 3);

        Activity introduction = open(start, 0, SscActivity.class);
        assertEquals("Introduction", introduction.getTitle().toString());
    }

    private static int itemCount(Activity activity) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.SscGridFragment_RecyclerView)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /**
     * Taps the grid item at the position and starts the screen it leads to.
     */
    private static <A extends Activity> A open(Activity activity, int position, Class<A> screen) {
        BaseRecyclerViewAdapter.OnItemPrimaryActionListener grid = (BaseRecyclerViewAdapter.OnItemPrimaryActionListener)
                ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.SingleFragmentActivity_FragmentContainer);
        grid.onItemPrimaryAction(position);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
