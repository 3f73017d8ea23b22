/*
 * Reads and changes CloudGuide rows, each identified by a guide id together with a linked user id.
 * The operations link guides to users, mark them deleted or restored, and record when photos,
 * facilities and phrasebook content were last downloaded. Most methods write the call's values
 * into shared SelectArg fields, build a prepared statement on first use and cache it in a field,
 * then run it. Because several statements read the same args, such as mGuideIdArg, each method
 * sets every arg its statement uses before it executes. Whole-object updates go through a
 * CompoundKeyTableUpdater, and clearUserLinks resets every row's link inside a transaction when
 * transactions are supported.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.util.CompoundKeyTableUpdater;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.CloudGuide;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class CloudGuideDao extends TwBaseDao<CloudGuide, Void> {
    /**
     * Created on the first whole-object update and reused after that.
     */
    private CompoundKeyTableUpdater<CloudGuide> mUpdater;

    /**
     * Cached prepared statements, each null until its method first runs; at execution they read
     * their parameters from the SelectArg fields below.
     */
    private PreparedQuery<CloudGuide>
            mQueryByGuideAndUser,
            mExistsForGuideAndUser,
            mExistsForGuide,
            mQueryNonValueGuides,
            mQueryUnlinkedValueGuides,
            mQueryValueWithMobileSaleId;
    private PreparedUpdate<CloudGuide>
            mUpdateSetIsValueAndLinkToUser,
            mUpdateLinkToUserAndAddMobileSaleId,
            mUpdateClearMobileSaleIdForGuideIdAndLinkedUserId,
            mUpdateClearMobileSaleIds,
            mUpdateSetDeletedFalseForUser,
            mUpdateSetDeletedTrueByGuideIdAndUserId,
            mUpdateSetDeletedFalseByGuideIdAndUserId,
            mUpdateDownloadedPhotos,
            mUpdateFacilitiesDownloaded,
            mUpdateFacilitiesDeleted,
            mUpdatePhotosDeletedByGuideIdAndUserId,
            mUpdatePhrasebookDownloaded,
            mUpdatePhrasebookDeleted;
    private PreparedDelete<CloudGuide>
            mDeleteByGuideAndUser,
            mDeleteByMobileSaleId;
    /**
     * Parameter holders shared by many statements; a value stays in place until the next method
     * that uses the holder overwrites it.
     */
    private SelectArg
            mGuideIdArg = new SelectArg(),
            mKeyArg = new SelectArg(),
            mUserIdArg = new SelectArg(),
            mOriginalUserIdArg = new SelectArg(),
            mMobileSaleIdArg = new SelectArg(),
            mUserEmailArg = new SelectArg(),
            mDownloadedPhotos = new SelectArg(),
            mFacilitiesDownloaded = new SelectArg(),
            mPhrasebookDownloaded = new SelectArg();

    public CloudGuideDao(ConnectionSource connectionSource, DatabaseTableConfig<CloudGuide> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public CloudGuideDao(ConnectionSource connectionSource, Class<CloudGuide> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public CloudGuideDao(Class<CloudGuide> dataClass) throws SQLException {
        super(dataClass);
    }

    @Override
    public int update(CloudGuide guide) throws SQLException {
        if (mUpdater == null) {
            mUpdater = new CompoundKeyTableUpdater<CloudGuide>(this);
        }

        return mUpdater.update(guide);
    }

    /**
     * Returns the first row for that guide that is linked to that user, or null when there is
     * none.
     */
    public CloudGuide getForGuideAndUser(int guideId, long userId) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mUserIdArg.setValue(userId);

        if (mQueryByGuideAndUser == null) {
            mQueryByGuideAndUser = queryBuilder()
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("linkedUserId", mUserIdArg)
                    .prepare();
        }

        return queryForFirst(mQueryByGuideAndUser);
    }

    public boolean existsForGuideAndUser(int guideId, long userId) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mUserIdArg.setValue(userId);

        // Selects only the two key columns and at most one row, because the answer depends only on
        // whether a row exists.
        if (mExistsForGuideAndUser == null) {
            mExistsForGuideAndUser = queryBuilder()
                    .selectColumns("guideId", "linkedUserId")
                    .limit(1l)
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("linkedUserId", mUserIdArg)
                    .prepare();
        }

        return !query(mExistsForGuideAndUser).isEmpty();
    }

    public boolean existsForGuide(int guideId) throws SQLException {
        mGuideIdArg.setValue(guideId);

        // Matches rows for the guide whatever user they are linked to.
        if (mExistsForGuide == null) {
            mExistsForGuide = queryBuilder()
                    .selectColumns("guideId")
                    .limit(1l)
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .prepare();
        }

        return !query(mExistsForGuide).isEmpty();
    }

    public List<CloudGuide> getUnlinkedValueGuides() throws SQLException {
        // The statement takes no arguments, so once built it is reused unchanged on every call.
        if (mQueryUnlinkedValueGuides == null) {
            Where<CloudGuide, Void> where = queryBuilder().where();
            mQueryUnlinkedValueGuides = where
                    .eq("isValue", true)
                    .and(
                            where.eq("linkedUserId", 0),
                            where.or().eq("mobileSaleId", 0)
                    )
                    .prepare();
        }

        return query(mQueryUnlinkedValueGuides);
    }

    public List<CloudGuide> getNonValueGuides() throws SQLException {
        if (mQueryNonValueGuides == null) {
            mQueryNonValueGuides = queryBuilder()
                    .where()
                    .eq("isValue", false)
                    .prepare();
        }

        return query(mQueryNonValueGuides);
    }

    /**
     * Sets mobileSaleId to 0 on the rows for that guide and user and returns how many rows
     * changed, which is 0 when no such row exists.
     */
    public int clearMobileSaleId(int guideId, long userId) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mUserIdArg.setValue(userId);

        if (mUpdateClearMobileSaleIdForGuideIdAndLinkedUserId == null) {
            UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();
            updateBuilder
                    .updateColumnValue("mobileSaleId", 0)
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("linkedUserId", mUserIdArg);
            mUpdateClearMobileSaleIdForGuideIdAndLinkedUserId = updateBuilder.prepare();
        }

        return update(mUpdateClearMobileSaleIdForGuideIdAndLinkedUserId);
    }

    /**
     * Removes the rows for that guide and user and returns the number removed.
     */
    public int delete(int guideId, long userId) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mUserIdArg.setValue(userId);

        if (mDeleteByGuideAndUser == null) {
            DeleteBuilder<CloudGuide, Void> deleteBuilder = deleteBuilder();
            deleteBuilder
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("linkedUserId", mUserIdArg);
            mDeleteByGuideAndUser = deleteBuilder.prepare();
        }

        return delete(mDeleteByGuideAndUser);
    }

    /**
     * The extra ne 0 condition means an id of 0 deletes nothing, since no row can equal 0 and
     * differ from 0 at once. delete(42), by contrast, removes every row whose mobileSaleId is 42,
     * whatever its guide or user.
     */
    public int delete(long mobileSaleId) throws SQLException {
        mMobileSaleIdArg.setValue(mobileSaleId);

        if (mDeleteByMobileSaleId == null) {
            DeleteBuilder<CloudGuide, Void> deleteBuilder = deleteBuilder();
            deleteBuilder
                    .where()
                    .eq("mobileSaleId", mMobileSaleIdArg)
                    .and()
                    .ne("mobileSaleId", 0);
            mDeleteByMobileSaleId = deleteBuilder.prepare();
        }

        return delete(mDeleteByMobileSaleId);
    }

    /**
     * Returns value guides (isValue true) that carry any nonzero mobileSaleId.
     */
    public List<CloudGuide> getValueGuidesWithMobileSaleId() throws SQLException {
        if (mQueryValueWithMobileSaleId == null) {
            mQueryValueWithMobileSaleId = queryBuilder()
                    .where()
                    .eq("isValue", true)
                    .and()
                    .ne("mobileSaleId", 0)
                    .prepare();
        }

        return query(mQueryValueWithMobileSaleId);
    }

    /**
     * Restores every deleted guide of the user; because only rows with isDeleted true match, the
     * returned count is the number of rows actually changed.
     */
    public int setDeletedFalse(long userId) throws SQLException {
        mUserIdArg.setValue(userId);

        if (mUpdateSetDeletedFalseForUser == null) {
            UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();
            updateBuilder
                    .updateColumnValue("isDeleted", false)
                    .where()
                    .eq("isDeleted", true)
                    .and()
                    .eq("linkedUserId", mUserIdArg);
            mUpdateSetDeletedFalseForUser = updateBuilder.prepare();
        }

        return update(mUpdateSetDeletedFalseForUser);
    }

    public void clearUserLinks() throws SQLException {
        // All rows are read before the transaction starts, and each one is then written back
        // through the targeted update below rather than saved whole.
        final List<CloudGuide> guides = queryForAll();

        DatabaseHelper.doInTransactionIfSupported(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (CloudGuide guide : guides) {
                    long originalUserId = guide.getLinkedUserId();
                    guide.setLinkedUserEmail(null);
                    guide.setLinkedUserId(0L);
                    guide.setMobileSaleId(0L);
                    // The key is recalculated after the link fields are cleared, so it is computed
                    // from the unlinked state.
                    guide.setKey(GuideManager.getInstance().calculateGuideKey(guide));

                    // This matches the row on its original user ID, before the link was reset.
                    updateLinkToUserAndAddMobileSaleId(guide.getGuideId(), originalUserId, 0L, null, 0L, guide.getKey());
                }

                return null;
            }
        }, getConnectionSource());
    }

    /**
     * Claims a guide only where linkedUserId is 0, setting isValue, the user, the email and the
     * key; a guide already linked to a user stays unchanged and the call returns 0.
     */
    public int updateSetIsValueAndLinkToUser(int guideId, long userId, String userEmail, String key) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mUserIdArg.setValue(userId);
        mUserEmailArg.setValue(userEmail);
        mKeyArg.setValue(key);

        if (mUpdateSetIsValueAndLinkToUser == null) {
            UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();
            updateBuilder
                    .updateColumnValue("isValue", true)
                    .updateColumnValue("linkedUserId", mUserIdArg)
                    .updateColumnValue("linkedUserEmail", mUserEmailArg)
                    .updateColumnValue("key", mKeyArg)
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("linkedUserId", 0);
            mUpdateSetIsValueAndLinkToUser = updateBuilder.prepare();
        }

        return update(mUpdateSetIsValueAndLinkToUser);
    }

    /**
     * originalUserId selects the row and userId is the new value. For example, (5, 7, 9, ...)
     * moves guide 5's row from user 7 to user 9, while passing the same id for both updates that
     * row in place.
     */
    public int updateLinkToUserAndAddMobileSaleId(int guideId, long originalUserId, long userId, String userEmail, long mobileSaleId, String key) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mOriginalUserIdArg.setValue(originalUserId);
        mUserIdArg.setValue(userId);
        mUserEmailArg.setValue(userEmail);
        mMobileSaleIdArg.setValue(mobileSaleId);
        mKeyArg.setValue(key);

        if (mUpdateLinkToUserAndAddMobileSaleId == null) {
            UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();
            updateBuilder
                    .updateColumnValue("linkedUserId", mUserIdArg)
                    .updateColumnValue("linkedUserEmail", mUserEmailArg)
                    .updateColumnValue("mobileSaleId", mMobileSaleIdArg)
                    .updateColumnValue("key", mKeyArg)
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("linkedUserId", mOriginalUserIdArg);
            mUpdateLinkToUserAndAddMobileSaleId = updateBuilder.prepare();
        }

        return update(mUpdateLinkToUserAndAddMobileSaleId);
    }

    /**
     * A fresh Date is set on each call, so the cached statement writes the time of that call to
     * every row of the guide, for all linked users.
     */
    public int updatePhotosDownloaded(int guideId) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mDownloadedPhotos.setValue(new Date());

        if (mUpdateDownloadedPhotos == null) {
            UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();
            updateBuilder
                    .updateColumnValue("lastDownloadedPhotos", mDownloadedPhotos)
                    .where()
                    .eq("guideId", mGuideIdArg);
            mUpdateDownloadedPhotos = updateBuilder.prepare();
        }

        return update(mUpdateDownloadedPhotos);
    }

    /**
     * Stamps lastDownloadedFacilities with the current time on every row of the guide.
     */
    public int updateFacilitiesDownloaded(int guideId) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mFacilitiesDownloaded.setValue(new Date());

        if (mUpdateFacilitiesDownloaded == null) {
            UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();
            updateBuilder
                    .updateColumnValue("lastDownloadedFacilities", mFacilitiesDownloaded)
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .prepare();
            mUpdateFacilitiesDownloaded = updateBuilder.prepare();
        }

        return update(mUpdateFacilitiesDownloaded);
    }

    /**
     * Sets the facilities timestamp back to null on every row of the guide.
     */
    public int updateFacilitiesDeleted(int guideId) throws SQLException {
        mGuideIdArg.setValue(guideId);

        if (mUpdateFacilitiesDeleted == null) {
            UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();
            updateBuilder
                    .updateColumnValue("lastDownloadedFacilities", null)
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .prepare();
            mUpdateFacilitiesDeleted = updateBuilder.prepare();
        }

        return update(mUpdateFacilitiesDeleted);
    }

    /**
     * Only rows not already deleted match, so repeating the call for the same guide and user
     * returns 0.
     */
    public int setDeletedTrue(int guideId, long userId) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mUserIdArg.setValue(userId);

        if (mUpdateSetDeletedTrueByGuideIdAndUserId == null) {
            UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();
            updateBuilder
                    .updateColumnValue("isDeleted", true)
                    .where()
                    .eq("isDeleted", false)
                    .and()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("linkedUserId", mUserIdArg);
            mUpdateSetDeletedTrueByGuideIdAndUserId = updateBuilder.prepare();
        }

        return update(mUpdateSetDeletedTrueByGuideIdAndUserId);
    }

    /**
     * The inverse of setDeletedTrue: only rows currently deleted match, so it returns 0 when
     * nothing needed restoring.
     */
    public int setDeletedFalse(int guideId, long userId) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mUserIdArg.setValue(userId);

        if (mUpdateSetDeletedFalseByGuideIdAndUserId == null) {
            UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();
            updateBuilder
                    .updateColumnValue("isDeleted", false)
                    .where()
                    .eq("isDeleted", true)
                    .and()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("linkedUserId", mUserIdArg);
            mUpdateSetDeletedFalseByGuideIdAndUserId = updateBuilder.prepare();
        }

        return update(mUpdateSetDeletedFalseByGuideIdAndUserId);
    }

    /**
     * Matches on the guide alone, so the photo timestamp is cleared for every linked user.
     */
    public int updatePhotosDeleted(int guideId) throws SQLException {
        mGuideIdArg.setValue(guideId);

        if (mUpdatePhotosDeletedByGuideIdAndUserId == null) {
            UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();
            updateBuilder
                    .updateColumnValue("lastDownloadedPhotos", null)
                    .where()
                    .eq("guideId", mGuideIdArg);
            mUpdatePhotosDeletedByGuideIdAndUserId = updateBuilder.prepare();
        }

        return update(mUpdatePhotosDeletedByGuideIdAndUserId);
    }

    /**
     * Built fresh on each call and has no WHERE clause, so it clears the photo timestamp on every
     * row in the table.
     */
    public int updateAllPhotosDeleted() throws SQLException {
        return updateBuilder()
                .updateColumnValue("lastDownloadedPhotos", null)
                .update();
    }

    /**
     * Builds a new query on each call and returns the first row for the guide from any user, or
     * null when none exists.
     */
    public CloudGuide first(int guideId) throws SQLException {
        return queryBuilder()
                .where()
                .eq("guideId", guideId)
                .queryForFirst();
    }

    /**
     * Stamps lastDownloadedPhrasebook with the current time on every row of the guide.
     */
    public int updatePhrasebookDownloaded(int guideId) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mPhrasebookDownloaded.setValue(new Date());

        if (mUpdatePhrasebookDownloaded == null) {
            UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();
            updateBuilder
                    .updateColumnValue("lastDownloadedPhrasebook", mPhrasebookDownloaded)
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .prepare();
            mUpdatePhrasebookDownloaded = updateBuilder.prepare();
        }

        return update(mUpdatePhrasebookDownloaded);
    }

    /**
     * Sets the phrasebook timestamp back to null on every row of the guide.
     */
    public int updatePhrasebookDeleted(int guideId) throws SQLException {
        mGuideIdArg.setValue(guideId);

        if (mUpdatePhrasebookDeleted == null) {
            UpdateBuilder<CloudGuide, Void> updateBuilder = updateBuilder();
            updateBuilder
                    .updateColumnValue("lastDownloadedPhrasebook", null)
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .prepare();
            mUpdatePhrasebookDeleted = updateBuilder.prepare();
        }

        return update(mUpdatePhrasebookDeleted);
    }
}
