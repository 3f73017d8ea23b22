/*
 * Holds the currently opened guide as a process-wide singleton. getCurrentGuide restores a missing
 * guide by matching the preferences' last-opened key against cached server-listed guides for the
 * app language. It then drops the guide unless the core database lists its guide id and language.
 * The result is always written back through setCurrentGuide, so the preferences follow it. Both
 * methods lock the instance.
 */
package com.garsavex;

import android.text.TextUtils;

import com.garsavex.account.UserAccountManager;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.models.TransientGuide;

import java.sql.SQLException;
import java.util.List;

/**
 * Controller for Data used across the app by different modules
 */

public class DataController {

    /**
     * Volatile; the getter and the setter both access it under the lock.
     */
    private volatile Guide mCurrentGuide;

    /**
     * @return DataController instance, as singleton
     */
    public static DataController getInstance() {
        // The holder class is initialized on the first call, and the JVM makes that creation
        // happen once.
        return LazyHolder.INSTANCE;
    }

    /**
     * Private constructor due to singularity pattern
     */
    private DataController() {
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        super.clone();
        // The method always throws, whether or not super.clone throws first.
        throw new CloneNotSupportedException();
    }

    /**
     * @return the current guide, or null if it is not downloaded
     */
    public synchronized Guide getCurrentGuide() {
        // A guide is looked up only when none is held, and the first guide whose string key equals
        // the stored key wins. An empty key or no match leaves it null.
        if (mCurrentGuide == null) {
            String lastOpenedGuideKey = UserSharedPreferences.get().getLastOpenedGuideKey();
            if (!TextUtils.isEmpty(lastOpenedGuideKey)) {
                List<TransientGuide> guides = GuideManager.getInstance().getCachedServerListedGuides(
                        LanguageManager.getInstance().getAppLanguage());
                for (Guide guide : guides) {
                    if (guide.getStringKey().equals(lastOpenedGuideKey)) {
                        mCurrentGuide = guide;
                        break;
                    }
                }
            }
        }

        if (mCurrentGuide != null) {
            try {
                // The database check runs on every call, even for a guide already held.
                if (!DBHelperFactory.getHelper(DatabaseType.CORE).getCloudGuideLanguageDao().existsForGuideAndLanguage(
                        mCurrentGuide.getGuideId(), mCurrentGuide.getLanguage())) {
                    mCurrentGuide = null;
                }
            } catch (SQLException e) {
                // A SQLException is treated the same as "not downloaded".
                TwLog.e(getClass(), "The current guide is not downloaded " + mCurrentGuide);
                mCurrentGuide = null;
            }
        }
        // The lock is reentrant, so this call is allowed. It also writes null, which clears the
        // stored last-opened guide when the guide was dropped.
        setCurrentGuide(mCurrentGuide);

        return mCurrentGuide;
    }

    /**
     * @param currentGuide the current guide
     */
    public synchronized void setCurrentGuide(Guide currentGuide) {
        mCurrentGuide = currentGuide;
        UserSharedPreferences prefs = getUserSharedPreferences();
        // This overload is called even with null, while the one that takes a user id runs only for
        // a non-null guide.
        prefs.setLastOpenedGuide(currentGuide);
        if (currentGuide != null) {
            UserAccountManager am = UserAccountManager.getInstance();
            prefs.setLastOpenedGuide(currentGuide.getGuideId(), am.getSignedInUserId());
        }
    }

    public UserSharedPreferences getUserSharedPreferences() {
        return UserSharedPreferences.get();
    }

    private static final class LazyHolder {
        private static final DataController INSTANCE = new DataController();
    }
}
