package com.garsavex.activities.placedetail;

/**
 * A place detail page whose title the user may edit in PlaceDetailActivity's title dialog.
 */
public interface PlaceDetailTitleEditListener {

    boolean canEditTitle();

    void onTitleEditCompleted(String title);
}
