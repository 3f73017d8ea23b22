/*
 * Caches the views of the sort-direction row: a title, plus an ascending and a descending arrow,
 * each with a parent view. Lookups happen once per row view, so binding can reuse these
 * references.
 */
package com.garsavex.helpers.filtering;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;

class SortOrderListItemViewHolder extends RecyclerView.ViewHolder {
    final TextView title;

    /**
     * The parent view wraps its arrow image, which lets a larger area than the arrow itself be
     * handled separately from the image.
     */
    final View ascendingArrowParent;
    final ImageView ascendingArrow;

    final View descendingArrowParent;
    final ImageView descendingArrow;


    SortOrderListItemViewHolder(View view) {
        super(view);

        title = (TextView) view.findViewById(R.id.title);

        ascendingArrowParent = view.findViewById(R.id.ascending_arrow_parent);
        ascendingArrow = (ImageView) view.findViewById(R.id.ascending_arrow);

        descendingArrowParent = view.findViewById(R.id.descending_arrow_parent);
        descendingArrow = (ImageView) view.findViewById(R.id.descending_arrow);
    }

}
