/*
 * Reads and writes CloudGuideLanguage rows, which are identified by guide id plus language and
 * have no single id column (the id type is Void). Each query, update and delete is built once on
 * first use and cached in a field. Later calls reuse the cached statement. The statements read
 * their values from SelectArg fields that every method shares, so each call must set all the
 * arguments it needs before running its statement. Updates of whole objects go through a
 * CompoundKeyTableUpdater instead of the inherited id-based update.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.GuideProductType;
import com.garsavex.database.util.CompoundKeyTableUpdater;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Mapper;
import com.garsavex.models.CloudGuideLanguage;
import com.garsavex.models.Language;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class CloudGuideLanguageDao extends TwBaseDao<CloudGuideLanguage, Void> {

    /**
     * Created on the first update call and reused afterwards.
     */
    private CompoundKeyTableUpdater<CloudGuideLanguage> mUpdater;

    private PreparedQuery<CloudGuideLanguage> mQueryForGuideAndLanguage;
    private PreparedQuery<CloudGuideLanguage> mQueryDistinctGuideIds;
    private PreparedQuery<CloudGuideLanguage> mQueryExistsForGuideAndLanguage;
    private PreparedQuery<CloudGuideLanguage> mQueryGuideDownloadedInOtherLanguages;

    private PreparedUpdate<CloudGuideLanguage> mUpdateGuideDownloaded;

    private PreparedDelete<CloudGuideLanguage> mDeleteForGuideId;

    /**
     * Shared by every cached statement. Each method overwrites the value before running, so a
     * value only holds until the next call on this DAO sets it.
     */
    private SelectArg mGuideIdArg = new SelectArg();
    private SelectArg mLanguageArg = new SelectArg();
    private SelectArg mNameArg = new SelectArg();
    private SelectArg mGuideDownloadedArg = new SelectArg();
    private SelectArg mProductTypeArg = new SelectArg();

    public CloudGuideLanguageDao(ConnectionSource connectionSource, DatabaseTableConfig<CloudGuideLanguage> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public CloudGuideLanguageDao(ConnectionSource connectionSource, Class<CloudGuideLanguage> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public CloudGuideLanguageDao(Class<CloudGuideLanguage> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Replaces the id-based update, which needs an id column that this Void-keyed table does not
     * declare. The compound-key updater receives this DAO and returns its row count.
     */
    @Override
    public int update(CloudGuideLanguage data) throws SQLException {
        if (mUpdater == null) {
            mUpdater = new CompoundKeyTableUpdater<>(this);
        }

        return mUpdater.update(data);
    }

    /**
     * Returns the row for the guide in that language, or null when there is none, because
     * queryForFirst yields null on an empty result.
     */
    public CloudGuideLanguage getForGuideAndLanguage(int guideId, Language language) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mLanguageArg.setValue(language);

        if (mQueryForGuideAndLanguage == null) {
            mQueryForGuideAndLanguage = queryBuilder().where()
                    .eq("guideId", mGuideIdArg).and()
                    .eq("language", mLanguageArg).prepare();
        }

        return queryForFirst(mQueryForGuideAndLanguage);
    }

    public boolean existsForGuideAndLanguage(int guideId, Language language) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mLanguageArg.setValue(language);

        // Selects only the two key columns and limits the result to one row. This keeps the
        // existence check cheap; the returned object is only tested for presence.
        if (mQueryExistsForGuideAndLanguage == null) {
            mQueryExistsForGuideAndLanguage =
                    queryBuilder().selectColumns("guideId", "language")
                            .limit(1L).where()
                            .eq("guideId", mGuideIdArg).and()
                            .eq("language", mLanguageArg).prepare();
        }

        return !query(mQueryExistsForGuideAndLanguage).isEmpty();
    }

    /**
     * Sets lastDownloadedGuide to the current time at the call, and also writes the name and
     * product type. The WHERE clause matches guideId alone, so every language row of that guide
     * gets the same values. Returns the number of rows changed.
     */
    public int updateGuideDownloaded(int guideId, Language language, String name, GuideProductType productType) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mLanguageArg.setValue(language);
        mNameArg.setValue(name);
        mGuideDownloadedArg.setValue(new Date());
        mProductTypeArg.setValue(productType);

        if (mUpdateGuideDownloaded == null) {
            UpdateBuilder<CloudGuideLanguage, Void> updateBuilder = updateBuilder();
            updateBuilder.updateColumnValue("lastDownloadedGuide", mGuideDownloadedArg)
                    .updateColumnValue("name", mNameArg)
                    .updateColumnValue("productType", mProductTypeArg)
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .prepare();

            mUpdateGuideDownloaded = updateBuilder.prepare();
        }

        return update(mUpdateGuideDownloaded);
    }

    /**
     * Removes the guide's rows in every language and returns how many were deleted.
     */
    public int delete(int guideId) throws SQLException {
        mGuideIdArg.setValue(guideId);

        if (mDeleteForGuideId == null) {
            DeleteBuilder<CloudGuideLanguage, Void> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("guideId", mGuideIdArg);

            mDeleteForGuideId = deleteBuilder.prepare();
        }

        return delete(mDeleteForGuideId);
    }

    /**
     * True when the guide has a row in any language other than the given one. For example, rows
     * for guide 5 in two languages give true for either language, while a single row gives false.
     */
    public boolean isDownloadedInOtherLanguages(int guideId, Language language) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mLanguageArg.setValue(language);

        if (mQueryGuideDownloadedInOtherLanguages == null) {
            mQueryGuideDownloadedInOtherLanguages = queryBuilder()
                    .limit(1L)
                    .selectColumns("guideId")
                    .where()
                    .eq("guideId", mGuideIdArg).and()
                    .ne("language", mLanguageArg)
                    .prepare();
        }

        return !query(mQueryGuideDownloadedInOtherLanguages).isEmpty();
    }

    /**
     * Grouping by guideId while selecting only that column yields one partial row per guide. Only
     * the guideId field is then mapped into the returned list.
     */
    public List<Integer> getDistinctGuideIds() throws SQLException {
        if (mQueryDistinctGuideIds == null) {
            mQueryDistinctGuideIds = queryBuilder()
                    .groupBy("guideId")
                    .selectColumns("guideId")
                    .prepare();
        }

        List<CloudGuideLanguage> result = query(mQueryDistinctGuideIds);
        return CollectionUtils.map(result, new Mapper<CloudGuideLanguage, Integer>() {
            @Override
            public Integer apply(CloudGuideLanguage object) {
                return object.getGuideId();
            }
        });
    }
}
