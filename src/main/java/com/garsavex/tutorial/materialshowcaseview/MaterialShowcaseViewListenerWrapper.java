/*
 * Adapts the showcase library's display and dismissal callbacks into TutorialOverlayListener
 * calls, passing along the Tutorial fixed at construction instead of the showcase view the library
 * supplies.
 */
package com.garsavex.tutorial.materialshowcaseview;

import com.garsavex.tutorial.Tutorial;
import com.garsavex.tutorial.TutorialOverlayListener;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Listener specific to the MaterialShowcaseView implementation of a tutorial overlay.
 */
public final class MaterialShowcaseViewListenerWrapper implements IShowcaseListener {

    private final Tutorial mTutorial;
    private TutorialOverlayListener mListener;

    public MaterialShowcaseViewListenerWrapper(Tutorial tutorial, TutorialOverlayListener listener) {
        mTutorial = tutorial;
        // Only the listener is checked; the tutorial is not, so a null tutorial is forwarded to
        // every callback as is.
        if (listener == null) {
            throw new IllegalArgumentException("Listener must not be null!");
        }
        mListener = listener;
    }

    @Override
    public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {
        mListener.onShown(mTutorial);
    }

    @Override
    public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
        mListener.onDismissed(mTutorial);
    }
}
