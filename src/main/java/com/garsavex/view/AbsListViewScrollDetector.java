/*
 * Turns AbsListView scroll callbacks into pixel deltas by remembering the top of each visible
 * child, keyed by adapter position. On each onScroll, the previous snapshot is compared with the
 * new one. The lowest old position that is still visible yields dy, which is added to a running
 * total and passed to the listener. The first callback only records a snapshot.
 */
package com.garsavex.view;

import android.annotation.SuppressLint;
import android.util.SparseArray;
import android.widget.AbsListView;

public class AbsListViewScrollDetector implements AbsListView.OnScrollListener {


    private AbsListViewScrollListener mListener;
    private SparseArray<Integer> mPositions;
    private int mTotalY;

    public AbsListViewScrollDetector(AbsListViewScrollListener listener) {
        mListener = listener;
    }

    @SuppressLint("UseSparseArrays")
    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 更新位置集合
        SparseArray<Integer> oldPositions = mPositions;
        mPositions = new SparseArray<>();
        for (int i = 0; i < visibleItemCount; i++) {
            mPositions.put(firstVisibleItem + i, listView.getChildAt(i).getTop());
        }

        // 如果是第一次滚动, 直接返回
        if (oldPositions == null) {
            return;
        }

        // 获取 dy
        int dy = 0;

        for (int i = 0; i < oldPositions.size(); i++) {
            int position = oldPositions.keyAt(i);

            int oldTop = oldPositions.get(position);
            Integer newTop = mPositions.get(position);

            // Only the first shared position is used; for example, item 5 moving from top 120 to
            // top 90 gives a dy of -30. If no position overlaps, nothing is reported.
            if (newTop != null) {
                dy = newTop - oldTop;
                mTotalY += dy;
                if (mListener != null) {
                    mListener.onScroll(listView, dy, mTotalY);
                }
                return;
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {

    }

    public interface AbsListViewScrollListener {

        void onScroll(AbsListView listView, float dy, float totalDy);
    }
}
