/*
 * Drives the whole app from Robolectric tests. A test starts the local backend, directly or
 * through the Backend rule, then launches the launcher activity or opens a link. It then follows
 * each screen the app starts: the awaited intent is taken from Robolectric's record of started
 * activities and built into a real activity. Waiting runs the main looper in short rounds until a
 * condition holds or 30 seconds pass, since start-up and downloads finish on other threads. Static
 * state remembers started screens between waits and is cleared whenever a new application is in
 * place.
 */
package com.garsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.activities.DeeplinkHandlerActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.account.SignInActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.api.ApiManager;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.Mode;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.models.TransientGuide;
import com.garsavex.stubs.backend.BackendServer;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the app as the launcher does, under Robolectric, against the stand-in backend, and
 * follows it from screen to screen.
 */
public final class AppLaunch {
    /**
     * Upper bound for every await; reaching it fails the test.
     */
    private static final long TIMEOUT_MILLIS = 30_000;

    private AppLaunch() {
    }

    /**
     * Starts the stand-in backend on a free loopback port and points the app's requests at it.
     */
    public static BackendServer startBackend() throws Exception {
        BackendServer backend = BackendServer.start(0);
        // Every later request of the app goes to this server, so call this before launching.
        ApiManager.getInstance().setApiRequestServerUrl(new URL(backend.url()));
        return backend;
    }

    /**
     * A rule that runs the stand-in backend (startBackend) with a gigabyte of free space (setFreeSpace)
     * for each test and stops it after.
     */
    public static final class Backend extends ExternalResource {
        private BackendServer server;

        public BackendServer server() {
            return server;
        }

        @Override
        protected void before() throws Exception {
            server = startBackend();
            setFreeSpace(1L << 30);
        }

        @Override
        protected void after() {
            // Runs after each test, whether it passed or failed.
            server.stop();
        }
    }

    /**
     * Sets the free space of the app's storage, which Robolectric reports as none until told.
     */
    public static void setFreeSpace(long bytes) {
        File dir = StorageManager.getInstance().getInternalFilesDir();
        // With a block size of 4096, a gigabyte is 2^30 / 4096 = 262144 blocks, reported as total,
        // free and available.
        int blocks = (int) (bytes / 4096);
        ShadowStatFs.registerStats(dir, blocks, blocks, blocks);
    }

    /**
     * Returns the launcher activity already created, started and resumed.
     */
    public static Main launch(Context context) {
        return launchController(context).get();
    }

