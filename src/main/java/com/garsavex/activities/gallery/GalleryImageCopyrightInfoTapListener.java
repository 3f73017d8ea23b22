package com.garsavex.activities.gallery;

interface GalleryImageCopyrightInfoTapListener {
    void onImageCopyrightInfoTapped(GalleryImage galleryImage);
}
