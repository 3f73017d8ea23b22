/*
 * Feedback item for a place's photos whose value encodes two fields as "flag,mediaId": whether the
 * cover photo was flagged incorrect and the id of an uploaded photo.
 */
package com.garsavex.activities.placedetail.poi.feedback;

import com.garsavex.R;

public class PhotosItem extends PoiFeedbackItem {
    private boolean coverPhotoIncorrect;
    private boolean showAddPhoto;
    private long uploadMediaId;

    PhotosItem(PoiFeedbackItemType itemType, String name, int iconResId,
               String value, int contentSourceId) {
        super(itemType, name, iconResId, value, contentSourceId);
    }

    public PhotosItem() {
        super(PoiFeedbackItemType.PHOTOS, "", R.drawable.ic_photo_black_24dp, "0,0", 0);
    }

    public void setCoverPhotoIncorrect(boolean coverPhotoIncorrect) {
        this.coverPhotoIncorrect = coverPhotoIncorrect;
        // The value is rebuilt from both fields so neither overwrites the other; flagging with
        // upload id 42 gives "1,42", and the default "0,0" reads as unchanged.
        setValue((coverPhotoIncorrect ? "1," : "0,") + uploadMediaId);
    }

    public boolean isCoverPhotoIncorrect() {
        return coverPhotoIncorrect;
    }

    public void setShowAddPhoto(boolean showAddPhoto) {
        // Not part of the value, so it never marks the item changed.
        this.showAddPhoto = showAddPhoto;
    }

    public boolean showAddPhoto() {
        return this.showAddPhoto;
    }

    public void setUploadMediaId(long uploadMediaId) {
        this.uploadMediaId = uploadMediaId;
        setValue((coverPhotoIncorrect ? "1," : "0,") + this.uploadMediaId);
    }

    public long getUploadMediaId() {
        return uploadMediaId;
    }
}
