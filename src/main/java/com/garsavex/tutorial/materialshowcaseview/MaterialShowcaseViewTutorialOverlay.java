/*
 * Wraps one MaterialShowcaseView behind TutorialOverlay. Each operation logs a warning and returns
 * false instead of acting when the view is destroyed or already in the requested state. Once
 * destroy has succeeded, the view reference is null, so every later call, including isShowing,
 * reports false.
 */
package com.garsavex.tutorial.materialshowcaseview;

import android.app.Activity;

import com.garsavex.helpers.TwLog;
import com.garsavex.tutorial.TutorialOverlay;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * The implementation of TutorialOverlay for MaterialShowcaseView.
 */
public final class MaterialShowcaseViewTutorialOverlay implements TutorialOverlay {
    private MaterialShowcaseView mShowcaseView;

    public MaterialShowcaseViewTutorialOverlay(MaterialShowcaseView showcaseView) {
        mShowcaseView = showcaseView;
    }

    @Override
    public boolean show(Activity activity) {
        if (mShowcaseView == null) {
            TwLog.w(getClass(), "Already destroyed!");
            return false;
        }
        // Refuses to show a view that is already visible; the return value tells callers whether
        // show was actually invoked.
        if (mShowcaseView.isShown()) {
            TwLog.w(getClass(), "Already shown!");
            return false;
        }
        mShowcaseView.show(activity);
        return true;
    }

    @Override
    public boolean dismiss() {
        if (mShowcaseView == null) {
            TwLog.w(getClass(), "Already destroyed!");
            return false;
        }
        if (!mShowcaseView.isShown()) {
            TwLog.w(getClass(), "Already hidden!");
            return false;
        }
        mShowcaseView.hide();
        return true;
    }

    @Override
    public boolean isShowing() {
        if (mShowcaseView == null) {
            TwLog.w(getClass(), "Already destroyed!");
            return false;
        }
        return mShowcaseView.isShown();
    }

    @Override
    public boolean destroy() {
        if (mShowcaseView == null) {
            TwLog.w(getClass(), "Already destroyed!");
            return false;
        }
        mShowcaseView.removeFromWindow();
        // Clearing the reference is what marks the overlay destroyed; the null checks at the top
        // of every method depend on it.
        mShowcaseView = null;
        return true;
    }
}
