/*
 * canEditTitle lets the host ask first; onTitleEditCompleted delivers the new title.
 */
package com.garsavex.activities.placedetail;

/**
 * Implemented by place detail pages whose title the user may edit.
 */
public interface PlaceDetailTitleEditListener {

	void onTitleEditCompleted(String title);

	boolean canEditTitle();
}
