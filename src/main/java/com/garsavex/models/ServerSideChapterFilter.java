/*
 * Declares no columns of its own; every field comes from ServerSideChapter, and only the DAO class
 * and serialVersionUID differ.
 */
package com.garsavex.models;

import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.ServerSideChapterFilterDao;

/**
 * A chapter row read through the filter query of ServerSideChapterFilterDao.
 */
@DatabaseTable(daoClass = ServerSideChapterFilterDao.class)
public class ServerSideChapterFilter extends ServerSideChapter {

    private static final long serialVersionUID = 1L;
}
