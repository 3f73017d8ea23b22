/*
 * Gives PhrasebookUrl rows an ORMLite DAO with a Void id type and adds nothing to the inherited
 * TwBaseDao methods. Its two constructors take either the entity class or a table config.
 */
package com.garsavex.database.dao

import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.DatabaseTableConfig
import com.garsavex.models.PhrasebookUrl
import java.sql.SQLException

class PhrasebookUrlDao : TwBaseDao<PhrasebookUrl, Void> {


    @Throws(SQLException::class)
    constructor(connectionSource: ConnectionSource, dataClass: Class<PhrasebookUrl>) : super(connectionSource, dataClass)
    @Throws(SQLException::class)
    constructor(connectionSource: ConnectionSource, tableConfig: DatabaseTableConfig<PhrasebookUrl>) : super(connectionSource, tableConfig)
}
