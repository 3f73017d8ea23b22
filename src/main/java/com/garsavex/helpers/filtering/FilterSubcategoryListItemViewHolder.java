/*
 * Looks up the check box and title once, when the row view is created, so binding a recycled row
 * reuses them; each field is null if the layout lacks that id.
 */
package com.garsavex.helpers.filtering;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;

/**
 * Holds the title and check box of one subcategory row.
 */
final class FilterSubcategoryListItemViewHolder extends RecyclerView.ViewHolder {
    final CheckBox checkBox;
    final TextView title;

    FilterSubcategoryListItemViewHolder(View itemView) {
        super(itemView);

        this.checkBox = itemView.findViewById(R.id.checkbox);
        this.title = itemView.findViewById(R.id.title);
    }
}
