/*
 * One row per followed user, holding only the long userId; no field is marked as the id.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A user that the signed-in user follows.
 */
@DatabaseTable(tableName = "FollowedUsers")
public class FollowedUsers {

    @DatabaseField
    private long userId;
}
