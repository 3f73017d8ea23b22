package com.garsavex.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.helpers.TwLog;

/**
 * Item Decoration for Grid elements on a RecyclerView.
 * <p>
 * This will add spacing between elements, and around the edges only if includeEdges is set.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    public static final int VERTICAL = 1;
    public static final int HORIZONTAL = 2;

    private int spanCount;
    private int spacing;
    private boolean includeEdges;
    private boolean isVertical;
    private GridLayoutManager.SpanSizeLookup mSpanSizeLookup;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdges) {
        this(spanCount, spacing, includeEdges, VERTICAL);
    }

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdges, int orientation) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdges = includeEdges;
        this.isVertical = (orientation == VERTICAL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The lookup is resolved lazily on the first call and cached, so the layout manager is
        // read only once.
        if (mSpanSizeLookup == null) {
            // 网格布局管理器
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {

                // 如果是网格布局管理器, 则获取网格布局管理器的 SpanSizeLookup
                mSpanSizeLookup = ((GridLayoutManager) layoutManager).getSpanSizeLookup();
            } else {

                // 如果不是网格布局管理器, 则认为是列表布局管理器
                mSpanSizeLookup = new ListSpanSizeLookup(spanCount);
            }
        }

        // Position in adapter (e.g. the 9th item in the adapter)
        int childAdapterPosition = parent.getChildAdapterPosition(view);
        // Items that are animating out have no adapter position, so no offsets are set for them.
        if (childAdapterPosition == RecyclerView.NO_POSITION) {
            TwLog.w(getClass(), "The item is no longer in the adapter.");
            return;
        }

        int spanSize;
        spanSize = mSpanSizeLookup.getSpanSize(childAdapterPosition);

        // Full-span items such as headers are handled separately, because the per-column formula
        // below assumes that several items share a row.
        if (spanSize == spanCount) {
            // The View takes up the entire span, so individual columns don't matter
            if (includeEdges) {
                // 设置左右间距
                outRect.left = spacing;
                // 设置右间距
                if (isVertical) {
                    outRect.right = spacing;
                } else {
                    // In horizontal mode, only the last adapter item gets trailing spacing, so the
                    // gaps between full-span items are not doubled.
                    if ((childAdapterPosition == parent.getAdapter().getItemCount() - 1)) {
                        outRect.right = spacing;
                    } else {
                        outRect.right = 0;
                    }
                }
                // 设置上间距
                if (isVertical) {
                    if (isInFirstRow(childAdapterPosition)) {
                        outRect.top = spacing;
                    } else {
                        outRect.top = 0;
                    }
                } else {
                    outRect.top = spacing;
                }

                // 设置底间距
                outRect.bottom = spacing;
            } else {
                // 设置左右间距
                if (isVertical) {
                    outRect.left = 0;
                    outRect.right = 0;
                } else {
                    if (childAdapterPosition != 0) {
                        outRect.left = spacing;
                    } else {
                        outRect.left = 0;
                    }
                    outRect.right = 0;
                }

                // 设置上下间距
                if (isVertical) {
                    if (childAdapterPosition != 0) {
                        outRect.top = spacing;
                    } else {
                        outRect.top = 0;
                    }
                } else {
                    outRect.top = 0;
                }
                outRect.bottom = 0;
            }

        } else {
            // The View takes up a single column span, so we should apply padding that will result in even sized columns

            // The index within the given span group
            int spanIndex = mSpanSizeLookup.getSpanIndex(childAdapterPosition, spanCount);

            if (includeEdges) {
                // 设置左右间距
                outRect.left = spacing - spanIndex * spacing / spanCount;
                outRect.right = (spanIndex + 1) * spacing / spanCount;
                // 设置上下间距
                if (isInFirstRow(childAdapterPosition)) {
                    outRect.top = spacing;
                } else {
                    outRect.top = 0;
                }
                outRect.bottom = spacing;

            } else {
                // 设置左右间距
                outRect.left = spanIndex * spacing / spanCount;
                outRect.right = spacing - (spanIndex + 1) * spacing / spanCount;

                // 设置上间距
                if (mSpanSizeLookup.getSpanGroupIndex(childAdapterPosition, spanCount) > 0) {
                    outRect.top = spacing;
                }
            }
            // In horizontal mode, spans run top to bottom, so the offsets above are transposed.
            if (!isVertical) {
                outRect.set(outRect.top, outRect.left, outRect.bottom, outRect.right);
            }
        }
    }

    /**
     * Determines if the position in general is in the first row of the grid.
     * <p>
     * This is true if the sum of span sizes for the elements before the
     * position is less than the span count.
     *
     * @param position The position to check.
     * @return true if the position is in the first row, otherwise false.
     */
    private boolean isInFirstRow(int position) {
        // The cost is O(position), since the span sizes of all earlier items are summed on each
        // call.
        int spanned = 0;
        for (int i = 0; i < position; i++) {
            spanned += mSpanSizeLookup.getSpanSize(i);
            if (spanned >= spanCount) {
                return false;
            }
        }
        return true;
    }

    /**
     * Generates a fake span size lookup for lists,
     * where each item uses one span.
     */
    private static class ListSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        /**
         * ListSpanSizeLookup stores spanCount but does not use it, because getSpanSize always
         * returns 1.
         */
        final int spanCount;

        private ListSpanSizeLookup(int spanCount) {
            this.spanCount = spanCount;
        }

        @Override
        public int getSpanSize(int position) {
            return 1;
        }
    }
}
