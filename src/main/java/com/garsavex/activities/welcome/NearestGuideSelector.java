/*
 * Selects the premium guide nearest to the device. With a last known location, the search starts
 * at once on the thread pool; otherwise the selector registers as a location listener and starts
 * the search on the first update. The search posts a WelcomeGuideSelectedEvent with the NEAREST
 * strategy unless it is cancelled. The returned future reads the shared volatile task and
 * listening fields to report progress and to cancel either the wait or the task.
 */
package com.garsavex.activities.welcome;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.garsavex.database.GuideProductType;
import com.garsavex.guide.GuideManager;
import com.garsavex.location.BestAvailableLocationListener;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.TransientGuide;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NearestGuideSelector implements WelcomeGuideSelector,
        BestAvailableLocationListener {

    private Language mLanguage;
    /**
     * True while waiting for a location update; the future's cancel and isDone depend on it.
     */
    private volatile boolean mIsListeningForLocation;
    /**
     * Null while waiting, since the task is created only once a location is known.
     */
    private volatile NearestGuideSelectionTask mSelectionTask;
    private volatile NearestGuideSelectionFuture mSelectionFuture;
    private volatile Location mCurrentLocation;

    @Override
    public Future<Void> selectGuideAsync(Context context, Language language) {
        // A new selection is refused while the previous future is not done.
        if (mSelectionFuture != null && !mSelectionFuture.isDone()) {
            throw new IllegalStateException("Selection already in progress!");
        }

        mLanguage = language;

        LocationManager locationManager = LocationManager.getInstance();
        mCurrentLocation = locationManager.getLastKnownLocation();
        if (mCurrentLocation != null) {
            setListeningForLocation(false);
            mSelectionTask = new NearestGuideSelectionTask();
            mSelectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // No location yet: any old task is cleared so the future sees the waiting state until
            // onLocationChanged runs.
            mSelectionTask = null;
            locationManager.addListener(this);
            setListeningForLocation(true);
        }

        mSelectionFuture = new NearestGuideSelectionFuture();
        return mSelectionFuture;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Unregistering first means only one location update starts a search.
        LocationManager.getInstance().removeListener(this);
        setCurrentLocation(location);
        setListeningForLocation(false);
        mSelectionTask = new NearestGuideSelectionTask();
        mSelectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private synchronized void setListeningForLocation(boolean listeningForLocation) {
        mIsListeningForLocation = listeningForLocation;
    }

    private synchronized void setCurrentLocation(Location location) {
        mCurrentLocation = location;
    }

    private final class NearestGuideSelectionTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            GuideManager guideManager = GuideManager.getInstance();
            List<TransientGuide> guideList =
                    guideManager.getCachedServerListedGuides(mLanguage);
            // Starts far beyond any distance on Earth, so the first premium guide always becomes
            // the nearest so far.
            float closestDistance = Integer.MAX_VALUE;
            Guide nearestGuide = null;
            // Reused output array; Location.distanceBetween writes the distance in metres into
            // index 0.
            float[] distanceResults = new float[1];

            for (Guide guide : guideList) {
                if (isCancelled()) {
                    break;
                }

                if (guide.getProductType() != GuideProductType.PREMIUM) {
                    continue;
                }

                Location.distanceBetween(guide.getLatitude(),
                        guide.getLongitude(),
                        mCurrentLocation.getLatitude(),
                        mCurrentLocation.getLongitude(),
                        distanceResults);
                // A strict less-than keeps the earlier guide when two are equally close. For
                // example, guides 5 km and then 2 km away leave the 2 km guide.
                if (distanceResults[0] < closestDistance) {
                    closestDistance = distanceResults[0];
                    nearestGuide = guide;
                }
            }

            // If no premium guide is listed, the event carries a null guide.
            if (!isCancelled()) {
                EventBus.getDefault().post(
                        new WelcomeGuideSelectedEvent(nearestGuide,
                                WelcomeGuideSelectionStrategy.NEAREST));
            }

            return null;
        }
    }

    private class NearestGuideSelectionFuture implements Future<Void> {

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling while waiting removes the listener so no task starts; once a task exists,
            // the cancel goes to that task.
            if (isDone()) {
                return false;
            } else if (mIsListeningForLocation) {
                LocationManager.getInstance().removeListener(NearestGuideSelector.this);
                setListeningForLocation(false);
                return true;
            } else {
                return mSelectionTask.cancel(mayInterruptIfRunning);
            }
        }

        @Override
        public boolean isCancelled() {
            return (mSelectionTask != null && mSelectionTask.isCancelled()) ||
                    !mIsListeningForLocation;
        }

        @Override
        public boolean isDone() {
            // Done when the task finished or was cancelled, or when no task exists and the
            // selector has stopped waiting, as after cancelling a wait.
            return (mSelectionTask != null &&
                    (mSelectionTask.getStatus() == AsyncTask.Status.FINISHED ||
                            mSelectionTask.isCancelled())) ||
                    mSelectionTask == null && !mIsListeningForLocation;
        }

        @Override
        public Void get() throws InterruptedException, ExecutionException {
            // Returns at once without waiting; completion shows through isDone or the posted
            // event.
            return null;
        }

        @Override
        public Void get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return null;
        }
    }
}