    public static ActivityController<Main> launchController(Context context) {
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, Main.class);
        // setup runs the activity through create, start, post-create, resume and becoming visible.
        return Robolectric.buildActivity(Main.class, launcherIntent).setup();
    }

    public static void idle(Duration duration) {
        // Advances the paused main looper's clock by the duration and runs everything due within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Lets a tenth of a second pass on the main looper (the screens' delayed posts, frames); false,
     * so that a wait on it goes on.
     */
    public static boolean later() {
        idle(Duration.ofMillis(100));
        return false;
    }

    /**
     * Runs the main looper until the condition holds; start-up work runs on other threads.
     */
    public static void await(BooleanSupplier condition) {
        // Uses a wall-clock deadline, since the work being waited for runs on real threads.
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < end) {
            // Runs what is due on the main looper now, without moving its clock; timed posts need
            // idle or later.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // Gives background threads time before the next check.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
    }

    /**
     * Brings a list to its top: a repaint that puts rows above the first one shown, or that grows
     * them, leaves it a little scrolled.
     */
    public static void scrollToTop(RecyclerView list) {
        await(() -> {
            // Scrolled again in every round, since a repaint between rounds can move the list off
            // its top.
            list.scrollToPosition(0);
            return !list.canScrollVertically(-1);
        });
    }

    public static Intent awaitStartedActivity(Activity activity) {
        // A one-element array, so that the lambda can hand back the intent.
        Intent[] started = new Intent[1];
        // Each call consumes one recorded start; the first non-null one ends the wait.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Screens the app started that a wait for another screen passed, kept for a later wait in the
     * same test (the application they were started in).
     */
    private static final List<Intent> passed = new ArrayList<>();
    /**
     * Compared by identity with the current application; a new one means a new test, and the kept
     * screens are dropped.
     */
    private static Application passedIn;

    public static Intent awaitStarted(Class<? extends Activity> screen) {
        return awaitStarted(screen, null);
    }

    /**
     * Waits for the app to start the screen (with the data, if given) and takes the latest such
     * start. Robolectric hands out started screens latest first, in whatever order threads started
     * them, so the screens started beside it are kept for a later wait.
     */
    public static Intent awaitStarted(Class<? extends Activity> screen, Uri data) {
        Application application = RuntimeEnvironment.getApplication();
        if (passedIn != application) {
            passed.clear();
            passedIn = application;
        }
        Intent[] found = new Intent[1];
        await(() -> {
            // New starts are inserted at this index one by one, so each older one lands before the
            // newer. Draining C then B (latest first) leaves [..., B, C], oldest to newest.
            int latest = passed.size();
            for (Intent next = shadowOf(application).getNextStartedActivity(); next != null;
                    next = shadowOf(application).getNextStartedActivity()) {
                passed.add(latest, next);
            }
            // Searching from the end finds the newest match, and the others stay kept. Example:
            // with kept [A1, B, A2], waiting for A takes A2 and leaves [A1, B].
            for (int i = passed.size() - 1; i >= 0 && found[0] == null; i--) {
                Intent intent = passed.get(i);
                // A match needs an explicit component of the screen's class and, if data was
                // given, equal data.
                if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())
                        && (data == null || data.equals(intent.getData()))) {
                    found[0] = passed.remove(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Opens a link as the system hands it to the app's launcher screen, and starts the router that
     * the launcher passes it on to.
     */
    public static Main openLink(String url) {
        return openLink(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens a link intent, as a browser or a launcher shortcut hands it to the app's launcher
     * screen, and starts the router that the launcher passes it on to.
     */
    public static Main openLink(Intent link) {
        // The introduction is marked as shown before the launch.
        UserSharedPreferences.get().setAppIntroductionShown(true);
        // The link's action and data stay; only its target becomes the launcher activity.
        Main main = Robolectric.buildActivity(Main.class, link.setClass(RuntimeEnvironment.getApplication(), Main.class)).setup().get();
        // A second of looper time for the launcher to hand the link on.
        idle(Duration.ofSeconds(1));
        // The router is picked by the link's data, so other starts stay kept for later waits.
        start(DeeplinkHandlerActivity.class, awaitStarted(DeeplinkHandlerActivity.class, link.getData()));
        return main;
    }

    /**
     * Follows the launcher screen, once start-up is done, through the router to the home screen.
     */
    public static MainActivity awaitHomeScreen(Main main) {
        // The launcher's next start is the router, and the router's next start is the home screen.
        Intent routerIntent = awaitStartedActivity(main);
        // Built from the captured intent, as the system would do.
        DeeplinkHandlerActivity router = Robolectric.buildActivity(DeeplinkHandlerActivity.class, routerIntent).setup().get();
        Intent homeIntent = awaitStartedActivity(router);
        return Robolectric.buildActivity(MainActivity.class, homeIntent).setup().get();
    }

    /**
     * Starts the app from its launcher screen and follows it, past the splash, to the home screen.
     */
    public static MainActivity launchHome(Context context) {
        Main main = launch(context);
        // Lets a second of looper time pass, for the splash, before the router is awaited.
        idle(Duration.ofSeconds(1));
        return awaitHomeScreen(main);
    }

    /**
     * Selects the home screen's page, waits for the card that shows the title and taps it; the
     * screen the card opens.
     */
    public static <T extends Activity> T tapCard(MainActivity home, MainActivity.StartScreenPage page, int tapDetector,
            String title, Class<T> screen) {
        // The page is chosen by posting the selection event on the default EventBus.
        EventBus.getDefault().post(new MainActivity.StartScreenPageSelectedEvent(page));
        View[] card = new View[1];
        // Polls until the card's view is in the tree; find matches the title exactly.
        await(() -> (card[0] = find(home.getWindow().getDecorView(), tapDetector, title)) != null);
        card[0].performClick();
        // Returns the screen that the click started, found as in awaitStarted.
        return start(screen);
    }

    /**
     * On the account screen that the app started last, opens the sign-in form, fills it in with
     * the sample user's e-mail address and the password and taps its sign-in button; the form.
     */
    public static SignInActivity signIn(String password) {
        // The account screen is the latest one waiting among the kept starts; its sign-in button
        // starts the form.
        start(AccountActivity.class).findViewById(R.id.signed_out_account_fragment_button_sign_in).performClick();
        SignInActivity signIn = start(SignInActivity.class);
        ((EditText) signIn.findViewById(R.id.sign_in_fragment_input_email)).setText("demo@example.com");
        ((EditText) signIn.findViewById(R.id.sign_in_fragment_input_password)).setText(password);
        // Only the tap is done; the result of signing in is not awaited.
        signIn.findViewById(R.id.sign_in_fragment_button_sign_in).performClick();
        return signIn;
    }

    /**
     * Opens the purchase screen of a listed guide from the home screen, as the hub's guide card does.
     */
    public static PurchaseActivity openPurchaseScreen(MainActivity home, int guideId) {
        GuideManager guides = GuideManager.getInstance();
        // Waits until the manager's cached English list holds the guide.
        await(() -> guides.getCachedServerListedGuide(guideId, Language.en) != null);
        // The intent is built directly, without tapping a card, and names the welcome source.
        Intent intent = PurchaseActivity.newPurchaseIntent(guides.getCachedServerListedGuide(guideId, Language.en),
                PurchaseSource.WELCOME, home);
        return Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
    }

    /**
     * Acquires the listed guide as a free preview and downloads it, with its facilities, through the
     * download service.
     */
    public static TransientGuide downloadGuide(int guideId) throws Exception {
        GuideManager guides = GuideManager.getInstance();
        // Refreshes the English guide list first, so the guide is in the cache.
        guides.refreshServerListedGuides(0L, Language.en);
        TransientGuide guide = guides.getCachedServerListedGuide(guideId, Language.en);
        guides.acquireGuide(guide, null, false, null, null, 0, 0);
        // Registered before the service starts, so no finish event can be missed.
        TaskFinish finished = new TaskFinish();
        EventBus.getDefault().register(finished);
        // The service is created once and gets both tasks through startCommand, with start ids 1
        // and 2.
        ServiceController<DownloadManagerService> service = Robolectric.buildService(DownloadManagerService.class).create();
        try {
            Intent intent = DownloadManagerService.prepareTaskStartIntent(RuntimeEnvironment.getApplication(), guide,
                    IGuideTask.TaskType.GUIDE_DOWNLOAD_INSTALL);
            // The download task is started in download mode.
            service.withIntent(intent.putExtra("download_mode", Mode.download)).startCommand(0, 1);
            // Waits at most a minute for the download to finish; the result is null if it did not.
            GuideTaskEvent.TaskFinishEvent event = finished.events.poll(60, TimeUnit.SECONDS);
            // As the app's download does, the guide's facilities come with it. The manager outlives a
            // test: its guide list is rebuilt from this test's data first, or the facilities request
            // could take an earlier test's download date and be answered "not modified".
            guides.updateGuideList(0L, Language.en);
            service.withIntent(DownloadManagerService.prepareTaskStartIntent(RuntimeEnvironment.getApplication(), guide,
                    IGuideTask.TaskType.FACILITIES_DOWNLOAD_INSTALL)).startCommand(0, 2);
            GuideTaskEvent.TaskFinishEvent facilities = finished.events.poll(60, TimeUnit.SECONDS);
            // Checked only after both tasks, so a failed or missing download still lets the
            // facilities task run.
            assertTrue(event != null && event.getTask().isSuccess() && facilities != null && facilities.getTask().isSuccess());
        } finally {
            // Runs even if the assertion fails, so a later test's bus and service are not
            // disturbed.
            EventBus.getDefault().unregister(finished);
            service.destroy();
        }
        return guide;
    }

    /**
     * Takes the download service's finish events, on the thread that posts them.
     */
    public static final class TaskFinish {
        /**
         * A thread-safe queue: events arrive on the posting thread while the test blocks in poll.
         */
        private final LinkedBlockingQueue<GuideTaskEvent.TaskFinishEvent> events = new LinkedBlockingQueue<>();

        /**
         * EventBus finds this handler by its onEvent name; the parameter type picks the events.
         */
        public void onEvent(GuideTaskEvent.TaskFinishEvent event) {
            events.add(event);
        }
    }

    /**
     * Lets the screens' delayed work end on this test's databases, not in the next test, and closes
     * the databases.
     */
    public static void endScreensWork() {
        // Two seconds of looper time run what the screens still have scheduled.
        idle(Duration.ofSeconds(2));
        DBHelperFactory.removeHelpers();
    }

    /**
     * Starts the next screen of the type that the app started (see awaitStarted).
     */
    public static <T extends Activity> T start(Class<T> type) {
        // Takes the newest matching start the app made, including one kept from an earlier wait.
        return start(type, awaitStarted(type));
    }

    /**
     * Starts the activity an intent names, as the system would, once its class is the expected one.
     */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails the test if the intent names another class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs what the new activity posted at once; timed posts still need idle.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The view of the given id in the nearest enclosing view of the text that has one.
     */
    public static View find(View view, int id, String text) {
        // Only a TextView whose whole text equals the given text starts the search.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            // Walks up from the text through its parents until one holds a view of the id;
            // findViewById also matches the view itself.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.findViewById(id) != null) {
                    return v.findViewById(id);
                }
            }
        }
        // Otherwise children are searched depth first, and the first match in tree order wins.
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

    public static boolean showsText(Activity activity, String text) {
        return showsText(activity.getWindow().getDecorView(), text);
    }

    public static boolean showsText(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree from the check.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // A partial match is enough: the text need only be contained.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
