/*
 * Shows the local time, sunrise and sunset of the current guide's destination and hides any fact
 * that has no value. setGuide checks whether the stored facts still belong to the guide,
 * loadGuideInfo fetches them through GuideManager into mGuideInfo, and showGuideInfo draws
 * whatever mGuideInfo holds. The view fields exist only between onCreateView and onDestroyView.
 * Every drawing and scrim step checks them first, so the setters may be called before the view
 * exists or after it is gone. The same accepted answer also goes to an optional listener.
 */
package com.garsavex.activities.fragments;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.helpers.coroutines.Consumer;
import com.garsavex.models.Guide;
import com.garsavex.network.api.GuideInfoResponse;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Bar of quick facts about a guide's destination (local time, sunrise, sunset), read from the
 * guide info that {@link GuideManager} fetches and caches. The host sets the guide, asks
 * {@link #shouldReloadGuideInfo()} and calls {@link #loadGuideInfo()}; a guide info listener gets
 * the same response off the main thread.
 */
public class QuickFactsFragment extends AbstractFragment {

    /**
     * Direction in which the scrim behind the facts fades out.
     */
    public enum ScrimOrientation {
        TOP_TO_BOTTOM,
        BOTTOM_TO_TOP
    }

    /**
     * Guide whose facts are wanted; its guide id is compared with mGuideInfo's to spot facts or
     * answers that belong to another guide.
     */
    private Guide mGuide;
    /**
     * Last accepted answer, set in the GuideManager callback and read when drawing; null hides
     * every fact.
     */
    private GuideInfoResponse mGuideInfo;
    private Consumer<GuideInfoResponse> mGuideInfoListener;
    /**
     * Kept apart from the view so an orientation set before onCreateView is applied once the scrim
     * exists.
     */
    private ScrimOrientation mScrimOrientation = ScrimOrientation.TOP_TO_BOTTOM;

    private View mScrim;
    private TextView mLocalTime;
    private TextView mSunrise;
    private TextView mSunset;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);

        mScrim = findViewById(R.id.QuickFactsFragment_Scrim);
        mLocalTime = (TextView) findViewById(R.id.QuickFactsFragment_LocalTime);
        mSunrise = (TextView) findViewById(R.id.QuickFactsFragment_Sunrise);
        mSunset = (TextView) findViewById(R.id.QuickFactsFragment_Sunset);

        // Both run here because setScrimOrientation or setGuide may have been called while there
        // was no view, and those calls did nothing visible then.
        applyScrimOrientation();
        showGuideInfo();

        return mContentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A host that set the guide before this fragment was added gets its facts loaded here.
        if (shouldReloadGuideInfo()) {
            loadGuideInfo();
        }
    }

    @Override
    public void onDestroyView() {
        // Once these are null, applyScrimOrientation and showGuideInfo return early, so a late
        // answer never touches the destroyed views.
        mScrim = null;
        mLocalTime = null;
        mSunrise = null;
        mSunset = null;
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The local time is only current when drawn, so it is refreshed whenever the page shows.
        if (isVisibleToUser && !isViewDestroyed()) {
            showGuideInfo();
        }
    }

    public void setScrimOrientation(ScrimOrientation scrimOrientation) {
        mScrimOrientation = scrimOrientation;
        applyScrimOrientation();
    }

    public void setGuideInfoListener(Consumer<GuideInfoResponse> guideInfoListener) {
        mGuideInfoListener = guideInfoListener;
    }

    /**
     * A different guide drops the facts shown for the previous one.
     */
    public void setGuide(Guide guide) {
        // Example: with guide 5 shown, setGuide with guide 5 keeps the facts; with guide 7 or null
        // they are cleared and the rows hidden. The first guide (mGuide null) also clears, which
        // does nothing when no facts are stored.
        if (guide == null || mGuide == null || guide.getGuideId() != mGuide.getGuideId()) {
            mGuideInfo = null;
            showGuideInfo();
        }
        // Assigned after the check, because the check compares the new guide with the old one.
        mGuide = guide;
    }

    public boolean shouldReloadGuideInfo() {
        // Example: mGuide id 7 with mGuideInfo of guide 5 or no info gives true; with no guide it
        // is always false.
        return mGuide != null && (mGuideInfo == null || mGuideInfo.getGuideId() != mGuide.getGuideId());
    }

    /**
     * GuideManager answers from its cache or from the network; offline and failed requests give
     * no answer, so the facts stay empty until the next load.
     */
    public void loadGuideInfo() {
        // The guide is read once, so the request uses one guide id and language even if setGuide
        // runs meanwhile.
        final Guide guide = mGuide;
        if (guide == null) {
            return;
        }
        GuideManager.getInstance().getGuideInfo(guide.getGuideId(), guide.getLanguage(), new Consumer<GuideInfoResponse>() {
            @Override
            public void consume(final GuideInfoResponse guideInfo) {
                // An answer for a guide that was replaced meanwhile is dropped.
                if (mGuide == null || mGuide.getGuideId() != guideInfo.getGuideId()) {
                    return;
                }
                mGuideInfo = guideInfo;
                // Drawing is posted to the UI thread because this callback may run on another
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showGuideInfo();
                    }
                });
                // The listener is read into a local once, so the background call uses the listener
                // that was set when the answer arrived.
                final Consumer<GuideInfoResponse> listener = mGuideInfoListener;
                if (listener != null) {
                    // The cache answers on the calling thread, so the listener is always moved to
                    // a background thread.
                    Asyncer.doAsync(new Runnable() {
                        @Override
                        public void run() {
                            listener.consume(guideInfo);
                        }
                    });
                }
            }
        });
    }

    private void applyScrimOrientation() {
        if (mScrim == null) {
            return;
        }
        GradientDrawable.Orientation orientation = mScrimOrientation == ScrimOrientation.BOTTOM_TO_TOP
                ? GradientDrawable.Orientation.BOTTOM_TOP
                : GradientDrawable.Orientation.TOP_BOTTOM;
        // The gradient runs from the scrim color to transparent, so TOP_BOTTOM is opaque at the
        // top and BOTTOM_TOP is opaque at the bottom.
        mScrim.setBackground(new GradientDrawable(orientation, new int[]{ColorManager.GUIDE_COVER_SCRIM_COLOR, Color.TRANSPARENT}));
    }

    private void showGuideInfo() {
        // mLocalTime is null before onCreateView and after onDestroyView, so one check covers all
        // the fact views.
        if (isViewDestroyed() || mLocalTime == null) {
            return;
        }
        GuideInfoResponse guideInfo = mGuideInfo;
        String localTime = null;
        if (guideInfo != null && !TextUtils.isEmpty(guideInfo.getTimeZoneId())) {
            // The format follows the device's 12 or 24 hour setting. An id that TimeZone does not
            // recognise falls back to GMT.
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
            timeFormat.setTimeZone(TimeZone.getTimeZone(guideInfo.getTimeZoneId()));
            localTime = timeFormat.format(new Date());
        }
        showFact(mLocalTime, R.string.quick_facts_local_time, localTime);
        // Sunrise and sunset are shown as the server sends them, with no time zone conversion.
        showFact(mSunrise, R.string.quick_facts_sunrise, guideInfo != null ? guideInfo.getSunrise() : null);
        showFact(mSunset, R.string.quick_facts_sunset, guideInfo != null ? guideInfo.getSunset() : null);
    }

    private void showFact(TextView view, int labelResId, String value) {
        // A null or empty value removes the row from the layout instead of showing an empty label.
        if (TextUtils.isEmpty(value)) {
            view.setVisibility(View.GONE);
            return;
        }
        // The label string takes the value as its format argument.
        view.setText(getString(labelResId, value));
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_quick_facts;
    }
}
