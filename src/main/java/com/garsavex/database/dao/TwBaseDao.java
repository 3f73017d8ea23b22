package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;

/**
 * A base dao for garsavex that maps raw results with a {@link SafeRawRowMapper}.
 *
 */
public abstract class TwBaseDao<T, ID> extends BaseDaoImpl<T, ID> {

    /**
     * Built in the constructor once the superclass has created the table info that the mapper
     * reads, or on first use when that table info is only created by a later initialize().
     */
    private volatile RawRowMapper<T> rawRowMapper;

    public TwBaseDao(ConnectionSource connectionSource, DatabaseTableConfig<T> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
        // Calls an overridable method from the constructor, so an override runs before the
        // subclass's own fields are initialized and must not rely on them.
        this.rawRowMapper = new SafeRawRowMapper<T, ID>(getTableInfo(), getUnmappedColumnNames());
    }

    public TwBaseDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
        this.rawRowMapper = new SafeRawRowMapper<T, ID>(getTableInfo(), getUnmappedColumnNames());
    }

    public TwBaseDao(Class<T> dataClass) throws SQLException {
        super(dataClass);
        this.rawRowMapper = getTableInfo() == null ? null
                : new SafeRawRowMapper<T, ID>(getTableInfo(), getUnmappedColumnNames());
    }

    @Override
    public RawRowMapper<T> getRawRowMapper() {
        if (rawRowMapper == null) {
            rawRowMapper = new SafeRawRowMapper<T, ID>(getTableInfo(), getUnmappedColumnNames());
        }
        return rawRowMapper;
    }

    /**
     * Subclasses override this to silence warnings for raw-result columns they expect to have no
     * field; the default silences none.
     */
    protected Set<String> getUnmappedColumnNames() {
        return Collections.emptySet();
    }
}
