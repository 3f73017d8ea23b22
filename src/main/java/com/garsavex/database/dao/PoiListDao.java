/*
 * Looks up the POI list for a guide id through a query prepared on first call and cached, with the
 * guide id supplied through a SelectArg set on every call.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.PoiList;

import java.sql.SQLException;

public class PoiListDao extends TwBaseDao<PoiList, Integer> {

	public PoiListDao(ConnectionSource cs, DatabaseTableConfig<PoiList> databaseTable)
			throws SQLException {
		super(cs, databaseTable);
	}

	public PoiListDao(ConnectionSource cs, Class<PoiList> dataClass) throws SQLException {
		super(cs, dataClass);
	}

	public PoiListDao(Class<PoiList> dataClass) throws SQLException {
		super(dataClass);
	}
	private PreparedQuery<PoiList> mQueryByGuideId;
	private SelectArg mGuideIdArg = new SelectArg();
	
	/**
	 * Returns the first list whose guideId matches, or null when none does.
	 */
	public PoiList getFor(int guideId) throws SQLException {
		mGuideIdArg.setValue(guideId);
		if (mQueryByGuideId == null) {
			mQueryByGuideId = queryBuilder().where()
												.eq("guideId", mGuideIdArg)
												.prepare();
		}
		
		return queryForFirst(mQueryByGuideId);
	}
}
