/*
 * Robolectric tests that start the app through AppLaunch against the Backend rule and check the
 * work it does off its screens: reminder alarms and the notifications they post, the upload of a
 * background location, an A/B variant from remote config, interstitial ads on the purchase screen
 * and a guide sync asked for by a push. Some tests register the test object on the default
 * EventBus, so that its onEvent handlers count finished sync-downs and queue finished guide tasks
 * for the waits to observe. Most tests begin with homeScreen. tearDown unregisters the object and
 * clears the remote config value, so that the variant set in one test is not active in the next.
 */
package com.garsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;

import org.robolectric.RuntimeEnvironment;

import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.ads.Ad;
import com.garsavex.ads.AdListener;
import com.garsavex.ads.AdRequest;
import com.garsavex.ads.AdType;
import com.garsavex.ads.Placement;
import com.garsavex.analytics.AbTestConfig;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.SyncDownSuccessfulEvent;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.location.LocationUpdateReceiver;
import com.garsavex.models.Language;
import com.garsavex.notification.fcm.FcmListenerService;
import com.google.android.gms.location.LocationResult;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs that run beside the screens: reminders, background location, A/B config, ads and the
 * guide sync that a push asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * Guide ids passed to the purchase screen and to GuideManager; the reminder and discount texts
     * checked below name the guide with id SAMPLETON.
     */
    private static final int SAMPLETON = 2001;
    private static final int EXAMPLEBURG = 2002;
    /**
     * Coupon id passed to acquireGuide to redeem EXAMPLEBURG, after which that guide is expected
     * to count as a value guide.
     */
    private static final int FREEGUIDE_COUPON = 501;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Counts SyncDownSuccessfulEvent posts. Tests reset it to zero just before a step, so a later
     * wait sees only the syncs that step caused. It is atomic because events may be delivered on a
     * thread other than the one running the wait.
     */
    private final AtomicInteger syncDowns = new AtomicInteger();

    /**
     * A blocking queue, so that the test can poll for a finished download with a timeout instead
     * of spinning.
     */
    private final LinkedBlockingQueue<GuideTaskEvent.TaskFinishEvent> finishedTasks = new LinkedBlockingQueue<>();

    /**
     * EventBus finds handlers by the public onEvent name and the parameter type; with another
     * name, nothing would reach syncDowns.
     */
    public void onEvent(SyncDownSuccessfulEvent event) {
        syncDowns.incrementAndGet();
    }

    public void onEvent(GuideTaskEvent.TaskFinishEvent event) {
        finishedTasks.add(event);
    }

    @Rule
    public final AppLaunch.Backend backend = new AppLaunch.Backend();

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Clears the variant, then fetches with zero cache expiry and activates, so that the
        // active config no longer holds the "B" set by the variant test.
        FirebaseRemoteConfig.setServerValue(AbTestConfig.KEY_BANNER_VS_NATIVE_ADS, null);
        FirebaseRemoteConfig.getInstance().fetch(0);
        FirebaseRemoteConfig.getInstance().activateFetched();
    }

    /**
     * The reminder's tap starts the app, whose home screen opens the guide, still a preview after the
     * start's sync.
     */
    @Test
    public void aPreviewDownloadSchedulesTheReminderWhoseNotificationOpensTheGuide() throws Exception {
        EventBus.getDefault().register(this);
        startFreePreview(AppLaunch.openPurchaseScreen(homeScreen(), SAMPLETON));
        Intent[] download = new Intent[1];
        // A one-element array, because the lambda may only capture an effectively final variable;
        // it carries the started download service's intent out of the wait.
        AppLaunch.await(() -> (download[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        // Runs the download service by hand with the intent the app asked for, because the test
        // drives the start of the service itself.
        Robolectric.buildService(DownloadManagerService.class).create().withIntent(download[0]).startCommand(0, 1);
        // Waits up to 60 seconds for the download's finish event; a timeout gives null, and the
        // assertion then fails.
        GuideTaskEvent.TaskFinishEvent finished = finishedTasks.poll(60, TimeUnit.SECONDS);
        assertTrue(finished != null && finished.getTask().isSuccess());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Fires the soonest preview reminder, which should post the notification that names the
        // guide.
        alarms.fireAlarm(firstAlarm(alarms, "PREVIEW_PURCHASE_REMINDER"));

        Notification shown = shownNotification("Sampleton");

        // Clearing the started activities and the sync count means that the waits below see only
        // what this new start of Main does.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        syncDowns.set(0);
        // Building Main from the notification's saved intent stands for the user tapping the
        // reminder.
        Main main = Robolectric.buildActivity(Main.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        AppLaunch.idle(Duration.ofSeconds(1));
        AppLaunch.start(GuideStartActivity.class, AppLaunch.awaitStartedActivity(AppLaunch.awaitHomeScreen(main)));
        AppLaunch.await(() -> syncDowns.get() > 0);
        // A preview download must not turn into a purchase once the start's sync has run.
        assertFalse(GuideManager.getInstance().getCurrentGuideList().isPurchased(SAMPLETON, 0L));
    }

    /**
     * The start schedules the no-guide reminders and the discount that the server's config names; the
     * discount's first reminder, tapped, opens the guide's purchase screen at the store's discounted price.
     */
    @Test
    public void theStartSchedulesTheNoGuideAndDiscountRemindersWhoseDiscountLowersTheGuidesPrice() {
        homeScreen();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Waits until both alarms exist before firing either, since the start schedules them while
        // the home screen is already up.
        AppLaunch.await(() -> firstAlarm(alarms, "NO_GUIDE_REMINDER") != null && firstAlarm(alarms, "EVENT_BASED_DISCOUNT") != null);
        alarms.fireAlarm(firstAlarm(alarms, "NO_GUIDE_REMINDER"));
        shownNotification("Where are you heading next?");
        alarms.fireAlarm(firstAlarm(alarms, "EVENT_BASED_DISCOUNT"));
        Notification discount = shownNotification("Sampleton at half price");

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Main is started from the discount notification's saved intent, as a tap on it would
        // start it.
        Main main = Robolectric.buildActivity(Main.class, shadowOf(discount.contentIntent).getSavedIntent()).setup().get();
        AppLaunch.idle(Duration.ofSeconds(1));
        MainActivity home = AppLaunch.awaitHomeScreen(main);
        AppLaunch.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() || AppLaunch.later());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PurchaseActivity purchase = AppLaunch.start(PurchaseActivity.class, AppLaunch.awaitStartedActivity(home));
        // The purchase screen must show the discounted price taken from the store.
        AppLaunch.await(() -> AppLaunch.showsText(purchase, "€2.49"));
    }

    @Test
    public void aLocationBroadcastIsUploadedToTheBackend() throws Exception {
        homeScreen();
        Location location = new Location("fused");
        location.setLatitude(47.07);
        location.setLongitude(15.44);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        // Sends the receiver's own PendingIntent with a LocationResult under the extra key Play
        // services uses, so the receiver handles it as a fused location update.
        LocationUpdateReceiver.Companion.getPENDING_INTENT().send(context, 0, new Intent().putExtra(
                "com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(location))));

        // The app keeps the position only once the backend has stored it.
        AppLaunch.await(() -> UserSharedPreferences.get().getBackgroundLocationLastLatLong().getFirst() == 47.07);
    }

    @Test
    public void aVariantSetOnRemoteConfigIsWhatAbTestConfigReturns() {
        // Set before launch, so that the app's first config fetch already sees variant B.
        FirebaseRemoteConfig.setServerValue(AbTestConfig.KEY_BANNER_VS_NATIVE_ADS, "B");
        Main main = AppLaunch.launch(context);
        AppLaunch.idle(Duration.ofSeconds(3));
        // The variant is checked only after this opt-in tap on the first screen.
        main.findViewById(R.id.action_opt_in).performClick();

        AppLaunch.await(() -> "B".equals(AbTestConfig.get().getVariant(AbTestConfig.KEY_BANNER_VS_NATIVE_ADS)));
        // The booking and feedback links label themselves with the active tests.
        assertEquals(Collections.singletonMap(AbTestConfig.KEY_BANNER_VS_NATIVE_ADS, "B"), AbTestConfig.get().getActiveTests());
    }

    @Test
    public void thePurchaseScreenShowsAPlaceholderInterstitialToAFreeUserAndNoneToAPaidOne() throws Exception {
        MainActivity home = homeScreen();
        startFreePreview(AppLaunch.openPurchaseScreen(home, SAMPLETON));
        // Each pass lets the scheduler run for 100 ms, then looks for a showing dialog whose view
        // shows the word "Advertisement".
        AppLaunch.await(() -> {
            AppLaunch.idle(Duration.ofMillis(100));
            return ShadowDialog.getShownDialogs().stream().anyMatch(dialog ->
                    dialog.isShowing() && AppLaunch.showsText(dialog.getWindow().getDecorView(), "Advertisement"));
        });

        // A guide redeemed with a coupon at the backend is a value (paid) guide: the interstitial
        // that its purchase screen asks for finds no ad network, as the server names none for paid
        // guides, and none loads.
        GuideManager guides = GuideManager.getInstance();
        // Redeems EXAMPLEBURG with the coupon; the wait below holds until the guide list marks it
        // as a value guide.
        guides.acquireGuide(guides.getCachedServerListedGuide(EXAMPLEBURG, Language.en), null, true, null, null, FREEGUIDE_COUPON, 0);
        AppLaunch.await(() -> guides.getCurrentGuideList().isValue(EXAMPLEBURG));
        // Copy-on-write list, because the listener's callbacks may add to it while the wait on the
        // test thread reads it.
        List<String> outcomes = new CopyOnWriteArrayList<>();
        new AdRequest(AdType.INTERSTITIAL, Placement.GUIDE_DOWNLOAD, guides.getCachedServerListedGuide(EXAMPLEBURG, Language.en),
                new AdListener() {
                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        outcomes.add("loaded");
                    }

                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdFailedToLoad(String message) {
                        outcomes.add("failed");
                    }
                }, home).execute();
        AppLaunch.await(() -> !outcomes.isEmpty());
        // Comparing the whole list also fails if the ad both loaded and failed, or if failure was
        // reported more than once.
        assertEquals(List.of("failed"), outcomes);
    }

    @Test
    public void aGuideSyncPushReceivedInTheBackgroundMakesTheNextForegroundSyncAskTheServer() {
        EventBus.getDefault().register(this);
        UserSharedPreferences.get().setAppIntroductionShown(true);
        // A controller, so that the test can stop this same activity and start it again.
        ActivityController<Main> main = AppLaunch.launchController(context);
        AppLaunch.idle(Duration.ofSeconds(1));
        // Waits for the start-up sync before zeroing the count, so that only a later sync can
        // satisfy the final wait.
        AppLaunch.await(() -> AppState.getInstance().isStartupComplete() && syncDowns.get() > 0);
        syncDowns.set(0);

        // Pausing and stopping Main puts the app in the background before the push arrives.
        main.pause().stop();
        // The FCM push, type "3" in its data, is delivered straight to the service's handler.
        Robolectric.buildService(FcmListenerService.class).get().onMessageReceived(
                new RemoteMessage.Builder("sender@gcm.googleapis.com").addData("pn_type", "3").build());
        // Starting Main again brings the app back to the foreground, which runs the next sync.
        main.start();

        // The start-up's sync has just run, so only the push can make this one ask the server.
        AppLaunch.await(() -> syncDowns.get() > 0);
    }

    /**
     * The soonest scheduled alarm of the reminder type, or null.
     */
    private static ShadowAlarmManager.ScheduledAlarm firstAlarm(ShadowAlarmManager alarms, String type) {
        // Matches each alarm by the action of its PendingIntent's saved intent; the minimum in the
        // alarms' natural order is the soonest, and null comes back when no alarm has that action.
        return alarms.getScheduledAlarms().stream()
                .filter(alarm -> type.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                .min(Comparator.naturalOrder()).orElse(null);
    }

    /**
     * Waits for the notification whose text holds the given words.
     */
    private Notification shownNotification(String text) {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] shown = new Notification[1];
        // String.valueOf turns a notification without text into "null" instead of throwing; the
        // first notification that matches is stored in the array for the return.
        AppLaunch.await(() -> (shown[0] = shadowOf(notifications).getAllNotifications().stream().filter(notification ->
                String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text))
                .findFirst().orElse(null)) != null);
        return shown[0];
    }

    /**
     * Starts the app as a returning user and waits for the home screen and the server's config.
     */
    private MainActivity homeScreen() {
        UserSharedPreferences.get().setAppIntroductionShown(true);
        MainActivity home = AppLaunch.launchHome(context);
        // Waits until the server config reports OK, since the reminders, discount and ads used by
        // the tests depend on it.
        AppLaunch.await(() -> AppState.getInstance().getServerConfig().isStatusOK());
        return home;
    }

    /**
     * Taps the purchase screen's free preview and confirms it.
     */
    private static void startFreePreview(PurchaseActivity purchase) {
        // Lets the purchase screen finish loading before the tap; the idle after the tap lets the
        // confirmation dialog appear before its positive button is pressed.
        AppLaunch.idle(Duration.ofSeconds(1));
        purchase.findViewById(R.id.free_preview).performClick();
        AppLaunch.idle(Duration.ofMillis(100));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
