/*
 * getName and getValue take a Context, so an implementation can build them from app resources;
 * getId needs none.
 */
package com.garsavex.models;

import android.content.Context;

/**
 * A value that a server side chapter's places can be filtered by: an id with a display name and
 * value.
 */
public interface SSCFilterable {

    int getId();

    String getName(Context context);

    String getValue(Context context);
}
