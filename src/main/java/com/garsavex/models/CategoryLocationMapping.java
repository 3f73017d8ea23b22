/*
 * Maps one CategoryLocationMapping row through ORMLite annotations and exposes it read-only, since
 * no setter exists and ORMLite fills the fields when rows are read. The eight columns from guide
 * id through child view id form one unique combination, so the table holds at most one row for
 * each set of those values; count, common name, icon id and sequence order are ordinary values on
 * that row.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.CategoryLocationMappingDao;

import java.util.List;

/**
 * Binds the table name and the DAO class, so DAO lookups for this type return a
 * CategoryLocationMappingDao.
 */
@DatabaseTable(tableName = CategoryLocationMapping.TABLE_NAME, daoClass = CategoryLocationMappingDao.class)
public class CategoryLocationMapping {

	public static final String TABLE_NAME = "CategoryLocationMapping";

	public static final String COLUMN_GUIDE_ID = "guideId";
	public static final String COLUMN_TRIP_ID = "tripId";
	public static final String COLUMN_LIST_ITEM_TYPE_ID = "listTypeId";
	public static final String COLUMN_LANGUAGE = "language";
	public static final String COLUMN_COUNT = "count";
	public static final String COLUMN_ANCESTOR_VIEW_ID = "ancestorViewId";
	public static final String COLUMN_PARENT_VIEW_ID = "parentViewId";
	public static final String COLUMN_CURRENT_VIEW_ID = "currentViewId";
	public static final String COLUMN_CHILD_VIEW_ID = "childViewId";
	public static final String COLUMN_ICON_ID = "iconId";
	public static final String COLUMN_SEQ_ORDER = "seqOrder";
	public static final String COLUMN_COMMON_NAME = "commonName";

	/**
	 * uniqueCombo on each of these eight fields makes a single composite uniqueness constraint,
	 * not eight separate ones.
	 */
	@DatabaseField(columnName = COLUMN_GUIDE_ID, uniqueCombo = true)
	private int mGuideId;

	@DatabaseField(columnName = COLUMN_TRIP_ID, uniqueCombo = true)
	private int mTripId;

	@DatabaseField(columnName = COLUMN_LIST_ITEM_TYPE_ID, uniqueCombo = true)
	private int mListItemTypeId;

	/**
	 * Language is part of the combination, so the same mapping in two languages is stored as two
	 * rows.
	 */
	@DatabaseField(columnName = COLUMN_LANGUAGE, uniqueCombo = true)
	private Language mLanguage;

	@DatabaseField(columnName = COLUMN_ANCESTOR_VIEW_ID, uniqueCombo = true)
	private int mAncestorViewId;

	@DatabaseField(columnName = COLUMN_PARENT_VIEW_ID, uniqueCombo = true)
	private int mParentViewId;

	@DatabaseField(columnName = COLUMN_CURRENT_VIEW_ID, uniqueCombo = true)
	private int mCurrentViewId;

	@DatabaseField(columnName = COLUMN_CHILD_VIEW_ID, uniqueCombo = true)
	private int mChildViewId;

	/**
	 * Outside the unique combination, so updating the count keeps the row's identity.
	 */
	@DatabaseField(columnName = COLUMN_COUNT)
	private int mCount;

	@DatabaseField(columnName = COLUMN_COMMON_NAME)
	private String mCommonName;

	@DatabaseField(columnName = COLUMN_ICON_ID)
	private int mIconId;

	@DatabaseField(columnName = COLUMN_SEQ_ORDER)
	private int mSeqOrder;

	private List<Integer> mPathSegments;

	public int getGuideId() {
		return mGuideId;
	}

	public int getTripId() {
		return mTripId;
	}

	public Language getLanguage() {
		return mLanguage;
	}

	public int getListItemTypeId() {
		return mListItemTypeId;
	}

	public int getAncestorViewId() {
		return mAncestorViewId;
	}

	public int getParentViewId() {
		return mParentViewId;
	}

	public int getCurrentViewId() {
		return mCurrentViewId;
	}

	public int getChildViewId() {
		return mChildViewId;
	}

	public int getCount() {
		return mCount;
	}

	public int getSeqOrder() {
		return mSeqOrder;
	}

	public int getIconId() {
		return mIconId;
	}

	public String getCommonName() {
		return mCommonName;
	}

}
