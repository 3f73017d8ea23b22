/*
 * View holder for a divider row; it keeps no view references besides the row itself.
 */
package com.garsavex.helpers.filtering;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

final class DividerListItemViewHolder extends RecyclerView.ViewHolder
{
    public DividerListItemViewHolder(View itemView)
    {
        super(itemView);
    }
}
