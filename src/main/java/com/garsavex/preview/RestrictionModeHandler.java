/*
 * Each restriction mode has one implementation. The event methods follow the guide being opened
 * and closed, place details being viewed, and the app resuming and pausing, and each returns
 * whether it changed the bundle.
 */
package com.garsavex.preview;

import android.content.Context;
import android.os.Bundle;

/**
 * The rules of one {@link PreviewRestrictionMode} for the open preview guide. Each method works on
 * the guide's restriction meta data, held as a bundle by {@link PreviewRestrictionManager}, and
 * returns {@code true} if it changed that bundle, so that the manager stores it again.
 */
public interface RestrictionModeHandler {

    /**
     * Only this method receives the user id, so any per-user state in the bundle has to be written
     * here.
     */
    boolean initialize(Bundle restrictions, long userId, Context ctx);

    boolean onGuideOpened(Bundle restrictions);

    boolean onGuideClosed(Bundle restrictions);

    boolean onPoiDetailViewed(Bundle restrictions);

    boolean onResume(Bundle restrictions);

    boolean onPause(Bundle restrictions);

    /**
     * Cleans up what the mode set up outside the bundle (alarms, for example) for a guide that was
     * deleted.
     */
    void onClearDeletedGuideRestrictions(Context context, Bundle restrictions);
}
