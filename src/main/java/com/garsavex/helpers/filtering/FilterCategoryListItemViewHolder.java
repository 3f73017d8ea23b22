/*
 * Caches the views of a category row, looked up once from the row view: a check box that can also
 * show an indeterminate state, the title, the expand indicator and a color view.
 */
package com.garsavex.helpers.filtering;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.buildware.widget.indeterm.IndeterminateCheckBox;
import com.garsavex.R;

final class FilterCategoryListItemViewHolder extends RecyclerView.ViewHolder
{
    final IndeterminateCheckBox checkBox;
    final TextView title;
    final ImageView expandIndicator;
    final View color;

    FilterCategoryListItemViewHolder(View itemView)
    {
        super(itemView);

        this.checkBox = itemView.findViewById(R.id.checkbox);
        this.title = itemView.findViewById(R.id.title);
        this.expandIndicator = itemView.findViewById(R.id.expand_indicator);

        this.color = itemView.findViewById(R.id.color);
    }
}
