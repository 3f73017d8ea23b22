/*
 * Removes expired tours before the grid's normal post-processing. Each child chapter's
 * EXPIRATION_DATE fact in the current language is read as Unix seconds, and the chapter is dropped
 * unless that moment is still in the future. Chapters with no such fact or an unparseable value
 * are kept.
 */
package com.garsavex.activities.fragments;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.FactDao;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class ToursFilteringFragment extends FilteringSscGridFragment {

    @Override
    protected void onPostProcessChildChapters(ServerSideChapter parentChapter, List<ServerSideChapter> childChapters) {
        try {
            // daos
            FactDao factDao = DBHelperFactory.getHelper(getGuide().getGuideId(), DatabaseType.GUIDES).getFactDao();

            // get time
            final long secondsSinceEpoch = System.currentTimeMillis() / 1000L;

            // remove expired chapters
            for (Iterator<ServerSideChapter> iter = childChapters.iterator(); iter.hasNext(); /* */) {
                final ServerSideChapter chapter = iter.next();
                final Fact expirationDate = factDao.findFact(chapter, getLanguage(), FactType.EXPIRATION_DATE);
                if (expirationDate == null) continue;
                try {
                    final long expirationDateLong = Long.parseLong(expirationDate.getValue());
                    // Example with now = 1000: "1001" is kept, while "1000" or "999" is removed,
                    // because equality counts as expired.
                    if (expirationDateLong > secondsSinceEpoch) continue;
                } catch (NumberFormatException e) {
                    continue;
                }
                // Removing through the iterator avoids ConcurrentModificationException and edits
                // the caller's list in place.
                iter.remove();
            }

        } catch (SQLException e) {
            // On a database error, removals made before the failure stay in place and super still
            // runs.
            e.printStackTrace();
        }
        super.onPostProcessChildChapters(parentChapter, childChapters);
    }

    @Override
    protected boolean showBestSellerTours() {
        return false;
    }
}
