/*
 * Reads and writes key/value metadata rows kept per guide and language. The lookups and the value
 * update reuse statements prepared on first use, and all of them bind the same SelectArg fields,
 * so those methods are synchronized and set every argument before running. Updates of a whole
 * object go through a compound-key updater created on first use.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.util.CompoundKeyTableUpdater;
import com.garsavex.models.GuideMetaData;
import com.garsavex.models.Language;

import java.sql.SQLException;
import java.util.List;

public class GuideMetaDataDao extends TwBaseDao<GuideMetaData, Void> {

    /**
     * Shared by all three prepared statements; each call overwrites the values it needs.
     */
    private SelectArg mGuideIdArg = new SelectArg();
    private SelectArg mLanguageArg = new SelectArg();
    private SelectArg mKeyArg = new SelectArg();
    private SelectArg mValueArg = new SelectArg();
    /**
     * Each stays null until its method first runs, then is reused with new argument values.
     */
    private PreparedQuery<GuideMetaData> mGetForGuideAndLanguage;
    private PreparedQuery<GuideMetaData> mGetForGuideLanguageAndKey;
    private PreparedUpdate<GuideMetaData> mUpdateForGuideAndLanguageAndKey;
    private CompoundKeyTableUpdater<GuideMetaData> mUpdater;

    public GuideMetaDataDao(final ConnectionSource pConnectionSource, final DatabaseTableConfig<GuideMetaData> pTableConfig)
            throws SQLException {
        super(pConnectionSource, pTableConfig);
    }

    public GuideMetaDataDao(final ConnectionSource pConnectionSource, final Class<GuideMetaData> pDataClass)
            throws SQLException {
        super(pConnectionSource, pDataClass);
    }

    public GuideMetaDataDao(final Class<GuideMetaData> pDataClass) throws SQLException {
        super(pDataClass);
    }

    /**
     * Synchronized because it writes the guide and language arguments that the other statements
     * also read.
     */
    public synchronized List<GuideMetaData> getForGuideAndLanguage(final int pGuideId,
                                                                   final Language pLanguage) throws SQLException {
        mGuideIdArg.setValue(pGuideId);
        mLanguageArg.setValue(pLanguage);
        if (mGetForGuideAndLanguage == null) {
            mGetForGuideAndLanguage = queryBuilder().where()
                    .eq("guideId", mGuideIdArg).and()
                    .eq("language", mLanguageArg)
                    .prepare();
        }
        return query(mGetForGuideAndLanguage);
    }

    /**
     * Returns the first row matching guide, language and key, or null when there is none.
     */
    public synchronized GuideMetaData getForGuideLanguageAndKey(final int pGuideId,
                                                                final Language pLanguage,
                                                                final String pKey)
            throws SQLException {
        mGuideIdArg.setValue(pGuideId);
        mLanguageArg.setValue(pLanguage);
        mKeyArg.setValue(pKey);
        if (mGetForGuideLanguageAndKey == null) {
            mGetForGuideLanguageAndKey = queryBuilder().where()
                    .eq("guideId", mGuideIdArg).and()
                    .eq("language", mLanguageArg).and()
                    .eq("key", mKeyArg)
                    .prepare();
        }
        return queryForFirst(mGetForGuideLanguageAndKey);
    }

    /**
     * Sets the value for every row matching guide, language and key, and returns the number of
     * rows changed. It is synchronized because it writes the same argument fields as the
     * synchronized queries.
     */
    public synchronized int update(final int pGuideId,
                      final Language pLanguage,
                      final String pKey,
                      final String pNewValue) throws SQLException {
        mGuideIdArg.setValue(pGuideId);
        mLanguageArg.setValue(pLanguage);
        mKeyArg.setValue(pKey);
        mValueArg.setValue(pNewValue);
        // Built once; the value and all three conditions are bound, so later calls only change the
        // arguments.
        if (mUpdateForGuideAndLanguageAndKey == null) {
            final UpdateBuilder<GuideMetaData, Void> updateBuilder = updateBuilder();
            updateBuilder.updateColumnValue("value", mValueArg)
                    .where()
                    .eq("guideId", mGuideIdArg).and()
                    .eq("language", mLanguageArg).and()
                    .eq("key", mKeyArg);
            mUpdateForGuideAndLanguageAndKey = updateBuilder.prepare();
        }
        return update(mUpdateForGuideAndLanguageAndKey);
    }

    @Override
    public int update(final GuideMetaData pData) throws SQLException {
        // The updater is built on the first object update from this DAO and kept for later calls.
        if (mUpdater == null) {
            mUpdater = new CompoundKeyTableUpdater<>(this);
        }
        return mUpdater.update(pData);
    }
}
