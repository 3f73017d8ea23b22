/*
 * Binds the banner rotation and bottom-padding behaviour of ViewGroupLayoutAdPresenter to a
 * RecyclerView. Every constructor argument is passed straight to the superclass, which stores the
 * list and records its original bottom padding.
 */
package com.garsavex.ads;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.view.RecyclerViewPositionHelper;

public class RecyclerViewAdPresenter extends ViewGroupLayoutAdPresenter<RecyclerView> {

  private RecyclerViewPositionHelper mRecyclerViewPositionHelper;

  public RecyclerViewAdPresenter(Activity activity, Guide guide, ServerSideChapter chapter,
                                 ViewGroup adContainer, RecyclerView recyclerView,
                                 boolean adsEnabled, boolean adsAutoEnabled, long rotationDelayMs) {
    super(activity, guide, chapter, adContainer, recyclerView, adsEnabled, adsAutoEnabled,
          rotationDelayMs);

    // Builds a position helper for the same RecyclerView that the superclass pads while a banner
    // is shown.
    mRecyclerViewPositionHelper = RecyclerViewPositionHelper.createHelper(recyclerView);
  }

}
