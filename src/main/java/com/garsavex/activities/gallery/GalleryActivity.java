/*
 * Builds launch intents for a full-screen gallery and hosts the gallery in a fragment container
 * with its own look. Every newIntent overload ends in the four-argument list version, which sends
 * the items, share link, start index and this activity's class to GalleryFragment.newIntent. The
 * single-item overloads wrap their item in a one-element list. Overloads without a share link pass
 * "", and those without a start index pass 0. onCreate then sets the chrome: no container margins,
 * black primary color, a top scrim behind the app bar and an empty title.
 */
package com.garsavex.activities.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

import java.util.ArrayList;

public class GalleryActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((ViewGroup.MarginLayoutParams) findViewById(R.id.SingleFragmentActivity_FragmentContainer).getLayoutParams()).setMargins(0, 0, 0, 0);

        setPrimaryColor(Color.BLACK);
        // The scrim drawable replaces the app bar background, so the bar's controls sit over the
        // image instead of on a solid strip.
        findViewById(R.id.garsavex_AppBar).setBackgroundResource(R.drawable.bg_scrim_top_to_bottom);
        setTitle("");    // Remove initial title

    }

    @Override
    @NonNull
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return GalleryFragment.class;
    }


    /**
     * The share link is passed through unchanged; a null link is turned into "" further down, in
     * the four-argument list overload.
     */
    public static Intent newIntent(ArrayList<GalleryItem> galleryItems, String shareUrl, Context context) {
        return newIntent(galleryItems, shareUrl, 0, context);
    }

    public static Intent newIntent(ArrayList<GalleryItem> galleryItems, Context context) {
        return newIntent(galleryItems, "", 0, context);
    }

    /**
     * Builds a one-element list around the item and opens it at index 0.
     */
    public static Intent newIntent(GalleryItem galleryItem, String shareUrl, Context context) {
        ArrayList<GalleryItem> galleryItems = new ArrayList<>();
        galleryItems.add(galleryItem);
        return newIntent(galleryItems, shareUrl, 0, context);
    }

    public static Intent newIntent(GalleryItem galleryItem, Context context) {
        ArrayList<GalleryItem> galleryItems = new ArrayList<>();
        galleryItems.add(galleryItem);
        return newIntent(galleryItems, "", 0, context);
    }

    public static Intent newIntent(ArrayList<GalleryItem> galleryItems, String shareUrl, int initialGalleryItemNumber, Context context) {
        // A null shareUrl is replaced by "" here. Every overload passes through this method, so
        // the fragment never receives a null link.
        return GalleryFragment.newIntent(galleryItems, shareUrl == null ? "" : shareUrl, initialGalleryItemNumber, GalleryActivity.class, context);
    }

    public static Intent newIntent(ArrayList<GalleryItem> galleryItems, int initialGalleryItemNumber, Context context) {
        return newIntent(galleryItems, "", initialGalleryItemNumber, context);
    }

    public static Intent newIntent(GalleryItem galleryItem, String shareUrl, int initialGalleryItemNumber, Context context) {
        ArrayList<GalleryItem> galleryItems = new ArrayList<>();
        galleryItems.add(galleryItem);
        return newIntent(galleryItems, shareUrl, initialGalleryItemNumber, context);
    }

    public static Intent newIntent(GalleryItem galleryItem, int initialGalleryItemNumber, Context context) {
        ArrayList<GalleryItem> galleryItems = new ArrayList<>();
        galleryItems.add(galleryItem);
        return newIntent(galleryItems, "", initialGalleryItemNumber, context);
    }

}
