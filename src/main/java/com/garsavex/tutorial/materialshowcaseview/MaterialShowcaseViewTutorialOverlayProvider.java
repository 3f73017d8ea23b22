/*
 * Builds and shows MaterialShowcaseView tutorial overlays, gated by a TutorialDisplayCountTracker
 * that the provider keeps for its lifetime. The two View-based overloads funnel into the Target
 * overload: the first supplies a radius of zero, and the second wraps the view in a ViewTarget.
 * That overload returns a NullTutorialOverlay when the target or activity is null or when the
 * tracker refuses the tutorial. Otherwise it styles the view, wraps the caller's listener so the
 * tracker is involved in display events, shows the view at once, and returns a
 * MaterialShowcaseViewTutorialOverlay for later control.
 */
package com.garsavex.tutorial.materialshowcaseview;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.garsavex.extensions.android.context.Contexts;
import com.garsavex.helpers.TwLog;
import com.garsavex.tutorial.NullTutorialOverlay;
import com.garsavex.tutorial.Tutorial;
import com.garsavex.tutorial.TutorialDisplayCountTracker;
import com.garsavex.tutorial.TutorialOverlay;
import com.garsavex.tutorial.TutorialOverlayListener;
import com.garsavex.tutorial.TutorialOverlayProvider;
import com.garsavex.tutorial.TutorialShownTrackingOverlayListener;

import java.util.Locale;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.Target;
import uk.co.deanwild.materialshowcaseview.ViewTarget;

public final class MaterialShowcaseViewTutorialOverlayProvider implements TutorialOverlayProvider {
    /**
     * The alpha (0-255) applied to the background color of the overlay, making it slightly translucent.
     */
    private static final int MATERIAL_BACKGROUND_ALPHA = 240;

    /**
     * Shared by every overlay this provider builds: it is consulted before each show and handed to
     * each overlay's tracking listener.
     */
    private TutorialDisplayCountTracker mTutorialDisplayCountTracker;

    public MaterialShowcaseViewTutorialOverlayProvider(TutorialDisplayCountTracker tutorialDisplayCountTracker) {
        if (tutorialDisplayCountTracker == null) {
            throw new IllegalArgumentException("Dismissal tracker must not be null!");
        }
        mTutorialDisplayCountTracker = tutorialDisplayCountTracker;
    }

    @Override
    public TutorialOverlay showTutorialOverlay(Tutorial tutorial,
                                               View targetView,
                                               Activity activity,
                                               int backgroundColor,
                                               int contentTextColor,
                                               int dismissActionTextColor,
                                               TutorialOverlayListener listener) {
        // A radius of 0 leaves the library's automatic radius in place, because the Target
        // overload only overrides the radius for positive values.
        return showTutorialOverlay(
                tutorial,
                targetView,
                activity,
                backgroundColor,
                contentTextColor,
                dismissActionTextColor,
                0 /* radius */,
                listener);
    }

    @Override
    public TutorialOverlay showTutorialOverlay(Tutorial tutorial,
                                               View targetView,
                                               Activity activity,
                                               int backgroundColor,
                                               int contentTextColor,
                                               int dismissActionTextColor,
                                               int radius,
                                               TutorialOverlayListener listener) {
        // Wrapping the view as a Target lets this overload share all the checks and building steps
        // of the Target overload.
        return showTutorialOverlay(
                tutorial,
                new ViewTarget(targetView),
                activity,
                backgroundColor,
                contentTextColor,
                dismissActionTextColor,
                radius,
                listener);
    }

    @Override
    public TutorialOverlay showTutorialOverlay(Tutorial tutorial,
                                               Target target,
                                               Activity activity,
                                               int backgroundColor,
                                               int contentTextColor,
                                               int dismissActionTextColor,
                                               int radius,
                                               TutorialOverlayListener listener) {
        // Check for null parameters
        if (target == null) {
            // Each early exit returns a new NullTutorialOverlay rather than null, so callers of
            // this method always receive an overlay object.
            TwLog.w(getClass(), "Could not show tutorial overlay for null target view!");
            return new NullTutorialOverlay();
        }
        if (activity == null) {
            TwLog.w(getClass(), "Could not show tutorial overlay for null activity!");
            return new NullTutorialOverlay();
        }

        // Check with the tutorial display count tracker if this tutorial is allowed to show
        if (!mTutorialDisplayCountTracker.shouldDisplay(tutorial)) {
            // Reaching here means the tracker refused the tutorial; as with the null checks above,
            // nothing is built or shown.
            TwLog.i(getClass(),
                    "The tutorial " +
                            tutorial +
                            " was already displayed the maximum allowed number of times." +
                            " Use the TutorialDisplayCountTracker returned from" +
                            " getTutorialDisplayCountTracker if you would like to reset the display count.");
            return new NullTutorialOverlay();
        }

        // Tutorial is okay, let's show it
        final int targetBackgroundColor = Color.argb(
                MATERIAL_BACKGROUND_ALPHA,
                Color.red(backgroundColor),
                Color.green(backgroundColor),
                Color.blue(backgroundColor));

        final Locale primaryLocale = Contexts.getPrimaryLocale(activity);
        String messageString = null;
        // A resource id of 0 means there is no message; the content text then stays null and
        // getString is never called with that id.
        if (tutorial.getMessageResId() != 0) {
            messageString = activity.getString(tutorial.getMessageResId());
        }
        String dismissActionLabelResString = null;
        // The same rule applies to the dismiss label, which is upper-cased using the activity's
        // primary locale so that language's case rules apply.
        if (tutorial.getDismissButtonLabelResId() != 0) {
            dismissActionLabelResString =
                    activity.getString(
                            tutorial.getDismissButtonLabelResId())
                            .toUpperCase(primaryLocale);
        }

        // The mask colour is the background colour with its alpha replaced by 240 (0xF0), so
        // 0xFF336699 becomes 0xF0336699; both text colours are used exactly as passed.
        final MaterialShowcaseView.Builder viewBuilder = new MaterialShowcaseView.Builder(activity)
                .setContentText(messageString)
                .setDismissText(dismissActionLabelResString)
                .setMaskColour(targetBackgroundColor)
                .setContentTextColor(contentTextColor)
                .setDismissTextColor(dismissActionTextColor)
                .setDismissOnTouch(tutorial.isDismissOnTapAnywhere())
                .setListener(new MaterialShowcaseViewListenerWrapper(
                        tutorial,
                        new TutorialShownTrackingOverlayListener(listener, tutorial, mTutorialDisplayCountTracker)));

        // Only a positive radius turns off the automatic radius and fixes the radius; zero or a
        // negative value keeps the library's automatic sizing.
        if (radius > 0) {
            viewBuilder.setUseAutoRadius(false);
            viewBuilder.setRadius(radius);
        }
        final MaterialShowcaseView materialShowcaseView = viewBuilder.build();

        // The target is set on the built view rather than on the builder, and it must be in place
        // before show is called.
        materialShowcaseView.setTarget(target);
        materialShowcaseView.show(activity);

        // The overlay wraps the view that was just shown, so callers can later dismiss or destroy
        // it through this object.
        return new MaterialShowcaseViewTutorialOverlay(materialShowcaseView);
    }

    @Override
    public TutorialDisplayCountTracker getTutorialDisplayCountTracker() {
        // Returns the same tracker instance the provider uses, which lets callers reset display
        // counts, as the log message above suggests.
        return mTutorialDisplayCountTracker;
    }
}
