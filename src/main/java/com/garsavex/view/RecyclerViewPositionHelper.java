/*
 * Captures a RecyclerView together with the layout manager it has at creation time. Instances come
 * only from createHelper, which rejects null.
 */
package com.garsavex.view;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds a RecyclerView and its layout manager, for questions about item positions.
 */
public class RecyclerViewPositionHelper {
    final RecyclerView mRecyclerView;
    final RecyclerView.LayoutManager mLayoutManager;

    private RecyclerViewPositionHelper(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        // Read once here, so a layout manager set on the list later is not seen; it is null if
        // none was set yet.
        mLayoutManager = recyclerView.getLayoutManager();
    }

    public static RecyclerViewPositionHelper createHelper(RecyclerView recyclerView) {
        if (recyclerView == null) {
            throw new NullPointerException("Recycler View is null");
        }
        return new RecyclerViewPositionHelper(recyclerView);
    }
}
