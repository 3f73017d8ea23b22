/*
 * ORMLite fills id and value from columns of the same names; no table name is set, so ORMLite's
 * default name for the class applies.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.DistinctChildCategoryDao;

/**
 * A sub-category (id and name) that occurs among the places below a chapter.
 */
@DatabaseTable(daoClass = DistinctChildCategoryDao.class)
public class DistinctChildCategory {

    @DatabaseField
    private int id;

    @DatabaseField
    private String value;
}
